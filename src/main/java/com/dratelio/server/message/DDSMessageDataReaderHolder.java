/*
 * Mutable box for returning a DDSMessageDataReader through a parameter.
 */
package com.dratelio.server.message;

public final class DDSMessageDataReaderHolder
{
    public DDSMessageDataReader value = null;

    public DDSMessageDataReaderHolder()
    {
    }
    
    public DDSMessageDataReaderHolder(com.dratelio.server.message.DDSMessageDataReader initialValue)
    {
        value = initialValue;
    }
}
