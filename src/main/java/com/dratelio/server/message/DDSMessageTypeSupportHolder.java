/*
 * Carries a DDSMessageTypeSupport as an in-out parameter; value is public and starts out null.
 */
package com.dratelio.server.message;

public final class DDSMessageTypeSupportHolder
{
	
	public DDSMessageTypeSupport value = null;
	
	public DDSMessageTypeSupportHolder() {
		
	} // end constructor
	
	public DDSMessageTypeSupportHolder(DDSMessageTypeSupport initialValue) {
		this.value = initialValue;
	} // end constructor
	
} // end DDSMessageTypeSupportHolder
