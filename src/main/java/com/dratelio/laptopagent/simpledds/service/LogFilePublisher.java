/*
 * Sends a file as a series of FileTransfer samples of at most BUFFER_SIZE bytes on the log-file
 * topic, using a SimpleDDS session that lives only for one call. towriteDDS sets up the
 * participant, type, topic, publisher and writer. It then reads the file chunk by chunk and writes
 * one sample per chunk. It returns true only if every write returned RETCODE_OK. Closing the
 * stream and tearing down the DDS entities sit in nested finally blocks, so they run even when
 * reading throws.
 */
package com.dratelio.laptopagent.simpledds.service;

import DDS.DataWriter;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.simpledds.ErrorHandler;
import com.dratelio.laptopagent.simpledds.SimpleDDS;
import com.dratelio.server.filetransfer.FileTransfer;
import com.dratelio.server.filetransfer.FileTransferDataWriter;
import com.dratelio.server.filetransfer.FileTransferDataWriterHelper;
import com.dratelio.server.filetransfer.FileTransferTypeSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
* The Class LogFilePublisher.
*/
public final class LogFilePublisher {

	private static Logger logger = Utility.getLogger(LogFilePublisher.class);

	/** The string properties. */
	private static Properties stringProperties = Utility.getStringProperties();
	
	/** The Constant BUFFER_SIZE. */
	private static final int BUFFER_SIZE = 1024 * 1024;
	
	/** The Constant READ_PERIOD. */
	private static final int READ_PERIOD = 4 * 1000;

	/**
	 * Towrite dds.
	 * 
	 * @param serialNumber
	 *            the serial number
	 * @param fileName
	 *            the file name
	 * @param fileType
	 *            the file type
	 * @return true, if towrite dds
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public boolean towriteDDS(String serialNumber, String fileName,
			String fileType) throws IOException {
		// This stays false on the early exit; if an exception escapes the try block, the method
		// throws instead of returning.
		boolean successStatus = false;
		int status;
		SimpleDDS mgr = new SimpleDDS();
		mgr.createParticipant(stringProperties.getProperty("MESSAGE.SERVICE.PARTITIIONNAME"));

		FileTransferTypeSupport binary = new FileTransferTypeSupport();
		mgr.registerType(binary);

		mgr.createTopic(stringProperties.getProperty("MESSAGE.SERVICE.LOGFILE.TOPICNAME"));
		mgr.createPublisher();
		mgr.createWriter();

		DataWriter dwriter = mgr.getWriter();
		FileTransferDataWriter binaryWriter = FileTransferDataWriterHelper
				.narrow(dwriter);

		// When narrowing fails, the method returns false before the file is ever opened.
		if (binaryWriter == null) {
			logger.error("Unable to create File transfer data writer");
			mgr.deletePublisher();
			mgr.deleteTopic();
			mgr.deleteParticipant();
			return false;
		}
		File readfile = new File(fileName);
		InputStream is = null;
		try {
		is = new FileInputStream(readfile);
		int contentLength = is.available();
		// For example, 2,621,440 bytes gives 2 full chunks and lastBytes of 524,288, so there are
		// 3 iterations. An empty file gives 0 iterations, publishes nothing and still returns
		// true.
		int publishIteration = (int)(contentLength / BUFFER_SIZE);
		int lastBytes = contentLength % BUFFER_SIZE;

		if (lastBytes > 0)
			publishIteration++;

		byte[] iteratedBytes = new byte[BUFFER_SIZE];
		boolean allWritten = true;
		for (int iRead = 0; iRead < publishIteration; iRead++) {
			// The last, partial chunk reuses the existing buffer, and only its first lastBytes
			// bytes are counted, through the length passed to FileTransfer.
			if (lastBytes > 0 && iRead == publishIteration - 1)
				is.read(iteratedBytes);
			else {
				// Each full chunk gets a fresh array.
				iteratedBytes = new byte[BUFFER_SIZE];
				is.read(iteratedBytes);
			}
			FileTransfer binaryInstance = null;

			if (lastBytes > 0 && iRead == publishIteration - 1) {
				// Each sample's first field is fileName followed by the chunk index, for example
				// log.txt0 and log.txt1.
				binaryInstance = new FileTransfer(fileName + iRead,
						serialNumber, fileName, iteratedBytes, lastBytes,
						fileType);
			} else {
				binaryInstance = new FileTransfer(
						fileName + iRead, serialNumber, fileName,
						iteratedBytes, BUFFER_SIZE, fileType);
			}
			
			// A failed write does not stop the loop: the remaining chunks are still sent, and the
			// failure only clears allWritten.
			status = binaryWriter.write(binaryInstance, 0L);
			ErrorHandler.checkStatus(status, "FileTransferDataWriter.write");
			if (status != DDS.RETCODE_OK.value)
				allWritten = false;
		}
		successStatus = allWritten;
		} finally {
			try {
				if (is != null)
					is.close();
			} finally {
				// The writer, publisher, topic and participant are deleted in reverse creation
				// order after the stream is closed, even if closing throws.
				mgr.getPublisher().delete_datawriter(binaryWriter);
				mgr.deletePublisher();
				mgr.deleteTopic();
				mgr.deleteParticipant();
			}
		}

		return successStatus;
	}

}
