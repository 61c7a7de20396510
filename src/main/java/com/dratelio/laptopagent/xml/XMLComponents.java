package com.dratelio.laptopagent.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A components document: a "components" root holding repeated "component" elements. It is the
 * form of each hardware and software configuration entry received from the server (and of the
 * files stored from them under resource/HwSwConfig, read back through HwSwConfig).
 */
@XmlRootElement(name = "components")
public class XMLComponents {

	private List<XMLParamComponent> xmlParamSoftwareList;

	public final void setXMLParamSoftwareList(final List<XMLParamComponent> xmlParamSWList) {
		xmlParamSoftwareList = xmlParamSWList;
	}

	/**
	 * Null when the document holds no component.
	 */
	@XmlElement(name = "component")
	public final List<XMLParamComponent> getXMLParamSoftwareList() {
		return xmlParamSoftwareList;
	}

	@Override
	public final String toString() {
		return "XMLComponents [xmlParamSoftwareList=" + xmlParamSoftwareList + "]";
	}
}
