/*
 * Answers statdevice requests with a device's status: online from the server reply, offline from
 * the agent's local device info file. Online, it checks the user and session, saves the reply into
 * local device info through Identification, and restamps the first notification's header. Offline,
 * it checks the session and trade embargo, then searches the local device list by type and serial
 * number and builds an equivalent reply by hand. Both paths give that notification a pertinent
 * type made of the device type GUID, the delimiter and the DEVICE_STAT GUID, plus a new random
 * oid. Named configuration stat requests carry configuration bodies instead of software lists.
 */
package com.dratelio.agent.handler.common;

import com.dratelio.agent.handler.AbstractMessageHandler;
import com.dratelio.agent.handler.MessageHandler;
import com.dratelio.agent.handler.MessageMap;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.device.DeviceEmbargo;
import com.dratelio.laptopagent.device.Identification;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.service.NamedConfigService;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.ComGUID.ComGuidId;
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
import com.dratelio.laptopagent.xml.usersession.SessionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This class is to handle the statdevice request.
 * 
 */
@MessageMap(type = "statdevice")
public class StatDeviceHandler extends AbstractMessageHandler implements MessageHandler {

    private static final Logger LOGGER = Utility.getLogger(StatDeviceHandler.class);

    /**
     * Both collaborators are fetched when the handler is constructed, and the factory constructs
     * one per message.
     */
    private final Identification identification = EntityFactory.getIdentification();
    private final NamedConfigService namedConfigService = NamedConfigService.getInstance();

