package com.dratelio.laptopagent.xml.purgeprocess;

import javax.xml.bind.annotation.XmlElement;

/**
 * This class represents one file entry of the XML purge index file.
 *
 */

public class XMLPurgeIndexMessage {

    /**
     * Each field binds through its annotated getter and the matching setter.
     */
    private String path;
    /**
     * This is a primitive, so an entry without TimeWhenSentToServer reads back as 0 rather than
     * null.
     */
    private long timeWhenSentToServer;
    private String messageType;

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the path
     */
    @XmlElement(name = "path")
    public final String getPath() {
        return path;
    }

    /**
     * The function is to set the data to the field name of Java class variable which has to be mapped.
     * @param filepath the path to set
     */
    public final void setPath(final String filepath) {
        this.path = filepath;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the timeWhenSentToServer
     */
    @XmlElement(name = "TimeWhenSentToServer")
    public final long getTimeWhenSentToServer() {
        return timeWhenSentToServer;
    }

    /**
     * The function is to set the data to the field name of Java class variable which has to be mapped.
     * @param time the timeWhenSentToServer to set
     */
    public final void setTimeWhenSentToServer(final long time) {
        this.timeWhenSentToServer = time;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the messageType
     */
    @XmlElement(name = "MessageType")
    public final String getMessageType() {
        return messageType;
    }

    /**
     * The function is to set the data to the field name of Java class variable which has to be mapped.
     * @param type the messageType to set
     */
    public final void setMessageType(final String type) {
        this.messageType = type;
    }

}
