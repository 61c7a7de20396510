/*
 * Saves the UserLogin table to a file as encrypted JAXB XML and loads it back. Writing marshals to
 * a string, encrypts it with CryptoFunctions and overwrites the file. Reading takes the whole
 * file, decrypts it and unmarshals it. A missing or empty file gives null, while bad XML gives an
 * empty UserLogin with an empty login map, so callers must handle both results.
 */
package com.dratelio.laptopagent.usersession;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.xml.usersession.UserLogin;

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

public final class UserLoginParser {
	
	private static Logger logger = Utility
	.getLogger(UserLoginParser.class);
	/**
	 * Private constructor, since only static methods are offered.
	 */
	private UserLoginParser()
	{
		
	}
	
	/**
	 * Overwrites the whole file. Write errors are only logged. If marshalling fails, the file is
	 * left as it is.
	 */
	public static void writeUserLoginEncrypted(File xmlLoginFile,
			UserLogin loginMessage) {
		BufferedWriter writter = null;
		// The text is marshalled before the file is opened because FileWriter truncates the file
		// on open; doing it in this order keeps the old content when marshalling fails.
		String loginText = marshallToString(loginMessage);
		if (loginText == null) {
			return;
		}
		try {
			writter = new BufferedWriter(new FileWriter(xmlLoginFile));
			writter.write(CryptoFunctions.encrypt(loginText));
		} catch (IOException e) {
			logger.error("file write Exception - "+e.getMessage());
		} finally {

			// The writer is null when the FileWriter constructor threw. Closing also flushes the
			// buffer, so the encrypted text is fully written only at this point.
			if (writter != null) {
				
				try {
					writter.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}
	public static UserLogin unmarshall(File xmlFile)
	{
		UserLogin userLogin=null;
		 Scanner fileScanner = null;
		try {
			fileScanner= new Scanner(xmlFile);
			// An empty or whitespace-only file skips parsing and returns null.
			if(fileScanner.hasNext())
			{
				// With the `\Z` end-of-input delimiter, `next()` returns the rest of the file as a
				// single token, which is the whole encrypted text.
				final String result= CryptoFunctions.decrypt( fileScanner.useDelimiter("\\Z").next());
				JAXBContext jaxbContext;
			
				jaxbContext = JAXBContext.newInstance(
						UserLogin.class);
				Unmarshaller jaxbUnmarshaller;
				jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				 // `getBytes()` uses the platform default charset to turn the decrypted XML back
				 // into bytes.
				 userLogin = (UserLogin) jaxbUnmarshaller
						.unmarshal(new ByteArrayInputStream(result.getBytes()));
			}
			
			
		} catch (JAXBException e) {
			// On a parse failure this returns an empty but usable table, so callers can go on
			// adding logins.
			userLogin = new UserLogin();
			userLogin.setLogins(new ConcurrentHashMap<>());
			logger.error(e.getMessage());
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
		return userLogin;
		
	}
	public static String marshallToString(UserLogin loginMessage) {
		StringWriter sw = new StringWriter();
		try {
			// A new JAXBContext is built on every call; nothing is cached between calls.
			final JAXBContext content = JAXBContext
					.newInstance(UserLogin.class);
			
			final Marshaller marshaller = content.createMarshaller();
			// Output is unformatted. Marshalling errors are logged, and null is returned.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
					Boolean.FALSE);
			marshaller.marshal(loginMessage, sw);
		} catch (final JAXBException e) {
			logger.error("Error in Marshall : " + e.getMessage());
			return null;
		}

		return sw.toString();
	}

}
