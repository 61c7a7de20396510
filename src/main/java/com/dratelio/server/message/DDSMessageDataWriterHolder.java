package com.dratelio.server.message;

/**
*	This class defines an in-out parameter type corresponding to 
*	message::DDSMessageDataWriter
*/
public final class DDSMessageDataWriterHolder
{
	/**
	* The DDSMessageDataWriter instance held by this holder.
	*/

	public DDSMessageDataWriter value = null;

	/**
	 * Leaves value null until a caller sets it.
	 */
	public DDSMessageDataWriterHolder() 
	{
	} // end constructor

	/**
	 * Holds the given writer, which may be null.
	 */
	public DDSMessageDataWriterHolder(DDSMessageDataWriter initialValue) {
		this.value = initialValue;
	} // end constructor
	
} // end DDSMessageDataWriterHolder
