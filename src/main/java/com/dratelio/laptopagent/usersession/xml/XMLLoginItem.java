package com.dratelio.laptopagent.usersession.xml;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * @ClassName: XMLLoginItem
 * @Description: Object class for user name and password login information
 * 
 */
class XMLLoginItem {

	/** 
	* @Fields key : key field information
	*/
	private String key;
	
	/** 
	* @Fields value : Value field information
	*/
	private LoginInfo value;

	/**
	 * @Method XMLLoginItem
	 * @Description: Empty Constructor call
	 */
	public XMLLoginItem() {
	}

	/**
	 * @Method XMLLoginItem
	 * @Description: constructor call to set key value pair
	 * @param entry
	 * 			Entry format LoginInfo
	 */
	public XMLLoginItem(final Map.Entry<String, LoginInfo> entry) {
		// Copies the key and value references from the entry. The LoginInfo is shared with the
		// map, not cloned.
		this.key = entry.getKey();
		this.value = entry.getValue();
	}

	/**
	 * @Title: getKey
	 * @Description: returns login entry key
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
	 * @Description: sets the key for login entries which holds key and value
	 * @param keyvalue
	 * 			Value to set as key
	 * @return void
	 */
	public void setKey(final String keyvalue) {
		this.key = keyvalue;
	}

	/**
	 * @Title: getValue
	 * @Description: returns login entry value
	 * @return LoginInfo
	 * 			value
	 */
	@XmlElement(name = "value")
	public LoginInfo getValue() {
		return value;
	}

	/**
	 * @Title: setValue
	 * @Description: sets the value for login entries which holds key and value
	 * @param
	 *            info information
	 * @return void
	 */
	public void setValue(final LoginInfo info) {
		this.value = info;
	}
}
