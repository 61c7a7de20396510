package com.dratelio.laptopagent.utility;

import com.dratelio.LaptopAgentNettySocket;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.agent.AgentUpdate;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLNotificationBody;
import com.dratelio.laptopagent.xml.XMLNotificationHeader;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generator of request message for VTS server. This class was responsible of
 * creating request to send.
 */
public final class MessageGenerator {

    /**
     * {@link Logger}.
     */
    private static Logger logger = Utility.getLogger(MessageGenerator.class);

    /**
     * Prevents instantiation of the MessageGenerator class.
     */
    private MessageGenerator() {
        // private constructor.
    }

    /**
     * Generates a {@link XMLMessage} object to send to server for activation
     * and approval.
     * 
     * @param type
     *            type of activation message
     * @param xactionGUID
     *            GUID of the request transaction
     * @param deviceURI
     *            URI of a device of administrative agent
     * @param notificationOID
     *            OID of a notification
     * @param componentsLIst
     *            List of {@link XMLParamComponent}
     * @param reason
     *            reason for activation/approval
     * @return {@link XMLMessage}
     */
    public static XMLMessage generateRequest(String type,
            String xactionGUID,
            String deviceURI,
            String notificationOID,
            List<XMLParamComponent> componentsLIst,
            String reason) {

        // The param always carries the device URI, notification OID and reason, for every type and
        // even when no component list is given.
        XMLParam param = new XMLParam();
        param.setDeviceuri(deviceURI);
        param.setNotificationOid(notificationOID);
        param.setReason(reason);

        XMLMessageRequest messageRequest = new XMLMessageRequest();

        // A "SoftwareDownloadAck" goes out as a "postnotification" request. Any other type string
        // becomes the request type unchanged.
        if ("SoftwareDownloadAck".equals(type)) {
            messageRequest.setType("postnotification");
        } else {
            messageRequest.setType(type);
        }

        messageRequest.setXactionGuid(xactionGUID);
        messageRequest.setXmlParam(param);

        XMLNotificationHeader notificationHeader = new XMLNotificationHeader();

        // Adding Body for postnotification
        if (componentsLIst != null) {

            // Only an acknowledgement gets a pertinent type. For any other type the notification
            // is sent with an empty header.
            if ("SoftwareDownloadAck".equals(type)) {
                // This takes the text between the first "{" and the first "}" of the device URI,
                // then appends "/" and the download-ack GUID. For example, "{T}/{S}" gives "T/"
                // plus the ack GUID. With no "{" the text starts at index 0. A URI without a "}"
                // makes substring throw.
                String pertinentType =
                        (deviceURI.substring(deviceURI.indexOf("{") + 1,
                                deviceURI.indexOf("}")))
                                + "/"
                                + ComGUID
                                        .getGUID(ComGUID.ComGuidId.DEVICE_SOFTWARE_DOWNLOAD_ACK);
                notificationHeader.setPertinentType(pertinentType);
            }

            XMLNotificationBody body = new XMLNotificationBody();

            // A null list never reaches this point. An empty list yields a notification with no
            // components.
            body.setXMLParamSoftwareList(componentsLIst);

            XMLNotification notification = new XMLNotification();
            // The notification OID is carried both here and in the request param.
            notification.setOid(notificationOID);
            notification.setBody(body);
            notification.setHeader(notificationHeader);

            messageRequest.setXmlNotification(notification);
        }

        // This message carries neither a session GUID nor a schema version.
        XMLMessage message = new XMLMessage();
        message.setHeaderRequest(messageRequest);

        return message;
    }

