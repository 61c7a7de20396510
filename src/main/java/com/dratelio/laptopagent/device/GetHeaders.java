/*
 * Decides which pending inbox notifications a connected device may be offered and answers a
 * get-headers request with them. getHeaders runs a chain of gates: a download in progress, an
 * empty inbox, an optional rules run, device and user checks when sessionCheck is set, and a
 * country embargo check. The first gate that fails returns a "Bad" header response with its
 * reason. If all pass, createDeviceMessage filters the inbox index into a map from message OID to
 * file, getLatestUpdateHashMap may trim that map to the newest revisions, and createNotification
 * turns the map into notification entries. The clientUpdate flag, set when the request's serial
 * number or device type differ from the stored ones, bypasses checksum and regulatory filtering
 * throughout.
 */
package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.agent.OfflineUpdateProvider;
import com.dratelio.laptopagent.device.criteria.SoftwareDownloadCriteriaFactory;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLGetHeaderMessage;
import com.dratelio.laptopagent.xml.XMLHeaderResponse;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageProcesser;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLNotificationHeader;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.device.XMLDeviceInformation;
import com.dratelio.laptopagent.xml.mailbox.InboxIndex;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

public class GetHeaders {

    /**
     * Joins the device type GUID and the device-info GUID into the fallback pertinent type built
     * in createNotification.
     */
    private static String splitDelimitor = "/";
    private static Logger logger = Utility.getLogger(Notification.class);