    /**
     * If the session is offline, look up the device in the local device info file and build the stat response
     * from it. If the device is not found there, send back a bad response.
     * 
     * @return bad response, if the login session is not available, the device country is embargoed, the device type
     *         is invalid or the device is not found. Otherwise device stat from the local file
     */
    @Override
    public XMLMessage processOffline(IXMLMessage requestMessage, SessionInfo sInfo,
                                     String serialNumber, String requestType) {

        String deviceType = UtilityFunctions.getDeviceType(requestMessage);
        String deviceSerialNumber = UtilityFunctions.getDeviceSerialNumber(requestMessage);

        // The current path and the configured device info name are joined directly; no separator
        // is added here.
        String deviceInfopath =
                EntityFactory.getConfProperties().getCurrentPath()
                        + EntityFactory.getConfProperties().getDeviceInfo();

        File deviceInfoFile = new File(deviceInfopath);

        // check if login session is valid or not
        if (!EntityFactory.getSession().checkSession(requestMessage)) {
            // An invalid session is reported first, before the embargo check and before the device
            // file is read.
            return createBadResponse(requestMessage, "Loggin Session Not available");
        }

        // check if device has trade embargo exception or not
        if (checkDeviceEmbargo(requestMessage)) {
            // checkDeviceEmbargo returns false when the country is unknown, so only a known
            // embargoed country ends here.
            return createBadResponse(requestMessage, "Failed - Device has no trade embargo exception ");
        }

        boolean present = false;
        XMLMessage responseMessage = null;
        // The file is parsed before the type check below. A null result or a null device list ends
        // in device-not-found.
        XMLDeviceInformation deviceInfoContent = EntityFactory.getDeviceParser().unmarshall(deviceInfoFile);

        // check for valid deviceType, assuming that all the file entries wont be unknown
        if (deviceType != null && deviceType.equalsIgnoreCase(EntityFactory.getStringProperties().getUnknown())) {
            // Only an explicit type equal to the unknown string is rejected here; a missing type
            // is derived later from the pertinent type.
            return createBadResponse(requestMessage, "Invalid Device Type");
        }
        // search for device in deviceInfo.xml
        if (deviceInfoContent != null && deviceInfoContent.getDeviceInfo() != null) {
            ListIterator<XMLDevice> iterator = deviceInfoContent.getDeviceInfo().listIterator();
            while (iterator.hasNext()) {
                XMLDevice iterateDevice = iterator.next();
                // A null type is derived once from the request's pertinent type. After that,
                // deviceType stays set for the remaining iterations and for the reply built below.
                if (deviceType == null) {
                    String pertinentType = UtilityFunctions.getPertinentType(requestMessage);
                    deviceType = UtilityFunctions.getDeviceTypeFromPertinentType(pertinentType);
                }
                ComGuidId deviceTypeId = ComGUID.getComGuidId(deviceType);

                // first check for null pertinent identifier element
                if (iterateDevice.getPertinentIdentifier() != null
                        && iterateDevice.getDeviceType().equals(deviceType)
                        && iterateDevice.getPertinentIdentifier().equals(deviceSerialNumber)) {

                    // A match needs a non-null pertinent identifier, an exactly equal device type
                    // and an identifier equal to the serial number. The first match builds the
                    // reply and breaks the loop, so later duplicates are ignored.
                    responseMessage = new XMLMessage();
                    responseMessage.setSchemaVersion(requestMessage.getSchemaVersion());
                    responseMessage.setSessionGuid(requestMessage.getSessionGuid());

                    XMLMessageResponse xmlMessageResponse = new XMLMessageResponse();
                    xmlMessageResponse.setType(requestMessage.getHeaderRequest().getType());
                    xmlMessageResponse.setXactionGuid(requestMessage.getHeaderRequest().getXactionGuid());

                    XMLParam param = new XMLParam();

                    // Example: type T, serial S and delimiter D give the device URI {T}D{S}.
                    String splitDelimitor = UtilityFunctions.getSplitDelmitor();

                    // set device uri parameter in global params element
                    param.setDeviceuri("{" + deviceType + "}" + splitDelimitor + "{" + deviceSerialNumber + "}");
                    param.setCountry(iterateDevice.getCountry());
                    // Facility and address are copied only as a pair; if either is missing,
                    // neither is set.
                    if (iterateDevice.getDeviceAddress() != null && iterateDevice.getDeviceFacility() != null) {
                        param.setDeviceFacility(iterateDevice.getDeviceFacility());
                        param.setDeviceAddress(iterateDevice.getDeviceAddress());
                    }
                    xmlMessageResponse.setParams(param);

                    // This is the same header that processOnline stamps on server replies, so
                    // online and offline answers share action, notification type, pertinent type
                    // and identifier.
                    XMLNotificationHeader xmlNotificationHeader = new XMLNotificationHeader();
                    xmlNotificationHeader.setNotificationAction("get");
                    xmlNotificationHeader.setNotificationType("response");
                    xmlNotificationHeader.setPertinentType(ComGUID.getGUID(deviceTypeId) + splitDelimitor
                            + ComGUID.getGUID(ComGuidId.DEVICE_STAT));
                    xmlNotificationHeader.setPertinentIdentifier(deviceSerialNumber);

                    XMLNotificationBody notifyBody = generateReponseBody(iterateDevice, requestMessage);

                    XMLNotification xmlNotification = new XMLNotification();
                    // Each reply gets its own random oid.
                    String notificationOid = UUID.randomUUID().toString();
                    xmlNotification.setOid(notificationOid);

                    xmlNotification.setHeader(xmlNotificationHeader);
                    xmlNotification.setBody(notifyBody);
                    ArrayList<XMLNotification> xmlNotificationList = new ArrayList<XMLNotification>();
                    xmlNotificationList.add(xmlNotification);
                    xmlMessageResponse.setXmlNotification(xmlNotificationList);

                    responseMessage.setHeaderResponse(xmlMessageResponse);
                    present = true;
                    break;
                }
            }
            // The device list was present but nothing matched: device-not-found, the same answer
            // as when the file yields no list.
            if (!present) {
                return createBadResponse(requestMessage, EntityFactory.getStringProperties().getDeviceNotFound());
            }
            return responseMessage;
        }
        return createBadResponse(requestMessage, EntityFactory.getStringProperties().getDeviceNotFound());
    }

    /**
     * Generate the response body for device stats request
     * 
     * @param deviceElement
     * @param requestMessage
     * @return the body for device stats response
     */
    private XMLNotificationBody generateReponseBody(XMLDevice deviceElement, IXMLMessage requestMessage) {

        // The base body holds accessibility as the text true or false, plus the stored last-update
        // value.
        XMLNotificationBody notifyBody = new XMLNotificationBody();
        Boolean isAccessible = new Boolean(deviceElement.isAccessible());
        notifyBody.setAccessible(isAccessible.toString());
        notifyBody.setLastUpdate(deviceElement.getLastUpdate());
        // For named configuration stats, the first stored configuration notification's body is
        // returned as is, replacing the base body entirely. If none is stored, an error is logged
        // and the base body goes out without configuration or software data.
        if (namedConfigService.isNamedConfigStatRequest(requestMessage)) {
            List<XMLNotification> notificationList = deviceElement.getDeviceConfig();
            if (notificationList != null && !notificationList.isEmpty()) {
                XMLNotification notification = notificationList.get(0);
                if (notification != null) {
                    // Copy all body information from the named configuration notification
                    return notification.getBody();
                }
            }
            String deviceType = UtilityFunctions.getDeviceType(requestMessage);
            LOGGER.error("The named configuration of device type '" + deviceType + "' was not found in deviceinfo.xml.");
        } else {
            // Ordinary stats attach the stored software list to the base body.
            List<XMLParamComponent> requestSoftware = deviceElement.getDeviceSoftwareList();
            notifyBody.setXMLParamSoftwareList(requestSoftware);
        }
        return notifyBody;
    }

