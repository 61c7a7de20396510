/*
 * Converts an untyped reference to DDSMessageDataReader: null becomes null, an implementing object
 * is cast, and anything else makes Utilities.createException throw.
 */
package com.dratelio.server.message;

import org.opensplice.dds.dcps.Utilities;

public final class DDSMessageDataReaderHelper
{
    public static com.dratelio.server.message.DDSMessageDataReader narrow(java.lang.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof com.dratelio.server.message.DDSMessageDataReader)
        {
            return (com.dratelio.server.message.DDSMessageDataReader) obj;
        }
        else
        {
            // Wrong-typed input is rejected here instead of surfacing as a ClassCastException
            // later.
            throw Utilities.createException(0, null);
        }
    }
    
    /**
     * Performs exactly the same checks and exception as narrow, so results match.
     */
    public static com.dratelio.server.message.DDSMessageDataReader unchecked_narrow(java.lang.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof com.dratelio.server.message.DDSMessageDataReader)
        {
            return (com.dratelio.server.message.DDSMessageDataReader) obj;
        }
        else
        {
            throw Utilities.createException(0, null);
        }
    }
}
