/*
 * Leaf of the client list tree: binds an element that carries only guid and name attributes and no
 * child elements, so its XmlType lists no property order.
 */
package com.dratelio.laptopagent.xml.prepstep;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlDeviceType")
public class XmlDeviceType {

@XmlAttribute(name = "guid")
protected String guid;
@XmlAttribute(name = "name")
protected String name;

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
