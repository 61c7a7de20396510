/*
 * Routes messages between the agent's user interface, the local mail folders and the server.
 * Response messages are filed straight into the inbox. For request messages, storeMessage chooses
 * a state flag: online, unknown or offline. It bases that choice on the server status, the
 * session's recorded type and the name of the calling thread. Online requests go through
 * sendMessageToServer and generateResponse, and processMessageByFlag then updates the outbox,
 * purge and failed-upload indexes, writes notifications to the inbox and starts downloads. A
 * thread named "ReSender" is treated as replaying outbox entries: it flips their delivered flags
 * instead of queuing new ones.
 */
package com.dratelio.laptopagent.message;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.connection.RssConnection;
import com.dratelio.laptopagent.connection.RssConnectionFactory;
import com.dratelio.laptopagent.files.OutboxIndexReadWrite;
import com.dratelio.laptopagent.message.xml.FailedUploadIndexCRUD;
import com.dratelio.laptopagent.purgeprocess.PurgeFunctions;
import com.dratelio.laptopagent.resender.ReSender;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.usersession.UserSession;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLGetHeaderMessage;
import com.dratelio.laptopagent.xml.XMLHeaderMessageProcesser;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLMessageResponse;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.XMLParamLog;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.device.XMLDeviceInformation;
import com.dratelio.laptopagent.xml.logupload.XMLFailedLogUploadFile;
import com.dratelio.laptopagent.xml.usersession.SessionInfo;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Service class for use by the application to interact with
 * the laptopagent
 *
 */
public class MessageService {

    private static Logger logger = Utility.getLogger(MessageService.class);
    /**
     * enumeration for referencing type of box
     *
     */
    public enum BoxType {

        /**
         * INBOX is also used by its name as the last directory of a device's inbox path in
         * removeNotifications.
         */
        INBOX,
        OUTBOX
    };

    /**
     * enumeration for status of file delivery status
     */
    public enum DeliveryStatus {

        DELIVERED,
        UNDELIVERED
    };

    /**
     * enumeration for status of file delete status
     */
    public enum DeleteStatus {

        DELETED,
        UNDELETED
    }

    /**
     * enumeration for controlling software status
     */
    public enum SoftwareStatus {

        TESTING
    }
    /**
     * Read once when the class loads; it is the root folder under which per-device inbox paths are
     * built.
     */
    private static final String MAIL_DIRECTORY = EntityFactory.getConfProperties().getMailDirectory();
    /**
     * These codes serve both as the flag chosen in storeMessage and as the values compared with
     * SessionInfo.getType(). UNKNOW marks a session that has been given a fresh server session,
     * whose id is kept as the online session id.
     */
    private static final short SESSION_STATE_ONLINE = 0;
    private static final short SESSION_STATE_UNKNOW = 1;
    private static final short SESSION_STATE_OFFLINE = 2;

    /**
     *
     * Find the requested request Id in the message array for use of send the 
     * response to the correct window in the UI
     * 
     * @param requestxGUID : String - request Id to be found
     * @param messageList : IXMLMessage[] - messages that have been sent
     * @param message : IXMLMessage - request used to build the error response
     * @return IXMLMessage
     */
    public final IXMLMessage actualResponseMessage(String requestxGUID, IXMLMessage[] messageList, IXMLMessage message) {

        // Linear scan; the first message whose response transaction guid matches wins. Each
        // element is dereferenced without a null check, so every entry must carry a response
        // header. An empty array falls straight through to the error response.
        for (int messageCount = 0; messageCount < messageList.length; messageCount++) {
            if (messageList[messageCount].getHeaderResponse().getXactionGuid().equals(requestxGUID)) {
                return messageList[messageCount];
            }
        }

        // if not found, return a generic "bad" response with a session error.
        XMLMessageRequest request = message.getHeaderRequest();
        // The fallback reuses the request's schema version, session guid and transaction guid, so
        // the UI can still route it to the right window. Its status is "bad" and its reason is the
        // session error.
        return UtilityFunctions.createResponse(message.getSchemaVersion(),
                message.getSessionGuid(),
                EntityFactory.getStringProperties().getBad(),
                request.getXactionGuid(),
                EntityFactory.getStringProperties().getReason(),
                EntityFactory.getStringProperties().getSessionError());
    }

