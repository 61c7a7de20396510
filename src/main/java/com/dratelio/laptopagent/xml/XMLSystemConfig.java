/*
 * Represents a named system configuration with a revision, a type attribute and a list of Config
 * entries, written in that element order by JAXB. A comparison score also rides on each instance
 * but is kept out of the XML.
 */
package com.dratelio.laptopagent.xml;

import com.dratelio.laptopagent.xml.namedconfig.Config;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Lists only the three element properties; the type attribute and the transient comparedScore are
 * left out.
 */
@XmlType(propOrder = {
		"name",
		"revision",
		"xmlNamedConfig"
})
public class XMLSystemConfig {

	// Set by callers through setComparedScore and never serialized, because its getter is
	// XmlTransient.
	private int comparedScore;

	@Override
	public final int hashCode() {
		return 0;
	}

	private String name;
	private String revision;
	private String type;
	private List<Config> xmlNamedConfig;

	@XmlElement(name = "name")
	public final String getName() {
		return this.name;
	}

	public final void setName(String xmlName) {
		this.name = xmlName;
	}

	@XmlElement(name = "revision")
	public final String getRevision() {
		return this.revision;
	}

	public final void setRevision(String xmlRevision) {
		this.revision = xmlRevision;
	}

	// Each Config becomes its own config element, with no wrapper around the list.
	@XmlElement(name = "config")
	public final List<Config> getXmlNamedConfig() {
		return this.xmlNamedConfig;
	}

	public final void setXmlNamedConfig(List<Config> namedConfig) {
		this.xmlNamedConfig = namedConfig;
	}

	@XmlAttribute(name = "type")
	public final String getType() {
		return this.type;
	}

	public final void setType(String configType) {
		this.type = configType;
	}

	@XmlTransient
	public final int getComparedScore() {
		return this.comparedScore;
	}

	public final void setComparedScore(int score) {
		this.comparedScore = score;
	}

	@Override
	public final String toString() {
		return "XMLSystemConfig [comparedScore=" + comparedScore + ", name=" + name + ", revision=" + revision
				+ ", type=" + type + ", xmlNamedConfig=" + xmlNamedConfig + "]";
	}
}