    /**
     * Method to generate a request carrying a notification with the given
     * components.
     * 
     * @param sessionID
     *            session ID
     * @param deviceSerialNumber
     *            device type used as prefix of the Pertinent Type
     * @param componentGUIDId
     *            used to generate/set the Pertinent Type(Attribute of
     *            notification header)
     * @param componentsLIst
     *            A list contains all components
     * @param param
     *            parameter Value for identification
     * @param requestType
     *            type of the request
     * @return {@link XMLMessage}
     */
    public static XMLMessage generatedRequest(String sessionID,
            String deviceSerialNumber,
            ComGUID.ComGuidId componentGUIDId,
            ArrayList<XMLParamComponent> componentsLIst,
            XMLParam param,
            String requestType) {

        // Building component list for postnotification
        XMLNotificationBody notificationBody = new XMLNotificationBody();
        // The list is stored as given, without a null check.
        notificationBody.setXMLParamSoftwareList(componentsLIst);

        // Building header for postnotification
        XMLNotificationHeader notificationHeader = new XMLNotificationHeader();

        // The first argument is used verbatim as the prefix, with no braces stripped. Serial "SN1"
        // gives "SN1/" plus the GUID of componentGUIDId.
        String type =
                deviceSerialNumber
                        + "/"
                        + ComGUID.getGUID(componentGUIDId);

        notificationHeader.setPertinentType(type);

        // Building notification for postnotification
        XMLNotification requestNotification =
                new XMLNotification();
        requestNotification.setBody(notificationBody);
        requestNotification.setHeader(notificationHeader);

        // Building request for message
        XMLMessageRequest request = new XMLMessageRequest();
        // No transaction GUID is set on this request. Only the type, notification and param are
        // set.
        request.setType(requestType);
        request.setXmlNotification(requestNotification);
        request.setXmlParam(param);

        // Building message for postnotification

        XMLMessage message = new XMLMessage();
        message.setHeaderRequest(request);
        // The session GUID goes on the outer message, not on the request.
        message.setSessionGuid(sessionID);

        return message;
    }

    /**
     * Generate a close session.
     * 
     * @param message
     *            {@link IXMLMessage}
     * @return {@link XMLMessage} for close session.
     */

    public static XMLMessage closeSessionMessage(XMLMessage message) {

        XMLMessage createSession = new XMLMessage();

        // The given message must have a header request. Its schema version and transaction GUID
        // are reused, and no session GUID is set.
        createSession.setSchemaVersion(message.getSchemaVersion());

        XMLMessageRequest createSessionRequest = new XMLMessageRequest();
        createSessionRequest.setType("closesession");
        createSessionRequest.setXactionGuid(message.getHeaderRequest()
                .getXactionGuid());

        createSession.setHeaderRequest(createSessionRequest);

        return createSession;
    }

    /**
     * Creates a new session and logs in with the agent account.
     * 
     * @return {@link String} the session ID, or null on failure
     */
    public static String createNewSession() {

        // There are three round trips in fixed order, because opensession and login need the
        // session ID returned by createsession.
        XMLMessage message = new XMLMessage();
        message.setSchemaVersion("3644767c-2632-411a-9416-44f8a7dee08e");

        XMLMessageRequest request = new XMLMessageRequest();
        request.setType("createsession");
        request.setXactionGuid("new xaction guid");

        message.setHeaderRequest(request);

        try {

            // A null response, a failed cast or any other exception ends in the catch below, and
            // the method returns null.
            XMLMessage response = (XMLMessage) LaptopAgentNettySocket.processMessage(message);

            // Any reply type other than "ok" stops the method before login is attempted.
            if (!response.getHeaderResponse().getType().equals("ok")) {
                logger.warn("Cannot create session.");
                return null;
            }

            String sessionID = response.getHeaderResponse().getParams().getSessionID();

            XMLMessage openMessage = new XMLMessage();
            openMessage.setSchemaVersion("3644767c-2632-411a-9416-44f8a7dee08e");
            openMessage.setSessionGuid(sessionID);
            XMLMessageRequest openRequest = new XMLMessageRequest();
            openRequest.setType(EntityFactory.getStringProperties().getOpensession());
            openRequest.setXactionGuid("new xaction guid0");
            XMLParam openParam = new XMLParam();
            openParam.setSessionID(sessionID);
            openRequest.setXmlParam(openParam);
            openMessage.setHeaderRequest(openRequest);
            LaptopAgentNettySocket.processMessage(openMessage);

            /*
             * create login message after creating a session
             */
            XMLMessage loginMessage = new XMLMessage();
            loginMessage.setSchemaVersion("3644767c-2632-411a-9416-44f8a7dee08e");
            loginMessage.setSessionGuid(sessionID);

            XMLMessageRequest loginRequest = new XMLMessageRequest();
            loginRequest.setType("login");
            loginRequest.setXactionGuid("new xaction guid1");

            XMLParam param = new XMLParam();
            param.setUsername(EntityFactory.getStringProperties().getGwagentUser());
            // The configured password is passed through CryptoFunctions.decrypt before it is
            // placed in the request.
            param.setPassword(CryptoFunctions.decrypt(EntityFactory.getStringProperties()
                    .getGwagentPass()));
            loginRequest.setXmlParam(param);

            loginMessage.setHeaderRequest(loginRequest);

            XMLMessage loginResponse = (XMLMessage) LaptopAgentNettySocket.processMessage(loginMessage);

            // The session ID is returned only when both replies are "ok". A failed login returns
            // null even though createsession succeeded.
            if (loginResponse.getHeaderResponse().getType().equals("ok")) {
                return sessionID;
            } else {
                logger.warn("Cannot login with account:" + EntityFactory.getStringProperties().getGwagentUser());
            }

        } catch (Exception e) {
            // Only the exception message is logged, and the result becomes null.
            logger.error("Unable to create session. " + e.getMessage());
        }

        return null;
    }

