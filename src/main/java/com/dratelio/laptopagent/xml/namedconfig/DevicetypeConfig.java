/*
 * Binds a devicetype_config element: one devicetype_guid string followed by any number of
 * system_config elements, each mapped to SystemConfig. FIELD access binds the fields directly.
 */
package com.dratelio.laptopagent.xml.namedconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "devicetype_config", propOrder = {
"devicetypeGuid",
"systemConfig"
})
public class DevicetypeConfig {

@XmlElement(name = "devicetype_guid", required = true)
protected String devicetypeGuid;
@XmlElement(name = "system_config", required = true)
protected List<SystemConfig> systemConfig;

 /**
*The devicetypeGuid
*/
public String getDevicetypeGuid() {
return devicetypeGuid;
}


 /**
*The devicetypeGuid
*/
public void setDevicetypeGuid(String value) {
this.devicetypeGuid = value;
}



// Lazily creates the list and returns it live; add entries through it, since no setter exists.
public List<SystemConfig> getSystemConfig() {
if (systemConfig == null) {
systemConfig = new ArrayList<SystemConfig>();
}
return this.systemConfig;
}

}
