/*
 * Implements the DDSMessage-typed reader view by forwarding each read, take, key and lookup call
 * to static FooDataReaderViewImpl methods, passing this view and a copy cache fetched once from
 * its DDSMessageTypeSupport. The operations mirror DDSMessageDataReaderImpl call for call,
 * differing only in the delegate class. As there, read-style calls keep samples, take-style calls
 * remove them, and return_loan is handled entirely in Java by checking and clearing the caller's
 * holders.
 */
package com.dratelio.server.message;

import DDS.ReadCondition;
import DDS.SampleInfoHolder;
import DDS.SampleInfoSeqHolder;

import org.opensplice.dds.dcps.DataReaderViewImpl;
import org.opensplice.dds.dcps.FooDataReaderViewImpl;

public class DDSMessageDataReaderViewImpl extends DataReaderViewImpl implements DDSMessageDataReaderView 
{

    /**
     * Set once in the constructor and handed as the second argument to every FooDataReaderViewImpl
     * call.
     */
    private long copyCache;
    /**
     * Type support this view was created from and the source of copyCache.
     */
    private DDSMessageTypeSupport typeSupport;
    
    public DDSMessageDataReaderViewImpl (DDSMessageTypeSupport ts)
    {
        super();
        typeSupport = ts;
        // Needs a non-null ts, since get_copyCache is invoked on it here; a null would throw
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
        // Forwards the arguments unchanged; max_samples caps the result count and the three masks
        // filter by sample, view and instance state, leaving returned samples in place.
        return FooDataReaderViewImpl.read(this, copyCache, received_data, info_seq, 
                                          max_samples, sample_states, view_states, 
                                          instance_states);
    }

    public int take(
        DDSMessageSeqHolder received_data, 
        SampleInfoSeqHolder info_seq, 
        int max_samples, 
        int sample_states, 
        int view_states, 
        int instance_states)
    {
        // Same filtering as read, but the returned samples are removed.
        return FooDataReaderViewImpl.take(this, copyCache, received_data, info_seq, 
                                          max_samples, sample_states, view_states, 
                                          instance_states);
    }

    public int  read_w_condition(
        DDSMessageSeqHolder received_data, 
        SampleInfoSeqHolder info_seq, 
        int max_samples, 
        ReadCondition a_condition)
    {
        // Filters by the masks held in a_condition instead of three separate arguments.
        return FooDataReaderViewImpl.readWCondition(this, copyCache, received_data, info_seq, 
                                                    max_samples, a_condition);
    }

    public int take_w_condition(
        DDSMessageSeqHolder received_data, 
        SampleInfoSeqHolder info_seq, 
        int max_samples, 
        ReadCondition a_condition)
    {
        // Condition-based take: matched samples are removed.
        return FooDataReaderViewImpl.takeWCondition(this, copyCache, received_data, info_seq, 
                                                    max_samples, a_condition);
    }
    
    public int read_next_sample(
        DDSMessageHolder received_data, 
        SampleInfoHolder sample_info)
    {
        // Fills one data holder and one SampleInfo holder, so there are no sequences to pass to
        // return_loan afterwards.
        return FooDataReaderViewImpl.readNextSample(this, copyCache, received_data, sample_info);
    }

    public int take_next_sample(
        DDSMessageHolder received_data,
        SampleInfoHolder sample_info)
    {
        // Single-sample take: the sample placed in received_data is removed.
        return FooDataReaderViewImpl.takeNextSample(this, copyCache, received_data, sample_info);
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
        // Restricts the result to the instance named by a_handle, e.g. one from lookup_instance.
        return FooDataReaderViewImpl.readInstance(this, copyCache, received_data, info_seq, 
                                                  max_samples, a_handle, sample_states, 
                                                  view_states, instance_states);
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
        // Take form of read_instance; samples of that instance that match are removed.
        return FooDataReaderViewImpl.takeInstance(this, copyCache, received_data, info_seq, 
                                                  max_samples, a_handle, sample_states, 
                                                  view_states, instance_states);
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
        // Moves to the instance after a_handle; passing back each result's handle steps through
        // every instance in turn.
        return FooDataReaderViewImpl.readNextInstance(this, copyCache, received_data, info_seq, 
                                                      max_samples, a_handle, sample_states, 
                                                      view_states, instance_states);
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
        // Same stepping as read_next_instance but removes the returned samples.
        return FooDataReaderViewImpl.takeNextInstance(this, copyCache, received_data, info_seq, 
                                                      max_samples, a_handle, sample_states, 
                                                      view_states, instance_states);
    }

    public int read_next_instance_w_condition(
        DDSMessageSeqHolder received_data, 
        SampleInfoSeqHolder info_seq, 
        int max_samples, 
        long a_handle, 
        ReadCondition a_condition)
    {
        // Steps through instances like read_next_instance while filtering with a_condition.
        return FooDataReaderViewImpl.readNextInstanceWCondition(this, copyCache, received_data, 
                                                                info_seq, max_samples, a_handle, 
                                                                a_condition);
        
    }

    public int take_next_instance_w_condition(
        DDSMessageSeqHolder received_data, 
        SampleInfoSeqHolder info_seq, 
        int max_samples, 
        long a_handle, 
        ReadCondition a_condition)
    {
        // Condition-filtered take of the instance following a_handle.
        return FooDataReaderViewImpl.takeNextInstanceWCondition(this, copyCache, received_data, 
                                                                info_seq, max_samples, a_handle, 
                                                                a_condition);
    }

    // Return codes: 0 = OK, 3 = bad parameter, 4 = precondition not met.
    public int return_loan(
        DDSMessageSeqHolder received_data, 
        SampleInfoSeqHolder info_seq)
    {
        int result;

        // Either holder object null is reported as a bad parameter (3) without touching the other.
        if(received_data != null && info_seq != null)
        {
            // Both arrays non-null: a loan is returned only if the data and info arrays have
            // matching lengths.
            if(received_data.value != null && info_seq.value != null)
            {
                // Lengths 3 and 3 give 0 and clear both; lengths 3 and 2 give 4 and keep both
                // arrays.
                if(received_data.value.length == info_seq.value.length)
                {
                    // The loan is given back only by clearing the holders' references;
                    // FooDataReaderViewImpl is not called.
                    received_data.value = null;
                    info_seq.value = null;
                    result = 0;
                } else
                {
                    result = 4;
                }
            } else if(received_data.value == null && info_seq.value == null)
            {
                // Both arrays already null, e.g. from a previous return_loan, counts as success,
                // so repeating the call still returns 0.
                result = 0;
            } else
            {
                // One array set and the other null cannot be a single loan, so 4 is returned.
                result = 4;
            }
        } else
        {
            // Either holder is missing, so nothing is changed.
            result = 3;
        }

        return result;
    }
    
    public int get_key_value(
        DDSMessageHolder key_holder, 
        long handle)
    {
        // Copies the key fields of the instance behind handle into key_holder.value, returning a
        // status code.
        return FooDataReaderViewImpl.getKeyValue(this, copyCache, key_holder, handle);
    }
    
    public long lookup_instance(
        DDSMessage instance)
    {
        // Returns the handle of the instance whose key fields equal those of instance.
        return FooDataReaderViewImpl.lookupInstance(this, copyCache, instance);
    }
}
