/*
 * Serves as the JAXB root "message" for a get-header reply. It has the same schema_version and
 * session_guid attributes and the same request element as XMLMessage. Its response is typed as
 * XMLHeaderResponse, so JAXB binds the header elements of that class. Getters carry the
 * annotations and setters let JAXB fill the fields when it parses a message.
 */
package com.dratelio.laptopagent.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The message of a get-header reply: as XMLMessage, with the headers in an XMLHeaderResponse.
 */
@XmlRootElement(name = "message")
public class XMLGetHeaderMessage implements IXMLMessage {

	private String schemaVersion;

	private String sessionGuid;

	private XMLMessageRequest headerRequest;

	private XMLHeaderResponse headerResponse;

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

	/**
	 * The covariant return type meets IXMLMessage's IXMLResponse contract while giving JAXB the
	 * concrete class to marshal.
	 */
	@XmlElement(name = "response")
	public final XMLHeaderResponse getHeaderResponse() {
		return headerResponse;
	}

	public final void setHeaderResponse(XMLHeaderResponse response) {
		this.headerResponse = response;
	}

	@Override
	public final String toString() {
		return "XMLGetHeaderMessage [schemaVersion=" + schemaVersion + ", sessionGuid="
				+ sessionGuid + ", headerRequest=" + headerRequest
				+ ", headerResponse=" + headerResponse + "]";
	}
}
