/*
 * Maps the response part of a message through JAXB: type and transaction id are attributes, and a
 * list of notifications, params, a userlogin value and the names of matched configurations are
 * child elements. XMLMessage stores it through either setHeaderResponse overload. No equals is
 * defined, so instances compare by identity.
 */
package com.dratelio.laptopagent.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class XMLMessageResponse implements IXMLResponse {

	private String type;

	private String xactionGuid;

	private List<XMLNotification> xmlNotification;

	private List<String> matchedSysCfg;

	private XMLParam params;

	private XMLUserLoginValue userLogin;

	@XmlAttribute(name = "type")
	public final String getType() {
		return type;
	}

	public final void setType(final String messageType) {
		this.type = messageType;
	}

	@XmlAttribute(name = "xaction_guid")
	public final String getXactionGuid() {
		return xactionGuid;
	}

	public final void setXactionGuid(final String xaction) {
		this.xactionGuid = xaction;
	}

	/**
	 * Notifications are written as notification elements inside a single notifications wrapper.
	 */
	@XmlElementWrapper(name = "notifications")
	@XmlElement(name = "notification")
	public final List<XMLNotification> getXmlNotification() {
		return xmlNotification;
	}

	public final void setXmlNotification(
			final List<XMLNotification> notifications) {
		this.xmlNotification = notifications;
	}

	/**
	 * Creates an empty XMLParam on first read, so this getter never returns null and a params
	 * element is always marshalled.
	 */
	@XmlElement(name = "params")
	public final XMLParam getParams() {

		if (params == null) {
			this.params = new XMLParam();
		}

		return params;
	}

	public final void setParams(final XMLParam param) {
		this.params = param;
	}

	@XmlElement(name = "userlogin")
	public final XMLUserLoginValue getxmlUserLoginValue() {
		return userLogin;
	}

	public final void setxmlUserLoginValue(final XMLUserLoginValue userlogin) {
		this.userLogin = userlogin;
	}

	/**
	 * Each string becomes a name element, all nested inside one matched_cfg_names element.
	 */
	@XmlElementWrapper(name = "matched_cfg_names")
	@XmlElement(name = "name")
	public final List<String> getMatchedSysCfg() {
		return matchedSysCfg;
	}

	public final void setMatchedSysCfg(final List<String> xmlMatchedSysCfg) {
		this.matchedSysCfg = xmlMatchedSysCfg;
	}

	@Override
	public final String toString() {
		return "XMLMessageResponse [type=" + type + ", xactionGuid="
				+ xactionGuid + ", xmlNotification=" + xmlNotification
				+ ", matchedSysCfg=" + matchedSysCfg + ", params=" + params
				+ ", userLogin=" + userLogin + "]";
	}
}
