/*
 * Holds the XML type description that FileTransferTypeSupport passes to FooTypeSupportImpl.Alloc.
 */
package com.dratelio.server.filetransfer;

public final class FileTransferMetaHolder
{
    /**
     * One-element array describing struct FileTransfer inside modules com, dratelio, server,
     * filetransfer: strings nameKey, devTypeSerial, name and logType, a fixed octet array contents
     * of 1048576 (1024 × 1024) bytes, and a Long contentSize; it must agree with idl_type_name and
     * the key list in FileTransferTypeSupport.
     */
    public static String[] metaDescriptor = {
        "<MetaData version=\"1.0.0\"><Module name=\"com\"><Module name=\"dratelio\"><Module name=\"server\"><Module name=\"filetransfer\"><Struct name=\"FileTransfer\"><Member name=\"nameKey\"><String/></Member><Member name=\"devTypeSerial\"><String/></Member><Member name=\"name\"><String/></Member><Member name=\"contents\"><Array size=\"1048576\"><Octet/></Array></Member><Member name=\"contentSize\"><Long/></Member><Member name=\"logType\"><String/></Member></Struct></Module></Module></Module></Module></MetaData>"
    };
}
