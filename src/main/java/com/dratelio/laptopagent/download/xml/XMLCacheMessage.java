package com.dratelio.laptopagent.download.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class contains multiple cached files; it is used
 * for marshalling purposes.
 * @see com.dratelio.laptopagent.download.xml.XMLCacheFile
 */
@XmlRootElement(name="cache")
public class XMLCacheMessage 
{
	/**
	 * Null until set; the list is stored as given, not copied.
	 */
	private ArrayList<XMLCacheFile> xmlCacheFile;
	
    @XmlElementWrapper(name="directory")
    @XmlElement(name = "file")
	public final ArrayList<XMLCacheFile> getXmlCacheFile() 	
    {
		return xmlCacheFile;
	}

	public final void setXmlCacheFile(ArrayList<XMLCacheFile> cache) 
	{
		xmlCacheFile = cache;
	}
}
