package com.dratelio.server.message;

import org.opensplice.dds.dcps.Utilities;

/**
*	This class provides the necessary routines for handling
*	message::DDSMessageDataWriter object references 
*
*/
public final class DDSMessageDataWriterHelper
{
	
	/**
	 * Null maps to null; an object of any other type makes Utilities.createException(0, null) be
	 * thrown instead of a failed cast.
	 */
	public static DDSMessageDataWriter narrow(Object from_object)
	{
		if (from_object == null)
		{
			return null;
		}
		else if (from_object instanceof DDSMessageDataWriter)
		{
			return (DDSMessageDataWriter)from_object;
		}
		else
		{
			throw Utilities.createException(0, null);
		}
	} // end narrow

	/**
	 * Behaves the same as narrow, including the exception for a wrong type.
	 */
	public static DDSMessageDataWriter unchecked_narrow(Object from_object)
	{
		if (from_object == null)
		{
			return null;
		}
		else if (from_object instanceof DDSMessageDataWriter)
		{
			return (DDSMessageDataWriter)from_object;
		}
		else
		{
			throw Utilities.createException(0, null);
		}
	} // end unchecked_narrow

} // end DDSMessageDataWriterHelper
