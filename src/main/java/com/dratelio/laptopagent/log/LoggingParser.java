package com.dratelio.laptopagent.log;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.log.LogMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * This class is used to read and write the message log XML and to parse messages with JAXB
 */
public final class LoggingParser {

	private static Logger logger = Utility.getLogger(LoggingParser.class);

	/**
	 * Default constructor
	 */
	private LoggingParser() {
	}

	/**
	 * Parse the message to check if it is in correct protocol format
	 * 
	 * @param xmlFile
	 * @return LogMessage
	 */
	public static LogMessage parseMessage(File xmlFile) {

		LogMessage logMessage = null;
		try {

			JAXBContext context = JAXBContext.newInstance(LogMessage.class);

			Unmarshaller um = context.createUnmarshaller();

			// On a JAXB error this method returns null, and callers must check for it.
			logMessage = (LogMessage) um.unmarshal(xmlFile);

		} catch (JAXBException e) {
			logger.error("Error in message parsing : " + e.getMessage());
			logger.debug("", e);
		}

		return logMessage;
	}

	/**
	 * Parse the message to check if it is in correct protocol format
	 * 
	 * @param ioStream
	 * @return XMLMessage
	 */
	public static XMLMessage parseMessage(ByteArrayInputStream ioStream) {
		XMLMessage xmlMessage = null;
		try {
			JAXBContext context = JAXBContext.newInstance(XMLMessage.class);
			Unmarshaller um = context.createUnmarshaller();
			// Like the file overload, this returns null when the stream does not parse as an
			// XMLMessage.
			xmlMessage = (XMLMessage) um.unmarshal(ioStream);

		} catch (JAXBException e) {
			logger.error("Error in message parsing : " + e.getMessage());
			logger.debug("", e);
		}

		return xmlMessage;
	}
	/**Writes to the XML 
	 * @param logMessage
	 * @param ioStream
	 */
	public static void writeXML(LogMessage logMessage, OutputStream ioStream) {
		try {
			JAXBContext content = JAXBContext.newInstance(LogMessage.class);

			Marshaller m = content.createMarshaller();
			// Formatted output keeps the log file readable, unlike the compact cache.
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.marshal(logMessage, ioStream);
		} catch (JAXBException e) {
			logger.error("Error in marshal : " + e.getMessage());
		} finally {
			// The stream is always closed, even after a successful marshal, so the caller cannot
			// write to it afterwards.
			if (ioStream != null) {
				try {
					ioStream.close();
				} catch (IOException e) {
					logger.warn("Unable to close output stream", e);
				}
			}
		}
	}

}
