package com.dratelio.laptopagent.xml.usersession;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The class XMLLoginItem is used to store and fetch a pair (key, LoginInfo).
 *
 *
 */
class XMLLoginItem {

    /**
     * Written as the key attribute, while value becomes a value element holding one LoginInfo.
     */
    private String key;
    private LoginInfo value;

    /**
     * Creates an empty item.
     */
    public XMLLoginItem() {
    }

    /**
     * The Constructor is used to initalize the data members Key and Value.
     *
     * @param e the map entry to copy
     */
    public XMLLoginItem(final Map.Entry<String, LoginInfo> e) {
        // Shares the entry's LoginInfo reference rather than copying it, so later changes to that
        // object show in this item. JAXB builds items on read through the empty constructor.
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
    public LoginInfo getValue() {
        return value;

    }

    /**
     * The function is to set the data to the field name of Java class variable which has to be mapped.
     *  @param info the value to set
     */
    public void setValue(final LoginInfo info) {
        this.value = info;
    }

}
