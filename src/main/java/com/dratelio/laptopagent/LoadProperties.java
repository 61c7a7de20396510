package com.dratelio.laptopagent;

import com.dratelio.laptopagent.util.CryptoFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

/**
 * Loads the agent's property files from its install folder.
 */
public final class LoadProperties {

	private static Logger logger = Logger.getLogger(LoadProperties.class);

	private LoadProperties() {
	}

	/**
	 * The install folder: the one that holds la.jar (or the classes folder) and resource/.
	 * @return the absolute path of the install folder
	 */
	public static String currentPath() {
		try {
			return new File(LoadProperties.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getParentFile().getAbsolutePath();
		} catch (URISyntaxException e) {
			return new File("").getAbsolutePath();
		}
	}

	/**
	 * Load a properties file.
	 * @param path the file, relative to the install folder
	 * @return the properties, empty if the file cannot be read
	 */
	public static Properties loadProperties(String path) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(currentPath(), path))) {
			props.load(in);
		} catch (IOException e) {
			logger.error("Unable to load " + path + " : " + e.getMessage());
		}
		return props;
	}

	/**
	 * Load a properties file that EncryptTask may have encrypted, or that is still plain; its
	 * currentPath is the install folder.
	 * @param path the file, relative to the install folder
	 * @return the properties, empty if the file cannot be read
	 */
	public static Properties loadEncryptedProperties(String path) {
		Properties props = new Properties();
		try {
			String text = new String(Files.readAllBytes(new File(currentPath(), path).toPath()),
					StandardCharsets.UTF_8);
			try {
				text = CryptoFunctions.decryptConfigString(text.trim());
			} catch (EncryptionOperationNotPossibleException e) {
				logger.debug(path + " is not encrypted");
			}
			props.load(new StringReader(text));
		} catch (IOException e) {
			logger.error("Unable to load " + path + " : " + e.getMessage());
		}
		props.setProperty("currentPath", currentPath());
		return props;
	}
}
