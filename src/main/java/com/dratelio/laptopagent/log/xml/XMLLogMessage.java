/*
 * Carries one log entry as ten string fields, each with an annotated getter that names its XML
 * element and a plain setter. LogMessage holds a list of these under its logs wrapper. No value is
 * checked or converted, so null or empty strings pass straight through to the XML.
 */
package com.dratelio.laptopagent.log.xml;

import javax.xml.bind.annotation.XmlElement;

/**
 * The log information defined class,
 * used when a log entry is marshalled
 */
public class XMLLogMessage
{
    private String senderID;

    private String moduleID;

    private String sessionID;

    private String deviceID;

    private String userID;

    private String actionID;

    /**
     * Kept as text and written under the element name "date" rather than "dateValue", so this
     * element's name does not follow the field name.
     */
    private String dateValue;

    /**
     * Level and type are free-form strings, and nothing here restricts them to a fixed set of
     * values.
     */
    private String messageLevel;

    private String messageType;

    /**
     * Holds the entry's text body, marshalled as an ordinary "cdata" element, so the JAXB
     * marshaller escapes its characters like any other text instead of writing a CDATA section.
     */
    private String cdata;

    @XmlElement(name = "senderID")
    public final String getSenderID()
    {
        return senderID;
    }

    public final void setSenderID(String paramValue)
    {
        senderID = paramValue;
    }

    @XmlElement(name = "moduleID")
    public final String getModuleID()
    {
        return moduleID;
    }

    public final void setModuleID(String paramValue)
    {
        moduleID = paramValue;
    }

    @XmlElement(name = "sessionID")
    public final String getSessionID()
    {
        return sessionID;
    }

    public final void setSessionID(String paramValue)
    {
        sessionID = paramValue;
    }

    @XmlElement(name = "deviceID")
    public final String getDeviceID()
    {
        return deviceID;
    }

    public final void setDeviceID(String paramValue)
    {
        deviceID = paramValue;
    }

    @XmlElement(name = "userID")
    public final String getUserID()
    {
        return userID;
    }

    public final void setUserID(String paramValue)
    {
        userID = paramValue;
    }

    @XmlElement(name = "actionID")
    public final String getActionID()
    {
        return actionID;
    }

    public final void setActionID(String paramValue)
    {
        actionID = paramValue;
    }

    @XmlElement(name = "date")
    public final String getDateValue()
    {
        return dateValue;
    }

    public final void setDateValue(String paramValue)
    {
        dateValue = paramValue;
    }

    @XmlElement(name = "messageLevel")
    public final String getMessageLevele()
    {
        return messageLevel;
    }

    public final void setMessageLevel(String paramValue)
    {
        messageLevel = paramValue;
    }

    @XmlElement(name = "messageType")
    public final String getMessageType()
    {
        return messageType;
    }

    public final void setMessageType(String paramValue)
    {
        messageType = paramValue;
    }

    @XmlElement(name = "cdata")
    public final String getCDATA()
    {
        return cdata;
    }

    public final void setCDATA(String paramValue)
    {
        cdata = paramValue;
    }

}
