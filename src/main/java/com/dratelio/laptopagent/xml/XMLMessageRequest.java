/*
 * Maps a request to XML through JAXB, with type and transaction id as attributes and a single
 * notification and params as child elements. equals compares type, notification and params but
 * ignores the transaction id, treating two nulls as a match and a single null as a mismatch.
 * hashCode returns a constant to stay consistent with that equality.
 */
package com.dratelio.laptopagent.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XMLMessageRequest {

	private String type;

	private String xactionGuid;

	private XMLNotification xmlNotification;

	private XMLParam xmlParam;


	@XmlAttribute(name = "type")
	public final String getType() {
		return type;
	}

	public final void setType(String requestType) {
		this.type = requestType;
	}

	@XmlAttribute(name = "xaction_guid")
	public final String getXactionGuid() {
		return xactionGuid;
	}

	public final void setXactionGuid(String xaction) {
		this.xactionGuid = xaction;
	}

	@XmlElement(name = "params")
	public final XMLParam getXmlParam() {

		// Creates an empty XMLParam on first read, so this getter never returns null and JAXB
		// marshalling always writes a params element.
		if (xmlParam == null) {
			this.xmlParam = new XMLParam();
		}

		return xmlParam;
	}

	public final void setXmlParam(XMLParam params) {
		this.xmlParam = params;
	}

	@XmlElement(name = "notification")
	public final XMLNotification getXmlNotification() {
		return xmlNotification;
	}

	public final void setXmlNotification(XMLNotification notifications) {
		this.xmlNotification = notifications;
	}

	@Override
	public final boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		XMLMessageRequest input = (XMLMessageRequest) obj;
		boolean typeMatches = false;
		boolean notificationMatches = false;
		boolean xmlParamMatches = false;

		if (this.getType() == null && input.getType() == null) {
			typeMatches = true;
		} else if (this.getType() == null || input.getType() == null) {
			return false;
		}

		if (this.getXmlNotification() == null
				&& input.getXmlNotification() == null) {
			notificationMatches = true;
		} else if (this.getXmlNotification() == null
				|| input.getXmlNotification() == null) {
			return false;
		}

		// Since getXmlParam never returns null, this check always falls through to the
		// XMLParam.equals comparison below, and calling it installs an empty XMLParam on any side
		// that had none.
		if (this.getXmlParam() == null && input.getXmlParam() == null) {
			xmlParamMatches = true;
		} else if (this.getXmlParam() == null || input.getXmlParam() == null) {
			return false;
		}

		// For example, two requests with type "A", no notification and equal params but different
		// transaction ids compare equal.
		if (!typeMatches) {
			if (this.getType().equals(input.getType())) {
				typeMatches = true;
			}
		}

		if (!notificationMatches) {
			if (this.getXmlNotification().equals(input.getXmlNotification())) {
				notificationMatches = true;
			}
		}

		if (!xmlParamMatches) {
			if (this.getXmlParam().equals(input.getXmlParam())) {
				xmlParamMatches = true;
			}
		}

		return typeMatches && notificationMatches && xmlParamMatches;
	}

	@Override
	public final int hashCode() {
		return 0;
	}

	@Override
	public final String toString() {
		return "XMLMessageRequest [type=" + type + ", xactionGuid="
				+ xactionGuid + ", xmlNotification=" + xmlNotification
				+ ", xmlParam=" + xmlParam + "]";
	}

}
