/*
 * Declares the FileTransfer-typed operations a DDS data writer adds on top of the generic
 * DataWriterOperations. Register, unregister, write, dispose and writedispose each come in a plain
 * form and a _w_timestamp form that takes an explicit source Time_t. The long handles from
 * register_instance or lookup_instance identify the instance for the later calls, which return int
 * status codes.
 */
package com.dratelio.server.filetransfer;

import DDS.DataWriterOperations;
import DDS.Time_t;

public interface FileTransferDataWriterOperations extends DataWriterOperations
{
  /**
   * Returns the handle to pass back as handle or instance_handle to the write, dispose and
   * unregister methods for the same key.
   */
  long register_instance(
    FileTransfer instance_data);
  long register_instance_w_timestamp(
    FileTransfer instance_data, 
    Time_t source_timestamp);
  int unregister_instance(
    FileTransfer instance_data,
    long handle);
  int unregister_instance_w_timestamp(
    FileTransfer instance_data,
    long handle,
    Time_t source_timestamp);
  int write(
    FileTransfer instance_data,
    long handle);
  int write_w_timestamp(
    FileTransfer instance_data,
    long handle,
    Time_t source_timestamp);
  int dispose(
    FileTransfer instance_data,
    long instance_handle);
  int dispose_w_timestamp(
    FileTransfer instance_data,
    long instance_handle,
    Time_t source_timestamp);
  int writedispose( 
    FileTransfer instance_data,
    long handle);
  int writedispose_w_timestamp( 
    FileTransfer instance_data,
    long handle,
    Time_t source_timestamp);
  /**
   * Fills key_holder.value with the key fields of the instance behind handle, using the holder as
   * an output parameter.
   */
  int get_key_value(
    FileTransferHolder key_holder,
    long handle);
  long lookup_instance(
    FileTransfer key_data);
}
