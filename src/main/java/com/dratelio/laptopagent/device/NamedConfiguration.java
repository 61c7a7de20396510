/*
 * Serves a device's named configuration. After the login session is checked, a file path under
 * resource/NamedConfig is built from the request's device type, and the request is forwarded
 * through MessageService. A good server response is written encrypted to that file and returned.
 * With no server response, the stored file is unmarshalled instead. A failed session check, a path
 * outside the folder or a missing file each yield a "bad" response.
 */
package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.model.configuration.NamedConfigurationMessageParser;

import java.io.File;
import java.io.IOException;

/**
 * Class for getting Named Configuration for Device
 */
public class NamedConfiguration {

	/** Reference to MessageService class */
	private MessageService messageService = new MessageService();
	/**String variable used to make file path to store named configuration file*/
	public static final String NAMED_CONFIG_PATH = EntityFactory.getConfProperties().getCurrentPath()
	+ File.separator + "resource"+ File.separator+"NamedConfig"+ File.separator;

	/**
	 * method used to get Configuration for given Device Type
	 * @param message
	 * @return
	 */
	@Deprecated
	public final XMLMessage getNamedConfigByDeviceType(IXMLMessage message){
		if (!EntityFactory.getSession().checkSession(message)) {
			return UtilityFunctions.createResponse(message
					.getSchemaVersion(), message.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(),
					message.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(),
					"Loggin Session Not available");
		}
        String deviceType = UtilityFunctions.getDeviceType(message);
        // For a device type "X" this gives NAMED_CONFIG_PATH + "X.xml".
        String fileName = NAMED_CONFIG_PATH+deviceType+".xml";
		// The device type comes from the message, so one holding separators or ".." could resolve
		// outside the folder; such paths are refused before any read or write.
		if (!isInNamedConfigFolder(fileName)) {
			String xActionGuid = null;
			if(message.getHeaderRequest()!=null)
				xActionGuid = message.getHeaderRequest().getXactionGuid();
			return UtilityFunctions.createResponse(message
					.getSchemaVersion(), message.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), xActionGuid,
					EntityFactory.getStringProperties().getReason()
							, "Couldn't get device configuration.");
		}
		IXMLMessage responseFromServer = null;
		responseFromServer = messageService.storeMessage(message);
		// A null response falls back to the copy written by an earlier good response.
		if (responseFromServer != null) {
			// A "bad" server response is returned without overwriting the stored copy.
			if ("bad".equals(responseFromServer.getHeaderResponse().getType())) {
				return (XMLMessage) responseFromServer;
			}
			NamedConfigurationMessageParser.writeDeviceConfigurationEncrypted(fileName,(XMLMessage) responseFromServer);
			return (XMLMessage) responseFromServer;
		}
		File file = new File(fileName);
		if(!file.exists()){
			String xActionGuid = null;
			if(message!=null && message.getHeaderRequest()!=null)
				xActionGuid = message.getHeaderRequest().getXactionGuid();
			return UtilityFunctions.createResponse(message
					.getSchemaVersion(), message.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), xActionGuid,
					EntityFactory.getStringProperties().getReason()
							, "Couldn't get device configuration.");
		}
		return NamedConfigurationMessageParser.unmarshall(file);
	}

	/**
	 * Canonical paths resolve ".." and links. Requiring base plus a separator as the prefix
	 * rejects sibling folders such as "NamedConfigX" and the folder itself. Any IOException counts
	 * as outside.
	 */
	private static boolean isInNamedConfigFolder(String fileName) {
		try {
			String base = new File(NAMED_CONFIG_PATH).getCanonicalPath();
			String target = new File(fileName).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
