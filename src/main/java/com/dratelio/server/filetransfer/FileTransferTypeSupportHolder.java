/*
 * Mutable box for a FileTransferTypeSupport, for passing one back through a parameter.
 */
package com.dratelio.server.filetransfer;

public final class FileTransferTypeSupportHolder
{
    public FileTransferTypeSupport value = null;

    public FileTransferTypeSupportHolder()
    {
    }
    
    public FileTransferTypeSupportHolder(com.dratelio.server.filetransfer.FileTransferTypeSupport initialValue)
    {
        value = initialValue;
    }
}
