/*
 * Represents the root message element that JAXB reads and writes: schema version and session id
 * are attributes, and an optional request, response and warning are child elements. Equality looks
 * only at the request, and through XMLMessageRequest and XMLNotification it reaches down to the
 * notification body's log and software lists. hashCode returns a constant, which keeps it
 * consistent with that equality.
 */
package com.dratelio.laptopagent.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "message")
public class XMLMessage implements IXMLMessage {

	private String schemaVersion;

	private String sessionGuid;

	private XMLMessageRequest headerRequest;

	private XMLMessageResponse headerResponse;

	private String warning;

	@XmlAttribute(name = "schema_version")
	public final String getSchemaVersion() {
		return schemaVersion;
	}

	public final void setSchemaVersion(String version) {
		this.schemaVersion = version;
	}

	@XmlAttribute(name = "session_guid")
	public final String getSessionGuid() {
		return sessionGuid;
	}

	public final void setSessionGuid(String session) {
		this.sessionGuid = session;
	}

	@XmlElement(name = "request")
	public final XMLMessageRequest getHeaderRequest() {
		return headerRequest;
	}

	public final void setHeaderRequest(XMLMessageRequest request) {
		this.headerRequest = request;
	}

	@XmlElement(name = "response")
	public final XMLMessageResponse getHeaderResponse() {
		return headerResponse;
	}

	public final void setHeaderResponse(XMLMessageResponse response) {
		this.headerResponse = response;
	}

	/**
	 * Stores the response only when it is an XMLMessageResponse; any other IXMLResponse, such as
	 * XMLHeaderResponse, leaves the current response unchanged.
	 */
	public final void setHeaderResponse(IXMLResponse response) {
		if (response instanceof XMLMessageResponse) {
			this.headerResponse = (XMLMessageResponse) response;
		}
	}

    @XmlElement(name = "warning")
    public String getWarning() {
        return warning;
    }

    public void setWarning(final String warning) {
        this.warning = warning;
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

		// Two messages are equal when both lack a request or their requests are equal; schema
		// version, session id, response and warning are ignored, so two messages with the same
		// request but different session ids compare equal.
		XMLMessage input = (XMLMessage) obj;
		boolean messageMatches = false;

		if (this.getHeaderRequest() == null
				&& input.getHeaderRequest() == null) {
			messageMatches = true;
		} else if (this.getHeaderRequest() == null
				|| input.getHeaderRequest() == null) {
			return false;
		}

		if (!messageMatches) {
			if (this.getHeaderRequest().equals(input.getHeaderRequest())) {
				messageMatches = true;
			}
		}

		return messageMatches;
	}

	@Override
	public final int hashCode() {
		return 0;
	}

	@Override
	public final String toString() {
		return "XMLMessage [schemaVersion=" + schemaVersion + ", sessionGuid="
				+ sessionGuid + ", headerRequest=" + headerRequest
				+ ", headerResponse=" + headerResponse + "]";
	}
}
