package com.dratelio.laptopagent.service;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLNotificationBody;
import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * @custom.implements com.dratelio.laptopagent.service.AgentAPI
 */
public class LaptopAgentAPI implements AgentAPI {
    /**
     * Read once when the class loads and shared by every instance, so getVersion does not see
     * later changes to the configuration.
     */
    private static Properties properties = null;
    static {
        properties = Utility.getConfigProperties();
    }

    /**
     * @custom.action call service CreateSession and handle reply
     * @custom.return CSR Object as per the protocol
     * @custom.svcinvocation CreateSession
     * @custom.parameter request message object to create a session message
     */
    @Override
    public final XMLMessage createSession(final IXMLMessage request)
            throws IOException {
    	    // Like every method here, this delegates to a process-wide instance from
    	    // EntityFactory, so objects of this class hold no state of their own.
    	    XMLMessage response = EntityFactory.getSession().createSessionResponseMessage(request);
        return response;
    }

    /**
     * @custom.action call service openSession and handle reply
     * @custom.return ION Object as per the protocol
     * @custom.svcinvocation openSession
     * @custom.parameter request message object to open a session message
     */
    @Override
    public final XMLMessage openSession(final IXMLMessage request)
            throws IOException {
        XMLMessage response = EntityFactory.getUserSessionMessage()
                .openSessionResponseMessage(request);
        return response;
    }

    /**
     * @custom.action call close session and handle reply
     * @custom.parameter param object passed by user
     * @custom.return PMP
     */
    @Override
    public final XMLMessage closeSession(final IXMLMessage param)
           throws FileNotFoundException {
        XMLMessage response = EntityFactory.getUserSessionMessage()
                .closeSessionResponseMessage(param);
        return response;
    }

    /**
     * @custom.action loginSession
     * @custom.return AM object as per protocol
     * @custom.parameter request message object to open a log in message
     */
    @Override
    public final XMLMessage loginSession(final IXMLMessage request)
            throws NoSuchAlgorithmException, IOException {
        XMLMessage response = EntityFactory.getSession()
                .createLoginMessage(request);
        return response;
    }

    /**
     * @custom.action log off session and handle reply
     * @custom.return GUI object as per protocol
     * @custom.parameter param object of log out message
     */
    @Override
    public final XMLMessage logoffSession(final IXMLMessage param) throws NoSuchAlgorithmException, UnsupportedEncodingException, FileNotFoundException {
        XMLMessage response = EntityFactory.getUserSessionMessage().getLogOffMessage(param, false);
        return response;
    }

    /**
     * @custom.action creates the device
     * @custom.return create device object as per protocol
     * @custom.parameter request object of create device message
     */
    @Override
    public final XMLMessage createDevice(final IXMLMessage request)
            throws IOException, NoSuchAlgorithmException {
        XMLMessage response = EntityFactory.getIdentification()
                .createDevice(request, true);
        return response;
    }

    /**
     * @custom.action deletes the device information
     * @custom.return delete device object as per protocol
     * @custom.parameter request object of delete device message
     */
    @Override
    public final XMLMessage deleteDevice(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getIdentification()
                .deleteDeviceInfo(request);
        return response;
    }

    /**
     * @custom.action gets the device information
     * @custom.return stat device object as per protocol
     * @custom.parameter request object of stat device message
     */
    @Override
    public final XMLMessage statDevice(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getStatDevice()
                .statDeviceInfo(request);
        return response;
    }

    /**
     * @custom.action gets the notification headers
     * @custom.return get headers object as per protocol
     * @custom.parameter request object of get headers message
     */
    @Override
    public final IXMLMessage getHeaders(final IXMLMessage request)
            throws FileNotFoundException, JAXBException, ParserConfigurationException, TransformerException {
        IXMLMessage response = EntityFactory.getheaders()
                .getHeaders(request, true, true);
        return response;
    }

    /**
     * @custom.action gets the notification
     * @custom.return get notification object as per protocol
     * @custom.parameter request object of get notification message
     */
    @Override
    public final IXMLMessage getNotification(final IXMLMessage request) throws FileNotFoundException,
            JAXBException, ParserConfigurationException, TransformerException {
        IXMLMessage response = EntityFactory.getNotification().getNotification(request, true);
        return response;
    }

    /**
     * @custom.action posts the notification
     * @custom.return post notification object as per protocol
     * @custom.parameter request object of post notification message
     */
    @Override
    public final XMLMessage postNotification(final IXMLMessage request)
            throws InvalidKeyException, XPathExpressionException,
            IllegalBlockSizeException, BadPaddingException,
            NoSuchPaddingException, InvalidKeySpecException, SAXException,
            IOException, ParserConfigurationException, TransformerException {
        XMLMessage response = EntityFactory.getPostNotification()
                .postNotification(request);
        return response;
    }

