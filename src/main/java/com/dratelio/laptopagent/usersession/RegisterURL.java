/*
 * Handles a URL request by passing it to a shared MessageService and returning that reply. When
 * `storeMessage` returns null, it builds a failure response instead. The reason text in that
 * response depends on the server status held in AgentStatus.
 */
package com.dratelio.laptopagent.usersession;

import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.util.properties.StringProperties;
import com.dratelio.laptopagent.xml.IXMLMessage;

public class RegisterURL {

	private static StringProperties stringProperties = EntityFactory
			.getStringProperties();
	private static MessageService messageService = null;

	static {
		// Runs once when the class loads, so all instances share this one MessageService.
		messageService = new MessageService();
	}

	public final IXMLMessage getURL(IXMLMessage xmlHeaderRequstMessage) {
		IXMLMessage messageResp = null;

		messageResp = messageService.storeMessage(xmlHeaderRequstMessage);
		if (messageResp != null) {
			return messageResp;
		}

		// Default reason for any server status other than disconnected, for example unknown or
		// connected.
		String reason = "The server dose not give response.";
		if (AgentStatus.getServerStatus().equals(
				AgentStatus.Server.disconnected.toString())) {
			reason = "This function cannot work in disconnected mode.";
		}
		messageResp = UtilityFunctions.createResponse(xmlHeaderRequstMessage
				.getSchemaVersion(), xmlHeaderRequstMessage.getSessionGuid(),
				stringProperties.getBad(), xmlHeaderRequstMessage
						.getHeaderRequest().getXactionGuid(), stringProperties
						.getReason(), reason);

		return messageResp;
	}

}
