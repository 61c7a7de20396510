/*
 * Holds the body of a notification as JAXB maps it. Software components, configurations, logs and
 * features each sit in their own wrapper element, alongside an accessible flag, a last update
 * string, a device configuration and a device type configuration. Mapping annotations sit on the
 * getters, so JAXB works through these accessors. equals compares only the log and software lists,
 * using UtilityFunctions.compareLists in EXACT_MATCH mode, and ignores every other field; hashCode
 * returns a constant to stay consistent with it.
 */
package com.dratelio.laptopagent.xml;

import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.feature.XMLFeature;
import com.dratelio.laptopagent.xml.namedconfig.DevicetypeConfig;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class XMLNotificationBody {

	private List<XMLParamComponent> xmlParamSoftwareList;

	private List<XMLParamConfiguration> xmlParamConfigurations;

	private List<XMLParamLog> xmlParamLog;

	private boolean isAccessible;

	private String lastUpdate;

	private XMLDeviceConfig xmlDeviceConfig;

	private List<XMLFeature> xmlFeatureList;

	private DevicetypeConfig devicetypeConfig;

	public final void setXMLParamConfigurationList(final List<XMLParamConfiguration> xmlParamConfigs) {
		xmlParamConfigurations = xmlParamConfigs;
	}

	@XmlElementWrapper(name = "configurations")
	@XmlElement(name = "configuration")
	public final List<XMLParamConfiguration> getXMLParamConfigurationList() {
		return xmlParamConfigurations;
	}

	public final void setXMLParamSoftwareList(final List<XMLParamComponent> xmlParamSWList) {
		xmlParamSoftwareList = xmlParamSWList;
	}

	/**
	 * Components are written as component elements inside a components wrapper;
	 * XMLNotification.getXMLParamSoftwareList reads through to this list.
	 */
	@XmlElementWrapper(name = "components")
	@XmlElement(name = "component")
	public final List<XMLParamComponent> getXMLParamSoftwareList() {
		return xmlParamSoftwareList;
	}

	@XmlElementWrapper(name = "logs")
	@XmlElement(name = "log")
	public final List<XMLParamLog> getXMLParamLogList() {
		return xmlParamLog;
	}

	public final void setXMLParamLogList(final List<XMLParamLog> xmlParamLogs) {
		xmlParamLog = xmlParamLogs;
	}

	/**
	 * Accepts a text value: only "true" in any letter case sets the flag, so "True" gives true and
	 * "yes" gives false; a null argument throws NullPointerException at equalsIgnoreCase.
	 */
	public final void setAccessible(final String otherAccess) {
		// Resetting to false first keeps an earlier true from surviving a non-true value.
		isAccessible = false;

		if (otherAccess.equalsIgnoreCase("TRUE")) {
			isAccessible = true;
		}
	}

	private void setAccessible(final boolean accessible) {
		isAccessible = accessible;
	}

	/**
	 * Written as is_Accessible; XML element names are case-sensitive, so readers must match this
	 * exact spelling.
	 */
	@XmlElement(name = "is_Accessible")
	public final boolean isAccessible() {
		return isAccessible;
	}

	public final void setLastUpdate(final String lastUpdatevalue) {
		lastUpdate = lastUpdatevalue;
	}

	@XmlElement(name = "last_update")
	public final String getLastUpdate() {
		return lastUpdate;
	}

	@Override
	public final boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		XMLNotificationBody input = (XMLNotificationBody) obj;

		// The log comparison runs first and the && short-circuits, so the software lists are
		// compared only when the logs match; configurations, the accessible flag, last update,
		// device, feature and device type settings do not affect equality.
		return UtilityFunctions.compareLists(getXMLParamLogList(), input.getXMLParamLogList(), UtilityFunctions.ListCompareType.EXACT_MATCH) &&
				UtilityFunctions.compareLists(getXMLParamSoftwareList(), input.getXMLParamSoftwareList(), UtilityFunctions.ListCompareType.EXACT_MATCH);
	}

	@Override
	public final int hashCode() {
		return 0;
	}

	@XmlElement(name = "device_config")
	public final XMLDeviceConfig getXmlDeviceConfig() {
		return xmlDeviceConfig;
	}

	public final void setXmlDeviceConfig(
			final XMLDeviceConfig deviceConfig) {
		this.xmlDeviceConfig = deviceConfig;
	}

	public final void setXMLFeatureList(final List<XMLFeature> xmlFeatureList1) {
		xmlFeatureList = xmlFeatureList1;
	}

	@XmlElementWrapper(name = "features")
	@XmlElement(name = "feature")
	public final List<XMLFeature> getXMLFeatureList() {
		return xmlFeatureList;
	}
	@XmlElement(name = "devicetype_config")
    public DevicetypeConfig getDevicetypeConfig() {
        return devicetypeConfig;
    }

    public void setDevicetypeConfig(DevicetypeConfig devicetypeConfig) {
        this.devicetypeConfig = devicetypeConfig;
    }

	@Override
	public final String toString() {
		return "XMLNotificationBody [xmlParamSoftwareList="
				+ xmlParamSoftwareList + ", xmlParamConfigurations="
				+ xmlParamConfigurations + ", xmlParamLog=" + xmlParamLog
				+ ", isAccessible=" + isAccessible + ", lastUpdate="
				+ lastUpdate + ", xmlDeviceConfig=" + xmlDeviceConfig
				+ ", xmlFeatureList=" + xmlFeatureList + "]";
	}

}
