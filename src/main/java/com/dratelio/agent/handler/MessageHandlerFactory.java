/*
 * Maps a request type to a handler by scanning a fixed list of handler classes for a matching
 * MessageMap annotation. Each call creates a new object through the class's no-argument
 * constructor, so no handler instance is reused between calls.
 */
package com.dratelio.agent.handler;

import com.dratelio.agent.handler.common.GetNamedConfigurationHandler;
import com.dratelio.agent.handler.common.LoginHandler;
import com.dratelio.agent.handler.common.StatDeviceHandler;
import com.dratelio.laptopagent.Utility;

import java.lang.annotation.Annotation;

import org.apache.log4j.Logger;

public class MessageHandlerFactory {
    private static final Logger logger = Utility.getLogger(MessageHandlerFactory.class);

    /**
     * Only classes listed here are ever considered. A class with a MessageMap annotation that is
     * not in this list is never chosen.
     */
    private static Class[] classList = {
            GetNamedConfigurationHandler.class,
            LoginHandler.class,
            StatDeviceHandler.class
    };

    /**
     * This method is to create a message handler and return it to process messages.
     * 
     * @param requestType the type of the message
     * @return the message handler
     */
    public static MessageHandler createMessageHandler(String requestType) {
        MessageHandler messageHandler = null;
        for (Class aClass : classList) {
            Annotation annotation = aClass.getAnnotation(MessageMap.class);
            if (annotation instanceof MessageMap) {
                MessageMap messageMapAnnotation = (MessageMap) annotation;
                // Only type is compared, case-insensitively; device and version are ignored. The
                // loop does not stop on a match, so if two listed classes share a type the last
                // one wins. No match, a null type or a failed instantiation all yield null.
                if (messageMapAnnotation.type().equalsIgnoreCase(requestType)) {
                    try {
                        messageHandler = (MessageHandler) aClass.newInstance();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Create a new instance of " + aClass.getSimpleName());
                        }
                    } catch (InstantiationException e) {
                        logger.error("Failed create message handler", e);
                    } catch (IllegalAccessException e) {
                        logger.error("Failed create message handler", e);
                    }
                }
            }
        }
        return messageHandler;
    }

}
