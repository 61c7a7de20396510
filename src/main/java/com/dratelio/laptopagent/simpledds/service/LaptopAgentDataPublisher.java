/*
 * Publishes one DDSMessage per call to the messaging server through a SimpleDDS session that lives
 * only for that call. messagePublisher creates a participant on the configured partition,
 * registers the message type, and creates the topic, publisher and writer. It then writes a single
 * sample and deletes the writer, publisher, topic and participant in reverse order. The only state
 * kept between calls is the class-level logger and string properties. readFile maps a whole file
 * read-only and decodes it with the platform default charset.
 */
package com.dratelio.laptopagent.simpledds.service;

import DDS.DataWriter;

import com.dratelio.Externalization;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.simpledds.ErrorHandler;
import com.dratelio.laptopagent.simpledds.SimpleDDS;
import com.dratelio.server.message.DDSMessage;
import com.dratelio.server.message.DDSMessageDataWriter;
import com.dratelio.server.message.DDSMessageDataWriterHelper;
import com.dratelio.server.message.DDSMessageTypeSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The Class LaptopAgentDataPublisher.
 */
public final class LaptopAgentDataPublisher {

	private static Logger logger  = Utility.getLogger(LaptopAgentDataPublisher.class);
	  
	/**  The string properties. */
	private static Properties stringProperties = Utility
			.getStringProperties();

	/**
	 * This method is for publishing message to the messaging server.
	 * 
	 * @param devDeviceSerialType
	 *            the dev device serial type
	 * @param devMessageType
	 *            the dev message type
	 * @param devAction
	 *            the dev action
	 * @param devMessage
	 *            the dev message
	 */
	public  void messagePublisher(String devDeviceSerialType,
			String devMessageType, String devAction, String devMessage) {
		int status;
		// Each call builds its own manager, so nothing created here is reused by later calls.
		SimpleDDS mgr = new SimpleDDS();
		stringProperties.getProperty("MESSAGE.SERVICE.PARTITIIONNAME");
		
		mgr.createParticipant(stringProperties.getProperty("MESSAGE.SERVICE.PARTITIIONNAME"));
		
		// The setup follows the DDS creation chain: participant, type registration, topic,
		// publisher, then writer.
		DDSMessageTypeSupport msgTS = new DDSMessageTypeSupport();
		mgr.registerType(msgTS);
		mgr.createTopic(stringProperties.getProperty("MESSAGE.SERVICE.TOPICNAME"));
		mgr.createPublisher();
		mgr.createWriter();

		DataWriter dwriter = mgr.getWriter();
		// A null narrow result sends control to the error branch below instead of writing.
		DDSMessageDataWriter ddsWriter = DDSMessageDataWriterHelper
				.narrow(dwriter);

		if (ddsWriter != null) {
			// The first field is a random hex id made from the bits of Math.random's double; for
			// example, 0.5 yields "3fe0000000000000".
			DDSMessage msgInstance = new DDSMessage(
					Long.toHexString(Double.doubleToLongBits(Math.random())),
					devDeviceSerialType,
					devMessageType, devAction, devMessage);
			ddsWriter.register_instance(msgInstance);

			// Passing 0L as the instance handle makes the writer find the instance by the sample's
			// key, so the handle returned by register_instance above is not needed.
			status = ddsWriter.write(msgInstance, 0L);
			// The return code goes to ErrorHandler with the operation name, and this method does
			// not branch on it.
			ErrorHandler.checkStatus(status, "DDSMessageDataWriter.write");

			// Teardown runs in reverse creation order because DDS will not delete an entity that
			// still contains others.
			mgr.getPublisher().delete_datawriter(ddsWriter);
			mgr.deletePublisher();
			mgr.deleteTopic();
			mgr.deleteParticipant();

		} else {
			logger.error(Externalization
					.getString("DDSMessageDataWriterNull"));
			// The generic writer can exist even when narrowing failed, so it is deleted here to
			// empty the publisher before the publisher is removed.
			if (dwriter != null) {
				mgr.getPublisher().delete_datawriter(dwriter);
			}
			mgr.deletePublisher();
			mgr.deleteTopic();
			mgr.deleteParticipant();
		}
	}

	/**
	 * This method is for reading the file content.
	 * 
	 * @param path
	 * @return file content
	 * @throws IOException
	 */
	private static String readFile(String path)
			throws IOException {
		FileInputStream stream = new FileInputStream(new File(path));
		try {
			FileChannel fc = stream.getChannel();
			// The whole file is mapped from offset 0 to its current size, and the finally block
			// closes the stream even if mapping or decoding throws.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0L,
					fc.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
		    stream.close();
		}
	}   
}
