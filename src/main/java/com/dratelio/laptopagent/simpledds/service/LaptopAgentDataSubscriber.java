/*
 * Collects response messages addressed to one device serial through a SimpleDDS session that lives
 * only for one call. laptopAgentMessageSubscriber creates a participant, registers the message
 * type, and creates the topic and subscriber. It then adds a content-filtered topic that matches
 * the serial and reads through a reader bound to that filtered topic. It takes the samples
 * currently available and keeps the non-null bodies of those whose messageType is "response".
 * Finally it returns the loan and deletes every entity in reverse order. The returned list is
 * empty when nothing matched or when the reader could not be narrowed.
 */
package com.dratelio.laptopagent.simpledds.service;

import DDS.DataReader;
import DDS.SampleInfoSeqHolder;

import com.dratelio.Externalization;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.simpledds.SimpleDDS;
import com.dratelio.server.message.DDSMessageDataReader;
import com.dratelio.server.message.DDSMessageDataReaderHelper;
import com.dratelio.server.message.DDSMessageSeqHolder;
import com.dratelio.server.message.DDSMessageTypeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The Class LaptopAgentDataSubscriber.
 * 
 */
public final class LaptopAgentDataSubscriber {

	/** The logger. */
	private static Logger logger  = Utility.getLogger(LaptopAgentDataSubscriber.class);
	  
	/**
	 * A Properties read from the external string file.
	 */
	private static Properties stringProperties = Utility
			.getStringProperties();

	/**
	 * Gets the laptop agent message.
	 * 
	 * @param deviceSerial
	 *            the dev device serial type
	 * @return the laptop agent message
	 */
	public List<String> laptopAgentMessageSubscriber(String deviceSerial) {

		SimpleDDS mgr = new SimpleDDS();
		List<String> messageArray = new ArrayList<String>();
		mgr.createParticipant(stringProperties.getProperty("MESSAGE.SERVICE.PARTITIIONNAME"));
		DDSMessageTypeSupport msgTS = new DDSMessageTypeSupport();
		mgr.registerType(msgTS);
		mgr.createTopic(stringProperties.getProperty("MESSAGE.SERVICE.TOPICNAME"));
		mgr.createSubscriber();

		String[] expr = {};
		// The filter is built by concatenation: with property value X and serial ABC123 it reads X
		// = 'ABC123'. The same property is used as both the filtered topic's name and the filtered
		// field, and expr is empty, so there are no parameters.
		String messageType =stringProperties.getProperty("MESSAGE.SERVICE.MESSAGETYPE.LAPTOPAGENT") + " = '" + deviceSerial + "'";
		mgr.createContentFilteredTopic(stringProperties.getProperty("MESSAGE.SERVICE.MESSAGETYPE.LAPTOPAGENT"),
				messageType, expr);
		
		// Because the reader is bound to the filtered topic, only samples that pass the filter
		// reach it.
		DataReader dreader = mgr.createFilteredReader();

		DDSMessageDataReader ddsReader = DDSMessageDataReaderHelper.narrow(dreader);
		DDSMessageSeqHolder msgSeq = new DDSMessageSeqHolder();
		SampleInfoSeqHolder infoSeq = new SampleInfoSeqHolder();
        boolean closed=true;
		if (ddsReader != null) {
			// take all samples regardless of sample, view and instance state
			ddsReader.take(msgSeq, infoSeq, -1, 65535, 65535, 65535);
				// Samples of other message types and samples with null bodies are skipped, and the
				// list keeps the order of the taken sequence.
				for (int i = 0; i < msgSeq.value.length; i++) {
					if("response".equals(msgSeq.value[i].messageType)){
					if(null!=msgSeq.value[i].message){
					messageArray.add(msgSeq.value[i].message);
					}
				}
			}
			// The loaned buffers are returned only after the loop has copied the message string
			// references into the list, and before the reader is deleted.
			ddsReader.return_loan(msgSeq, infoSeq);

			// The filtered topic is deleted before the topic it was built on, and the participant
			// is deleted last.
			mgr.getSubscriber().delete_datareader(ddsReader);
			mgr.deleteSubscriber();
			mgr.deleteFilteredTopic();
			mgr.deleteTopic();
			mgr.deleteParticipant();
			
		} else {
			logger.error(Externalization
					.getString("DDSMessageDataReaderNull"));
			// The untyped reader can exist even when narrowing failed, so it is deleted to empty
			// the subscriber before the subscriber is removed.
			if (dreader != null) {
				mgr.getSubscriber().delete_datareader(dreader);
			}
			mgr.deleteSubscriber();
			mgr.deleteFilteredTopic();
			mgr.deleteTopic();
			mgr.deleteParticipant();
		}
		// An empty list covers both no matching samples and a failed narrow, so a caller cannot
		// tell the two apart.
		return messageArray;
	}

}
