/*
 * Joins the DDSMessage-typed writer operations with the generic DDS DataWriter.
 */
package com.dratelio.server.message;

import DDS.DataWriter;

public interface DDSMessageDataWriter extends DDSMessageDataWriterOperations, 
  DataWriter 
{
}
