/*
 * Joins the DDSMessage-typed view operations with the generic DDS DataReaderView.
 */
package com.dratelio.server.message;

import DDS.DataReaderView;

public interface DDSMessageDataReaderView extends DDSMessageDataReaderViewOperations, 
  DataReaderView 
{
}
