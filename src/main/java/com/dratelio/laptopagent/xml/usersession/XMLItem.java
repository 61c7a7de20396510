package com.dratelio.laptopagent.xml.usersession;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The class XMLItem is used to store and fetch a pair (session ID, SessionInfo).
 *
 *
 */
class XMLItem {

    /**
     * Written as the key attribute, while value becomes a value element holding one SessionInfo.
     */
    private String key;
    private SessionInfo value;

    /**
     * Creates an empty item.
     */
    public XMLItem() {
    }

    /**
     * The Constructor is used to initalize the data members Key and Value.
     *
     * @param e the map entry to copy
     */
    public XMLItem(final Map.Entry<String, SessionInfo> e) {
        // Shares the entry's SessionInfo reference rather than copying it, so later changes to
        // that object show in this item. JAXB builds items on read through the empty constructor.
        key = e.getKey();
        value = e.getValue();
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     *  @return the key
     */
    @XmlAttribute
    public String getKey() {
        return key;
    }

    /**
     * The function is to set the data to the field name of Java class variable which has to be mapped.
     * @param keyvalue the key to set
     */
    public void setKey(final String keyvalue) {
        this.key = keyvalue;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     *  @return the value
     */
    @XmlElement(name = "value")
    public SessionInfo getValue() {
        return value;

    }

    /**
     * The function is to set the data to the field name of Java class variable which has to be mapped.
     *  @param info the value to set
     */
    public void setValue(final SessionInfo info) {
        this.value = info;
    }

}
