/*
 * Turns open-session, close-session and logoff requests into replies while keeping the local
 * session index in step. Each public handler first passes the request to a shared MessageService
 * through storeMessage. A non-null reply is returned, and an ok reply also moves the session, plus
 * any linked online session, to the matching state. Otherwise the handler decides locally:
 * getOpenSessionCall and getCloseSessionMessage look the session ID up in the index, change its
 * state and report whether they did. That result picks an ok or bad reply built by
 * UtilityFunctions.createResponse.
 */
package com.dratelio.laptopagent.usersession;

import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.usersession.SessionInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * This is the class for UserSessionMessages.
 * It has methods for handling user session messages.
 */
public class UserSessionMessages {
	/**
	 * Message Service.
	 */
	private static MessageService messageService = null;

	
	/**
	 * The static block.
	 */
	static {
		// One MessageService is created when the class loads and is shared by every instance and
		// every handler.
		messageService = new MessageService();
	}

	/**
	 * This method gets the OpenSessionResponseMessage for the openSessionMessage sent.
	 * @param message IXMLMessage
	 * @return XMLMessage
	 * @throws IOException 
	 */
	public final XMLMessage openSessionResponseMessage(
			final IXMLMessage message) throws IOException {
		// The fallback below handles both a null reply from storeMessage and a reply whose type is
		// not ok.
		IXMLMessage response = messageService.storeMessage(message);
		if (response != null
				&& response.getHeaderResponse().getType()
						.equals("ok")) {
			// Only a reply whose header type is exactly ok marks the session open in the local
			// index.
			EntityFactory
					.getSession().updateSessionIndex(
							message.getSessionGuid(),
							UserSession.SessionState.open, null);
			return (XMLMessage) response;
		} else {
			XMLMessageRequest reqMessage = message
					.getHeaderRequest();
			// The reply echoes the session ID in the request parameters when present, otherwise
			// the message's session GUID; getOpenSessionCall looks them up in the opposite order.
			String reqSessionID = reqMessage.getXmlParam().getSessionID() != null
					? reqMessage.getXmlParam().getSessionID() : message.getSessionGuid();
			
			// Local fallback: the reply is ok only when the local index knows the session, and
			// that check also opens the session if it is closed.
			if (getOpenSessionCall(message)) {
				// The ok reply carries the session property as its key and the chosen session ID
				// as its value.
				return UtilityFunctions.createResponse(message.getSchemaVersion(), 
													   reqSessionID,
													   EntityFactory.getStringProperties().getOk(),
													   reqMessage.getXactionGuid(),
													   EntityFactory.getStringProperties().getSession(),
													   reqSessionID);
			
			} else {

				// A bad reply names the invalid-session reason, for example for an unknown session
				// GUID or a request whose type is not opensession.
				return UtilityFunctions.createResponse(message.getSchemaVersion(), 
													   reqSessionID,
													   EntityFactory.getStringProperties().getBad(),
													   reqMessage.getXactionGuid(),
													   EntityFactory.getStringProperties().getReason(),
													   EntityFactory.getStringProperties().getInvalidSession());
			}
		}
	}

	
	/**
	 * This checks the sessionid and updates the status to close or logoff for existing session.
	 * 
	 * @param closesessionMessage IXMLMessage
	 * @return boolean
	 * @throws FileNotFoundException 
	 */
	public final boolean getCloseSessionMessage(final IXMLMessage closesessionMessage) throws FileNotFoundException {
		// Stays false for an unknown session ID or for any request type other than closesession or
		// logoff, so callers treat false as an invalid session.
		boolean isStateChanged = false;
		String request = closesessionMessage.getHeaderRequest()
				.getType();
		String id = closesessionMessage.getSessionGuid();
		if (EntityFactory.getSession().checkSessionID(id)) {

			if (request.equals(EntityFactory.getStringProperties().getClosesession())) {
				
				
				EntityFactory.getSession().updateSessionIndex(id, UserSession.SessionState.close, null);
				
				// After the session is closed, its SessionInfo is read to close the linked online
				// session too; that step is skipped when there is none.
				SessionInfo si = EntityFactory.getSession().getSessionInfo(id);
				if (si.getOnlineSessionID() != null) {
					EntityFactory.getSession().updateSessionIndex(si.getOnlineSessionID(), UserSession.SessionState.close, null);
				}	
				isStateChanged = true;

			} else if (request.equals(EntityFactory.getStringProperties().getLogoff())) {
				
				
				// Same as the close branch, but both the session and its online session get the
				// logoff state.
				EntityFactory.getSession().updateSessionIndex(id, UserSession.SessionState.logoff, null);
				
				SessionInfo si = EntityFactory.getSession().getSessionInfo(id);
				if (si.getOnlineSessionID() != null) {
					EntityFactory.getSession().updateSessionIndex(si.getOnlineSessionID(), UserSession.SessionState.logoff, null);
				}	
				isStateChanged = true;
			}
		}
		return isStateChanged;

	}

