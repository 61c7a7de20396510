package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Class responsible for compression related activities.
 */
public class Compression {
	
	/**
	 * Logger instance.
	 */
	private static Logger logger = Utility.getLogger(Compression.class);
	
	/**
	 * Operating System Name.
	 */
	private static String osName = System.getProperty("os.name");
	
	/**
	 * Extracts the first entry of a zip file into the folder of the zip file.
	 * @param zipFile the zip file to extract
	 * @return the extracted file, or null if nothing was extracted
	 */
	public final File unZipIt(final File zipFile) {
		byte[] buffer = new byte[1024];
		File unZipedFile = null;

		// A null argument, a directory or a missing path yields null.
		if (zipFile == null || !(zipFile.isFile())) {
			return unZipedFile;
		}

		String zipFileName = zipFile.getAbsolutePath();
		String outputFolder = zipFile.getParent();
		ZipInputStream zis = null;

		try {
			// Initialize the input stream
			zis = new ZipInputStream(new FileInputStream(zipFileName));
			ZipEntry ze = zis.getNextEntry();

			// Only the first entry is extracted; any later entries are ignored.
			if (ze != null) {

				String fileName = ze.getName();
				unZipedFile = new File(outputFolder + File.separator + fileName);
				// The trailing separator makes this a prefix test on a whole folder, so an entry
				// resolving to a sibling like "out2" does not pass as inside "out".
				String basePath = new File(outputFolder + File.separator).getCanonicalPath();
				if (!basePath.endsWith(File.separator)) {
					basePath = basePath + File.separator;
				}
				// Entry names with ".." or absolute paths that resolve outside the zip's folder
				// are rejected with null.
				if (!unZipedFile.getCanonicalPath().startsWith(basePath)) {
					logger.error("Zip entry is outside of the target folder: " + fileName);
					return null;
				}
				// An existing file at the target path is returned as is, without being
				// overwritten.
				if (unZipedFile.exists()) {
					return unZipedFile;
				}
				// create directories for sub directories in zip
				if (ze.isDirectory()) {

					unZipedFile.mkdirs();
					// On Windows the path is marked hidden and system with attrib; a failure to
					// launch attrib is only logged.
					if (osName.contains("Windows")) {
						try {
							Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", unZipedFile.getPath()});
						} catch (IOException e) {
							logger.error("Error in create Directory" + e.getMessage());
						}
					}

				} else { // else create files
					FileOutputStream fos = null;
					new File(unZipedFile.getParent()).mkdirs();

					try {
						fos = new FileOutputStream(unZipedFile);
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}

						fos.close();
					} finally {
						IOUtils.closeQuietly(fos);
					}
					if (osName.contains("Windows")) {
						try {
							Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", unZipedFile.getPath()});
						} catch (IOException e) {
							logger.error("Error in create Directory" + e.getMessage());
						}
					}
				}
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
		} catch (IOException e) {
			logger.error(e.getMessage());
			// A file left by a failed extraction is removed, so that neither this call nor a later
			// one returns it.
			if (unZipedFile != null) {
				unZipedFile.delete();
			}
			unZipedFile = null;
		} finally {
			// This runs on the error path too; after the explicit close above it has no further
			// effect.
			IOUtils.closeQuietly(zis);
		}
		return unZipedFile;
	}
	
}
