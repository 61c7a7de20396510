/*
 * Groups a named configuration for a device with its list of components. JAXB serializes it with
 * the components nested as components/component entries, each an XMLParamComponent.
 */
package com.dratelio.laptopagent.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class XMLParamConfiguration {

	private String name;
	private String device;

	private List<XMLParamComponent> xmlParamSoftwareList;

	public final void setXMLParamSoftwareList(List<XMLParamComponent> xmlParamSWList) {
		this.xmlParamSoftwareList = xmlParamSWList;
	}

	/**
	 * A null list writes no components wrapper; each entry is mapped through XMLParamComponent's
	 * own annotations.
	 */
	@XmlElementWrapper(name = "components")
	@XmlElement(name = "component")
	public final List<XMLParamComponent> getXMLParamSoftwareList() {
		return this.xmlParamSoftwareList;
	}

	/**
	 * name and device carry no annotations and take the default JAXB mapping.
	 */
	public final String getName() {
		return name;
	}

	public final void setName(String nameValue) {
		this.name = nameValue;
	}

	public final String getDevice() {
		return device;
	}

	public final void setDevice(String deviceValue) {
		this.device = deviceValue;
	}

	@Override
	public final String toString() {
		return "XMLParamConfiguration [name=" + this.name + ", device=" + device + ", xmlParamSoftwareList="
				+ this.xmlParamSoftwareList + "]";
	}

}