	/**
	 * This method is called to get the closeSessionResponseMessage when CloseSession has been called.
	 * 
	 * @param message IXMLMessage
	 * @return XMLMessage
	 * @throws FileNotFoundException 
	 */
	public final XMLMessage closeSessionResponseMessage(
			final IXMLMessage message) throws FileNotFoundException {
		
		IXMLMessage response = messageService.storeMessage(message);
		String type = null;
		String reason = null;
		String reasontype = null;
		// A non-null reply is returned whatever its type; only the state update depends on it
		// being ok.
		if (response != null) {
			if (EntityFactory.getStringProperties().getOk().equals(response.getHeaderResponse().getType())) {
				EntityFactory.getSession().updateSessionIndex(
								message.getSessionGuid(), UserSession.SessionState.close, null);
				SessionInfo sInfo = EntityFactory.getSession().getSessionInfo(message.getSessionGuid());
				
				if (sInfo.getOnlineSessionID()!=null){
					UserSession userSession = EntityFactory.getSession();
					userSession.updateSessionIndex(sInfo.getOnlineSessionID(), UserSession.SessionState.close, null);
				}
			}
			// Also applies the local close or logoff update chosen by the request type; its
			// boolean result is not used, since the stored reply is returned.
			getCloseSessionMessage(message);
			return (XMLMessage) response;
		} else {
			// Defaults to a bad reply with the invalid-session reason, and a state change by
			// getCloseSessionMessage turns it into a plain ok with no reason; for example, a
			// closesession request for a session the index knows gives ok, and one for an unknown
			// ID gives bad.
			reason = EntityFactory.getStringProperties().getReason();
			type = EntityFactory.getStringProperties().getInvalidSession();
			reasontype =EntityFactory.getStringProperties().getBad();
			if (getCloseSessionMessage(message)) {
				reason = null;
				type = null;
				reasontype = EntityFactory.getStringProperties().getOk();
			}
			String sessionID = message.getSessionGuid();
			String schemaVersion = message.getSchemaVersion();
			String xactionGuid = message.getHeaderRequest().getXactionGuid();
			return UtilityFunctions.createResponse(schemaVersion, 
												   sessionID,
												   reasontype,
												   xactionGuid,
												   reason,
												   type);

			
		}

	}

	
	/**
	 * Returns the logoff message.
	 * @param message IXMLMessage
	 * @return XMLMessage
	 * @throws NoSuchAlgorithmException 
	 * @throws UnsupportedEncodingException 
	 * @throws FileNotFoundException 
	 */
	public final XMLMessage getLogOffMessage(final IXMLMessage message, boolean internalCall) throws NoSuchAlgorithmException, UnsupportedEncodingException, FileNotFoundException {
		// Same flow as closeSessionResponseMessage, but an ok reply moves the session and its
		// online session to logoff.
		IXMLMessage response = messageService.storeMessage(message);
		if(response != null)
			{
			 if(EntityFactory.getStringProperties().getOk().equals(response.getHeaderResponse().getType())) {
				EntityFactory.getSession().updateSessionIndex(
								message.getSessionGuid(), UserSession.SessionState.logoff, null);
				SessionInfo sInfo = EntityFactory.getSession().getSessionInfo(message.getSessionGuid());			
				if (sInfo.getOnlineSessionID()!=null){
					UserSession userSession = EntityFactory.getSession();
					userSession.updateSessionIndex(sInfo.getOnlineSessionID(), UserSession.SessionState.logoff, null);
				}
			}
			 getCloseSessionMessage(message);

			 return (XMLMessage) response;
			}
		else {
				// Here type holds the ok or bad status and reasontype the invalid-session text,
				// matching their argument positions in createResponse, so the replies match those
				// of closeSessionResponseMessage.
				String type = EntityFactory.getStringProperties().getBad();
				String reason = EntityFactory.getStringProperties().getReason();
				String reasontype = EntityFactory.getStringProperties().getInvalidSession();
				if (getCloseSessionMessage(message)) {
					  type = EntityFactory.getStringProperties().getOk();
					  reason = null;
					  reasontype = null;
				}
				String sessionID = message.getSessionGuid();
				String schemaVersion = message.getSchemaVersion();
				String xactionGuid = message.getHeaderRequest().getXactionGuid();
				return UtilityFunctions.createResponse(schemaVersion, 
													   sessionID,
													   type,
													   xactionGuid,
													   reason,
													   reasontype);
			  }
    }

	/**
	 * Opens the session identified in the opensession message, if it exists.
	 * 
	 * @param opensessionXML IXMLMessage
	 * @return boolean
	 * @throws FileNotFoundException 
	 */
	private boolean getOpenSessionCall(final IXMLMessage opensessionXML) throws FileNotFoundException {
		boolean result = false;
				
		XMLMessageRequest request = opensessionXML.getHeaderRequest();
		
		// Only an opensession request can open a session; any other type returns false at once.
		if(!EntityFactory.getStringProperties().getOpensession().equals(request.getType())) {
			return result;
		}
		String sessionGuid = opensessionXML.getSessionGuid();
		XMLParam params = request.getXmlParam();
		// The message's session GUID wins; the parameter's session ID is used only when the GUID
		// is null.
		if (sessionGuid == null && params != null && params.getSessionID() != null) {
			sessionGuid = params.getSessionID();
		}
		
		// A null or unknown ID leaves the index untouched and gives false.
		if (sessionGuid != null && EntityFactory.getSession().checkSessionID(sessionGuid)) {
			EntityFactory.getSession().updateSessionIndex(sessionGuid, UserSession.SessionState.open, null);
			result=true;
		}		
		
		return result;
	}
}
