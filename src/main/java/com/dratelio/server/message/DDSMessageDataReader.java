/*
 * Joins the DDSMessage-typed read operations with the generic DDS DataReader.
 */
package com.dratelio.server.message;

import DDS.DataReader;

public interface DDSMessageDataReader extends DDSMessageDataReaderOperations, DataReader
{
}
