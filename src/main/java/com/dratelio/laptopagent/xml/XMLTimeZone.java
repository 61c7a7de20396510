/*
 * Root element timezone holding one localtime child, so JAXB can marshal or unmarshal it as a
 * whole document by itself.
 */
package com.dratelio.laptopagent.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timezone")
public class XMLTimeZone {
	private String localtime;

	@XmlElement(name = "localtime")
	public final String getLocaltime() {
		return this.localtime;
	}

	public final void setLocaltime(String time) {
		this.localtime = time;
	}

	@Override
	public final String toString() {
		return "XMLTimeZone [localtime=" + localtime + "]";
	}
}
