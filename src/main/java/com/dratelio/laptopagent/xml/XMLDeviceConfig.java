package com.dratelio.laptopagent.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The old-format device configuration of a notification body ("device_config"): the device type
 * GUID and its system configurations. It uses the element names devicetype_guid and system_config,
 * as the new-format namedconfig.DevicetypeConfig does, written in that order.
 */
@XmlType(propOrder = {
		"deviceTypeGuid",
		"xmlSystemConfig"
})
public class XMLDeviceConfig {

	private String deviceTypeGuid;

	private List<XMLSystemConfig> xmlSystemConfig;

	@XmlElement(name = "devicetype_guid")
	public final String getDeviceTypeGuid() {
		return this.deviceTypeGuid;
	}

	public final void setDeviceTypeGuid(String guid) {
		this.deviceTypeGuid = guid;
	}

	@XmlElement(name = "system_config")
	public final List<XMLSystemConfig> getXmlSystemConfig() {
		return this.xmlSystemConfig;
	}

	public final void setXmlSystemConfig(List<XMLSystemConfig> systemConfig) {
		this.xmlSystemConfig = systemConfig;
	}

	@Override
	public final String toString() {
		return "XMLDeviceConfig [deviceTypeGuid=" + deviceTypeGuid + ", xmlSystemConfig=" + xmlSystemConfig + "]";
	}
}
