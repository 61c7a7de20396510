package com.dratelio.laptopagent.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A hardware and software configuration file of a device type under resource/HwSwConfig
 * (software, hardware, document, config or docconfig). The files hold the components documents
 * received from the server, so the layout is the one of XMLComponents: a "components" root holding
 * repeated "component" elements.
 */
@XmlRootElement(name = "components")
public class HwSwConfig {

	private List<XMLParamComponent> xmlParamSoftwareList;

	public final void setXMLParamSoftwareList(final List<XMLParamComponent> xmlParamSWList) {
		xmlParamSoftwareList = xmlParamSWList;
	}

	/**
	 * Null when the file holds no component.
	 */
	@XmlElement(name = "component")
	public final List<XMLParamComponent> getXMLParamSoftwareList() {
		return xmlParamSoftwareList;
	}

	@Override
	public final String toString() {
		return "HwSwConfig [xmlParamSoftwareList=" + xmlParamSoftwareList + "]";
	}
}
