/*
 * Mutable box that lets a FileTransfer be returned through a method parameter, as get_key_value
 * does.
 */
package com.dratelio.server.filetransfer;

public final class FileTransferHolder
{
    public FileTransfer value = null;

    public FileTransferHolder()
    {
    }
    
    public FileTransferHolder(com.dratelio.server.filetransfer.FileTransfer initialValue)
    {
        value = initialValue;
    }
}