    /**
     * Generate a create session.
     * 
     * @param message
     *            {@link IXMLMessage}
     * @return {@link XMLMessage} for create session.
     */

    public static XMLMessage createSessionMessage(XMLMessage message) {

        /* Create New Session */

        XMLMessage createSession = new XMLMessage();

        // No session GUID is set on this message. Only the schema version and transaction GUID are
        // copied from the given message.
        createSession.setSchemaVersion(message.getSchemaVersion());

        XMLMessageRequest createSessionRequest = new XMLMessageRequest();
        createSessionRequest.setType("createsession");
        createSessionRequest.setXactionGuid(message.getHeaderRequest()
                .getXactionGuid());

        createSession.setHeaderRequest(createSessionRequest);

        return createSession;
    }

    /**
     * Generates a create device packet.
     * 
     * @param submittedMessage
     *            {@link IXMLMessage}
     * @return {@link XMLMessage}
     */
    public static XMLMessage generateCreateDevice(IXMLMessage submittedMessage) {

        /*
         * Setting Packet Header
         */
        String xActionGuid = null;

        // The request header takes precedence over the response header. If neither is present, the
        // transaction GUID stays null.
        if (submittedMessage.getHeaderRequest() != null) {
            xActionGuid = submittedMessage.getHeaderRequest().getXactionGuid();
        } else if (submittedMessage.getHeaderResponse() != null) {
            xActionGuid =
                    submittedMessage.getHeaderResponse().getXactionGuid();
        }

        XMLMessage message = new XMLMessage();
        // The schema version and session GUID are copied so the packet is sent in the submitter's
        // session.
        message.setSchemaVersion(submittedMessage.getSchemaVersion());
        message.setSessionGuid(submittedMessage.getSessionGuid());

        /*
         * Creating new request
         */
        XMLMessageRequest xMessageRequest = new XMLMessageRequest();
        xMessageRequest.setXactionGuid(xActionGuid);

        message.setHeaderRequest(xMessageRequest);

        XMLParam xParam = new XMLParam();

        String deviceURI = null;

        // The same precedence applies here. A request header must carry an XML param, and a
        // response header must carry params, or this throws.
        if (submittedMessage.getHeaderRequest() != null) {
            deviceURI =
                    submittedMessage.getHeaderRequest().getXmlParam()
                            .getDeviceuri();
        } else if (submittedMessage.getHeaderResponse() != null) {
            deviceURI =
                    submittedMessage.getHeaderResponse().getParams()
                            .getDeviceuri();
        }

        // The fallback URI has the form "{type}/{serial}", so type "T" and serial "S" give
        // "{T}/{S}". This is the braced form that generateRequest parses for its pertinent type.
        if (deviceURI == null) {
            deviceURI =
                    "{" + UtilityFunctions.getDeviceType(submittedMessage)
                            + "}" + "/" + "{"
                            + UtilityFunctions.getDeviceSerialNumber(submittedMessage)
                            + "}";
        }
        xParam.setDeviceuri(deviceURI);

        xMessageRequest.setXmlParam(xParam);
        return message;

    }

