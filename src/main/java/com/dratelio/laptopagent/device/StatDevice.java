/*
 * Answers device statistics requests. statDeviceInfo first hands the request to the message
 * service. A stored response marked bad is returned as is; otherwise it updates the device
 * configuration or info and, if it carries notifications, gets a get/response notification header
 * and a new OID. In the other cases the request is answered from the encrypted device info file,
 * after session and trade embargo checks, by building a response for the device matching the
 * request's type and serial number. checkDeviceEmbargo checks the request's country against the
 * embargo list.
 */
package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageResponse;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLNotificationBody;
import com.dratelio.laptopagent.xml.XMLNotificationHeader;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.device.XMLDeviceInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This is to handle the Statistics Request /Response For the device.
 */
public class StatDevice {

	/** reference to message service. */
	private MessageService messageService = new MessageService();

	/** logger instance. */
	private static Logger logger = Utility.getLogger(StatDevice.class);

	/**
	 * Description : This facilitates the Statistics Request for the Device .
	 * 
	 * @param statDevice
	 *            : The Service Message request for the particular Device
	 * @return
	 */
	public final XMLMessage statDeviceInfo(final IXMLMessage statDevice) {
		
		// A non-null result means the message service already produced an answer. A null result,
		// or an answer with no notifications, falls through to the local device info lookup below.
		IXMLMessage statDeviceResponse = messageService.storeMessage(statDevice);
	
		String deviceType = null;
		String deviceSerailNumber = UtilityFunctions.getDeviceSerialNumber(statDevice);
		deviceType = UtilityFunctions.getDeviceType(statDevice);
		XMLMessage message = null;
		String deviceInfopath = EntityFactory.getConfProperties().getCurrentPath() + EntityFactory.getConfProperties().getDeviceInfo();
		File deviceInformationFile = new File(deviceInfopath);
		boolean deviceExists = false;
		XMLDeviceInformation deviceInformation = null;
		if(null != statDeviceResponse) {
			// The comparison is case-sensitive, so only a type of exactly "bad" returns the stored
			// response unchanged.
			if ("bad".equals(statDeviceResponse.getHeaderResponse().getType())) {
				return (XMLMessage) statDeviceResponse;
			} 
			// A format of "configuration" in any case updates the device configuration; any other
			// format, or null, updates device info.
			String format = statDevice.getHeaderRequest().getXmlParam().getFormat();
			if (null != format && format.equalsIgnoreCase("configuration")) {
				EntityFactory.getIdentification().updateDeviceConfig(statDeviceResponse, false);
			}else{
				EntityFactory.getIdentification().updateDeviceInfo(statDeviceResponse, false);
			}
			// The response type is overwritten with the request's type before the response is
			// returned.
			statDeviceResponse.getHeaderResponse().setType(statDevice.getHeaderRequest().getType());
			
			if(null != statDeviceResponse.getHeaderResponse().getXmlNotification() && statDeviceResponse.getHeaderResponse().getXmlNotification().size()>0) {
				XMLNotificationHeader nHeader = new XMLNotificationHeader();
				nHeader.setNotificationAction("get");
				nHeader.setNotificationType("response");
				if(deviceType==null) {
					deviceType = UtilityFunctions.getDeviceTypeFromPertinentType(UtilityFunctions.getPertinentType(statDevice));
				}
				// The pertinent type joins the device type's GUID and the statistics GUID with the
				// split delimiter, the same form the local response builds.
				nHeader.setPertinentType(ComGUID.getGUID(ComGUID.getComGuidId(deviceType)) + UtilityFunctions.getSplitDelmitor()+ ComGUID.getGUID(ComGUID.ComGuidId.DEVICE_STAT));
				nHeader.setPertinentIdentifier(deviceSerailNumber);
				statDeviceResponse.getHeaderResponse().getXmlNotification().get(0).setHeader(nHeader );
				// Only the first notification is given the new header and a random OID.
				statDeviceResponse.getHeaderResponse().getXmlNotification().get(0).setOid(UUID.randomUUID().toString());
				return (XMLMessage) statDeviceResponse;
			}
		}
		
		// The checks run in this order: session, trade embargo, then device type. So an invalid
		// session is reported even for an embargoed device.
		if (!EntityFactory.getSession().checkSession(statDevice)) {

			return UtilityFunctions.createResponse(statDevice.getSchemaVersion(), statDevice.getSessionGuid(), EntityFactory.getStringProperties().getBad(), statDevice.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "Loggin Session Not available");

		} else if (checkDeviceEmbargo(statDevice)) {
			return UtilityFunctions.createResponse(statDevice.getSchemaVersion(), statDevice.getSessionGuid(), EntityFactory.getStringProperties().getBad(), statDevice.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "Failed - Device has no trade embargo exception ");
		}

		else {

			deviceInformation = EntityFactory.getDeviceParser().unmarshall(deviceInformationFile);
			// A null type is not rejected here; it is resolved from the pertinent type inside the
			// loop.
			if (null!=deviceType && deviceType.equalsIgnoreCase(EntityFactory.getStringProperties().getUnknown())) {
				return UtilityFunctions.createResponse(statDevice.getSchemaVersion(), statDevice.getSessionGuid(), EntityFactory.getStringProperties().getBad(), statDevice.getHeaderRequest().getXactionGuid(),
						EntityFactory.getStringProperties().getReason(), "Invalid Device Type");
			}

			try {

				// A missing file, or a parsed object without a device list, yields the
				// device-not-found response.
				if (null != deviceInformation && null != deviceInformation.getDeviceInfo()) {

					// The first device whose type and pertinent identifier both equal the
					// request's is used, and the loop breaks once its message is built.
					for (XMLDevice device : deviceInformation.getDeviceInfo()) {
						if(deviceType==null) {
							String type = UtilityFunctions.getPertinentType(statDevice);
							deviceType = UtilityFunctions.getDeviceTypeFromPertinentType(type);
						}
						ComGUID.ComGuidId deviceTypeId = ComGUID.getComGuidId(deviceType);
						if (null != device.getPertinentIdentifier() && device.getDeviceType().equals(deviceType) && device.getPertinentIdentifier().equals(deviceSerailNumber)) {

							String pertinentType = ComGUID.getGUID(deviceTypeId);
							List<XMLParamComponent> xmlDeviceSwList = device.getDeviceSoftwareList();
							message = new XMLMessage();
							message.setSchemaVersion(statDevice.getSchemaVersion());
							message.setSessionGuid(statDevice.getSessionGuid());
							XMLMessageResponse messageResponse = new XMLMessageResponse();
							messageResponse.setType(statDevice.getHeaderRequest().getType());
							messageResponse.setXactionGuid(statDevice.getHeaderRequest().getXactionGuid());

							XMLParam responseParams = new XMLParam();
							String delim = UtilityFunctions.getSplitDelmitor();
							// For device type T and serial S1, the URI is "{T}", then the split
							// delimiter, then "{S1}".
							String deviceUri = "{" + deviceType + "}" + delim + "{" + deviceSerailNumber + "}";
							responseParams.setDeviceuri(deviceUri);
							responseParams.setCountry(device.getCountry());
							responseParams.setComponentChecksum(device.getComponentChecksum());
							// Facility and address are copied only when both are present.
							if(null != device.getDeviceAddress() && null != device.getDeviceFacility()) {
							responseParams.setDeviceFacility(device.getDeviceFacility());
							responseParams.setDeviceAddress(device.getDeviceAddress());
							}

							messageResponse.setParams(responseParams);

							XMLNotificationHeader notificationHeader = new XMLNotificationHeader();
							notificationHeader.setNotificationAction("get");
							notificationHeader.setNotificationType("response");
							notificationHeader.setPertinentType(pertinentType + delim + ComGUID.getGUID(ComGUID.ComGuidId.DEVICE_STAT));
							notificationHeader.setPertinentIdentifier(deviceSerailNumber);

							XMLNotificationBody notificationBody = new XMLNotificationBody();
							// Accessibility is sent in the body as the text "true" or "false".
							Boolean isAccessible = new Boolean(device.isAccessible());
							notificationBody.setAccessible(isAccessible.toString());
							notificationBody.setLastUpdate(device.getLastUpdate());
							notificationBody.setXMLParamSoftwareList(xmlDeviceSwList);

							XMLNotification notification = new XMLNotification();
							String notificationOid = UUID.randomUUID().toString();
							notification.setOid(notificationOid);
							notification.setHeader(notificationHeader);
							notification.setBody(notificationBody);

							ArrayList<XMLNotification> notificationList = new ArrayList<XMLNotification>();
							notificationList.add(notification);

							messageResponse.setXmlNotification(notificationList);

							message.setHeaderResponse(messageResponse);

							deviceExists = true;
							break;

						}
					}
				} else {
					return UtilityFunctions.createResponse(statDevice.getSchemaVersion(), statDevice.getSessionGuid(), EntityFactory.getStringProperties().getBad(), statDevice.getHeaderRequest()
							.getXactionGuid(), EntityFactory.getStringProperties().getReason(), EntityFactory.getStringProperties().getDeviceNotFound());
				}

			} catch (Exception e) {
				// Any exception while building the response is only logged. deviceExists then
				// stays false, so the caller gets the device-not-found response.
				logger.error("Unable to get stat device", e);
			}

			if (!deviceExists) {

				return UtilityFunctions.createResponse(statDevice.getSchemaVersion(), statDevice.getSessionGuid(), EntityFactory.getStringProperties().getBad(), statDevice.getHeaderRequest()
						.getXactionGuid(), EntityFactory.getStringProperties().getReason(), EntityFactory.getStringProperties().getDeviceNotFound());
			}

			else {

				return message;

			}
		}

	}

	public boolean checkDeviceEmbargo(IXMLMessage requestMessage) {
		// An unknown country is logged and treated as not embargoed, so the request goes on.
		String deviceCountry = EntityFactory.getIdentification().getCountry(requestMessage);
		if (null != deviceCountry) {
			DeviceEmbargo devEmbargo = EntityFactory.getDeviceEmbargo();
			return devEmbargo.isEmbargoed(deviceCountry);
		}

		logger.error("The device country is unknown.");
		return false;
	}

}
