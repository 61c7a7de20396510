package com.dratelio.laptopagent.mim;

/**
 * Base class of the man in middle (MIM) services, such as LoggingService.
 * Subclasses implement loggingMessage.
 *
 */
public abstract class ManInMiddle implements IManInMiddle {

}
