/*
 * Carries a hardware name, version and options string, each mapped by JAXB to its own element:
 * hardware_name, hardware_version and hardware_options. Values are stored as given with no
 * parsing, so the version and options stay plain text rather than numbers or lists.
 */
package com.dratelio.laptopagent.xml;

import javax.xml.bind.annotation.XmlElement;

public class XMLParamHardware {

	private String hardwareName;
	private String hardwareVersion;
	private String hardwareOptions;

	public final void setHardwareName(String hwName) {
		this.hardwareName = hwName;
	}

	@XmlElement(name = "hardware_name")
	public final String getHardwareName() {
		return this.hardwareName;
	}

	public final void setHardwareVersion(String hwVersion) {
		this.hardwareVersion = hwVersion;
	}

	@XmlElement(name = "hardware_version")
	public final String getHardwareVersion() {
		return this.hardwareVersion;
	}

	public final void setHardwareOptions(String hwOptions) {
		this.hardwareOptions = hwOptions;
	}

	@XmlElement(name = "hardware_options")
	public final String getHardwareOptions() {
		return this.hardwareOptions;
	}

	@Override
	public final String toString() {
		return "XMLParamHardware [hardwareName=" + hardwareName + ", hardwareVersion=" + hardwareVersion
				+ ", hardwareOptions=" + hardwareOptions + "]";
	}

}
