/*
 * Contract for request handlers: one parsed request in, one reply message out.
 */
package com.dratelio.agent.handler;

import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;

public interface MessageHandler {
    IXMLMessage handleMessage(XMLMessage xmlMessage);
}
