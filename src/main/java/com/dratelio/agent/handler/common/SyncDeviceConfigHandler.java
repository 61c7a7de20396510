/*
 * Handles a device-config sync request. handleMessage first requires the request notification to
 * hold at least one system config and a running one, and otherwise answers with a bad response.
 * Offline, the request is validated, its device-type config is checked, and the message is written
 * to the outbox under the serial number before a success response is built. Online, the server's
 * response is passed back. Both paths attach any warning from detectWarningConfig, which compares
 * the request's running config against configs marked wrong in a cached response.
 */
package com.dratelio.agent.handler.common;

import com.dratelio.agent.handler.AbstractMessageHandler;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.service.NamedConfigService;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.IXMLResponse;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLNotificationBody;
import com.dratelio.laptopagent.xml.XMLNotificationHeader;
import com.dratelio.laptopagent.xml.namedconfig.DevicetypeConfig;
import com.dratelio.laptopagent.xml.namedconfig.SystemConfig;
import com.dratelio.laptopagent.xml.usersession.SessionInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class SyncDeviceConfigHandler extends AbstractMessageHandler {
	/** The logger */
	private static final Logger LOGGER = Utility.getLogger(SyncDeviceConfigHandler.class);

	/**
	 * Shared named-config service used by every step to read configs out of messages and to judge
	 * which config types are wrong.
	 */
	private final NamedConfigService namedConfigService = NamedConfigService.getInstance();
	private static SyncDeviceConfigHandler instance;

	private SyncDeviceConfigHandler() {
	}

	/**
	 * Lazy singleton: the unsynchronized null check is followed by createInstance, which checks
	 * again under the class lock so that concurrent first calls build a single handler.
	 */
	public static SyncDeviceConfigHandler getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new SyncDeviceConfigHandler();
		}
	}

	/**
	 * Walks the request from message to header request to notification, then to its header and
	 * body, and returns false at the first null piece; processOffline calls it before reading any
	 * config.
	 */
	public boolean validateRequestMessage(IXMLMessage xmlMessage) {
		if (xmlMessage == null) {
			LOGGER.error("The syncDeviceCfg request message is null.");
			return false;
		}

		XMLMessageRequest requestMessage = xmlMessage.getHeaderRequest();
		if (requestMessage == null) {
			LOGGER.error("The syncDeviceCfg request message is null.");
			return false;
		}

		XMLNotification notification = requestMessage.getXmlNotification();
		if (notification == null) {
			LOGGER.error("The syncDeviceCfg request message does not contain notification.");
			return false;
		}

		XMLNotificationHeader header = notification.getHeader();
		if (header == null) {
			LOGGER.error("The syncDeviceCfg request message does not contain notification header.");
			return false;
		}

		XMLNotificationBody body = notification.getBody();
		if (body == null) {
			LOGGER.error("The syncDeviceCfg request message does not contain notification body.");
			return false;
		}

		return true;
	}

	@Override
	public IXMLMessage handleMessage(XMLMessage xmlMessage) {
		XMLMessageRequest request = xmlMessage.getHeaderRequest();
		if (request != null) {
			XMLNotification notification = request.getXmlNotification();
			// A count of zero, a null request or a missing running config all fall through to the
			// bad response below.
			int numberOfSystemConfig = namedConfigService.numberOfSystemConfig(notification);
			if (numberOfSystemConfig > 0) {
				SystemConfig systemConfig = namedConfigService.getRunningConfig(notification);
				if (systemConfig != null) {
					// Only requests carrying a running config reach the base-class handling.
					return super.handleMessage(xmlMessage);
				}
			}
		}

		LOGGER.error("There is not any RUNNING configuration could be found in the request.");
		return super.createBadResponse(xmlMessage, "No running configuration in the request from client.");
	}

	@Override
	public XMLMessage processOffline(IXMLMessage requestMessage, SessionInfo sInfo, String serialNumber, String requestType) {
		if (!validateRequestMessage(requestMessage)) {
			String errorMsg = "The request message is invalid.";
			LOGGER.error(errorMsg);
			return createBadResponse(requestMessage, errorMsg);
		}
		DevicetypeConfig runningConfig = namedConfigService.getDevicetypeConfig(requestMessage);
		if (runningConfig == null) {
			String errorMsg = "The running configuration from client is empty.";
			LOGGER.error(errorMsg);
			return createBadResponse(requestMessage, errorMsg);
		}
		/* Store to the outbox */
		boolean storeToOutbox = EntityFactory.getOutboxMsgRW().writeToOutbox(serialNumber, requestMessage);
		if (!storeToOutbox) {
			String errorMsg = "Failed to write the syncDeviceCfg message into outbox.";
			LOGGER.error(errorMsg);
			return createBadResponse(requestMessage, errorMsg);
		}
		LOGGER.debug("The syncDeviceCfg request message is written into outbox.");

		XMLMessage responseMessage = createSuccessResponse(requestMessage);
		// The warning is added after the success response is built; null means there is nothing to
		// warn about.
		String warningMessage = detectWarningConfig(requestMessage);
		if (warningMessage != null) {
			responseMessage.setWarning(warningMessage);
		}
		return responseMessage;
	}

	@Override
	public XMLMessage processOnline(IXMLMessage requestMessage, SessionInfo sInfo, String serialNumber, String requestType,
			IXMLMessage responseFromServer) {
		// The server response type is read only when debug logging is on, so the header lookup
		// costs nothing otherwise.
		if (responseFromServer != null) {
			if (LOGGER.isDebugEnabled()) {
				String responseType = responseFromServer.getHeaderResponse().getType();
				LOGGER.debug("Receive [" + responseType + "] server response for syncDeviceCfg request" + responseFromServer.toString());
			}
		}

		// The server response itself becomes this handler's response, with only the warning added.
		XMLMessage responseMessage = (XMLMessage) responseFromServer;
		String warningMessage = detectWarningConfig(requestMessage);
		if (warningMessage != null) {
			responseMessage.setWarning(warningMessage);
		}
		return responseMessage;
	}

	/**
	 * Detect warning configuration.
	 * @param requestMessage the request
	 * @return the warning message, else return null.
	 */
	public String detectWarningConfig(IXMLMessage requestMessage) {
		String warningMessage = null;
		// Without a cached response there is nothing to compare against, and null is returned.
		XMLMessage cachedResponse = namedConfigService.loadCachedResponse(requestMessage);
		if (cachedResponse != null) {
			List<SystemConfig> wrongCfgList = getWrongConfigList(cachedResponse.getHeaderResponse());
			SystemConfig runningConfig = namedConfigService.getRunningConfig(requestMessage.getHeaderRequest());
			// Pairs the running config from the current request with the wrong configs from the
			// cached response; the service builds the text.
			warningMessage = namedConfigService.warningConfigMessage(runningConfig, wrongCfgList);
		}
		return warningMessage;
	}

	/**
	 * Get the list of wrong configuration.
	 * @param xmlResponseMessage the response
	 * @return the list of wrong configuration, may be empty if none.
	 */
	private List<SystemConfig> getWrongConfigList(IXMLResponse xmlResponseMessage) {
		List<SystemConfig> wrongCfgList = new ArrayList<SystemConfig>();
		// Flattens the system configs of every device-type config in the response and keeps those
		// whose type the service marks wrong; a null device-type list gives an empty list.
		List<DevicetypeConfig> devicetypeConfigList = namedConfigService.getDevicetypeConfigList(xmlResponseMessage);
		if (devicetypeConfigList != null) {
			for (DevicetypeConfig devicetypeConfig : devicetypeConfigList) {
				List<SystemConfig> systemConfigList = devicetypeConfig.getSystemConfig();
				for (SystemConfig systemConfig : systemConfigList) {
					if (namedConfigService.isWrongConfig(systemConfig.getType())) {
						wrongCfgList.add(systemConfig);
					}
				}
			}
		}
		return wrongCfgList;
	}

}