    /**
     * Returns true when the outbox holds nothing queued for the session. A new server session may
     * replace the old one only in that case, so that queued messages keep their order.
     */
    private boolean isEmptySession(String sessionID) {
        OutboxIndexReadWrite oi = EntityFactory.getOutboxRW();
        return oi.checkSessionInOutboxEmpty(sessionID);
    }

    /**
     *
     * stores messages from user to the outbox and attempts to send the message
     * to the server
     *
     * @param xmlMessage : XMLMessage -message that has not been sent yet
     * @return IXMLMessage
     */
    public final IXMLMessage storeMessage(IXMLMessage xmlMessage) {
        logger.debug("xmlMessage = " + xmlMessage);
        logger.debug("xmlMessage.getHeaderResponse = " + xmlMessage.getHeaderResponse());

        // The serial number is the key for the per-device inbox and outbox used below.
        String serialNumber = UtilityFunctions.getDeviceSerialNumber(xmlMessage);
        logger.debug("serialNumber = " + serialNumber);

        //**********************deal with response message
        if (xmlMessage.getHeaderResponse() != null) {
            logger.debug("store response message:" + xmlMessage);
            //store response to inbox 
            EntityFactory.getInboxMessageService().writeToInbox(serialNumber, xmlMessage, false);
            return null;
        }

        //**********************deal with resquest message
        UserSession us = EntityFactory.getSession();
        SessionInfo sInfo = null;
        // The session is not looked up on the ReSender thread, so sInfo stays null there and
        // replays skip all session switching.
        if (!"ReSender".equals(Thread.currentThread().getName()) && xmlMessage.getSessionGuid() != null) {
            sInfo = us.getSessionInfo(xmlMessage.getSessionGuid());
        }
        // Session switching happens only from ordinary threads while the server is connected.
        // Requests that create or open a session are excluded, since they establish the session
        // themselves.
        if (AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString())
                && !"ReSender".equals(Thread.currentThread().getName())
                && !"ConnectionChecker".equals(Thread.currentThread().getName())
                && !xmlMessage.getHeaderRequest().getType().equals("createsession")
                && !xmlMessage.getHeaderRequest().getType().equals("opensession")) {
            //double check if the session is NOT empty we should open another session
            if (sInfo != null && sInfo.getType() == SESSION_STATE_ONLINE) {
                // An online session with nothing queued is marked UNKNOW, and a new server session
                // is started only if none is recorded yet. Login requests start it without logging
                // in again. If messages are still queued, the type stays online and the request
                // falls into the queuing branch below.
                if (isEmptySession(xmlMessage.getSessionGuid())) {
                    sInfo.setType(SESSION_STATE_UNKNOW);
                    if (sInfo.getOnlineSessionID() == null) {
                        ReSender rs = new ReSender();
                        String sid = null;
                        if (xmlMessage.getHeaderRequest().getType().equals("login")) {
                            sid = rs.startNewSessionWithoutLogin((XMLMessage) xmlMessage);
                        } else {
                            sid = rs.startNewSession((XMLMessage) xmlMessage);
                        }
                        sInfo.setOnlineSessionID(sid);
                    }
                } else {
                    logger.debug("session is not empty, sessionID:" + xmlMessage.getSessionGuid());
                }
            }
            // The request travels under the server-side session id. The local id is put back after
            // a successful send, or before the request is queued.
            if (sInfo != null && sInfo.getOnlineSessionID() != null && sInfo.getType() == SESSION_STATE_UNKNOW) {
                //set session to safe because laptopagent already has a new session
                xmlMessage.setSessionGuid(sInfo.getOnlineSessionID());
            }
        }

