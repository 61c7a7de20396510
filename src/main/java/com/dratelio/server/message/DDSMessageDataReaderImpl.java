/*
 * Implements the DDSMessage-typed data reader by forwarding each read, take, key and lookup call
 * to static FooDataReaderImpl methods, passing this reader and the copy cache fetched from its
 * DDSMessageTypeSupport in the constructor. Because the copy cache is read once, every call uses
 * the same value for the reader's lifetime. Read-style calls leave samples in the reader and
 * take-style calls remove them, as in DDS. Sequence results arrive in the caller's holders, which
 * the caller later hands to return_loan; that method works purely in Java, checking and clearing
 * those holders.
 */
package com.dratelio.server.message;

import DDS.ReadCondition;
import DDS.SampleInfoHolder;
import DDS.SampleInfoSeqHolder;

import org.opensplice.dds.dcps.DataReaderImpl;
import org.opensplice.dds.dcps.FooDataReaderImpl;

/** \brief Type-specific data reader for DDSMessage samples.
  *
  * All operations delegate to FooDataReaderImpl using this reader's copy cache.
**/
public class DDSMessageDataReaderImpl extends DataReaderImpl implements DDSMessageDataReader 
{

    /**
     * Fetched once in the constructor and passed as the second argument to every FooDataReaderImpl
     * call; nothing in this class writes it afterwards.
     */
    private long copyCache;
    /**
     * Type support this reader was created from; the constructor takes copyCache from it.
     */
    private DDSMessageTypeSupport typeSupport;
    
    public DDSMessageDataReaderImpl (DDSMessageTypeSupport ts)
    {
        super();
        typeSupport = ts;
        // ts must be non-null: get_copyCache is called on it here, so a null argument ends in a
        // NullPointerException during construction.
        copyCache = typeSupport.get_copyCache();
    }
    
    // 
    // read operations
    //
    
    public int read(
        DDSMessageSeqHolder received_data, 
        SampleInfoSeqHolder info_seq, 
        int max_samples, 
        int sample_states, 
        int view_states, 
        int instance_states)
    {
        // Arguments are forwarded in order; max_samples caps how many samples come back and the
        // three masks pick samples by sample, view and instance state. Returned samples stay in
        // the reader.
        return FooDataReaderImpl.read(this, copyCache, received_data, info_seq, 
                                      max_samples, sample_states, view_states, instance_states);
    }

    public int take(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq,
        int max_samples,
        int sample_states,
        int view_states,
        int instance_states)
    {
        // Same selection as read, but returned samples are removed from the reader, so a later
        // read no longer sees them.
        return FooDataReaderImpl.take(this, copyCache, received_data, info_seq, 
                                      max_samples, sample_states, view_states, instance_states);
    }

    public int  read_w_condition(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq,
        int max_samples,
        ReadCondition a_condition)
    {
        // Selection comes from a_condition, a ReadCondition with its own state masks, instead of
        // three separate mask arguments.
        return FooDataReaderImpl.readWCondition(this, copyCache, received_data, info_seq, 
                                                max_samples, a_condition);
    }

    public int take_w_condition(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq,
        int max_samples,
        ReadCondition a_condition)
    {
        // Condition-based counterpart of take; matched samples are removed.
        return FooDataReaderImpl.takeWCondition(this, copyCache, received_data, info_seq, 
                                                max_samples, a_condition);
    }
    
    public int read_next_sample(
        DDSMessageHolder received_data, 
        SampleInfoHolder sample_info)
    {
        // Uses single holders instead of sequences, so nothing from this call can be passed to
        // return_loan, which accepts only sequence holders.
        return FooDataReaderImpl.readNextSample(this, copyCache, received_data, sample_info);
    }

    public int take_next_sample(
        DDSMessageHolder received_data, 
        SampleInfoHolder sample_info)
    {
        // Single-sample counterpart of take: the sample placed in received_data is removed from
        // the reader.
        return FooDataReaderImpl.takeNextSample(this, copyCache, received_data, sample_info);
    }

