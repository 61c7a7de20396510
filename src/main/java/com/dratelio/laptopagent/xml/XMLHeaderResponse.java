/*
 * Maps a response header to XML through JAXB. The type and transaction id become attributes, while
 * params, a list of notes and a userlogin value become child elements. Mapping annotations sit on
 * the getters, so JAXB works through these accessors rather than the fields.
 */
package com.dratelio.laptopagent.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class XMLHeaderResponse implements IXMLResponse {

	private String type;

	private String xactionGuid;

	private XMLParam params;

	private List<XMLNotification> xmlHeader;

	private XMLUserLoginValue userPermissionDevice;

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
	 * Creates an empty XMLParam on first read, so callers can fill params without a null check;
	 * because JAXB marshals through this getter, a params element is written even when none was
	 * set.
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

	/**
	 * Each list entry becomes a note element, all nested inside one notes wrapper.
	 */
	@XmlElementWrapper(name = "notes")
	@XmlElement(name = "note")
	public final List<XMLNotification> getXmlNotification() {
		return xmlHeader;
	}

	public final void setXmlNotification(
			final List<XMLNotification> notifications) {
		this.xmlHeader = notifications;
	}

	@XmlElement(name = "userlogin")
	public final XMLUserLoginValue getxmlUserLoginValue() {
		return userPermissionDevice;
	}

	public final void setxmlUserLoginValue(final XMLUserLoginValue userlogin) {
		this.userPermissionDevice = userlogin;
	}

	@Override
	public final String toString() {
		return "XMLHeaderResponse [type=" + type + ", xactionGuid="
				+ xactionGuid + ", params=" + params + ", xmlHeader=" + xmlHeader
				+ ", userPermissionDevice=" + userPermissionDevice + "]";
	}

}
