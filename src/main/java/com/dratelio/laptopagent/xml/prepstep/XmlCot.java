/*
 * Binds a cot element with guid and name attributes and any number of deviceType children mapped
 * to XmlDeviceType. It sits between XmlClient and XmlDeviceType in the client list tree.
 */
package com.dratelio.laptopagent.xml.prepstep;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlCot", propOrder = {
"deviceType"
})
public class XmlCot {

protected List<XmlDeviceType> deviceType;
@XmlAttribute(name = "guid")
protected String guid;
@XmlAttribute(name = "name")
protected String name;

// Returns the live list, made empty on the first call, so callers append device types to it.
public List<XmlDeviceType> getDeviceType() {
if (deviceType == null) {
deviceType = new ArrayList<XmlDeviceType>();
}
return this.deviceType;
}


 /**
*The guid
*/
public String getGuid() {
return guid;
}


 /**
*The guid
*/
public void setGuid(String value) {
this.guid = value;
}

public String getName() {
    return this.name;
}

public void setName(final String name) {
    this.name = name;
}

}
