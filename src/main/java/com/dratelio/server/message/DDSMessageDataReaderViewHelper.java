/*
 * Converts an untyped reference to DDSMessageDataReaderView: null passes through as null, an
 * implementing object is cast, and any other object makes Utilities.createException throw.
 */
package com.dratelio.server.message;

import org.opensplice.dds.dcps.Utilities;

public final class DDSMessageDataReaderViewHelper
{
    public static com.dratelio.server.message.DDSMessageDataReaderView narrow(java.lang.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof com.dratelio.server.message.DDSMessageDataReaderView)
        {
            return (com.dratelio.server.message.DDSMessageDataReaderView) obj;
        }
        else
        {
            // Rejects wrong-typed input here, so callers never meet a ClassCastException from this
            // helper.
            throw Utilities.createException(0, null);
        }
    }
    
    /**
     * Applies exactly the same null check, instanceof test and exception as narrow, so both return
     * the same.
     */
    public static com.dratelio.server.message.DDSMessageDataReaderView unchecked_narrow(java.lang.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof com.dratelio.server.message.DDSMessageDataReaderView)
        {
            return (com.dratelio.server.message.DDSMessageDataReaderView) obj;
        }
        else
        {
            throw Utilities.createException(0, null);
        }
    }
}
