package com.dratelio.laptopagent.usersession.xml;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * @ClassName: XMLItem
 * @Description: Object class for session information
 */
class XMLItem {
	/** 
	* @Fields key : key field information
	*/
	private String key;
	
	/** 
	* @Fields value : Value field information
	*/
	private SessionInfo value;

	/**
	 * @Method XMLItem
	 * @Description: Empty Constructor call
	 */
	public XMLItem() {
	}

	/**
	 * @Method XMLItem
	 * @Description: Constructor call to set key and value
	 * @param entry
	 * 			session information entries which holds key and value
	 */
	public XMLItem(final Map.Entry<String, SessionInfo> entry) {
		// Copies the key and value references from the entry. The SessionInfo is shared with the
		// map, not cloned.
		this.key = entry.getKey();
		this.value = entry.getValue();
	}

	/**
	 * @Title: getKey
	 * @Description: returns session key
	 * @return String
	 * 			key
	 */
	@XmlAttribute
	public String getKey() {
		// The key is written as an attribute, while the value becomes a nested value element.
		return key;
	}

	/**
	 * @Title: setKey
	 * @Description: sets the key for session entries which holds key and value
	 * @param keyvalue
	 * 			sessionKey
	 * @return void
	 */
	public void setKey(final String keyvalue) {
		this.key = keyvalue;
	}

	/**
	 * @Title: getValue
	 * @Description: returns session value
	 * @return SessionInfo
	 * 			value
	 */
	@XmlElement(name = "value")
	public SessionInfo getValue() {
		return value;
	}

	/**
	 * @Title: setValue
	 * @Description: sets the value for session entries which holds key and value
	 * @param
	 *            info information
	 * @return void
	 */
	public void setValue(final SessionInfo info) {
		this.value = info;
	}
}
