package com.dratelio.server.message;

import org.opensplice.dds.dcps.Utilities;

/**
 * Casts an arbitrary object to DDSMessageTypeSupport. Both methods behave the same way: null for
 * null, the same object for an instance, and otherwise the exception built by
 * Utilities.createException(0, null).
 */
public final class DDSMessageTypeSupportHelper
{
	
	public static DDSMessageTypeSupport narrow(Object from_object)
	{
		if (from_object == null)
		{
			return null;
		}
		else if (from_object instanceof DDSMessageTypeSupport)
		{
			return (DDSMessageTypeSupport)from_object;
		}
		else
		{
			throw Utilities.createException(0, null);
		}
	} // end narrow

	public static DDSMessageTypeSupport unchecked_narrow(Object from_object)
	{
		if (from_object == null)
		{
			return null;
		}
		else if (from_object instanceof DDSMessageTypeSupport)
		{
			return (DDSMessageTypeSupport)from_object;
		}
		else
		{
			throw Utilities.createException(0, null);
		}
	} // end unchecked_narrow

} // end DDSMessageTypeSupportHelper