    /**
     * This method checks is device present, user access is there ,user has
     * device supported privilege, vessel sealing country regulation and then
     * creates message header.
     */
    public final IXMLMessage getHeaders(IXMLMessage notificationMessage, boolean sessionCheck, boolean drools) throws JAXBException, ParserConfigurationException, TransformerException {
        String sessionID = null;
        boolean testSoftwarePermission = false;
        String userDownloadPrivillage = null;
        boolean isUserSupportedDeviceType = false;
        logger.debug("session id = " + notificationMessage.getSessionGuid());
        String deviceSerialNumber = UtilityFunctions.getDeviceSerialNumber(notificationMessage);
        String deviceType = UtilityFunctions.getDeviceType(notificationMessage);
        Double totalDownloadSize = GlobalVariables.getTotalSize();
        logger.debug("totalDownloadSize = " + totalDownloadSize);
        // The in-progress rejection applies to this single device type only; requests for any
        // other type continue even while a download is running.
        if (totalDownloadSize > 0.0 && deviceType.equals(ComGUID.getGUID(ComGUID.ComGuidId.PB980_Ventilator)))//if total download size is greater than 0 then this means a download is in progress, so return Bad
		{
            XMLGetHeaderMessage message = UtilityFunctions.createHeaderResponse(notificationMessage.getSchemaVersion(), notificationMessage.getSessionGuid(), EntityFactory.getStringProperties().getBad(), notificationMessage.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "Downloading in progress");
            return message;
        }

        sessionID = notificationMessage.getSessionGuid();
        InboxIndex inboxIndex = null;
        // The inbox is checked before any rules run, so an empty inbox ends the request without
        // touching the rule engine.
        inboxIndex = EntityFactory.getInboxRW().readInboxIndex();
        if (inboxIndex == null || inboxIndex.getMessage() == null || inboxIndex.getMessage().size() == 0) {
            return UtilityFunctions.createHeaderResponse(notificationMessage.getSchemaVersion(), notificationMessage.getSessionGuid(), EntityFactory.getStringProperties().getBad(), notificationMessage.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "No message in inbox");
        }

        String deviceInfoCountry = null;
        String userName = null;
        String userCountry = null;

        boolean header = false;
        boolean clientUpdate = false;

        logger.debug("going to call Rules");
        // Rules run only when the caller asks for them and the engine, its knowledge base and its
        // session all exist; otherwise this step is skipped without any response change.
        if (drools) {
            if (EntityFactory.getDroolsEngine() != null) {
                logger.debug("calling run rules");
                if (EntityFactory.getDroolsEngine().getKnowledege() != null && EntityFactory.getDroolsEngine().getKnowledege().getKsession() != null) {
                    // The request is inserted as a fact before runRules so that rules can match on
                    // it.
                    EntityFactory.getDroolsEngine().getKnowledege().getKsession().insert(notificationMessage);
                    EntityFactory.getDroolsEngine().runRules();
                    // A rule's consequence may change the inbox, so the index is read again.
                    inboxIndex = EntityFactory.getInboxRW().readInboxIndex();
                    if (inboxIndex == null || inboxIndex.getMessage() == null || inboxIndex.getMessage().size() == 0) {
                        return UtilityFunctions.createHeaderResponse(notificationMessage.getSchemaVersion(), notificationMessage.getSessionGuid(), EntityFactory.getStringProperties().getBad(), notificationMessage.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "No message in inbox");
                    }
                }
            }
        }

        // clientUpdate later makes createDeviceMessage and createNotification skip the checksum
        // and regulatory checks, and header=true lets the "Device not found" gate pass even when
        // the device info lookup below finds nothing.
        if (!EntityFactory.getPostNotification().checkSerialAndDeviceTypeSame(notificationMessage)) { //serial number or device type differ, so treat this as a client update
            header = true;
            clientUpdate = true;
        }

        // With sessionCheck false none of these gates run, userDownloadPrivillage stays null so
        // the latest-update trimming is skipped, and testSoftwarePermission stays false so limited
        // release messages are never offered.
        if (sessionCheck) {
            // Look up the device in the device info file
            XMLDevice objDevice = UtilityFunctions.getDeviceInfo(EntityFactory.getConfProperties().getCurrentPath() + EntityFactory.getConfProperties().getDeviceInfo(), deviceType, deviceSerialNumber);
            if (objDevice != null) {
                deviceInfoCountry = objDevice.getCountry();
                header = true;
            }

            // The user is looked up by session GUID; a null user leaves the download privilege
            // null, so the permission gate below rejects the request.
            userName = EntityFactory.getSession().getUser(sessionID);
            if (userName != null) {
                String deviceTypeName = ComGUID.getComGuidId(deviceType).toString();
                // Test-software permission is looked up only when the download criteria for this
                // device type enable limited release access; otherwise it stays false.
                if (SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceTypeName).isLimitedReleaseAccess()) {
                    testSoftwarePermission = EntityFactory.getUserCriteria().getUserHasTestSoftPermission(UtilityFunctions.getDeviceTypeFromURIorPertinentType(notificationMessage), userName);
                }
                userCountry = EntityFactory.getSession().getUserCountry(userName);
                // The privilege string is read as "0" meaning denied and "1" meaning only the
                // latest updates (applied after filtering); any other non-null value passes with
                // all matching messages.
                userDownloadPrivillage = EntityFactory.getUserCriteria().getUserDownloadPermission(UtilityFunctions.getDeviceTypeFromURIorPertinentType(notificationMessage), EntityFactory.getSession().getUser(notificationMessage.getSessionGuid()));
                isUserSupportedDeviceType = EntityFactory.getUserCriteria().isUserSupportedDeviceType(EntityFactory.getSession().getUser(notificationMessage.getSessionGuid()), UtilityFunctions.getDeviceTypeFromURIorPertinentType(notificationMessage));
            }

            // The gates are ordered, so the first failing check decides the reason text; for
            // example, an unknown device with a denied user reports "Device not found".
            if (!header) {
                return UtilityFunctions.createHeaderResponse(notificationMessage.getSchemaVersion(), notificationMessage.getSessionGuid(), EntityFactory.getStringProperties().getBad(), notificationMessage.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "Device not found");
            } else if (userDownloadPrivillage == null || userDownloadPrivillage.equals("0")) {//0 = Download Permission is not allowed
                return UtilityFunctions.createHeaderResponse(notificationMessage.getSchemaVersion(), notificationMessage.getSessionGuid(), EntityFactory.getStringProperties().getBad(), notificationMessage.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "User doesn't have permission to get notifications");
            } else if (!isUserSupportedDeviceType) {
                return UtilityFunctions.createHeaderResponse(notificationMessage.getSchemaVersion(), notificationMessage.getSessionGuid(), EntityFactory.getStringProperties().getBad(), notificationMessage.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "User does not have device privilege.");
            } else if (ComGUID.isVesselSealingOrAblation(deviceType) && ((deviceInfoCountry == null) || deviceInfoCountry.isEmpty())) {
                return UtilityFunctions.createHeaderResponse(notificationMessage.getSchemaVersion(), notificationMessage.getSessionGuid(), EntityFactory.getStringProperties().getBad(), notificationMessage.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "Vessel Sealing Country not available");
            }
        }

