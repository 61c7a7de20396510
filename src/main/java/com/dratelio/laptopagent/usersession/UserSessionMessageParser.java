/*
 * Does for SessionMessage what UserLoginParser does for UserLogin: saves the session table to a
 * file as encrypted JAXB XML and loads it back. Writing marshals to a string, encrypts it with
 * CryptoFunctions and replaces the file contents. Reading takes the whole file, decrypts it and
 * unmarshals it. A missing or empty file gives null, and unparsable XML gives an empty
 * SessionMessage whose sessions map is empty. Every call builds its own JAXBContext, and the
 * logger is the only shared state.
 */
package com.dratelio.laptopagent.usersession;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.xml.usersession.SessionMessage;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

public final class UserSessionMessageParser {
	
	private static Logger logger = Utility
	.getLogger(UserSessionMessageParser.class);
	/**
	 * Private constructor, since the class offers only static methods.
	 */
	private UserSessionMessageParser()
	{
		
	}
	public static SessionMessage unmarshall(File xmlFile)
	{
		SessionMessage sessionMsg=null;
		Scanner fileScanner = null;
		try {
			// Throws FileNotFoundException when the file does not exist; that is handled below and
			// leaves the result null.
			fileScanner= new Scanner(xmlFile);
			// An empty or whitespace-only file returns null without any decryption.
			if(fileScanner.hasNext())
			{
				// The `\Z` delimiter makes `next()` return all remaining input as a single token.
				final String result= CryptoFunctions.decrypt( fileScanner.useDelimiter("\\Z").next());
				JAXBContext jaxbContext;
			
				jaxbContext = JAXBContext.newInstance(
						SessionMessage.class);
				Unmarshaller jaxbUnmarshaller;
				jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				// The decrypted string is turned into bytes with the platform default charset
				// before parsing.
				sessionMsg = (SessionMessage) jaxbUnmarshaller
						.unmarshal(new ByteArrayInputStream(result.getBytes()));
			}
		} catch (JAXBException e) {
			logger.error(e.getMessage());
			// Replaces a corrupt file's content with an empty, writable session table instead of
			// null.
			sessionMsg = new SessionMessage();
			sessionMsg.setSessions(new ConcurrentHashMap<>());
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			
		}
		finally
		{
			if(fileScanner!=null)
			{
				fileScanner.close();
			}
		}
		return sessionMsg;
		
	}
	/**
	 * Overwrites the whole file. Write errors are only logged and not rethrown. A failed marshal
	 * leaves the file as it is.
	 */
	public static void  writeUserSessionEncrypted(File xmlLoginFile,
			SessionMessage sessionMessage)
	{
		BufferedWriter writter = null;
		// Marshalling happens before the FileWriter opens and truncates the file, so a failure
		// here leaves the previous content on disk.
		String sessionText = marshallToString(sessionMessage);
		if (sessionText == null) {
			return;
		}
		try {
			writter = new BufferedWriter(new FileWriter(xmlLoginFile));
			writter.write(CryptoFunctions.encrypt(sessionText));
		} catch (IOException e) {
			logger.error("file write Exception - "+e.getMessage());
		} finally {

			// The writer is null when the FileWriter constructor failed. `close()` flushes the
			// buffered encrypted text to the file.
			if (writter != null) {
				
				try {
					writter.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		
	}
	public static String marshallToString(SessionMessage sessionMessage) {
		StringWriter sw = new StringWriter();
		try {
			// A new JAXBContext is created on each call.
			final JAXBContext content = JAXBContext
					.newInstance(SessionMessage.class);
			
			final Marshaller marshaller = content.createMarshaller();
			// Unformatted output. On a JAXBException the error is logged twice, and null is
			// returned.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
					Boolean.FALSE);
			marshaller.marshal(sessionMessage, sw);
		} catch (final JAXBException e) {
			logger.error("Error in Marshall : " + e.getMessage());
			logger.error("Error in Marshall : " + e.toString());
			return null;
		}

		return sw.toString();
	}


}
