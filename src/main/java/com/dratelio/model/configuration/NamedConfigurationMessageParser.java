package com.dratelio.model.configuration;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.namedconfig.DevicetypeConfig;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Scanner;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Static helpers that move named and device type configuration between JAXB objects and encrypted
 * files; all failures are logged, never thrown.
 */
public final class NamedConfigurationMessageParser {
	//Logger reference on this class.
	private static Logger logger = Utility.getLogger(NamedConfigurationMessageParser.class);
	
	private static JAXBContext XMLMessage_CONTEXT;
	private static JAXBContext DevicetypeConfig_CONTEXT;
	static {
		//Initialize at start up and reuse
		try {
			// Contexts are built once and shared; marshallers and unmarshallers are created per
			// call because they are not thread-safe.
			XMLMessage_CONTEXT = JAXBContext.newInstance(XMLMessage.class);
			DevicetypeConfig_CONTEXT = JAXBContext.newInstance(DevicetypeConfig.class);
		} catch (JAXBException e) {
			logger.error("Error in get JAXB context : " , e);
		}
	}
	
	//Private Constructor to make sure no instance of this class created.
	private NamedConfigurationMessageParser() {
		
	}
	
	/**
	 * Creates a reader for the given xml that does not process DTDs or external entities.
	 * @param xml decrypted xml content
	 * @return reader over the xml content
	 */
	private static XMLStreamReader createSafeReader(String xml) throws XMLStreamException {
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// With DTDs and external entities switched off, the document cannot pull in outside
		// content while it is unmarshalled.
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return xmlInputFactory.createXMLStreamReader(new ByteArrayInputStream(xml.getBytes()));
	}
	
	/**
	 * This method decrypts the encrypted named configuration file
	 *  and maps it to the {@link XMLMessage} class
	 * @param xmlFile encrypted named configuration file
	 * @return {@link XMLMessage} object from the kept data
	 */
	public static XMLMessage unmarshall(File xmlFile) {
		XMLMessage deviceConfigMsg = null;
		Scanner fileScanner	= null;
		try {
			fileScanner	= new Scanner(xmlFile);
			// An empty or whitespace-only file has no token, so the method returns null without
			// decrypting.
			if (fileScanner.hasNext()) {
				// The "\\Z" delimiter makes next() return the whole file as one token, so the full
				// encrypted text is decrypted at once.
				String result = CryptoFunctions.decrypt(fileScanner.useDelimiter("\\Z").next());
				Unmarshaller jaxbUnmarshaller = XMLMessage_CONTEXT.createUnmarshaller();
				deviceConfigMsg = (XMLMessage) jaxbUnmarshaller.unmarshal(createSafeReader(result));
			}
		} catch (JAXBException e) {
			logger.error("Error in message parsing named configuration : " + e.getMessage());
			logger.debug("", e);
		} catch (XMLStreamException e) {
			logger.error("Error in message parsing named configuration : " + e.getMessage());
			logger.debug("", e);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
		} finally {
			if (fileScanner != null) {
				fileScanner.close();
			}
		}
		// Null when the file is missing, empty or cannot be parsed; callers must check.
		return deviceConfigMsg;
	}

	/**
	 * Marshals the given message, encrypts it and writes it to the file.
	 * @param fileName target file
	 * @param deviceConfig message to store
	 */
	public static void writeDeviceConfigurationEncrypted(
			String fileName, XMLMessage deviceConfig) {
		BufferedWriter writter = null;
		try {
			// FileWriter truncates an existing file before the new content is written.
			writter = new BufferedWriter(new FileWriter(fileName));
			writter.write(CryptoFunctions.encrypt(marshallToString(deviceConfig)));
		} catch(IOException io) {
			logger.error("file write Exception - "+ io.getMessage());
		} finally {
			if(writter != null)
				try {
					// Closing flushes the buffer; without it the encrypted text may never reach
					// the file.
					writter.close();
				} catch (IOException e) {
					logger.error(e);
				}
		}

	}


	/**
	 * Marshals the given device type configuration, encrypts it and writes it to the file.
	 * @param fileName target file
	 * @param deviceConfig device type configuration to store
	 */
	public static void writeDeviceConfigurationEncrypted(
			String fileName, DevicetypeConfig deviceConfig) {
		BufferedWriter writter = null;
		try {
			writter = new BufferedWriter(new FileWriter(fileName));
			writter.write(CryptoFunctions.encrypt(marshallDeviceTypeCfg(deviceConfig)));
		} catch(IOException io) {
			logger.error("file write Exception - "+ io.getMessage());
		} finally {
			if(writter != null)
				try {
					writter.close();
				} catch (IOException e) {
					logger.error(e);
				}
		}
	}

	/**
	 * @param deviceConfig
	 * @return String from XML used to store in file
	 */
	public static String marshallToString(XMLMessage deviceConfig) {
		StringWriter sw = new StringWriter();
		try {
			Marshaller m = XMLMessage_CONTEXT.createMarshaller();
			// Unformatted output keeps the text compact before it is encrypted.
			m.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE );
			m.marshal(deviceConfig, sw);
		} catch (JAXBException e) {
			logger.error("Error in Marshall named configuration : " , e);
		}
		// On a marshalling error this returns whatever was written so far, possibly an empty
		// string, not null.
		return sw.toString();
	}
	
	/**
	 * This method decrypts the encrypted device type configuration file and maps it to the DevicetypeConfig class
	 * @param xmlFile encrypted device type configuration file
	 * @return {@link DevicetypeConfig} device type configuration object
	 */
	public static DevicetypeConfig unmarshallDeviceTypeCfg(File xmlFile) {
		DevicetypeConfig deviceTypeConfigMsg = null;
		Scanner fileScanner	= null;
		try {
			fileScanner	= new Scanner(xmlFile);
			// An empty or whitespace-only file yields null here as well.
			if (fileScanner.hasNext()) {
				String result = CryptoFunctions.decrypt(fileScanner.useDelimiter("\\Z").next());
				Unmarshaller jaxbUnmarshaller = DevicetypeConfig_CONTEXT.createUnmarshaller();
				deviceTypeConfigMsg =  (DevicetypeConfig) jaxbUnmarshaller.unmarshal(createSafeReader(result));
			}
		} catch (JAXBException e) {
			logger.error("Error in message parsing named configuration : " + e.getMessage());
			logger.debug("", e);
		} catch (XMLStreamException e) {
			logger.error("Error in message parsing named configuration : " + e.getMessage());
			logger.debug("", e);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
		} finally {
			if (fileScanner != null) {
				fileScanner.close();
			}
		}
		return deviceTypeConfigMsg;
	}
	
	/**
	 * @param deviceConfig
	 * @return String from XML used to store in file
	 */
	public static String marshallDeviceTypeCfg(DevicetypeConfig deviceConfig) {
		StringWriter sw = new StringWriter();
		try {
			Marshaller m = DevicetypeConfig_CONTEXT.createMarshaller();
			m.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE );
			m.marshal(deviceConfig, sw);
		} catch (JAXBException e) {
			logger.error("Error in Marshall named configuration : " , e);
		}
		// As with marshallToString, an error returns partial or empty text rather than null.
		return sw.toString();
	}
}
