/*
 * Maps a named configuration through JAXB. Type is an attribute, while name, device type,
 * revision, description and a list of components are child elements written in a fixed order.
 * Components are not wrapped, so each one appears as a repeated component element directly under
 * the configuration.
 */
package com.dratelio.laptopagent.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists JAXB property names taken from the getters, so renaming a mapped getter means
 * updating this list or JAXB rejects the mapping when building its context; the type attribute is
 * left out because the order applies only to elements.
 */
@Deprecated
@XmlType(propOrder = { "name", "deviceType", "revision", "description", "xmlNamedConfigComponent" })
public class XMLNamedConfig {

	private String type;

	private String name;

    private String revision;

	private String deviceType;

	private String description;

	private List<XMLParamComponent> xmlNamedConfigComponent;

	@XmlElement(name = "name")
	public final String getName() {
		return name;
	}

	public final void setName(final String configName) {
		this.name = configName;
	}

	@XmlElement(name = "revision")
	public final String getRevision() {
		return revision;
	}

	public final void setRevision(final String version) {
		this.revision = version;
	}

	@XmlElement(name = "device_type")
	public final String getDeviceType() {
		return deviceType;
	}

	public final void setDeviceType(final String dType) {
		this.deviceType = dType;
	}

	@XmlElement(name = "description")
	public final String getDescription() {
		return description;
	}

	public final void setDescription(final String xmlDescription) {
		this.description = xmlDescription;
	}

	@XmlElement(name = "component")
	public final List<XMLParamComponent> getXmlNamedConfigComponent() {
		return xmlNamedConfigComponent;
	}

	public final void setXmlNamedConfigComponent(
			final List<XMLParamComponent> component) {
		this.xmlNamedConfigComponent = component;
	}

	@XmlAttribute(name = "type")
	public final String getType() {
		return type;
	}

	public final void setType(final String componentType) {
		this.type = componentType;
	}

	@Override
	public final String toString() {
		return "XMLNamedConfig [type=" + type + ", name=" + name
				+ ", revision=" + revision + ", deviceType=" + deviceType + ", description="
				+ description + ", xmlNamedConfigComponent="
				+ xmlNamedConfigComponent + "]";
	}

}
