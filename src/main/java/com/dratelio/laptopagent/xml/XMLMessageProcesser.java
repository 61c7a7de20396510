/*
 * Converts message XML to and from XMLMessage objects with JAXB and reads encrypted configuration
 * files into HwSwConfig. Every unmarshal goes through secureSource, so external entities and DTDs
 * are not loaded. Encrypted files are read whole, decrypted with CryptoFunctions and parsed from
 * memory. Each call builds a new JAXBContext, and errors are logged rather than thrown, so a
 * failed parse returns null.
 */
package com.dratelio.laptopagent.xml;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLMessageProcesser {

	private static Logger logger = Utility.getLogger(XMLMessageProcesser.class);

	// Builds a source whose parser does not resolve external entities or DTDs.
	private static SAXSource secureSource(InputSource input) throws JAXBException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return new SAXSource(factory.newSAXParser().getXMLReader(), input);
		} catch (ParserConfigurationException e) {
			throw new JAXBException(e);
		} catch (SAXException e) {
			throw new JAXBException(e);
		}
	}

	public final XMLMessage parseMessage(File xmlFile) {
		XMLMessage xmlMessage = null;

		try {
			JAXBContext context = JAXBContext.newInstance(XMLMessage.class);
			Unmarshaller um = context.createUnmarshaller();
			// The file URI is used as the system id, so the parser opens and reads the file
			// itself.
			xmlMessage =  (XMLMessage) um.unmarshal(secureSource(new InputSource(xmlFile.toURI().toString())));
		} catch (JAXBException e) {
			logger.error("Error in message parsing : " + e.getMessage());
		}

		return xmlMessage;
	}

	/**
	 * Synchronized, so only one thread per instance reads and decrypts a file at a time; returns
	 * null for an empty or missing file, a null decryption result or a failed parse.
	 */
	public final synchronized XMLMessage parseEncryptMessage(File xmlFile) {
		XMLMessage xmlMessage = null;
		String outboxFileContent = null;
		Scanner fileScanner = null;

		try {
			// The loop below sets the \\Z delimiter, which marks the end of input, so each next()
			// returns all remaining text and the tokens are concatenated until none are left.
			fileScanner = new Scanner(xmlFile);
			// Get file content.
			while (fileScanner.useDelimiter("\\Z").hasNext()) {
				if (outboxFileContent == null) {
					outboxFileContent = fileScanner.useDelimiter("\\Z").next();
				} else {
					outboxFileContent += fileScanner.useDelimiter("\\Z").next();
				}
			}

			if (outboxFileContent != null) {
				// Decrypt content.
				outboxFileContent = CryptoFunctions.decrypt(outboxFileContent);
			} else {
				return null;
			}

			// Reached only when decryption returned text; the plain text goes as UTF-8 bytes to
			// the stream overload of the processer that EntityFactory supplies.
			if (outboxFileContent != null) {
				// Parse xml content.
				xmlMessage = EntityFactory.getMessageProcesser().parseMessage(
				new ByteArrayInputStream(outboxFileContent.getBytes(StandardCharsets.UTF_8)));
			} else {
				return null;
			}
		} catch (FileNotFoundException e) {
			logger.error("Error in read xml - ", e);
		} finally {
			if (fileScanner != null) {
				fileScanner.close();
			}
		}

		return xmlMessage;
	}

	public final XMLMessage parseMessage(ByteArrayInputStream ioStream) {
		XMLMessage xmlMessage = null;

		try {
			JAXBContext context = JAXBContext.newInstance(XMLMessage.class);
			Unmarshaller um = context.createUnmarshaller();
			xmlMessage =  (XMLMessage) um.unmarshal(secureSource(new InputSource(ioStream)));
		} catch (JAXBException e) {
			logger.error("Error in message parsing : ", e);
		}

		return xmlMessage;
	}

	public final String marshallToString(XMLMessage xmlMessage) {
		StringWriter sw = new StringWriter();
		try {
			JAXBContext content = JAXBContext.newInstance(XMLMessage.class);
			Marshaller m = content.createMarshaller();
			// Formatted output is off, so no indentation or line breaks are added to the XML.
			m.setProperty("jaxb.formatted.output", Boolean.FALSE);

			m.marshal(xmlMessage, sw);
		} catch (JAXBException e) {
			logger.error("Error in Marshall : ", e);
		}
		// After a JAXB error this returns whatever the writer already holds, which is empty if
		// nothing was written.
		return sw.toString();
	}

	public final HwSwConfig parseHwSwConfigMessage(File xmlFile) {
		Scanner fileScanner = null;
		HwSwConfig xmlMessage = null;

		try {
			fileScanner = new Scanner(xmlFile);
			// hasNext is false for an empty or whitespace-only file, leaving the result null;
			// otherwise the text up to the end of input is decrypted.
			if (fileScanner.hasNext()) {
				String result = CryptoFunctions.decrypt(fileScanner
						.useDelimiter("\\Z").next());
				JAXBContext context = JAXBContext
						.newInstance(HwSwConfig.class);
				Unmarshaller um = context.createUnmarshaller();
				// The decrypted text is turned into bytes with the platform default charset,
				// unlike the UTF-8 used for messages.
				xmlMessage =  (HwSwConfig) um
						.unmarshal(secureSource(new InputSource(new ByteArrayInputStream(result.getBytes()))));
			}
		} catch (JAXBException e) {
			logger.error("Error in message parsing : ", e);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
		}

		finally {
			if (fileScanner != null) {
				fileScanner.close();
			}
		}

		return xmlMessage;
	}
}
