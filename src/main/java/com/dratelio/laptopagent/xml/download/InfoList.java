/*
 * Wraps a list of XMLItem entries so that JAXB writes each one as a "download" element;
 * XMLCacheAdapter builds and reads it.
 */
package com.dratelio.laptopagent.xml.download;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

class InfoList {

	private List<XMLItem> entry = new ArrayList<XMLItem>();

	public void setList(List<XMLItem> list) {
		entry = list;
	}

    @XmlElement(name = "download")

	public List<XMLItem> getList() {
		return entry;
	}
}