    /**
     * @custom.action gets the agent version info
     * @custom.return version
     */
    @Override
    public final String getVersion() {

        // Returns null when AGENT.VERSION is absent from the configuration.
        return properties.getProperty("AGENT.VERSION");

    }

    /**
     * @custom.action delete notification
     * @custom.return delete notification object as per protocol
     * @custom.parameter request notification object
     */
    @Override
    public final XMLMessage deleteNotification(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getOtherNotification().deleteNotification(request);
        return response;
    }

    /**
     * @custom.action update notification
     * @custom.return update notification object as per protocol
     * @custom.parameter request notification object
     */
    @Override
    public final XMLMessage updateNotification(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getOtherNotification().updateNotification(request);
        return response;
    }

    /**
     * @custom.action undelete notification
     * @custom.return undelete notification object as per protocol
     * @custom.parameter request notification object
     */
    @Override
    public final XMLMessage undeleteNotification(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getOtherNotification().undeleteNotification(request);
        return response;
    }

    /**
     * @custom.action expunge notification
     * @custom.return expunge notification object as per protocol
     * @custom.parameter request notification object
     */
    @Override
    public final XMLMessage expungeNotification(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getOtherNotification().expungeNotification(request);
        return response;
    }

    /**
     * @custom.action get software
     * @custom.return software notification object as per protocol
     * @custom.parameter request notification object
     */
    @Override
    @Deprecated
    public final XMLMessage deviceUpdate(IXMLMessage request) {
        // Only the first notification of the header response is read. An empty list throws
        // IndexOutOfBoundsException, and an element of another type throws ClassCastException.
        XMLNotificationBody body = request.getHeaderResponse().getXmlNotification().get(0).getBody();
        List< XMLParamComponent > softwareList = body.getXMLParamSoftwareList();
        for (XMLParamComponent software : softwareList) {
            // The file size must parse as a long, e.g. "1048576". An empty or non-numeric value
            // throws NumberFormatException, leaving the entries before it already queued and the
            // rest skipped.
            EntityFactory.getDownloadManager().addDownload(software.getUri(),
                    Long.parseLong(software.getFilesize()),
                    software.getMd5(), software.getExpiration(), software.getStatus(), null, null);
        }
        // Call upload
        EntityFactory.getUplaod().updateResponseHeader(request);
        // Returns the request object itself, not a new message. A request of another IXMLMessage
        // type throws ClassCastException here.
        return (XMLMessage) request;
    }

    /**
     * @custom.action get the status(active session/closed session) of the
     *                device
     * @custom.return status notification object as per protocol
     * @custom.parameter request device notification object
     */
    @Override
    public final XMLMessage getStatus(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getSession().getStatus(request);
        return response;
    }

    /**
     * @custom.action disconnects the laptop agent
     * @custom.return disconnect agent notification object
     * @custom.parameter request device notification object
     */
    @Override
    public final XMLMessage disconnectAgent(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getAgentDisconnect().agentDisconnect(request);
        return response;
    }

    /**
     * @custom.action forgot password notification
     * @custom.return forgotpassword notification object
     * @custom.parameter request device notification object
     */
    @Override
    public final XMLMessage forgotUserPassword(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getForgotPassword().forgotPassword(request);
        return response;
    }

    /**
     * @custom.action change password notification
     * @custom.return change password notification object as per protocol
     * @custom.parameter request notification object
     */
    @Override
    public final XMLMessage changePassword(final IXMLMessage request) {
        XMLMessage response = EntityFactory.getChangePassword().changepassword(request);
        return response;
    }

    /**
     * @custom.action named configuration by device type
     * @custom.return named configuration object as per protocol
     * @custom.parameter request notification object
     */
    @Override
    @Deprecated
    public final IXMLMessage getNamedConfiguration(final IXMLMessage request) {
        // Still served although deprecated; the answer comes from the shared NamedConfiguration
        // instance.
        return EntityFactory.getNamedConfiguration().getNamedConfigByDeviceType(request);
    }

    /**
     * @custom.action prep steps downloading
     * @custom.return prep steps object as per protocol
     * @custom.parameter request notification object
     */
    @Override
    public final IXMLMessage prepstepsDownloading(final IXMLMessage request){
        
       
        IXMLMessage response = EntityFactory.getPrepsetpsManager().prepstep(request);
        return response;
    }

    /**
     * @custom.action method gives RTP URL
     * @custom.parameter message
     * @custom.return XMLMessage
     */
    @Override
    public final IXMLMessage getRegisterURL(final IXMLMessage request) {
        IXMLMessage response = EntityFactory.getRegisterURL()
                .getURL(request);
        return response;
    }
    /**
     * @custom.action adds the serial number reprogram log
     * @custom.parameter message
     * @custom.return XMLMessage
     */
    @Override
    public IXMLMessage snReprogramLog(IXMLMessage request) {
       
        // Unlike the other methods, this one is not final, so a subclass may override it.
        IXMLMessage response = EntityFactory.getIdentification().addSnReprogramLog(request);
    
        return response;
    }


}
