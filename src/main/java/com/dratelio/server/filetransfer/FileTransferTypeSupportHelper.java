/*
 * Converts an untyped reference to FileTransferTypeSupport. Both methods pass null through as
 * null, cast a FileTransferTypeSupport instance and throw an exception from
 * Utilities.createException for anything else.
 */
package com.dratelio.server.filetransfer;

import org.opensplice.dds.dcps.Utilities;

public final class FileTransferTypeSupportHelper
{
    public static com.dratelio.server.filetransfer.FileTransferTypeSupport narrow(java.lang.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof com.dratelio.server.filetransfer.FileTransferTypeSupport)
        {
            return (com.dratelio.server.filetransfer.FileTransferTypeSupport) obj;
        }
        else
        {
            // Wrong-typed input ends here rather than in a ClassCastException at the caller.
            throw Utilities.createException(0, null);
        }
    }
    
    /**
     * Runs the same null check, instanceof test and exception as narrow, so the two give identical
     * results.
     */
    public static com.dratelio.server.filetransfer.FileTransferTypeSupport unchecked_narrow(java.lang.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof com.dratelio.server.filetransfer.FileTransferTypeSupport)
        {
            return (com.dratelio.server.filetransfer.FileTransferTypeSupport) obj;
        }
        else
        {
            throw Utilities.createException(0, null);
        }
    }
}
