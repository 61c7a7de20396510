package com.dratelio.laptopagent.service;

import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Interface of the laptop agent API: one method per service request of the protocol.
 * Instances are obtained from LaptopAgentFactory.
 *
 */
public interface AgentAPI {

    /**
     * @custom.action creates a session
     * @custom.return CSR object as per the protocol
     * @custom.parameter request message object to create a session message
     */
    XMLMessage createSession(IXMLMessage request) throws IOException;

    /**
     * @custom.action opens a session
     * @custom.return ION object as per the protocol
     * @custom.parameter request message object to open a session message
     */
    XMLMessage openSession(IXMLMessage request) throws IOException;

    /**
     * @custom.action closes a session
     * @custom.return PMP
     * @custom.parameter param object passed by user
     */
    XMLMessage closeSession(IXMLMessage param) throws FileNotFoundException;

    /**
     * @custom.action logs in to a session
     * @custom.return AM object as per protocol
     * @custom.parameter request message object to open a log in message
     */
    XMLMessage loginSession(IXMLMessage request)
            throws NoSuchAlgorithmException, IOException;

    /**
     * @custom.action logs off a session
     * @custom.return GUI object as per protocol
     * @custom.parameter param object of log out message
     */
    XMLMessage logoffSession(IXMLMessage param) throws NoSuchAlgorithmException,
            UnsupportedEncodingException, FileNotFoundException;

    /**
     * @custom.action creates the device
     * @custom.return create device object as per protocol
     * @custom.parameter request object of create device message
     */
    XMLMessage createDevice(IXMLMessage request)
            throws IOException, NoSuchAlgorithmException;

    /**
     * @custom.action deletes the device information
     * @custom.return delete device object as per protocol
     * @custom.parameter request object of delete device message
     */
    XMLMessage deleteDevice(IXMLMessage request);

    /**
     * @custom.action gets the device information
     * @custom.return stat device object as per protocol
     * @custom.parameter request object of stat device message
     */
    XMLMessage statDevice(IXMLMessage request);

    /**
     * @custom.action gets the notification headers
     * @custom.return get headers object as per protocol
     * @custom.parameter request object of get headers message
     */
    IXMLMessage getHeaders(IXMLMessage request) throws FileNotFoundException,
            JAXBException, ParserConfigurationException, TransformerException;

    /**
     * @custom.action gets the notification
     * @custom.return get notification object as per protocol
     * @custom.parameter request object of get notification message
     */
    IXMLMessage getNotification(IXMLMessage request) throws FileNotFoundException,
            JAXBException, ParserConfigurationException, TransformerException;

    /**
     * @custom.action posts the notification
     * @custom.return post notification object as per protocol
     * @custom.parameter request object of post notification message
     */
    XMLMessage postNotification(IXMLMessage request)
            throws InvalidKeyException, XPathExpressionException,
            IllegalBlockSizeException, BadPaddingException,
            NoSuchPaddingException, InvalidKeySpecException, SAXException,
            IOException, ParserConfigurationException, TransformerException;

    /**
     * @custom.action gets the agent version info
     * @custom.return version
     */
    String getVersion();

    /**
     * @custom.action deletes a notification
     * @custom.return delete notification object as per protocol
     * @custom.parameter request notification object
     */
    XMLMessage deleteNotification(IXMLMessage request);

    /**
     * @custom.action updates a notification
     * @custom.return update notification object as per protocol
     * @custom.parameter request notification object
     */
    XMLMessage updateNotification(IXMLMessage request);

    /**
     * @custom.action undeletes a notification
     * @custom.return undelete notification object as per protocol
     * @custom.parameter request notification object
     */
    XMLMessage undeleteNotification(IXMLMessage request);

    /**
     * @custom.action expunges a notification
     * @custom.return expunge notification object as per protocol
     * @custom.parameter request notification object
     */
    XMLMessage expungeNotification(IXMLMessage request);

    /**
     * @custom.action queues the software of the notification for download
     * @custom.return software notification object as per protocol
     * @custom.parameter request notification object
     */
    @Deprecated
    XMLMessage deviceUpdate(IXMLMessage request);

    /**
     * @custom.action gets the status(active session/closed session) of the device
     * @custom.return status notification object as per protocol
     * @custom.parameter request device notification object
     */
    XMLMessage getStatus(IXMLMessage request);

    /**
     * @custom.action disconnects the laptop agent
     * @custom.return disconnect agent notification object
     * @custom.parameter request device notification object
     */
    XMLMessage disconnectAgent(IXMLMessage request);

    /**
     * @custom.action forgot password notification
     * @custom.return forgotpassword notification object
     * @custom.parameter request device notification object
     */
    XMLMessage forgotUserPassword(IXMLMessage request);

    /**
     * @custom.action change password notification
     * @custom.return change password notification object as per protocol
     * @custom.parameter request notification object
     */
    XMLMessage changePassword(IXMLMessage request);

    /**
     * @custom.action named configuration by device type
     * @custom.return named configuration object as per protocol
     * @custom.parameter request notification object
     */
    @Deprecated
    IXMLMessage getNamedConfiguration(IXMLMessage request);

    /**
     * @custom.action prep steps downloading
     * @custom.return prep steps object as per protocol
     * @custom.parameter request notification object
     */
    IXMLMessage prepstepsDownloading(IXMLMessage request);

    /**
     * @custom.action gives the RTP URL
     * @custom.return register URL object as per protocol
     * @custom.parameter request notification object
     */
    IXMLMessage getRegisterURL(IXMLMessage request);

    /**
     * @custom.action adds the serial number reprogram log
     * @custom.return serial number reprogram log object as per protocol
     * @custom.parameter request notification object
     */
    IXMLMessage snReprogramLog(IXMLMessage request);
}
