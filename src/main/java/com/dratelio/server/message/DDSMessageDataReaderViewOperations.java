/*
 * Declares the DDSMessage-typed operations of a reader view on top of the generic
 * DataReaderViewOperations, implemented by DDSMessageDataReaderViewImpl. Reads come in read and
 * take pairs: take removes what it returns, read leaves it. Each pair exists in a state-mask form,
 * a ReadCondition form, a single-sample form, and per-instance and next-instance forms keyed by a
 * long handle. Sequence results are later handed to return_loan, and get_key_value and
 * lookup_instance convert between key data and handles.
 */
package com.dratelio.server.message;

import DDS.DataReaderViewOperations;
import DDS.ReadCondition;
import DDS.SampleInfoHolder;
import DDS.SampleInfoSeqHolder;

public interface DDSMessageDataReaderViewOperations extends
  DataReaderViewOperations 
{
  /**
   * Results come back in the two sequence holders, capped at max_samples and filtered by the three
   * state masks.
   */
  int read(
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq, 
    int max_samples, 
    int sample_states, 
    int view_states,
    int instance_states);
  int take (
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq, 
    int max_samples, 
    int sample_states, 
    int view_states,
    int instance_states);
  /**
   * The ReadCondition stands in for the three separate state masks.
   */
  int read_w_condition (
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq, 
    int max_samples, 
    ReadCondition a_condition);
  int take_w_condition (
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq, 
    int max_samples, 
    ReadCondition a_condition);
  /**
   * Single holders take exactly one sample and its info.
   */
  int read_next_sample(
    DDSMessageHolder received_data, 
    SampleInfoHolder sample_info);
  int take_next_sample (
    DDSMessageHolder received_data, 
    SampleInfoHolder sample_info);
  /**
   * a_handle restricts the result to one instance.
   */
  int read_instance (
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq, 
    int max_samples, 
    long a_handle, 
    int sample_states,
    int view_states, 
    int instance_states);
  int take_instance (
    DDSMessageSeqHolder received_data,
    SampleInfoSeqHolder info_seq, 
    int max_samples, 
    long a_handle, 
    int sample_states,
    int view_states, 
    int instance_states);
  /**
   * a_handle names the instance before the one to be read, so callers can step through instances.
   */
  int read_next_instance (
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq, 
    int max_samples,
    long a_handle, 
    int sample_states, 
    int view_states,
    int instance_states);
  int take_next_instance (
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq, 
    int max_samples, 
    long a_handle, 
    int sample_states, 
    int view_states,
    int instance_states);
  /**
   * Combines next-instance stepping with ReadCondition filtering.
   */
  int read_next_instance_w_condition ( 
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq, 
    int max_samples, 
    long a_handle, 
    ReadCondition a_condition);
  int take_next_instance_w_condition (
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq, 
    int max_samples, 
    long a_handle, 
    ReadCondition a_condition);
  /**
   * Takes the same pair of holders a sequence read filled, and returns a status code.
   */
  int return_loan (
    DDSMessageSeqHolder received_data, 
    SampleInfoSeqHolder info_seq);
  /**
   * Output goes into key_holder.value for the instance identified by handle.
   */
  int get_key_value (
    DDSMessageHolder key_holder, 
    long handle);
  /**
   * Maps the key fields of instance to its instance handle.
   */
  long lookup_instance(
    DDSMessage instance);
}