        //checks whether the country embargo is satisfied
        if (!EntityFactory.getDeviceEmbargo().checkCountryCodeViolation(deviceSerialNumber, deviceType)) {
            return UtilityFunctions.createHeaderResponse(notificationMessage.getSchemaVersion(), notificationMessage.getSessionGuid(), EntityFactory.getStringProperties().getBad(), notificationMessage.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "Country code violation");
        }

        // The successful response echoes the request's schema version, session GUID and
        // transaction GUID.
        XMLGetHeaderMessage responseMessage = new XMLGetHeaderMessage();
        responseMessage.setSchemaVersion(notificationMessage.getSchemaVersion());
        responseMessage.setSessionGuid(notificationMessage.getSessionGuid());
        ArrayList<XMLNotification> xmlNotificationList = new ArrayList<>();
        XMLHeaderResponse xmlMessageResponse = new XMLHeaderResponse();
        xmlMessageResponse.setType(EntityFactory.getStringProperties().getHeaders());
        xmlMessageResponse.setXactionGuid(notificationMessage.getHeaderRequest().getXactionGuid());

        // deviceInfoCountry and userCountry are null when sessionCheck is false, so the regulatory
        // check inside rejects every message unless clientUpdate is set.
        HashMap<String, File> deviceMessages = createDeviceMessage(notificationMessage, clientUpdate, testSoftwarePermission, inboxIndex, deviceInfoCountry, userCountry);

        if (userDownloadPrivillage != null && userDownloadPrivillage.equals("1") && deviceMessages.size() > 0) { //check if user has latest available update privilege
            HashMap<String, File> latestHash = new HashMap<>();
            latestHash = getLatestUpdateHashMap(deviceMessages);
            // If trimming leaves nothing, the untrimmed set is kept rather than answering with no
            // notifications.
            if (latestHash.size() > 0) {
                deviceMessages = latestHash;
            }// else continue as usual
        }

        // Each remaining file becomes one notification entry; the map may be empty, which yields a
        // successful response with an empty list.
        xmlNotificationList = createNotification(notificationMessage, deviceMessages, clientUpdate, deviceInfoCountry, userCountry);
        xmlMessageResponse.setXmlNotification(xmlNotificationList);
        responseMessage.setHeaderResponse(xmlMessageResponse);

