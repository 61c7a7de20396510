package com.dratelio.laptopagent.files;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.download.DownloadMessage;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * This class handles the temporary index cache file that is maintained for the messages of mailbox
 *
 */
public class TempCacheReadWrite {
	
	private static Logger logger = Utility.getLogger(TempCacheReadWrite.class);
	/**
	 * Read from the configuration each time an instance is created.
	 */
	private String tempCacheConfig = EntityFactory.getConfProperties().getTempIndexFile();
	private String cacheDirectory = EntityFactory.getConfProperties().getCacheDirectory();

	/**This method Marshalls the cache data to a String.
	 * @param xmlMessage
	 * @return String
	 */
	public final String marshallToString(DownloadMessage xmlMessage) {
		StringWriter sw = new StringWriter();
		try {
			// On a JAXB error null is returned and the caller writes nothing.
			JAXBContext content = JAXBContext.newInstance(DownloadMessage.class);

			Marshaller m = content.createMarshaller();
			// Unformatted output keeps the encrypted cache compact.
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
			m.marshal(xmlMessage, sw);
		} catch (JAXBException e) {
			logger.error("Error in Marshall : " + e.getMessage());
			return null;
		}

		return sw.toString();
	}
	
	/**This method unmarshals the cache String.
	 * @param cacheIndexString
	 * @return DownloadMessage
	 */
	public final DownloadMessage unmarshalXMLCache(String cacheIndexString)
	{

		DownloadMessage downloadMessage = null;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(DownloadMessage.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			downloadMessage = (DownloadMessage) jaxbUnmarshaller
					.unmarshal(new ByteArrayInputStream(cacheIndexString.getBytes(StandardCharsets.UTF_8)));
		} catch (JAXBException e) {
			logger.error(e.getMessage());
		}
		return downloadMessage;
	} 

	/**
	 * This method writes the cache into the temporary index file in encrypted form
	 * @param xmlCacheMessage
	 */
	public synchronized final void writeEncrypted(DownloadMessage xmlCacheMessage)
	{
		// A null argument makes cacheReadWrite read instead, and the result is discarded.
		cacheReadWrite(xmlCacheMessage, tempCacheConfig);
	}

	/**
	 * This method creates the cache as an object 
	 * @return cacheMessage
	 */
	public final DownloadMessage readXMLCache()
	{
		return cacheReadWrite(null, tempCacheConfig);
	}

	/**
	 * This method performs the operations with respect to writing and reading of the temporary index file
	 * @param xmlCacheMessage
	 * @param readingFile
	 * @return the cache read from the file, or null after a write
	 */
	private synchronized DownloadMessage cacheReadWrite( DownloadMessage xmlCacheMessage, String readingFile){
		// A non-null message means write; null means read.
		if (xmlCacheMessage != null) {
			String tempIndexContent = marshallToString(xmlCacheMessage);
			if (tempIndexContent != null) {
				FileIO.writeFile(CryptoFunctions.encrypt(tempIndexContent), readingFile);
			}
			return null;
		}else {
			DownloadMessage xmlCacheRoot = null;
			String osName = System.getProperty("os.name");
			// On first read the hidden cache directory is made and an empty DownloadMessage is
			// written, so later reads find a file.
			if (!new File(readingFile).exists()) {
				//Make the hidden cache directory 
				if(!new File(cacheDirectory).exists()){
					File cacheDir = new File(cacheDirectory);
					cacheDir.mkdirs();
					if(osName.contains("Windows")){
						try{
							Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", cacheDir.getPath()});
						}catch(IOException e) {
							logger.error(e.getMessage());
						}		
					}
				}
				xmlCacheRoot = new DownloadMessage();
				// Calling the synchronized writeEncrypted while holding this lock works because
				// Java monitors are reentrant.
				writeEncrypted(xmlCacheRoot);
			} else {
				// If the content cannot be unmarshalled, null is returned to the caller.
				String result = FileIO.readEncryptedFile(readingFile);
				// Unmarshall to DownloadMessage
				xmlCacheRoot = unmarshalXMLCache(result);
			}
			return xmlCacheRoot;
		}
	}
	
}