    /**
     * if server is available then send the response returned by server to the client and update the local device
     * info
     * 
     * @param requestMessage
     * @param responseFromServer
     * @return XMLMessage - response
     */
    @Override
    public XMLMessage processOnline(IXMLMessage requestMessage,
                                    SessionInfo sInfo,
                                    String serialNumber,
                                    String requestType,
                                    IXMLMessage responseFromServer) {

        String deviceSerialNumber = UtilityFunctions.getDeviceSerialNumber(requestMessage);
        String deviceType = UtilityFunctions.getDeviceType(requestMessage);

        // handleMessage calls this only with a non-null server reply. Bad replies skip every check
        // and all storage and are relayed unchanged.
        if (!"bad".equals(responseFromServer.getHeaderResponse().getType())) {

            // When handleMessage mapped an online session, this GUID has already been set back to
            // the agent's local session ID, so the user lookup uses the local ID.
            String sessionID = responseFromServer.getSessionGuid();
            String userName = EntityFactory.getSession().getUser(sessionID);
            if (userName == null) {
                return createBadResponse(responseFromServer, "User is unknown");
            }
            // Unknown user and invalid session are both checked before anything is written, so
            // rejected replies never reach local storage.
            if (!EntityFactory.getSession().checkSession(responseFromServer)) {
                return createBadResponse(responseFromServer, "Request not valid");
            }

            // Save the response message into local storage
            if (namedConfigService.isNamedConfigStatRequest(requestMessage)) {
                // Named configuration replies and ordinary stat replies are saved through
                // different Identification methods.
                identification.updateNamedConfigDeviceInfo(responseFromServer);
            } else {
                identification.updateDeviceInfo(responseFromServer, false);
            }

            // Every non-bad reply gets the request's type here, whether or not notifications
            // follow.
            responseFromServer.getHeaderResponse().setType(requestMessage.getHeaderRequest().getType());
            if (responseFromServer.getHeaderResponse().getXmlNotification() != null
                    && responseFromServer.getHeaderResponse().getXmlNotification().size() > 0) {

                // Only the first notification is restamped. Its header is replaced wholesale,
                // dropping whatever header the server sent.
                XMLNotificationHeader xmlNotificationHeader = new XMLNotificationHeader();
                xmlNotificationHeader.setNotificationAction("get");
                xmlNotificationHeader.setNotificationType("response");
                // As in the offline path, this pertinent type starts with the device type's GUID.
                if (deviceType == null) {
                    String pertinentType = UtilityFunctions.getPertinentType(requestMessage);
                    deviceType = UtilityFunctions.getDeviceTypeFromPertinentType(pertinentType);
                }
                xmlNotificationHeader.setPertinentType(ComGUID.getGUID(ComGUID.getComGuidId(deviceType))
                        + UtilityFunctions.getSplitDelmitor() + ComGUID.getGUID(ComGuidId.DEVICE_STAT));
                xmlNotificationHeader.setPertinentIdentifier(deviceSerialNumber);
                responseFromServer.getHeaderResponse().getXmlNotification().get(0).setHeader(xmlNotificationHeader);
                responseFromServer.getHeaderResponse().getXmlNotification().get(0)
                        .setOid(UUID.randomUUID().toString());

                return (XMLMessage) responseFromServer;
            }
        }
        return (XMLMessage) responseFromServer;
    }

    /**
     * Check if device has trade embargo exception or not
     * 
     * @param statMessage
     * @return true for device embargo country false for allowed country
     */
    public boolean checkDeviceEmbargo(IXMLMessage statMessage) {

        // A null country is logged and treated as not embargoed, which lets the offline stat
        // continue.
        String deviceCountry = identification.getCountry(statMessage);
        if (deviceCountry != null) {
            DeviceEmbargo deviceEmbargo = EntityFactory.getDeviceEmbargo();
            return deviceEmbargo.isEmbargoed(deviceCountry);
        }
        LOGGER.error("The device country is unknown.");
        return false;
    }
}
