/*
 * Maps a notification through JAXB with an oid attribute, a header, a body and a wrapped list of
 * components. equals compares only header and body, treating two nulls as a match and one null as
 * a mismatch, so the oid and components are ignored; the body comparison in turn checks its log
 * and software lists. hashCode returns a constant to stay consistent with that equality.
 */
package com.dratelio.laptopagent.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class XMLNotification {

	private String oid;

	private XMLNotificationHeader header;

	private XMLNotificationBody body;

	private List<XMLParamComponent> components;

	@XmlAttribute(name = "oid")
	public final String getOid() {
		return oid;
	}

	public final void setOid(String notificationOid) {
		this.oid = notificationOid;
	}

	@XmlElement(name = "header")
	public final XMLNotificationHeader getHeader() {
		return header;
	}

	public final void setHeader(XMLNotificationHeader notifyHeader) {
		this.header = notifyHeader;
	}

	@XmlElement(name = "body")
	public final XMLNotificationBody getBody() {
		return body;
	}

	public final void setBody(XMLNotificationBody notifyBody) {
		this.body = notifyBody;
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

		XMLNotification input = (XMLNotification) obj;
		boolean headerMatches = false;
		boolean bodyMatches = false;

		if (this.getHeader() == null && input.getHeader() == null) {
			headerMatches = true;
		} else if (this.getHeader() == null || input.getHeader() == null) {
			return false;
		}

		if (this.getBody() == null && input.getBody() == null) {
			bodyMatches = true;
		} else if (this.getBody() == null || input.getBody() == null) {
			return false;
		}

		if (!headerMatches) {
			if (this.getHeader().equals(input.getHeader())) {
				headerMatches = true;
			}
		}

		if (!bodyMatches) {
			if (this.getBody().equals(input.getBody())) {
				bodyMatches = true;
			}
		}
		return headerMatches && bodyMatches;
	}

	@Override
	public final int hashCode() {
		return 0;
	}

	/**
	 * These components sit under the notification itself, separate from the body's own components
	 * list that getXMLParamSoftwareList reads.
	 */
	@XmlElementWrapper(name = "components")
	@XmlElement(name = "component")
	public final List<XMLParamComponent> getComponents() {
		return components;
	}

	public final void setComponents(List<XMLParamComponent> comps) {
		this.components = comps;
	}

	/**
	 * Reads through to the body's software component list and returns null when there is no body.
	 */
	public final List<XMLParamComponent> getXMLParamSoftwareList() {
		List<XMLParamComponent> softwareList = null;

		if (body != null) {
			softwareList = body.getXMLParamSoftwareList();
		}
		return softwareList;
	}

}
