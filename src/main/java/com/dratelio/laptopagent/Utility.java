package com.dratelio.laptopagent;

import com.dratelio.laptopagent.service.UserCredential;
import com.dratelio.laptopagent.service.UserCredentialComparator;
import com.dratelio.laptopagent.util.CryptoFunctions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Static helpers for the agent's property files, loggers and the encrypted stored credential file.
 */
public final class Utility {

	/**
	 * Private constructor.
	 */
	private Utility() {
	};

	/** The config conf.properties file path. */
	private static String confPropertyPath = "resource" + File.separator + "conf.properties";

	/** The name of the string properties entry inside the jar. */
	private static String stringPropertyPath = "strings.properties";

	/** The device types properties. */
	private static String deviceTypePropertyPath = "resource" + File.separator + "devicetypes.ini";

	/** the Jar File Path. */
	private static String jarFilePath = "la.jar";

	/** The bootLoader Log4j Property Path. */
	private static String bootLoaderLog4jPropertyPath = "resource" + File.separator + "log4j_bootloader.properties";

	/** The Log4j Property Path. */
	private static String log4jPropertyPath = "resource" + File.separator + "log4j.properties";

	/** If started from bootloader */
	private static boolean startFromBootLoader = false;

	/** If logging is configured from one of the log4j property files */
	private static boolean logConfigured = false;

	/** The most recently obtained logger. */
	private static Logger logger;

	/** The properties instance is singleton. */
	private static Properties properties = null;

	/**
	 * The string properties.
	 */
	private static Properties stringProperties = null;

	/**
	 * The properties of devicetypes.ini.
	 */
	private static Properties deviceTypeProperties = null;


	/**
	 * get logger from Boot Loader
	 * @param clazz the class
	 * @return logger
	 */
	public static Logger getLoggerFromBootLoader(@SuppressWarnings("rawtypes") Class clazz) {
		setStartFromBootLoader(true);
		return getLogger(clazz);
	}

	/**
	 * get logger.
	 * @param clazz the class
	 * @return logger
	 */
	public static Logger getLogger(@SuppressWarnings("rawtypes") Class clazz) {
		if (!logConfigured) {
			logConfigured = true;
			PropertyConfigurator.configure(LoadProperties.currentPath() + File.separator
					+ (isStartFromBootLoader() ? bootLoaderLog4jPropertyPath : log4jPropertyPath));
		}
		// The shared static field is overwritten on every call. Utility's own error logging
		// therefore goes to whichever class's logger was requested last.
		logger = Logger.getLogger(clazz);
		return logger;
	}


	/**
	 * Check the getting properties.
	 * @return the Properties
	 */
	public static Properties getConfigProperties() {
		if (properties == null) {
			// Loaded on the first call and cached. Later changes to conf.properties are not seen.
			properties = LoadProperties.loadEncryptedProperties(confPropertyPath);
		}
		return properties;
	}

	/**
	 * Get the string properties from the agent jar; exits the agent if they cannot be loaded.
	 * @return Properties the properties
	 */
	public static Properties getStringProperties() {
		logger = Utility.getLogger(Utility.class);
		if (stringProperties == null) {
			JarFile jarFile = null;
			try {
				// The prefixed path is written back into jarFilePath. For example, "la.jar"
				// becomes currentPath + separator + "la.jar".
				jarFilePath = LoadProperties.currentPath() + File.separator + jarFilePath;
				jarFile = new JarFile(jarFilePath);
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					// The match is a substring test on the entry name, so the first entry whose
					// path contains "strings.properties" wins, in any directory.
					if (entry.getName().contains(stringPropertyPath)) {
						JarEntry fileEntry = jarFile.getJarEntry(entry.getName());
						InputStream input = jarFile.getInputStream(fileEntry);
						stringProperties = new Properties();
						stringProperties.load(input);
						break;
					}
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			} finally {
				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				}
			}
		}
		// Reached when the jar cannot be opened or no entry matched. The process exits with status
		// 0.
		if (stringProperties == null) {
			logger.error("Unable to access string properties and no functionalities will work.\n" + "Agent Exit");
			System.exit(0);
		}

