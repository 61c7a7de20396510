package com.dratelio.laptopagent.xml;

/**
 * A message exchanged with the device tools and the server: XMLMessage, or XMLGetHeaderMessage
 * for the get-header reply.
 */
public interface IXMLMessage {

	String getSchemaVersion();

	void setSchemaVersion(String version);

	String getSessionGuid();

	void setSessionGuid(String session);

	XMLMessageRequest getHeaderRequest();

	void setHeaderRequest(XMLMessageRequest request);

	IXMLResponse getHeaderResponse();
}
