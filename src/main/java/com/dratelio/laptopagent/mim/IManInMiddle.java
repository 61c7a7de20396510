package com.dratelio.laptopagent.mim;

import com.dratelio.laptopagent.xml.IXMLMessage;

/**
 * Interface for the man in middle (MIM) services that are handed a copy of the
 * agent messages. AgentUpdate loads the implementation by name from MIM.CLASS.NAME,
 * so implementations need a public no-argument constructor.
 *
 */
public interface IManInMiddle {

    /**
     * This method passes a message to the man in middle service.
     *
     * @param message the message to log
     */
    void loggingMessage(IXMLMessage message);
}