		return stringProperties;
	}

	/**
	 * Get the devicetypes.ini.
	 * @return Properties the properties
	 */
	public static Properties getDeviceTypeProperties() {
		if (deviceTypeProperties == null) {
			deviceTypeProperties = LoadProperties.loadProperties(deviceTypePropertyPath);
		}
		return deviceTypeProperties;
	}

	/**
	 * Write the user credential list, encrypted, into the proxy.info file under the resource directory.
	 * @param ucList the user credentials
	 * @return true if the credentials were written to the file, else false.
	 */
	public static boolean writeUserCredential(List<UserCredential> ucList) {
		// A null or empty list returns false without touching the file, so an existing proxy.info
		// is kept.
		if (ucList == null || ucList.isEmpty()) {
			return false;
		}
		String file = LoadProperties.currentPath() + File.separator + "resource" + File.separator + "proxy.info";
		String jsonStr = "";
		List<JSONObject> list = new ArrayList<JSONObject>(ucList.size());
		for (UserCredential userCredential : ucList) {
			JSONObject json = UserCredential.toJson(userCredential);
			list.add(json);
		}
		JSONArray js = new JSONArray(list);
		jsonStr = js.toString();
		BufferedWriter writter = null;
		try {
			// FileWriter replaces the file. The whole list is written as one encrypted JSON array
			// string.
			writter = new BufferedWriter(new FileWriter(file));
			writter.write(CryptoFunctions.encrypt(jsonStr));
			return true;
		} catch (IOException e) {
			logger.error("file write Exception - " + e.getMessage());
			return false;
		} finally {
			if (writter != null) {
				try {
					writter.close();
				} catch (IOException e) {
					logger.error(e);
					// A return in finally overrides the earlier true. Close flushes the buffer, so
					// a failed close means the data may not be on disk.
					return false;
				}
			}
		}
	}

	/**
	 * Read the stored user credential list from the proxy.info file.
	 * @return the list of user credentials, or null if none could be read.
	 */
	public static List<UserCredential> readStoredUserCredential() {
		String file = LoadProperties.currentPath() + File.separator + "resource" + File.separator + "proxy.info";
		File f = new File(file);
		if (!f.exists()) {
			return null;
		}
		BufferedReader br = null;
		String line;
		String result = "";
		try {
			br = new BufferedReader(new FileReader(file));
			line = br.readLine();
			while (line != null && line.length() >= 0) {
				// Lines are joined with no separator, so the encrypted text is read back as one
				// string.
				result += line;
				line = br.readLine();
			}
		} catch (IOException e) {
			logger.error("file read Exception - " + e.getMessage());
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		// Null results here cover an unreadable file, a JSON error, or an empty array. Entries
		// that fromJson rejects are skipped, so a non-empty array can still yield an empty list.
		try {
			result = CryptoFunctions.decrypt(result);
			JSONArray js = new JSONArray(result);
			if (js.length() > 0) {
				List<UserCredential> list = new ArrayList<UserCredential>();
				for (int i = 0; i < js.length(); i++) {
					JSONObject obj = js.getJSONObject(i);
					UserCredential uc = UserCredential.fromJson(obj);
					if (uc != null) {
						list.add(uc);
					}
				}
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A machine credential is preferred, taken in stored order. Otherwise the list is sorted by
	 * UserCredentialComparator and the first entry is returned. Sorting affects only this
	 * in-memory copy, not the file.
	 */
	public static UserCredential getPreferredUserCredential() {
		List<UserCredential> list = readStoredUserCredential();
		if (list != null && !list.isEmpty()) {
			for (UserCredential userCredential : list) {
				if (userCredential.isMachine()) {
					return userCredential;
				}
			}
			Collections.sort(list, new UserCredentialComparator());
			return list.get(0);
		}
		return null;
	}

	public static void setStartFromBootLoader(boolean theStartFromBootLoader) {
		startFromBootLoader = theStartFromBootLoader;
	}

	protected static boolean isStartFromBootLoader() {
		return startFromBootLoader;
	}

	protected static void setStringProperties(Properties aStringProperties) {
		stringProperties = aStringProperties;
	}
}
