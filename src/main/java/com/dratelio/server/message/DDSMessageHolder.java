package com.dratelio.server.message;

/**
 * In-out parameter for one DDSMessage; value starts null.
 */
public final class DDSMessageHolder
{
	public DDSMessage value = null;

	public DDSMessageHolder()
	{

	} // end constructor

	public DDSMessageHolder(DDSMessage initialValue)
	{
		this.value = initialValue;
	} // end constructor


} // end DDSMessageHolder
