package com.dratelio.laptopagent.xml.download;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class with the cache of files downloaded
 *
 */
@XmlRootElement(name = "cache")
public class XMLCacheMessage {

	/**files list*/
	private ArrayList<XMLCacheFile>  xmlCacheFile ;

	/**
	 * @param cacheFile the cacheFile to set
	 */
	public final void setXmlCacheFile(ArrayList<XMLCacheFile> cacheFile) {
		// The list is stored by reference, not copied.
		this.xmlCacheFile = cacheFile;
	}


	/**
	 * @return the cacheFile
	 */
	@XmlElementWrapper(name = "directory")
	@XmlElement(name = "file")
	public final ArrayList<XMLCacheFile> getXmlCacheFile() {
		// Written as "cache", then a "directory" wrapper, then one "file" element per entry.
		return this.xmlCacheFile;
	}

}
