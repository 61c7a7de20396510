package com.dratelio.agent.handler;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;

import org.apache.log4j.Logger;

/**
 * This class is to dispatch the message to different handlers based on its type.
 * 
 */
public class MessageDispatcher {

    private static final Logger LOGGER = Utility.getLogger(MessageDispatcher.class);

    /**
     * Returns the handler's response. When there is no header, no matching handler, or the handler
     * returns null, it returns a "bad request" response instead.
     */
    public static IXMLMessage processMessage(IXMLMessage message) {

        // handle the message only when the message is NOT null and contains the HeaderRequest element
        IXMLMessage response = null;
        if (message != null && message.getHeaderRequest() != null) {
            String requestType = message.getHeaderRequest().getType();

            MessageHandler messageHandler = MessageHandlerFactory.createMessageHandler(requestType);
            if (messageHandler != null) {
                response = messageHandler.handleMessage((XMLMessage) message);
            } else {
                LOGGER.error("No message handler supports the request type " + requestType);
            }
        }

        // If the response is null, return a bad request response
        if (response == null) {
            LOGGER.error("Invalid request message, " + (message != null ? message.toString() : "as it is an empty message."));
            // This fallback reads the schema version, session GUID and header from the incoming
            // message when they are present.
            response =
                    UtilityFunctions.createResponse(
                            message != null ? message.getSchemaVersion() : null,
                            message != null ? message.getSessionGuid() : null,
                            EntityFactory.getStringProperties().getBad(),
                            message != null && message.getHeaderRequest() != null
                                    ? message.getHeaderRequest().getXactionGuid() : null,
                            EntityFactory.getStringProperties().getReason(), "bad request");
        }

        return response;
    }

}
