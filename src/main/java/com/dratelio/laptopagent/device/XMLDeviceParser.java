package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.DiagnosisUtils;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.device.XMLDeviceInformation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * This class Deals with the XML operations for the deviceinfo.xml file.
 */
public final class XMLDeviceParser {

	/**
	 * logger instance.
	 */
	private static Logger logger = Utility.getLogger(XMLDeviceParser.class);

	/**
	 * Description :Method reads the XML and Converts to deivce info .
	 * 
	 * @param xmlFile
	 *            : Which going to read
	 * @return XMLDeviceInformation.
	 */
	public XMLDeviceInformation unmarshall(final File xmlFile) {

		// The result is null when the file is missing or cannot be read, but an empty device
		// information object when the XML cannot be parsed.
		XMLDeviceInformation msg = null;
		Unmarshaller jaxbUnmarshaller;
		try {
			if (xmlFile.exists()) {
				String encryptedDeviceInfo = FileUtils.readFileToString(xmlFile, "UTF-8");
				// The file holds encrypted text, which is decrypted before being parsed as XML.
				String result = CryptoFunctions.decrypt(encryptedDeviceInfo);
				JAXBContext jaxbContext = JAXBContext.newInstance(XMLDeviceInformation.class);
				jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				msg = (XMLDeviceInformation) jaxbUnmarshaller.unmarshal(new ByteArrayInputStream(result.getBytes("UTF-8")));

			}
		} catch (final JAXBException e) {
			logger.error("Error when unmarshal: ", e);
			msg = new XMLDeviceInformation();
		} catch (final IOException e) {
			logger.error("Error for IO: ", e);
		}

		return msg;
	}

	/**
	 * Method to write message to a XML Format and store in a file.
	 * 
	 * @param xmlFile
	 *            : The Location of the target XML file
	 * @param message
	 *            : XMLDeviceinformation Content which has to be stored in the
	 *            file
	 */

	public void writeDeviceInformationEncrypted(final File xmlFile, final XMLDeviceInformation message) {
		logger.debug("writing deviceinfo.xml: " + xmlFile);
		logger.debug("device list size = " + message.getDeviceInfo().size());
		// Devices are keyed by serial number. A later duplicate replaces the earlier entry but
		// keeps its position, so [A:s1, B:s2, C:s1] is written as [C, B]. All null serial numbers
		// collapse into one entry.
		Map<String, XMLDevice> deviceWithSerialNumbers = new LinkedHashMap<String, XMLDevice>();
		boolean systemMalfunction = false;
		for (XMLDevice xmlDevice : message.getDeviceInfo()) {
			if (deviceWithSerialNumbers.containsKey(xmlDevice.getPertinentIdentifier())) {
				systemMalfunction = true;
			}
			deviceWithSerialNumbers.put(xmlDevice.getPertinentIdentifier(), xmlDevice);
		}

		logger.debug("systemMalfunction = " + systemMalfunction);
		if (systemMalfunction) {
			// A duplicate serial number logs the current stack; the write still goes ahead.
			DiagnosisUtils.logCurrentStack();		
		}

		// The caller's object is changed in place to the de-duplicated list.
		message.setDeviceInfo(new ArrayList<XMLDevice>(deviceWithSerialNumbers.values()));

		String marshalled = marshallToString(message);
		if (marshalled == null) {
			return;
		}
		String contentToWrite = CryptoFunctions.encrypt(marshalled);
		try {
			FileUtils.writeStringToFile(xmlFile, contentToWrite, "UTF-8");
		} catch (final IOException e) {
			// A failed write is only logged; the caller is not told.
			logger.error("Error when writing file: ", e);
		}

	}

	/**
	 * This converts a xml message to String format.
	 * 
	 * @return String
	 */
	private String marshallToString(final XMLDeviceInformation message) {
		StringWriter sw = new StringWriter();
		JAXBContext content;
		try {
			content = JAXBContext.newInstance(XMLDeviceInformation.class);
			Marshaller m = content.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
			m.marshal(message, sw);
		} catch (JAXBException e) {
			// On a marshalling error, null is returned and the caller writes nothing.
			logger.error("Error in Marshall : " + e.getMessage());
			return null;
		}
		String writeString = sw.toString();

		return writeString;
	}

}