    /**
     * Returns a xml message contain postnotification request for all components
     * of admin agent.
     * 
     * @return {@link XMLMessage}
     */
    public static XMLMessage generatedRequest() {

        // Building component list for postnotification
        XMLNotificationBody notificationBody = new XMLNotificationBody();

        /*
         * Adding componentList which contains the list of components which has
         * to be updated.
         */
        ArrayList<XMLParamComponent> componentsLIst = new ArrayList<XMLParamComponent>();

        /*
         * Adding the updated client info to the list of components to be
         * updated on the server.
         */
        componentsLIst.add(AgentUpdate.getAgentVersion());
        // The agent version is always first in the list, followed by every rules version.
        componentsLIst.addAll(AgentUpdate.getAgentRulesVersion());

        notificationBody.setXMLParamSoftwareList(componentsLIst);

        // Building header for postnotification
        XMLNotificationHeader notificationHeader = new XMLNotificationHeader();

        // The pertinent type is the admin agent GUID, a "/", and the client info GUID. The
        // identifier is the admin agent GUID alone.
        String type =
                ComGUID.getGUID(ComGUID.ComGuidId.ADMINISTRATIVE_AGENT)
                        + "/"
                        + ComGUID
                                .getGUID(ComGUID.ComGuidId.APPLICATION_CLIENT_INFO);

        notificationHeader.setPertinentType(type);
        notificationHeader.setPertinentIdentifier(ComGUID
                .getGUID(ComGUID.ComGuidId.ADMINISTRATIVE_AGENT));

        // Building notification for postnotification
        XMLNotification requestNotification =
                new XMLNotification();
        requestNotification.setBody(notificationBody);
        requestNotification.setHeader(notificationHeader);

        // Building request for message
        XMLMessageRequest request = new XMLMessageRequest();
        // This message has neither a session GUID nor a transaction GUID set.
        request.setType("postnotification");
        request.setXmlNotification(requestNotification);

        // Building message for postnotification

        XMLMessage message = new XMLMessage();
        message.setHeaderRequest(request);

        return message;
    }

    /**
     * Generate a logoff message.
     * 
     * @param previousXactionGuid
     *            {@link XMLMessage}
     * @return {@link XMLMessage} for logoff.
     */
    public static XMLMessage logoffMessageRequest(XMLMessage previousXactionGuid) {
        /* Logoff the session */

        XMLMessage logoffMessage = new XMLMessage();
        // The given message must have a header request, whose transaction GUID is reused together
        // with its schema version.
        logoffMessage.setSchemaVersion(previousXactionGuid.getSchemaVersion());

        XMLMessageRequest logoffRequest = new XMLMessageRequest();
        logoffRequest.setType("logoff");
        logoffRequest.setXactionGuid(previousXactionGuid
                .getHeaderRequest().getXactionGuid());

        // An empty param is attached instead of none.
        XMLParam logoffParam = new XMLParam();
        logoffRequest.setXmlParam(logoffParam);

        logoffMessage.setHeaderRequest(logoffRequest);

        /* logoff Message END */
        return logoffMessage;
    }

    /**
     * Generate a login message.
     * 
     * @param previousXactionGuid
     *            {@link XMLMessage}
     * @return {@link XMLMessage} for login.
     */
    public static XMLMessage loginMessageRequest(XMLMessage previousXactionGuid) {
        /* login to server for new session */

        XMLMessage loginMessage = new XMLMessage();
        // The given message must have a header request, whose transaction GUID and schema version
        // are reused.
        loginMessage.setSchemaVersion(previousXactionGuid.getSchemaVersion());

        XMLMessageRequest loginRequest = new XMLMessageRequest();
        loginRequest.setType("login");
        loginRequest.setXactionGuid(previousXactionGuid
                .getHeaderRequest().getXactionGuid());

        // The login param is left empty. createNewSession, by contrast, sets the username and
        // password.
        XMLParam loginParam = new XMLParam();
        loginRequest.setXmlParam(loginParam);

        loginMessage.setHeaderRequest(loginRequest);

        /* login Message END */
        return loginMessage;
    }

}
