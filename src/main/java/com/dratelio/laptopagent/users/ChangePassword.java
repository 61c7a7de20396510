/*
 * Handles a password-change request by forwarding it to the server, and checks it locally only
 * when no reply comes back. The local path validates the request type and parameters, then the
 * session and the user bound to it. It then looks up the stored login under the key encryptMD5
 * returns for that username and compares the decrypted stored password with the password in the
 * request. A match yields an Ok response and a mismatch a Bad one; this class writes no new
 * password itself.
 */
package com.dratelio.laptopagent.users;

import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.usersession.LoginInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is Used to change the password of the user.
 * 
 *
 */
public class ChangePassword {

	/**
	 * Shared by all ChangePassword instances and created once when the class loads.
	 */
	private static MessageService messageService = null;
	static {
		messageService = new MessageService();
	}
	
	/**
	 * This method is used to change the password of the present user. 
	 * @param changePasswordRequest
	 * @return XMLMessage
	 */
	public final XMLMessage changepassword(IXMLMessage changePasswordRequest) {
		IXMLMessage responseFromServer = null;
		responseFromServer = messageService.storeMessage(changePasswordRequest);
		// Any non-null server reply is returned unchanged, whatever its header type.
		if (responseFromServer != null && 
				EntityFactory.getStringProperties().getOk().equalsIgnoreCase(responseFromServer.getHeaderResponse().getType())) 
			return (XMLMessage)responseFromServer;
		else if(responseFromServer != null)
			return (XMLMessage)responseFromServer;
		else if(changePasswordRequest.getHeaderRequest().getType()==null || 
				(!changePasswordRequest.getHeaderRequest().getType().equalsIgnoreCase(
				EntityFactory.getStringProperties().getChangePassword())) ||
				changePasswordRequest.getHeaderRequest().getXmlParam()==null)
			return UtilityFunctions.createResponse(changePasswordRequest.getSchemaVersion(), 
					changePasswordRequest.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), 
					changePasswordRequest.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(),
					"Invalid request");
		else{
			if (!EntityFactory.getSession().checkSession(changePasswordRequest)) {
						return UtilityFunctions.createResponse(changePasswordRequest.getSchemaVersion(),
								changePasswordRequest.getSessionGuid(), 
								EntityFactory.getStringProperties().getBad(), 
								changePasswordRequest.getHeaderRequest().getXactionGuid(),
								EntityFactory.getStringProperties().getReason(), 
								"Logging Session Not available");
					}
			String sessionID = changePasswordRequest.getSessionGuid();
			String username = EntityFactory.getSession().getUser(sessionID);
			if(username == null)
				return UtilityFunctions.createResponse(changePasswordRequest.getSchemaVersion(),
						changePasswordRequest.getSessionGuid(), 
						EntityFactory.getStringProperties().getBad(), 
						changePasswordRequest.getHeaderRequest().getXactionGuid(),
						EntityFactory.getStringProperties().getReason(),
						"user name is not available");
			// Logins are keyed by the encryptMD5 form of the username rather than the plain name,
			// so the lookup must apply the same transform.
			ConcurrentHashMap<String, LoginInfo> loginInfo = EntityFactory.getSession().getUserLogin().getLogins();
			LoginInfo login = loginInfo.get(EntityFactory.getSession().encryptMD5(username));
			if (login == null) {
				return UtilityFunctions.createResponse(changePasswordRequest.getSchemaVersion(),
						changePasswordRequest.getSessionGuid(), 
						EntityFactory.getStringProperties().getBad(), 
						changePasswordRequest.getHeaderRequest().getXactionGuid(),
						EntityFactory.getStringProperties().getReason(), 
						"Invalid Username");
			}
			String password = login.getPassword();
				// The stored password is decrypted and compared with the request's password using
				// exact, case-sensitive equality; a null stored password counts as a mismatch.
				if(password != null && CryptoFunctions.decrypt(password).equals(changePasswordRequest.getHeaderRequest().getXmlParam().getPassword())){
					// On success the response carries the session ID and the reason text ok.
					return UtilityFunctions.createResponse(changePasswordRequest.getSchemaVersion(),
							sessionID, 
							EntityFactory.getStringProperties().getOk(),
							changePasswordRequest.getHeaderRequest().getXactionGuid(),
							EntityFactory.getStringProperties().getReason(),
							"ok");
				}
				else{
					return UtilityFunctions.createResponse(changePasswordRequest.getSchemaVersion(),
							changePasswordRequest.getSessionGuid(), 
							EntityFactory.getStringProperties().getBad(), 
							changePasswordRequest.getHeaderRequest().getXactionGuid(),
							EntityFactory.getStringProperties().getReason(),
							"old password is not correct");
				}
		}
	}
}
