/*
 * Mutable box for a FileTransfer array, so sequence results can be handed back through a
 * parameter.
 */
package com.dratelio.server.filetransfer;

public final class FileTransferSeqHolder
{
    public FileTransfer[] value = null;

    public FileTransferSeqHolder()
    {
    }
    
    public FileTransferSeqHolder(com.dratelio.server.filetransfer.FileTransfer[] initialValue)
    {
        value = initialValue;
    }
}
