package com.dratelio.laptopagent.xml;

import java.util.List;

/**
 * The response element of a message: XMLMessageResponse for ordinary messages,
 * XMLHeaderResponse for get-header messages.
 */
public interface IXMLResponse {

	String getType();

	void setType(String messageType);

	String getXactionGuid();

	void setXactionGuid(String xaction);

	List<XMLNotification> getXmlNotification();

	void setXmlNotification(List<XMLNotification> notifications);

	XMLParam getParams();

	void setParams(XMLParam param);

	XMLUserLoginValue getxmlUserLoginValue();
}
