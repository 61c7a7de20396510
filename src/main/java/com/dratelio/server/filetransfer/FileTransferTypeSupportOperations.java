/*
 * Type-support contract that FileTransferTypeSupport implements; register_type binds the type to a
 * participant under type_name and returns an int status.
 */
package com.dratelio.server.filetransfer;

import DDS.DomainParticipant;
import DDS.TypeSupportOperations;

public interface FileTransferTypeSupportOperations extends
  TypeSupportOperations 
{
  int register_type(DomainParticipant participant, String type_name);
}