        return responseMessage;
    }

    /**
     * Create the device message if all the conditions are satisfied.Searches
     * messages from inboxindex.xml for messages matching client update and user
     * configuration settings and then returns the same
     */
    protected final HashMap<String, File> createDeviceMessage(IXMLMessage notificationMessage, boolean clientUpdate, boolean testSoftwarePermission, InboxIndex inboxIndex, String deviceInfoCountry, String userCountry) {

        // Keys are message OIDs taken from file names, so two index entries pointing at the same
        // file name collapse into one map entry.
        HashMap<String, File> deviceMessages = null;
        deviceMessages = new HashMap<>();
        String deviceSerialNumber = UtilityFunctions.getDeviceSerialNumber(notificationMessage);
        String deviceType = UtilityFunctions.getDeviceType(notificationMessage);
        ComGUID.ComGuidId deviceTypeId = ComGUID.getComGuidId(deviceType);
        // The checksum comes from the device info file and is null when the device is not listed
        // there, in which case no message matches unless clientUpdate is set.
        String component_checksum = getChecksum(deviceSerialNumber, deviceType);
        for (IndexMessage indexMsg : inboxIndex.getMessage()) {
            // A message qualifies only when its serial number matches, it is neither deleted nor
            // delivered, its component checksum equals the device's unless clientUpdate is set,
            // and it is not "Limited Release" (case-insensitive) unless the user has test
            // permission.
            if (indexMsg.getSerialNumber() != null
                    && indexMsg.getSerialNumber().equals(deviceSerialNumber)
                    && !indexMsg.getDeleteStatus().equals(MessageService.DeleteStatus.DELETED.toString())
                    && !indexMsg.getStatus().equals(MessageService.DeliveryStatus.DELIVERED.toString())
                    && (clientUpdate || ((component_checksum != null) && component_checksum.equals(indexMsg.getComponentChecksum())))
                    && ((indexMsg.getSoftwareStatus() == null) || (!indexMsg.getSoftwareStatus().equalsIgnoreCase("Limited Release")) || testSoftwarePermission)) {
                // Index entries whose file no longer exists on disk are skipped.
                File f = new File(indexMsg.getFilePath());
                if (f.exists()) {
                    // The OID is the file name without ".xml", for example "abc123.xml" gives
                    // "abc123"; replace removes every occurrence of ".xml" in the name.
                    String messageOID = f.getName().replace(".xml", "");
                    // The regulatory check decrypts and parses the file; clientUpdate skips it.
                    if (clientUpdate || checkRegulatoryException(f, deviceTypeId.toString(), deviceInfoCountry, userCountry) == true) {
                        deviceMessages.put(messageOID, f);
                    }
                }
            }
        }
        return deviceMessages;
    }

    /**
     * This function used to create notification list from the notification
     * document.
     */
    private ArrayList<XMLNotification> createNotification(IXMLMessage notificationMessage, HashMap<String, File> deviceMessages, boolean clientUpdate, String deviceInfoCountry, String userCountry) {
        String deviceSerialNumber = UtilityFunctions.getDeviceSerialNumber(notificationMessage);
        String deviceType = UtilityFunctions.getDeviceType(notificationMessage);
        ComGUID.ComGuidId deviceTypeId = ComGUID.getComGuidId(deviceType);
        ArrayList<XMLNotification> xmlNotificationList = new ArrayList<>();

        // Iteration follows HashMap order, so the notification order need not match the inbox
        // index order.
        if (deviceMessages.size() > 0) {
            for (String currentOID : deviceMessages.keySet()) {
                File f = deviceMessages.get(currentOID);
                // Same regulatory gate as in createDeviceMessage, so a file is only listed if it
                // still passes for the given countries; clientUpdate bypasses it.
                if (clientUpdate || checkRegulatoryException(f, deviceTypeId.toString(), deviceInfoCountry, userCountry)) {

                    XMLNotificationHeader xmlNotificationHeader = new XMLNotificationHeader();
                    xmlNotificationHeader.setNotificationAction("get");
                    xmlNotificationHeader.setNotificationType("response");
                    // The pertinent type is read from the decrypted message; when it has none, the
                    // fallback is the device type GUID, "/", and the device-info GUID.
                    String type = UtilityFunctions.getPertinentType(EntityFactory.getMessageProcesser().parseEncryptMessage(f));
                    if (type != null) {
                        xmlNotificationHeader.setPertinentType(type);
                    } else {
                        xmlNotificationHeader.setPertinentType(ComGUID.getGUID(deviceTypeId) + splitDelimitor + ComGUID.getGUID(ComGUID.ComGuidId.DEVICE_INFO));
                    }
                    xmlNotificationHeader.setPertinentIdentifier(deviceSerialNumber);

                    XMLNotification xmlNotification = new XMLNotification();
                    xmlNotification.setOid(currentOID);
                    xmlNotification.setHeader(xmlNotificationHeader);
                    // Components are attached only when the list is non-empty, so a message
                    // without usable components gets a header but no component list.
                    List<XMLParamComponent> list = getComponentsFromOid(currentOID);
                    if ((list != null) && (!list.isEmpty())) {
                        xmlNotification.setComponents(list);
                    }
                    xmlNotificationList.add(xmlNotification);
                }
            }
        }
        return xmlNotificationList;
    }

    /**
     * Resolves the OID to its inbox file through GetNotification and accepts the path only if it
     * contains the OID. Each component having both a local path and a component type is copied
     * field by field into a new object, leaving out the local path. A rejected path gives an empty
     * list, not null.
     */
    private List<XMLParamComponent> getComponentsFromOid(String notification_Oid) {
        GetNotification gn = EntityFactory.getNotification();
        String filePath = gn.getInboxFileLocation(notification_Oid);
        XMLMessage responseMessage = null;
        List<XMLParamComponent> list = new ArrayList<>();
        if ((filePath != null) && filePath.contains(notification_Oid)) {
            File f = new File(filePath);
            responseMessage = EntityFactory.getMessageProcesser().parseEncryptMessage(f);
            // All notifications in the file are scanned here, whereas checkRegulatoryException and
            // getLatestUpdateHashMap only look at the first one.
            for (XMLNotification notificationMessage : responseMessage.getHeaderResponse().getXmlNotification()) {
                if ((notificationMessage != null) && (notificationMessage.getBody() != null) && (notificationMessage.getBody().getXMLParamSoftwareList() != null)) {
                    for (XMLParamComponent temp1 : notificationMessage.getBody().getXMLParamSoftwareList()) {
                        if ((temp1 != null) && (temp1.getLocalPath() != null) && (temp1.getComponentType() != null)) {
                            XMLParamComponent temp = new XMLParamComponent();
                            temp.setComponentType(temp1.getComponentType());
                            temp.setSoftwareType(temp1.getSoftwareType());
                            temp.setSoftwareRevision(temp1.getSoftwareRevision());
                            temp.setPartNumber(temp1.getPartNumber());
                            temp.setLanguage(temp1.getLanguage());
                            temp.setComponentName(temp1.getComponentName());
                            list.add(temp);
                        }
                    }
                }
            }

        } else {
            logger.debug("Bad notification_Oid");
        }

        return list;
    }

    /**
     * This function matches the vessel sealing regulation.
     *
     * @return true/false
     */
    private boolean checkRegulatoryException(File f, String deviceType, String deviceCountry, String userCountry) {
        String regulatoryCountry;
        XMLMessageProcesser parser = new XMLMessageProcesser();
        XMLMessage inboxMessage = parser.parseEncryptMessage(f);
        regulatoryCountry = deviceCountry;
        if (regulatoryCountry == null) {
            regulatoryCountry = userCountry;
        }

        if (regulatoryCountry == null) {
            return false;
        }

        if (inboxMessage != null && inboxMessage.getHeaderResponse() != null && inboxMessage.getHeaderResponse().getXmlNotification() != null
                && inboxMessage.getHeaderResponse().getXmlNotification().get(0) != null
                && inboxMessage.getHeaderResponse().getXmlNotification().get(0).getBody() != null
                && inboxMessage.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList() != null
                && inboxMessage.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().size() != 0) {
            //a list of more than one component is accepted without the regulatory check
            if (inboxMessage.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().size() > 1) {
                return true;
            } else { //vessel sealing checks happen for size =1
                if (OfflineUpdateProvider.checkRegulatoryException(inboxMessage.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().get(0), deviceType, deviceCountry, userCountry) == true) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Keeps document components as they are and, for software, keeps only the newest revision of
     * each component. Messages are compared by the first component's name, part number, differing
     * revision and numeric nid. Example: A (nid 3) and B (nid 5) share name and part number. For
     * A, B matches and is newer, so B is added. For B, A matches but is older, so nothing is
     * added. The result is {B}. A message with no matching sibling is kept as is.
     */
    public final HashMap<String, File> getLatestUpdateHashMap(HashMap<String, File> deviceMessages) {
        HashMap<String, File> latestHash = new HashMap<>();
        for (String currentOID : deviceMessages.keySet()) {
            String latestOID = null;
            File latestFile = null;
            boolean componentMatch = false;

            // A file that cannot be parsed or has no components skips the comparison, leaves
            // componentMatch false and is therefore kept.
            XMLMessage currentMsg = EntityFactory.getMessageProcesser().parseEncryptMessage(deviceMessages.get(currentOID));
            XMLParamComponent currentComponent = null;
            if (currentMsg != null && currentMsg.getHeaderResponse() != null && currentMsg.getHeaderResponse().getXmlNotification() != null
                    && currentMsg.getHeaderResponse().getXmlNotification().get(0).getBody() != null
                    && currentMsg.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList() != null
                    && !currentMsg.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().isEmpty()) {
                currentComponent = currentMsg.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().get(0);
                if (currentComponent.getComponentType() != null && "document".equalsIgnoreCase(currentComponent.getComponentType())) {
                    latestHash.put(currentOID, deviceMessages.get(currentOID));
                    continue;
                } else { //software
                    // The loop also visits currentOID itself, but its revision equals its own and
                    // so never counts as a match.
                    for (String loopOID : deviceMessages.keySet()) {
                        XMLMessage loopMsg = EntityFactory.getMessageProcesser().parseEncryptMessage(deviceMessages.get(loopOID));
                        XMLParamComponent loopComponent = null;
                        if (loopMsg != null && loopMsg.getHeaderResponse().getXmlNotification().get(0).getBody() != null
                                && loopMsg.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList() != null
                                && !loopMsg.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().isEmpty()) {
                            loopComponent = loopMsg.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().get(0);
                            if (loopComponent.getComponentName().equals(currentComponent.getComponentName()) && loopComponent.getPartNumber().equals(currentComponent.getPartNumber()) && !loopComponent.getSoftwareRevision().equals(currentComponent.getSoftwareRevision())) {
                                //same component with a different software revision
                                componentMatch = true;
                                // The nid is parsed as a decimal integer; Integer.parseInt throws
                                // NumberFormatException for a non-numeric nid, and that propagates
                                // out of this method.
                                if (Integer.parseInt(loopComponent.getNid()) > Integer.parseInt(currentComponent.getNid())) {
                                    if (latestOID == null) {
                                        latestOID = loopOID;
                                        latestFile = deviceMessages.get(latestOID);
                                    } else { //compare with latest Oid first
                                        // When several newer revisions exist, the running latest
                                        // file is parsed again so each candidate is compared
                                        // against the highest nid found so far, not only against
                                        // the current message.
                                        XMLMessage latestMsg = EntityFactory.getMessageProcesser().parseEncryptMessage(deviceMessages.get(latestOID));
                                        XMLParamComponent latestComponent = latestMsg.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().get(0);
                                        if (Integer.parseInt(loopComponent.getNid()) > Integer.parseInt(latestComponent.getNid())) {
                                            latestOID = loopOID;
                                            latestFile = deviceMessages.get(latestOID);
                                        }  //end if loopComponent.getNid() > latestComponent.getNid()
                                    }
                                } //end if loopComponent.getNid() > currentComponent.getNid()
                            }
                        } //end if loopMsg != null
                    } //end for loopOID
                } //end else software

            } //end if current file has components

            //if no match, insert the current OID into the hashmap
            if (!componentMatch) {
                // When componentMatch is true but latestOID stays null, the current message is the
                // newest of its group and is not added here; it is added while one of the older
                // siblings is being processed.
                latestHash.put(currentOID, deviceMessages.get(currentOID));
            } else {
                if (latestOID != null && latestFile != null && latestHash.get(latestOID) == null) {//last check ensures that this is run only once for the latest OID since there can be multiple matches
                    latestHash.put(latestOID, latestFile);
                }
            }

        }
        return latestHash;
    }

    /**
     * Check for device checksum
     *
     * @param deviceSerialNumber
     * @param deviceType
     * @return
     */
    public final String getChecksum(String deviceSerialNumber, String deviceType) {
        String checksum = null;
        File fcheck = new File(EntityFactory.getConfProperties().getCurrentPath() + EntityFactory.getConfProperties().getDeviceInfo());

        XMLDeviceInformation device_File = null;
        if (fcheck.exists()) {
            device_File = EntityFactory.getDeviceParser().unmarshall(fcheck);
            if (device_File != null) {
                for (XMLDevice obj : device_File.getDeviceInfo()) {
                    // Entries with a null pertinent identifier are skipped before comparing, and
                    // the device type must match as well as the serial number.
                    if ((obj.getPertinentIdentifier() != null) && (deviceSerialNumber.equals(obj.getPertinentIdentifier())) && (deviceType.equals(obj.getDeviceType()))) {
                        checksum = obj.getComponentChecksum();
                        return checksum;
                    }
                }
            }
        }
        return checksum;

    }
}
