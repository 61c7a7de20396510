package com.dratelio.server.message;

/**
 * In-out parameter for a DDSMessage array; value starts null.
 */
public final class DDSMessageSeqHolder
{
	public DDSMessage value[] = null;

	public DDSMessageSeqHolder()
	{

	} // end constructor

	public DDSMessageSeqHolder(DDSMessage[] initialValue)
	{
		this.value = initialValue;
	} // end constructor

} // end DDSMessageSeqHolder