    public int read_instance(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq,
        int max_samples,
        long a_handle,
        int sample_states,
        int view_states,
        int instance_states)
    {
        // Limits the selection to the one instance identified by a_handle, for example a handle
        // returned by lookup_instance.
        return FooDataReaderImpl.readInstance(this, copyCache, received_data, info_seq, 
                                              max_samples, a_handle, sample_states, view_states, 
                                              instance_states);
    }

    public int take_instance(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq,
        int max_samples,
        long a_handle,
        int sample_states,
        int view_states,
        int instance_states)
    {
        // Same instance restriction as read_instance, with the matched samples removed.
        return FooDataReaderImpl.takeInstance(this, copyCache, received_data, info_seq, 
                                              max_samples, a_handle, sample_states, view_states, 
                                              instance_states);
    }

    public int read_next_instance(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq,
        int max_samples,
        long a_handle,
        int sample_states,
        int view_states,
        int instance_states)
    {
        // Reads the instance that follows a_handle in the reader's instance order; feeding back
        // each result's handle walks through all instances.
        return FooDataReaderImpl.readNextInstance(this, copyCache, received_data, info_seq, 
                                                  max_samples, a_handle, sample_states, view_states, 
                                                  instance_states);
    }

    public int take_next_instance(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq,
        int max_samples,
        long a_handle,
        int sample_states,
        int view_states,
        int instance_states)
    {
        // Take counterpart of read_next_instance: it walks instances the same way but removes what
        // it returns.
        return FooDataReaderImpl.takeNextInstance(this, copyCache, received_data, info_seq, 
                                                  max_samples, a_handle, sample_states, view_states, 
                                                  instance_states);
    }

    public int read_next_instance_w_condition(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq,
        int max_samples,
        long a_handle,
        ReadCondition a_condition)
    {
        // Walks instances like read_next_instance but selects samples by a_condition rather than
        // state masks.
        return FooDataReaderImpl.readNextInstanceWCondition(this, copyCache, received_data, info_seq, 
                                                            max_samples, a_handle, a_condition);
        
    }

    public int take_next_instance_w_condition(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq,
        int max_samples,
        long a_handle,
        ReadCondition a_condition)
    {
        return FooDataReaderImpl.takeNextInstanceWCondition(this, copyCache, received_data, info_seq, 
                                                            max_samples, a_handle, a_condition);
    }

    // Return codes: 0 = OK, 3 = bad parameter, 4 = precondition not met.
    public int return_loan(
        DDSMessageSeqHolder received_data,
        SampleInfoSeqHolder info_seq)
    {
        int result;

        // A null holder object counts as a bad parameter (3); otherwise the outcome depends on the
        // arrays inside the holders.
        if(received_data != null && info_seq != null)
        {
            // Both arrays present means a loan to return, accepted only if data and info pair up
            // one to one.
            if(received_data.value != null && info_seq.value != null)
            {
                // Equal lengths, e.g. 5 samples with 5 infos, return 0; 5 against 4 returns 4 and
                // leaves both arrays in place.
                if(received_data.value.length == info_seq.value.length)
                {
                    // Returning the loan only drops both array references in the holders; no
                    // FooDataReaderImpl call is made.
                    received_data.value = null;
                    info_seq.value = null;
                    result = 0;
                } else
                {
                    result = 4;
                }
            } else if(received_data.value == null && info_seq.value == null)
            {
                // Both arrays already null, as after an earlier successful return_loan, counts as
                // nothing to return, so a second call also yields 0.
                result = 0;
            } else
            {
                // Exactly one null array means the holders do not form one loan.
                result = 4;
            }
        } else
        {
            // Reached when either holder object is null; neither holder is touched.
            result = 3;
        }

        return result;
    }
    
    public int get_key_value(
        DDSMessageHolder key_holder, 
        long handle)
    {
        // Writes the key fields of the instance behind handle into key_holder.value and returns a
        // status code.
        return FooDataReaderImpl.getKeyValue(this, copyCache, key_holder, handle);
    }
    
    public long lookup_instance(
        DDSMessage instance)
    {
        // Returns the handle of the instance whose key fields match those of instance; only the
        // key fields take part in the match.
        return FooDataReaderImpl.lookupInstance(this, copyCache, instance);
    }
}
