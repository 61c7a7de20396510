/*
 * Registered for login requests but returns null for every message, which MessageDispatcher turns
 * into a bad-request response.
 */
package com.dratelio.agent.handler.common;

import com.dratelio.agent.handler.MessageHandler;
import com.dratelio.agent.handler.MessageMap;
import com.dratelio.laptopagent.xml.XMLMessage;

@MessageMap(type = "login")
public class LoginHandler implements MessageHandler {

    @Override
    public XMLMessage handleMessage(XMLMessage xmlMessage) {
        return null;
    }

}
