/*
 * Wraps a list of XMLLogMessage entries as the XML root "message", with each entry written as a
 * log element inside a logs wrapper.
 */
package com.dratelio.laptopagent.log.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root object that will be marshalled/unmarshalled to/from XML
 */
@XmlRootElement(name = "message")
public class LogMessage
{
    /**
     * Starts as an empty list, so a new object returns a usable, non-null list before any setter
     * runs.
     */
    private ArrayList<XMLLogMessage> messages = new ArrayList<XMLLogMessage>();

    @XmlElementWrapper(name = "logs")
    @XmlElement(name = "log")
    public final ArrayList<XMLLogMessage> getMessages()
    {
        return messages;
    }

    public final void setMessages(ArrayList<XMLLogMessage> message)
    {
        this.messages = message;
    }

}
