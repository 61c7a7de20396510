/*
 * Mutable box for handing a DDSMessageDataReaderView back through a method parameter.
 */
package com.dratelio.server.message;

public final class DDSMessageDataReaderViewHolder
{
    public DDSMessageDataReaderView value = null;

    public DDSMessageDataReaderViewHolder()
    {
    }
    
    public DDSMessageDataReaderViewHolder(com.dratelio.server.message.DDSMessageDataReaderView initialValue)
    {
        value = initialValue;
    }
}
