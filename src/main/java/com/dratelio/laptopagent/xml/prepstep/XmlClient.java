/*
 * Binds a client element with guid and name attributes and any number of cot children mapped to
 * XmlCot. It forms the middle of the client list tree that XmlClientList reads.
 */
package com.dratelio.laptopagent.xml.prepstep;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlClient", propOrder = {
"cot"
})
public class XmlClient {

protected List<XmlCot> cot;
@XmlAttribute(name = "guid")
protected String guid;
@XmlAttribute(name = "name")
protected String name;

// Lazily creates and returns the live cot list; there is no setter.
public List<XmlCot> getCot() {
if (cot == null) {
cot = new ArrayList<XmlCot>();
}
return this.cot;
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

@Override
public String toString() {
    // Leaves the cot list out of the text.
    return "XmlClient [guid=" + guid + ", name=" + name + "]";
}

}
