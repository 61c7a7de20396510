/*
 * Makes the FileTransfer type known to the DDS layer so typed readers, reader views and writers
 * can be created for it. The constructor gives the superclass the class names of those typed
 * implementations, then allocates the type through FooTypeSupportImpl.Alloc from the IDL type
 * name, the key list and FileTransferMetaHolder's descriptor, and throws if Alloc returns 0.
 * register_type binds the allocated type to a participant, and finalize frees it.
 */
package com.dratelio.server.filetransfer;

import DDS.DomainParticipant;
import DDS.DomainParticipantFactory;

import org.opensplice.dds.dcps.FooTypeSupportImpl;
import org.opensplice.dds.dcps.TypeSupportImpl;
import org.opensplice.dds.dcps.Utilities;

/** \brief Default FileTransferTypeSupport implementation. This class is based on the generic
  * TypeSupportImpl class, implementing the type specific operations on it. It
  * registers this type and provides access to the related FileTransferDataReader,
  * FileTransferDataReaderView and FileTransferDataWriter.
**/
public class FileTransferTypeSupport extends TypeSupportImpl implements FileTransferTypeSupportOperations 
{
    /**
     * Scoped IDL name whose segments mirror the nested Module elements and the Struct name in
     * FileTransferMetaHolder.metaDescriptor.
     */
    private static String idl_type_name = "com::dratelio::server::filetransfer::FileTransfer";
    /**
     * Names nameKey, a member of the described struct, as the key, so samples with equal nameKey
     * belong to one instance.
     */
    private static String idl_key_list = "nameKey";

    /**
     * Value handed out by get_copyCache; typed reader classes such as DDSMessageDataReaderImpl
     * fetch their type support's value once and pass it to every read call.
     */
    private long copyCache;
    
    /**
     * Allocates a default FileTransferTypeSupport object.
     */
    public FileTransferTypeSupport () 
    {
        // Slash-separated class names for reader, view and writer; the fourth string is the JVM
        // descriptor of a constructor taking one FileTransferTypeSupport, the shape
        // DDSMessageDataReaderImpl(DDSMessageTypeSupport) follows.
        super("com/dratelio/server/filetransfer/" + "FileTransferDataReaderImpl",
              "com/dratelio/server/filetransfer/" + "FileTransferDataReaderViewImpl",
              "com/dratelio/server/filetransfer/" + "FileTransferDataWriterImpl",
              "(Lcom/dratelio/server/filetransfer/FileTransferTypeSupport;)V",
              "null",
              "null"
        );
        
        int success = 0;

        // A null factory leaves success at 0 so the check below throws; an UnsatisfiedLinkError
        // from the second Alloc is not caught and leaves the constructor.
        try {
            success = FooTypeSupportImpl.Alloc(this, FileTransferTypeSupport.idl_type_name, FileTransferTypeSupport.idl_key_list, FileTransferMetaHolder.metaDescriptor);
        } catch (UnsatisfiedLinkError ule) {
            // Retry once the domain participant factory is available
            DomainParticipantFactory f = DomainParticipantFactory.get_instance();
            if(f != null) success = FooTypeSupportImpl.Alloc(this, FileTransferTypeSupport.idl_type_name, FileTransferTypeSupport.idl_key_list, FileTransferMetaHolder.metaDescriptor);
        }
        
        if(success == 0) throw Utilities.createException(1, "Could not allocate FileTransferTypeSupport.");
    }

	/**
	 * Frees the Alloc allocation when the object is collected; any Throwable from Free is ignored
	 * and the finally block still runs super.finalize.
	 */
	protected void finalize() throws Throwable {
		try {
            FooTypeSupportImpl.Free(this);
		} catch (Throwable t) {
		} finally {
            super.finalize();
		}
	}
	
	public long get_copyCache()
	{
	    return copyCache;
	}
    
    /**
     * Returns registerType's status unchanged; type_name is the name the participant uses, while
     * get_type_name returns the fixed IDL name regardless.
     */
    public int register_type (DomainParticipant participant, String type_name) 
    {
        return FooTypeSupportImpl.registerType(this, participant, type_name);
    }

    public String get_type_name () 
    {
        return FileTransferTypeSupport.idl_type_name;
    }
}
