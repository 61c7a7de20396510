/*
 * Sends a forgot-password request under a freshly created session, then logs off and closes that
 * session whatever the server answered. The server reply is returned when there is one; otherwise
 * a local Ok response with no reason is built.
 */
package com.dratelio.laptopagent.users;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.utility.MessageGenerator;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * This class is used to get the forgot password response from server.
 * 
 *
 */
public class ForgotPassword {
    private static Logger logger = Utility.getLogger(ForgotPassword.class);
	/**
	 * Holds the latest server reply; each call overwrites it, so calls on the same instance share
	 * this value.
	 */
	private XMLMessage responseMessage = null;
	private MessageService messageService = null;
	
	public ForgotPassword(){
		messageService = new MessageService();
	}
	
	/**
	 * This method is used to get the forgot password response message
	 * @param requestMessage
	 * @return XMLMessage
	 */
	public final XMLMessage forgotPassword(IXMLMessage requestMessage){
		String sessionID = MessageGenerator.createNewSession();
		// The new session ID is set on the request before the null check, so a failed creation
		// leaves the request with a null session.
		requestMessage.setSessionGuid(sessionID);
		if(sessionID == null)
			return UtilityFunctions.createResponse(requestMessage.getSchemaVersion(), 
					requestMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), 
					requestMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), 
					"Login Failed");
		
		responseMessage = (XMLMessage)messageService.storeMessage(requestMessage);
		XMLMessage logMessage = MessageGenerator.logoffMessageRequest((XMLMessage)requestMessage);
		XMLMessage closeMessage = MessageGenerator.closeSessionMessage((XMLMessage)requestMessage);
		logMessage.setSessionGuid(sessionID);
		// The username for the logoff message is looked up from the new session.
		logMessage.getHeaderRequest().getXmlParam().setUsername(EntityFactory.getSession().getUser(sessionID));
		closeMessage.setSessionGuid(sessionID);
		try{
			// Logoff runs before close, and an exception from logoff skips the close step; the
			// caught exceptions are only logged at debug level and do not change the returned
			// result.
			EntityFactory.getUserSessionMessage().getLogOffMessage(logMessage, true);
			EntityFactory.getUserSessionMessage().closeSessionResponseMessage(closeMessage);
		} catch (NoSuchAlgorithmException e) {
			logger.debug(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			logger.debug(e.getMessage());
		} catch (FileNotFoundException e) {
			logger.debug(e.getMessage());
		}
		if(responseMessage != null)
			return responseMessage;
		else
			return UtilityFunctions.createResponse(requestMessage.getSchemaVersion(), 
							sessionID,
							EntityFactory.getStringProperties().getOk(),
							requestMessage.getHeaderRequest().getXactionGuid(),
							null, null);
	}
}
