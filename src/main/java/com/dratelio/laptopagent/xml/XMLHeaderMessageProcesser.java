/*
 * Reads and writes XMLGetHeaderMessage through JAXB, building a new JAXBContext on every call.
 * JAXB errors are logged and never thrown, so callers must handle an empty result themselves.
 */
package com.dratelio.laptopagent.xml;

import com.dratelio.laptopagent.Utility;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

/**
 * Parses and writes XMLGetHeaderMessage, as XMLMessageProcesser does XMLMessage.
 */
public class XMLHeaderMessageProcesser {

	private static Logger logger = Utility.getLogger(XMLHeaderMessageProcesser.class);

	public final XMLGetHeaderMessage parseMessage(ByteArrayInputStream ioStream) {
		// Stays null when unmarshalling fails, so callers get null instead of an exception.
		XMLGetHeaderMessage xmlMessage = null;

		try {
			JAXBContext context = JAXBContext.newInstance(XMLGetHeaderMessage.class);
			xmlMessage = (XMLGetHeaderMessage) context.createUnmarshaller().unmarshal(ioStream);
		} catch (JAXBException e) {
			logger.error("Error in message parsing : ", e);
		}

		return xmlMessage;
	}

	public static String marshallToString(XMLGetHeaderMessage xmlMessage) {
		StringWriter sw = new StringWriter();
		try {
			Marshaller m = JAXBContext.newInstance(XMLGetHeaderMessage.class).createMarshaller();
			m.setProperty("jaxb.formatted.output", Boolean.FALSE);
			m.marshal(xmlMessage, sw);
		} catch (JAXBException e) {
			logger.error("Error in Marshall : ", e);
		}
		// On a JAXB failure this returns whatever was written before the error, possibly an empty
		// string, and the socket still sends it.
		return sw.toString();
	}
}
