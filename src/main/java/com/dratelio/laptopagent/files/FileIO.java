package com.dratelio.laptopagent.files;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.util.CryptoFunctions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import org.apache.log4j.Logger;

/**
 * <p>
 * Class that read and write from file. Treated as a Utility class
 *
 */
public final class FileIO {

	/**
	 * Private Constructor keep Java from crating one
	 */
	private FileIO() {
	}

	private static Logger logger = Utility.getLogger(FileIO.class);;


	/**
	 * Read the content of file
	 * @param filePath file path
	 * @return String
	 */
	public static String readFile(final String filePath) {
		// Returns null for a missing file, and also for an empty one, because the scanner then
		// finds no token.
		logger.debug("readFile(): filePath = " + filePath);
		Scanner fileScanner = null;
		File readFile = new File(filePath);
		String fileContent = null;

		if (!readFile.exists()) {
			logger.debug("Reading File does not exists " + filePath);
			return null;
		}

		try {
			fileScanner = new Scanner(readFile);
			// The \\Z delimiter matches only at the end of input, so the first next() returns the
			// whole file.
			while (fileScanner.useDelimiter("\\Z").hasNext()) {
				if (fileContent == null) {
					fileContent = fileScanner.useDelimiter("\\Z").next();
				} else {
					fileContent = fileContent + fileScanner.useDelimiter("\\Z")
							.next();
				}
			}
		} catch (FileNotFoundException e) {
			logger.error("File not found", e);
		} finally {
			if (fileScanner != null) {
				fileScanner.close();
			}
		}
		return fileContent;
	}

	/**
	 * Read the content of encrypted file
	 * @param filePath file path
	 * @return String
	 */
	public static String readEncryptedFile(final String filePath) {
		// A null read is passed through without decrypting.
		String fileContent = readFile(filePath);
		if (fileContent == null) {
			return null;
		}
		
		fileContent = CryptoFunctions.decrypt(fileContent);
		return fileContent;
	}

	/**
	 * Write String to file
	 * @param fileContent String
	 * @param filePath file path
	 * @return boolean
	 */
	public static boolean writeFile(final String fileContent, final String filePath) {
		logger.debug("filePath: " + filePath);
		if (null != fileContent) {
			logger.debug("file length = " + fileContent.length());
		}
		logger.trace("fileContent = " + fileContent);
		File writeFile = new File(filePath);
		if (!writeFile.exists()) {
			try {
				writeFile.createNewFile();
			} catch (IOException e) {
				logger.error("Error: ", e);
			}
		}

		// False means the file is not writable, including when it could not be created.
		if (!writeFile.canWrite()) {
			logger.debug("Unable write the file " + filePath);
			return false;
		}

		BufferedWriter writter = null;

		try {
			// FileWriter without append replaces any existing content.
			writter = new BufferedWriter(new FileWriter(writeFile));
			writter.write(fileContent);

		} catch (IOException e) {
			logger.error("Error: ", e);
			return false;
		} finally {
			// close flushes the buffer. A close error is logged, not thrown.
			if (writter != null) {
				try {
					writter.close();
				} catch (IOException e) {
					logger.error("Error in write file: " + filePath, e);
					return false;
				}
			}
		}
		return true;
	}
}
