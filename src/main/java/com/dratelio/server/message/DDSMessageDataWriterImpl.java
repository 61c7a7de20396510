/*
 * Typed DDS data writer for DDSMessage samples. Each operation passes this writer, the copy cache
 * and its own arguments to the matching static routine of the OpenSplice FooDataWriterImpl, which
 * does the work. The class keeps no other state, so the handling of null samples or unknown
 * handles is left to those routines.
 */
package com.dratelio.server.message;

import DDS.Time_t;

import org.opensplice.dds.dcps.DataWriterImpl;
import org.opensplice.dds.dcps.FooDataWriterImpl;

public class DDSMessageDataWriterImpl extends DataWriterImpl implements DDSMessageDataWriter {
    
	/**
	 * Used only in the constructor to read the copy cache; no operation touches it afterwards.
	 */
	private DDSMessageTypeSupport typeSupport;
	/**
	 * Read once at construction, so a later change to the type support's value is not seen here;
	 * every operation passes this same value along.
	 */
	private long copyCache;
	
	/**
	 * ts must not be null, because its cache is read at once; this class name and this
	 * one-argument signature are what DDSMessageTypeSupport passes to its superclass.
	 */
	public DDSMessageDataWriterImpl(DDSMessageTypeSupport ts) {
		super();
        this.typeSupport = ts;
		copyCache = typeSupport.get_copyCache();
	}

	public long register_instance(DDSMessage instance_data)
	{
		// The method FooDataWriterImpl.registerInstance(...) will return a long
		// which represents the registered instance handle.
        return FooDataWriterImpl.registerInstance(this, copyCache, instance_data);
	} // end register_instance

	public long register_instance_w_timestamp(DDSMessage instance_data, Time_t source_timestamp)
	{
		// The method FooDataWriterImpl.registerInstanceWTimestamp(...) will return a long
		// which represents the registered instance handle.
        return FooDataWriterImpl.registerInstanceWTimestamp(this, copyCache, instance_data, source_timestamp);
	} // end register_instance_w_timestamp

	/**
	 * Returns an int status code, as do all operations here that do not deal in instance handles;
	 * handle is a long of the kind register_instance and lookup_instance return.
	 */
	public int unregister_instance(DDSMessage instance_data, long handle) 
	{
		return FooDataWriterImpl.unregisterInstance(this, copyCache, instance_data, handle);
	} // end unregister_instance

	public int unregister_instance_w_timestamp(DDSMessage instance_data, long handle, Time_t source_timestamp) 
	{
		return FooDataWriterImpl.unregisterInstanceWTimestamp(this, copyCache, instance_data, handle, source_timestamp);
	} // end unregister_instance_w_timestamp

	public int write(DDSMessage instance_data, long handle) 
	{
		return FooDataWriterImpl.write(this, copyCache, instance_data, handle);
	} // end write

	public int write_w_timestamp(DDSMessage instance_data, long handle, Time_t source_timestamp) 
	{
		return FooDataWriterImpl.writeWTimestamp(this, copyCache, instance_data, handle, source_timestamp);
	} // end write_w_timestamp

	public int dispose(DDSMessage instance_data, long instance_handle)
	{
		return FooDataWriterImpl.dispose(this, copyCache, instance_data, instance_handle);
	} // end dispose

	public int dispose_w_timestamp(DDSMessage instance_data, long instance_handle, Time_t source_timestamp) 
	{
		return FooDataWriterImpl.disposeWTimestamp(this, copyCache, instance_data, instance_handle, source_timestamp);
	} // end dispose_w_timestamp

	public int writedispose(DDSMessage instance_data, long handle)
	{
		return FooDataWriterImpl.writedispose(this, copyCache, instance_data, handle);
	} // end writedispose

	public int writedispose_w_timestamp(DDSMessage instance_data, long handle, Time_t source_timestamp)
	{
		return FooDataWriterImpl.writedisposeWTimestamp(this, copyCache, instance_data, handle, source_timestamp);
	} // end writedispose_w_timestamp


	/**
	 * The key comes back through key_holder, the in-out carrier for a DDSMessage; the int is only
	 * a status code.
	 */
	public int get_key_value(DDSMessageHolder key_holder, long handle)
	{
		return FooDataWriterImpl.getKeyValue(this, copyCache, key_holder, handle);
	} // end get_key_value

	public long lookup_instance(DDSMessage instance_data)
	{
		return FooDataWriterImpl.lookupInstance(this, copyCache, instance_data);
	} // end lookup_instance
	
} // end DDSMessageDataWriterImpl
