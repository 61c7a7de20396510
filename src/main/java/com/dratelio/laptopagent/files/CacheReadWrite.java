/*
 * Persists the cache index (XMLCacheMessage) as encrypted XML at a configured path. Writing
 * marshals the index to compact XML with JAXB, encrypts it and writes it through FileIO. Reading
 * decrypts the file and unmarshals it through a StAX reader with DTDs and external entities turned
 * off. When the index file is missing, reading creates the cache directory if needed, empties it,
 * writes a fresh empty index and returns it. Only writeEncrypted is synchronized on the instance;
 * readXMLCache is not, though it calls writeEncrypted.
 */
package com.dratelio.laptopagent.files;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.xml.download.XMLCacheMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * Class that read and write into Cache config file
 *
 */
public class CacheReadWrite {
	
	private static Logger logger = Utility.getLogger(CacheReadWrite.class);
	/**
	 * Both paths are read from configuration once, when the class is loaded.
	 */
	private static final String CACHE_DIRECTORY = EntityFactory.getConfProperties()
			.getCacheDirectory();
	private static final String CACHE_INDEX = EntityFactory.getConfProperties().getCacheIndexFile();

	/**
	 * Write Encrypted CacheConfig indo a file
	 *
	 * @param xmlCacheMessage XMLCache
	 */
	public final synchronized void writeEncrypted(final XMLCacheMessage xmlCacheMessage) {
		logger.debug("CACHE_INDEX = " + CACHE_INDEX);
		String cacheIndexContent = marshallToString(xmlCacheMessage);
		// A marshalling failure returns null, and the existing index file is then left as it was.
		if (cacheIndexContent != null) {
			// The whole XML string is encrypted as one piece, and FileIO replaces the file's
			// contents.
			FileIO.writeFile(CryptoFunctions.encrypt(cacheIndexContent), CACHE_INDEX);
		}
	}

	/**
     * Read CacheConfig File and return the XMLCache object
     *
     * @return
     */

    public final XMLCacheMessage readXMLCache() {
		logger.debug("CACHE_INDEX = " + CACHE_INDEX);

        String result;

        XMLCacheMessage xmlCacheRoot = null;

        String osName = System.getProperty("os.name");
        
        // A missing index is treated as a fresh start, whether or not cache files exist.
        if (!new File(CACHE_INDEX).exists()) {
        	if (!new File(CACHE_DIRECTORY).exists()) {
        		File cacheDir = new File(CACHE_DIRECTORY);
        		cacheDir.mkdirs();
        		if (osName.contains("Windows")) {
            		try {
            			// attrib +H +S marks the directory hidden and system on Windows; exec does
            			// not wait for the command to finish.
            			Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", cacheDir.getPath()});
            		} catch (IOException e) {
            			logger.error("Error when modify file properties", e);
            		}
            	}
        	}
        	// The directory is emptied because the new index lists no files, so nothing cached
        	// stays unindexed.
        	cacheWipeOut();
            xmlCacheRoot = new XMLCacheMessage();
            // Writing the empty index right away means the next read takes the
            // decrypt-and-unmarshal branch.
            writeEncrypted(xmlCacheRoot);
        } else {
            result = FileIO.readEncryptedFile(CACHE_INDEX);
            xmlCacheRoot = unmarshalXMLCache(result);
        }

        return xmlCacheRoot;
    }
	
	/**
     * Marshall XMLCache object to String
     *
     * @param xmlMessage XMLCache
     * @return
     */
    public final String marshallToString(final XMLCacheMessage xmlMessage) {
        logger.debug("xmlMessage = " + xmlMessage);
        StringWriter sw = new StringWriter();
        try {
            JAXBContext content = JAXBContext.newInstance(XMLCacheMessage.class);
            Marshaller m = content.createMarshaller();
            // Compact output keeps the string that gets encrypted free of extra whitespace.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            m.marshal(xmlMessage, sw);
        } catch (JAXBException e) {
            // On a marshalling failure null is returned and the index is not written.
            logger.error("Error in Marshall : ", e);
            return null;
        }
        return sw.toString();
    }

	 /**
     * Unmarshal the Cache Config string to XMLCacheConfig model
     *
     * @param cacheIndexString String
     * @return
     */
private XMLCacheMessage unmarshalXMLCache(
		final String cacheIndexString) {
		
		// The null check only guards the length log line.
		if (null != cacheIndexString) {
			logger.debug("cacheIndexString.length = " + cacheIndexString.length());
		}
		logger.trace("cacheIndexString = " + cacheIndexString);
		XMLCacheMessage xmlCacheRoot = null;
		try {
			// Unmarshal the XML
			JAXBContext jaxbContext = JAXBContext.newInstance(XMLCacheMessage.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// Parse without DTDs or external entities
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// With DTDs and external entities off, the parser does not resolve entity references
			// found in the decrypted text.
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader reader = inputFactory.createXMLStreamReader(
					new ByteArrayInputStream(cacheIndexString.getBytes(StandardCharsets.UTF_8)));
			xmlCacheRoot = (XMLCacheMessage) jaxbUnmarshaller.unmarshal(reader);
		} catch (JAXBException e) {
			logger.error("Error when unmarshal: ", e);
		} catch (XMLStreamException e) {
			logger.error("Error when unmarshal: ", e);
		}

		// The result is null after either a JAXB or a stream parsing error.
		return xmlCacheRoot;
}

    private void cacheWipeOut() {
		try {
			// cleanDirectory deletes the directory's contents but keeps the directory; a failure
			// is logged at debug level only, and the empty index is still written.
			FileUtils.cleanDirectory(new File(CACHE_DIRECTORY));
		} catch (IOException e) {
			logger.debug(e.getMessage());
		}
	}
}
