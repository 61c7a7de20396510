/*
 * Holds one cached file entry as four text values (name, date, URL and expiration). JAXB reads and
 * writes them through the annotated getters as child elements of the same names. The class has no
 * root element and is marshalled inside XMLCacheMessage's list.
 */
package com.dratelio.laptopagent.download.xml;

import javax.xml.bind.annotation.XmlElement;

/**
 * 
 * This class is used for unmarshalling cache files in the array
 */

public class XMLCacheFile 
{	
	private String name;
	private String date;
	private String url;
	private String expiration;
	
    @XmlElement(name = "name")
	public final String getName() 
	{
		return name;
	}

	public final void setName(String cpath) 
	{
		name = cpath;
	}

    @XmlElement(name = "date")
	public final String getDate() 
	{
		return date;
	}

	public final void setDate(String cfdate) 
	{
		date = cfdate;
	}

    @XmlElement(name = "url")
	public final String getURL() 
	{
		return url;
	}

	public final void setURL(String curl) 
	{
		url = curl;
	}
	
    /**
     * Expiration, like date, stays a raw string, and nothing here parses or compares it.
     */
    @XmlElement(name = "expiration")
	public final String getExpiration() 
	{
		return expiration;
	}

	public final void setExpiration(String cexpiration) 
	{
		expiration = cexpiration;
	}
}
