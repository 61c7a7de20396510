/*
 * Native type support for DDSMessage. The constructor allocates the native side from the IDL type
 * name, the key list and the meta descriptor; register_type then registers the type with a
 * participant, and finalize frees the allocation.
 */
package com.dratelio.server.message;

import DDS.DomainParticipant;
import DDS.DomainParticipantFactory;

import org.opensplice.dds.dcps.FooTypeSupportImpl;
import org.opensplice.dds.dcps.TypeSupportImpl;
import org.opensplice.dds.dcps.Utilities;

public class DDSMessageTypeSupport
  extends TypeSupportImpl
  implements DDSMessageTypeSupportOperations
{
	private static String idl_type_name = "com::dratelio::server::message::DDSMessage";
	private static String idl_key_list = "messageID";

	private long copyCache;

	public long get_copyCache(){
		return copyCache;
	}


	public DDSMessageTypeSupport() {
		// Names the reader, reader-view and writer classes plus the writer constructor signature,
		// which matches DDSMessageDataWriterImpl(DDSMessageTypeSupport).
		super(
		"com/dratelio/server/message/DDSMessageDataReaderImpl",
		"com/dratelio/server/message/DDSMessageDataReaderViewImpl",
		"com/dratelio/server/message/DDSMessageDataWriterImpl",
		"(Lcom/dratelio/server/message/DDSMessageTypeSupport;)V",
		"null",
		"null");

		int success = 0;
		// A result of 0 counts as failure and leads to the exception below. On a missing native
		// link, the factory instance is fetched and Alloc is retried once, and an error in that
		// retry is not caught.
		try {
			success = FooTypeSupportImpl.Alloc(this, idl_type_name, idl_key_list, DDSMessageMetaHolder.metaDescriptor);
		} catch( java.lang.UnsatisfiedLinkError ule ){

			// Retry once the participant factory has loaded the native library
			DomainParticipantFactory f = DomainParticipantFactory.get_instance();
			if(f != null)
			{
				success = FooTypeSupportImpl.Alloc(this, idl_type_name, idl_key_list, DDSMessageMetaHolder.metaDescriptor);
			}
		}

		if(success == 0){
			throw Utilities.createException(1, "Could not allocate DDSMessageTypeSupport.");
		}
	}

    @Override
    protected void finalize() throws Throwable {
        try { FooTypeSupportImpl.Free(this); } catch (Throwable t) { }
        finally { super.finalize(); }
    } // end finalize


	public int register_type(DomainParticipant participant, String type_name) {
		return FooTypeSupportImpl.registerType(this, participant, type_name);
	} // end register_type

	public String get_type_name() {
		// Always returns the fixed IDL name, whatever name was passed to register_type.
		return idl_type_name;
	} // end get_type_name

} // end DDSMessageTypeSupport
