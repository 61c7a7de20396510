/*
 * Declares the DDSMessage-typed writer operations that DDSMessageDataWriterImpl implements on top
 * of the generic DataWriterOperations. Each _w_timestamp method repeats its plain form with a
 * trailing Time_t; register_instance and lookup_instance return a long instance handle, and the
 * rest return an int status code.
 */
package com.dratelio.server.message;

import DDS.DataWriterOperations;
import DDS.Time_t;

public interface DDSMessageDataWriterOperations extends DataWriterOperations
{
	public long register_instance(DDSMessage instance_data);
	
	public long register_instance_w_timestamp(DDSMessage instance_data, Time_t source_timestamp);
	
	public int unregister_instance(DDSMessage instance_data, long handle);
	
	public int unregister_instance_w_timestamp(DDSMessage instance_data, long handle, Time_t source_timestamp);
	
	public int write(DDSMessage instance_data, long handle);
	
	public int write_w_timestamp(DDSMessage instance_data, long handle, Time_t source_timestamp);
	
	public int dispose(DDSMessage instance_data, long instance_handle);
																								
	public int dispose_w_timestamp(DDSMessage instance_data, long instance_handle, Time_t source_timestamp);
	
	public int writedispose(DDSMessage instance_data, long handle);
	
	public int writedispose_w_timestamp(DDSMessage instance_data, long handle, Time_t source_timestamp);
	
	/**
	 * The key is delivered through the holder, not through the return value.
	 */
	public int get_key_value(DDSMessageHolder key_holder, long handle);
	
	public long lookup_instance(DDSMessage instance_data);
	
} // end DDSMessageDataWriterOperations
