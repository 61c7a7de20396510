/*
 * Plain data sample with five public String fields; each starts as "" so a default-constructed
 * message has no null fields.
 */
package com.dratelio.server.message;

public final class DDSMessage
{
    public String messageID = "";
    public String deviceSerialType = "";
    public String messageType = "";
    public String actionType = "";
    public String message = "";

    public DDSMessage()
    {
    }
    
    /**
     * Assigns each argument as given, so null arguments leave null fields.
     */
    public DDSMessage(String _messageID, String _deviceSerialType, String _messageType, String _actionType, String _message)
    {
        messageID = _messageID;
        deviceSerialType = _deviceSerialType;
        messageType = _messageType;
        actionType = _actionType;
        message = _message;
    }
}
