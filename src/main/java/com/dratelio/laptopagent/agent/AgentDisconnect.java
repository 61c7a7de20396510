package com.dratelio.laptopagent.agent;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;

import org.apache.log4j.Logger;

/**
 * Handles a disconnect request for an existing login session and answers with an ok or bad
 * response.
 */
public class AgentDisconnect {
	/** logger. */
	private static Logger logger = Utility.getLogger(AgentDisconnect.class);
	
	/**
	 * Method to disconnect agent from server and put agent in disconnected mode.
	 *
	 * @param requestMessage the request message
	 * @return XMLMessage the response message
	 */
	public final XMLMessage agentDisconnect(IXMLMessage requestMessage) {
		
		// Create the new message response
		XMLMessage messageResponse;
		
		// Check the session guid to make sure it is valid
		if (!EntityFactory.getSession().checkSession(requestMessage)) {
			// Build the error response and return it
			messageResponse = UtilityFunctions.createResponse(
					requestMessage.getSchemaVersion(),
					requestMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), requestMessage
							.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(),
					"Loggin Session Not available");
			// An invalid session gets a bad response, and the agent status is left untouched.
			return messageResponse;
		}
		
		// Only a connected agent changes state. A repeated disconnect still gets an ok response.
		if (AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString())) {
			// If agentmode is in connected mode then update agentmode to disconnected.
			AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
			// The client is marked closed together with the switch to disconnected.
			AgentStatus.setClientClosed(true);
			logger.debug("Agent Mode changed to disconnected mode");
		}
		// Build a successful response
		messageResponse = UtilityFunctions.createResponse(
				requestMessage.getSchemaVersion(),
				requestMessage.getSessionGuid(),
				EntityFactory.getStringProperties().getOk(),
				requestMessage.getHeaderRequest().getXactionGuid(), null, null);
		return messageResponse;		
	}
}