        String requestType = xmlMessage.getHeaderRequest().getType();
        logger.debug("requestType = " + requestType);
        IXMLMessage response = null;

        //determine online/offline of the session
        short flag = SESSION_STATE_UNKNOW;
        // OFFLINE (0) equals SESSION_STATE_ONLINE. Sessions of type OFFLINE are queued to the
        // outbox here.
        if (sInfo != null && sInfo.getType() == SessionInfo.OFFLINE) {
            //session offline
            flag = SESSION_STATE_OFFLINE;
        } else if (!"ReSender".equals(Thread.currentThread().getName()) && (sInfo == null || sInfo.getType() != SESSION_STATE_UNKNOW) && !(sInfo == null && xmlMessage.getHeaderRequest().getType().equals("createsession"))) {
            //session online, but user session is not in new session state
            flag = SESSION_STATE_OFFLINE;
        } else if (AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString())) {
            //connect server to send that message
            response = sendMessageToServer(xmlMessage);
            // A null response means the send failed or the server replied with nothing. UNKNOW
            // then routes the message back to the outbox.
            if (response != null) {
                flag = SESSION_STATE_ONLINE;
                if (sInfo != null && sInfo.getOnlineSessionID() != null && sInfo.getType() == SESSION_STATE_UNKNOW) {
                    //set session to safe here
                    response.setSessionGuid(sInfo.getSessionID());
                    xmlMessage.setSessionGuid(sInfo.getSessionID());
                }
            } else {
                flag = SESSION_STATE_UNKNOW;
            }
        } else {
            // server offline
            if (sInfo != null && !"ReSender".equals(Thread.currentThread().getName())) {
                sInfo.setType(SessionInfo.OFFLINE);
            }
            flag = SESSION_STATE_OFFLINE;
        }

        logger.debug("flag = " + flag);
        response = processMessageByFlag(xmlMessage, sInfo, serialNumber, response, flag, requestType);
        logger.debug("response = " + response);

        return response;
    }

    private IXMLMessage processMessageByFlag(IXMLMessage xmlMessage, SessionInfo sInfo, String serialNumber, IXMLMessage response, short flag, String requestType) {
        // finalResponse is replaced only in the APPLICATION_CLIENT_INFO case; every other case
        // returns the response it was given.
        IXMLMessage finalResponse = response;
        switch (flag) {
            case SESSION_STATE_ONLINE:
                if ("postnotification".equals(xmlMessage.getHeaderRequest().getType())) {

                    // The pertinent type of the notification selects how the delivery is recorded.
                    String pertinentType = UtilityFunctions.getPertinentType(xmlMessage);
                    ComGUID.ComGuidId classificationId = UtilityFunctions.getTypeClassification(pertinentType);
                    logger.debug("classificationId = " + classificationId);
                    switch (classificationId) {
                        case DEVICE_RAW_LOG:
                        case DEVICE_DECODED_LOG: {

                            // An entry that remains in the failed-upload index means
                            // sendMessageToServer did not see every listed log file uploaded, so
                            // the message counts as undelivered.
                            XMLFailedLogUploadFile failedUploadIndexData = FailedUploadIndexCRUD.selectFromUploadFailIndex(xmlMessage.getHeaderRequest());

                            if (failedUploadIndexData == null) {
                                //check index and change undelivered to delivered
                                if ("ReSender".equals(Thread.currentThread().getName())) {
                                    EntityFactory.getOutboxMsgRW().updateIndexDelivered(serialNumber, xmlMessage);
                                }
                                // The purge index is shared with the purge process. The lock
                                // guards it, and the finally block releases it even if the add
                                // throws.
                                GlobalVariables.getPurgeIndexLock().lock();
                                try {
                                    PurgeFunctions.addToPurgeFileIndex(xmlMessage);
                                } finally {
                                    GlobalVariables.getPurgeIndexLock().unlock();
                                }
                            } else {
                                // some log files are still recorded as failed uploads
                                if ("ReSender".equals(Thread.currentThread().getName())) {
                                    // A replay that is still incomplete is marked undelivered
                                    // again so it will be retried. An ordinary caller queues the
                                    // message in the outbox instead.
                                    EntityFactory.getOutboxMsgRW().updateIndexUnDelivered(serialNumber, xmlMessage);
                                } else {
                                    EntityFactory.getOutboxMsgRW().writeToOutbox(serialNumber, xmlMessage);
                                }
                            }
                            break;
                        }
                        case SYNC_DEVICE_CONFIG:
                        case DEVICE_INFO:

                            // The filtering below runs only when the server answers with the
                            // device-update type. It keeps a notification once for each component
                            // that has a filesize and a URI not seen before. Example: A{u1,u2} and
                            // B{u1} give [A, A], because both of A's URIs are new and B's is
                            // already taken.
                            if (EntityFactory.getStringProperties().getDeviceupdate().equals(finalResponse.getHeaderResponse().getType())) {
                                updateDeviceInfo(finalResponse);
                                // finding duplicates of xmlnotification for software file based on uri and filesize.
                                ArrayList<XMLNotification> componentList = new ArrayList<XMLNotification>();
                                ArrayList<String> urlList = new ArrayList<String>();

                                if (finalResponse.getHeaderResponse().getXmlNotification() != null && finalResponse.getHeaderResponse().getXmlNotification().size() > 0) {
                                    for (com.dratelio.laptopagent.xml.XMLNotification notification : finalResponse.getHeaderResponse().getXmlNotification()) {
                                        for (com.dratelio.laptopagent.xml.XMLParamComponent component : notification.getBody().getXMLParamSoftwareList()) {
                                            if (component.getUri() != null && component.getFilesize() != null && !urlList.contains(component.getUri())) {
                                                urlList.add(component.getUri());
                                                componentList.add(notification);
                                            }
                                        }
                                    }
                                }
                                // The notification list is replaced before writing, so only the
                                // filtered notifications reach the inbox.
                                finalResponse.getHeaderResponse().setXmlNotification(componentList);
                                deviceInfoResponseWrite((XMLMessage) finalResponse);
                            }
                            if ("ReSender".equals(Thread.currentThread().getName())) {
                                EntityFactory.getOutboxMsgRW().updateIndexDelivered(serialNumber, xmlMessage);
                            }
                            break;
                        case APPLICATION_CLIENT_INFO:
                            if ("ReSender".equals(Thread.currentThread().getName())) {
                                EntityFactory.getOutboxMsgRW().updateIndexDelivered(serialNumber, xmlMessage);
                            }
                            // The result may become a plain ok or a "bad" response, and that is
                            // what storeMessage returns to the UI.
                            finalResponse = processClientSoftwareUpdates(finalResponse);
                            break;
                        default:
                            //our response status is "ok" and delivered
                            if ("ReSender".equals(Thread.currentThread().getName())) {
                                //check index and change undelivered to delivered
                                EntityFactory.getOutboxMsgRW().updateIndexDelivered(serialNumber, xmlMessage);
                            }
                            break;
                    }
                } else {
                    //our response status is "ok" and delivered
                    if ("ReSender".equals(Thread.currentThread().getName())) {
                        //check index and change undelivered to delivered
                        EntityFactory.getOutboxMsgRW().updateIndexDelivered(serialNumber, xmlMessage);
                    }
                }
                break;
            case SESSION_STATE_UNKNOW:
            case SESSION_STATE_OFFLINE:
                // Both the failed and the offline cases end up here. A replay flips its index
                // entry back to undelivered. An ordinary caller restores the local session id,
                // when a substitute server session exists, and queues the message.
                if ("ReSender".equals(Thread.currentThread().getName())) {
                    //check index and change Delivered to undelivered
                    EntityFactory.getOutboxMsgRW().updateIndexUnDelivered(serialNumber, xmlMessage);
                } else {
                    if (sInfo != null && sInfo.getOnlineSessionID() != null) {
                        xmlMessage.setSessionGuid(sInfo.getSessionID());
                    }
                    EntityFactory.getOutboxMsgRW().writeToOutbox(serialNumber, xmlMessage);
                }
                break;
            default:
                break;
        }
        return finalResponse;
    }

    /**
     *
     * write a notification to the inbox for each software component of the
     * response and start downloading them
     *
     * @param responseFinal the current xml response file
     *
     * @return IxmlMessage the modified xmlmessage
     *
     */
    public final IXMLMessage processClientSoftwareUpdates(IXMLMessage responseFinal) {
        logger.debug("responseFinal = " + responseFinal);

        IXMLMessage response = responseFinal;
        List<XMLParamComponent> agentComponents = null;
        String deviceType = null;

        // A null or "bad" response type is returned unchanged.
        if (response.getHeaderResponse().getType() != null && !response.getHeaderResponse().getType().equals("bad")) {


            // Components are taken only from the first notification's software list. Every link in
            // the chain is checked so that a sparse response leads to the error reply below.
            if (response.getHeaderResponse().getXmlNotification() != null
                    && !response.getHeaderResponse().getXmlNotification().isEmpty()
                    && response.getHeaderResponse().getXmlNotification().get(0) != null
                    && response.getHeaderResponse().getXmlNotification().get(0).getBody() != null
                    && response.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList() != null
                    && response.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().size() > 0) {
                agentComponents = response.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList();
            }
            ArrayList<XMLParamComponent> sendToClient = new ArrayList<XMLParamComponent>();
            if (agentComponents == null) {
                // With no components, the caller gets a "bad" response whose reason is "No
                // Software Updates Found".
                return UtilityFunctions.createResponse(response.getSchemaVersion(),
                        response.getSessionGuid(),
                        EntityFactory.getStringProperties().getBad(),
                        response.getHeaderResponse().getXactionGuid(),
                        "reason",
                        "No Software Updates Found");
            }
            ArrayList<XMLNotification> componentList = new ArrayList<XMLNotification>();
            for (XMLNotification notification : response.getHeaderResponse().getXmlNotification()) {
                for (XMLParamComponent component : agentComponents) {
                    if (component.getUri() != null && component.getFilesize() != null) {
                        componentList.add(notification);
                    }
                }
            }
            // For each component and each notification, the notification's software list is
            // overwritten with that single component marked "update" and wrapped in its own
            // notifications message. Example: two components and one notification give two inbox
            // writes, and the shared notification object ends up holding the second component.
            // With two notifications, sendToClient receives each component twice.
            for (XMLParamComponent agentComponent : agentComponents) {
                for (XMLNotification notification : response.getHeaderResponse().getXmlNotification()) {
                    List<XMLParamComponent> forEach = new ArrayList<XMLParamComponent>();
                    agentComponent.setStatus("update");
                    forEach.add(agentComponent);
                    notification.getBody().setXMLParamSoftwareList(forEach);
                    XMLMessage message = new XMLMessage();
                    message.setSchemaVersion(response.getSchemaVersion());
                    message.setSessionGuid(response.getSessionGuid());
                    XMLMessageResponse xmlResponse = new XMLMessageResponse();
                    xmlResponse.setType("notifications");
                    xmlResponse.setXactionGuid(response.getHeaderResponse().getXactionGuid());
                    XMLParam param = new XMLParam();
                    xmlResponse.setParams(param);
                    message.setHeaderResponse(xmlResponse);
                    ArrayList<XMLNotification> notifications = new ArrayList<XMLNotification>();
                    xmlResponse.setXmlNotification(notifications);


                    notifications.add(notification);
                    // The pertinent type is reduced to a device type, then to its ComGUID id. That
                    // id becomes both the notification's pertinent identifier and the inbox key.
                    String pertinentTypeFrom = UtilityFunctions.getPertinentType(message);
                    pertinentTypeFrom = UtilityFunctions.getDeviceTypeFromPertinentType(pertinentTypeFrom);
                    pertinentTypeFrom = ComGUID.getComGuidId(pertinentTypeFrom).toString();
                    message.getHeaderResponse().getXmlNotification().get(0).getHeader().setPertinentIdentifier(pertinentTypeFrom);
                    deviceType = UtilityFunctions.getDeviceTypeFromURIorPertinentType(response);

                    EntityFactory.getInboxMessageService().writeToInbox(pertinentTypeFrom, message, true);
                    sendToClient.add(agentComponent);
                }
            }
            // Downloads start only after all inbox writes. The first notification's list is then
            // set to every component that was queued.
            EntityFactory.getDownloadManager().startDownload(false);
            response.getHeaderResponse().getXmlNotification().get(0).getBody().setXMLParamSoftwareList(sendToClient);
            // Device types other than ADMINISTRATIVE_AGENT get a bare ok. A null device type or
            // the administrative agent keeps the full response with its component list.
            if (deviceType != null && !deviceType.equals("ADMINISTRATIVE_AGENT")) {
                response = UtilityFunctions.createResponse(
                        response.getSchemaVersion(),
                        response.getSessionGuid(),
                        EntityFactory.getStringProperties().getOk(),
                        response.getHeaderResponse().getXactionGuid(), null, null);
            }
        }
        return response;
    }

    /**
     *
     * write xml file to inbox for each device
     *
     * @param response the xml message
     */
    public final void deviceInfoResponseWrite(XMLMessage response) {
        logger.debug("deviceInfoResponseWrite(): response = " + response);
        // A null message or a missing response header writes nothing and starts no download.
        if (response == null || response.getHeaderResponse() == null) {
            return;
        }
        // Ordinary callers first clear the device's inbox, so the new notifications replace the
        // old ones. Replays add to what is already there.
        if (!"ReSender".equals(Thread.currentThread().getName())) {
            removeNotifications(response);
        }
        if (null != response.getHeaderResponse().getXmlNotification() && response.getHeaderResponse().getXmlNotification().size() > 0) {
            logger.debug("response.getHeaderResponse().getXmlNotification() = " + response.getHeaderResponse().getXmlNotification().size());
            String serialNumber = UtilityFunctions.getDeviceSerialNumber(response);

            // One inbox message is written per notification, each carrying the response's
            // component checksum. The response params must therefore be present.
            for (XMLNotification notification : response.getHeaderResponse().getXmlNotification()) {

                XMLMessage message = new XMLMessage();
                message.setSchemaVersion(response.getSchemaVersion());
                message.setSessionGuid(response.getSessionGuid());
                XMLMessageResponse xmlResponse = new XMLMessageResponse();
                xmlResponse.setType("notifications");
                xmlResponse.setXactionGuid(response.getHeaderResponse().getXactionGuid());
                XMLParam param = new XMLParam();
                param.setComponentChecksum(response.getHeaderResponse().getParams().getComponentChecksum());
                xmlResponse.setParams(param);
                message.setHeaderResponse(xmlResponse);
                ArrayList<XMLNotification> notifications = new ArrayList<XMLNotification>();
                xmlResponse.setXmlNotification(notifications);


                notifications.add(notification);
                EntityFactory.getInboxMessageService().writeToInbox(serialNumber, message, false);
            }
            // Downloads start only when at least one notification was written.
            EntityFactory.getDownloadManager().startDownload(true);
        }
    }

    /**
     * Deletes the files directly inside a device's inbox. Example: device type X and serial 123
     * give MAIL_DIRECTORY/X/123/INBOX. Without a device type the path is MAIL_DIRECTORY/123/INBOX,
     * and without a serial it is MAIL_DIRECTORY/INBOX. Subfolders are not descended into.
     */
    private void removeNotifications(XMLMessage response) {
        logger.warn("removeNotifications(): response = " + response);
        File[] listOfFiles;
        String deviceType = UtilityFunctions.getDeviceTypeFromURIorPertinentType(response);
        String serialNumber = UtilityFunctions.getDeviceSerialNumber(response);

        String inboxDir;
        if (serialNumber != null) {
            String devType = "";
            if (deviceType != null) {
                devType = deviceType + File.separator;
            }
            inboxDir = MAIL_DIRECTORY + File.separator + devType + serialNumber + File.separator + BoxType.INBOX;
        } else {
            inboxDir = MAIL_DIRECTORY + File.separator + BoxType.INBOX;
        }
        logger.debug("inboxDir = " + inboxDir);
        File deviceInbox = new File(inboxDir);
        if (deviceInbox.exists()) {
            listOfFiles = deviceInbox.listFiles();
            for (File file : listOfFiles) {
                if (file.exists()) {
                    logger.warn("deleting file: " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    /**
     *
     * Update deviceinfo.xml with the new checksum after software download is
     * completed
     *
     * @param message the xmlresponse file
     */
    public final void updateDeviceInfo(IXMLMessage message) {
        logger.debug("message = " + message);
        XMLDeviceInformation deviceInfo;
        // The path is formed by joining the two properties directly, with no separator added
        // between them.
        File deviceInfoFile = new File(EntityFactory.getConfProperties().getCurrentPath()
                + EntityFactory.getConfProperties().getDeviceInfo());
        deviceInfo = null;
        ArrayList<XMLDevice> updatedList = new ArrayList<XMLDevice>();
        String deviceType = UtilityFunctions.getDeviceType(message);
        String deviceSerialNumber = UtilityFunctions.getDeviceSerialNumber(message);

        // With no file on disk, nothing happens. A device matches when both its pertinent
        // identifier equals the serial number and its type matches. Only the matched device's
        // checksum changes, all devices keep their order, and the whole list is written back
        // encrypted.
        if (deviceInfoFile.exists()) {
            deviceInfo = EntityFactory.getDeviceParser().unmarshall(deviceInfoFile);
            if (deviceInfo != null) {
                for (XMLDevice device : deviceInfo.getDeviceInfo()) {
                    if (device.getPertinentIdentifier() != null
                            && deviceSerialNumber.equals(device.getPertinentIdentifier())
                            && deviceType.equals(device.getDeviceType())) {
                        device.setComponentChecksum(message.getHeaderResponse().getParams().getComponentChecksum());
                    }
                    updatedList.add(device);
                }
                deviceInfo.setDeviceInfo(updatedList);
                EntityFactory.getDeviceParser().writeDeviceInformationEncrypted(deviceInfoFile, deviceInfo);
            }
        }
    }

    /**
     * Sends the xml message to the server. On a connection error the
     * jobStatus is set to error and the server status to disconnected.
     *
     * @param xmlMessage XMLMessage Xml Message
     */
    public final IXMLMessage sendMessageToServer(IXMLMessage xmlMessage) {
        logger.debug("xmlMessage = " + xmlMessage);
        String encryptedResponse = null;
        XMLFailedLogUploadFile failedIndexData = null;
        // The failed-upload index lock is held across the network call, so other users of that
        // index wait until the send finishes. The finally block releases it on every path.
        GlobalVariables.getUploadFailureIndexLock().lock();
        try {
            if ("postnotification".equals(xmlMessage.getHeaderRequest().getType())) {
                String pertinentType = UtilityFunctions.getPertinentType(xmlMessage);
                ComGUID.ComGuidId classificationId = UtilityFunctions.getTypeClassification(pertinentType);
                //log uploads are sent as files; drop the failed-upload entry once all its files were sent
                if (classificationId.equals(ComGUID.ComGuidId.DEVICE_RAW_LOG) || classificationId.equals(ComGUID.ComGuidId.DEVICE_DECODED_LOG)) {
                    // Log notifications are uploaded through the log file parser. Every other
                    // request is marshalled and sent over the current connection.
                    encryptedResponse = EntityFactory.getLogFileParsing().sendLog((XMLMessage) xmlMessage);

                    failedIndexData = FailedUploadIndexCRUD.selectFromUploadFailIndex(xmlMessage.getHeaderRequest());

                    List<XMLParamLog> filesListInRequest = xmlMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamLogList();
                    if (failedIndexData != null) {
                        // The failed-upload entry is removed only when its uploaded files exactly
                        // match the files listed in the request. Otherwise it stays, and
                        // processMessageByFlag treats the upload as incomplete.
                        if (UtilityFunctions.compareLists(failedIndexData.getUploadedFiles(),
                                filesListInRequest,
                                UtilityFunctions.ListCompareType.EXACT_MATCH)) {
                            FailedUploadIndexCRUD.deleteFromUploadFailureIndex(failedIndexData);
                        }
                    }
                } else {
                    encryptedResponse = sendMessage((XMLMessage) xmlMessage);
                }
            } else {
                encryptedResponse = sendMessage((XMLMessage) xmlMessage);
            }
        } catch (ClientHandlerException ex) {
            // For these two client exceptions, encryptedResponse stays null, so the method returns
            // null and storeMessage queues the message. Any other exception propagates after the
            // lock is released.
            logger.error("Error in connection : " + ex.getMessage());
            AgentStatus.setJobStatus(AgentStatus.Job.error);
            AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
        } catch (UniformInterfaceException ex) {
            logger.error("Error in connection : " + ex.getMessage());
            AgentStatus.setJobStatus(AgentStatus.Job.error);
            AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
        } finally {
            GlobalVariables.getUploadFailureIndexLock().unlock();
        }
        // This call is made even after a failure, because generateResponse also resets the agent
        // status to idle.
        return generateResponse(encryptedResponse, xmlMessage);
    }

    private String sendMessage(XMLMessage xmlMessage) {
        // The transmitting status set here is cleared to idle by generateResponse.
        AgentStatus.setAgentStatus(AgentStatus.Agent.transmitting);
        RssConnection con = RssConnectionFactory.getCurrentConnection();
        // Uses whatever connection the factory currently holds and sends the request as a
        // marshalled string.
        return con.sendMessage(EntityFactory.getMessageProcesser().marshallToString(xmlMessage));

    }

    /**
     * Generates xml response message.
     *
     * @return IXMLMessage
     */
    public final IXMLMessage generateResponse(String encryptedResponse, IXMLMessage xmlMessage) {
        logger.debug("xmlMessage = " + xmlMessage);
        IXMLMessage xmlResponse = null;

        // A null reply from the server skips parsing and yields null.
        if (encryptedResponse != null) {
            String response = CryptoFunctions.decrypt(encryptedResponse);
            //Parsing xml response message received from server.
            logger.debug("Server Response: " + response);
            // An empty decrypted reply is only logged, and the job status is left unchanged.
            if (response != null && !response.isEmpty()) {
                // The parser is chosen by the request's runtime type. Any other type leaves the
                // result null, although the job is still marked complete.
                if (xmlMessage instanceof XMLMessage) {
                    xmlResponse = EntityFactory.getMessageProcesser().parseMessage(new ByteArrayInputStream(response.getBytes()));
                } else if (xmlMessage instanceof XMLGetHeaderMessage) {
                    XMLHeaderMessageProcesser headerProcessor = new XMLHeaderMessageProcesser();
                    xmlResponse = headerProcessor.parseMessage(new ByteArrayInputStream(response.getBytes()));
                }
                AgentStatus.setJobStatus(AgentStatus.Job.complete);
            } else {
                logger.warn("The response is empty.");
            }
        }

        // Runs on every path, so each send started by sendMessage ends with the agent idle.
        AgentStatus.setAgentStatus(AgentStatus.Agent.idle);
        return xmlResponse;
    }
}
