package com.dratelio.server.message;

import DDS.DomainParticipant;
import DDS.TypeSupportOperations;

/**
 * Adds type registration to the generic TypeSupportOperations.
 */
public interface DDSMessageTypeSupportOperations
  extends TypeSupportOperations
{

  /**
   * Registers this type with the given participant under the given type name.
  **/
  public int register_type(DomainParticipant participant, String type_name);

} // end DDSMessageTypeSupportOperations
