/*
 * Maps a config XML element through JAXB field binding: name, revision, an optional description
 * and a list of component entries are child elements in that order, and type is a required
 * attribute. SystemConfig holds these in its config list.
 */
package com.dratelio.laptopagent.xml.namedconfig;

import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "config", propOrder = {
"name",
"revision",
"description",
"component"
})
public class Config {

@XmlElement(required = true)
protected String name;
@XmlElement(required = true)
protected String revision;
// There is no required flag, so description may be absent and stay null.
protected String description;
@XmlElement(required = true)
protected List<XMLParamComponent> component;
@XmlAttribute(required = true)
protected String type;

 /**
*The name
*/
public String getName() {
return name;
}


 /**
*The name
*/
public void setName(String value) {
this.name = value;
}

/**
*The revision
*/
public String getRevision() {
return revision;
}


/**
*The revision
*/
public void setRevision(String value) {
this.revision = value;
}

/**
*The description
*/
public String getDescription() {
return description;
}


 /**
*The description
*/
public void setDescription(String value) {
this.description = value;
}



// Creates an empty list on the first call if none was bound, then returns the live list, so
// callers add components to it directly because there is no setter.
public List<XMLParamComponent> getComponent() {
if (component == null) {
component = new ArrayList<XMLParamComponent>();
}
return this.component;
}


 /**
*The type
*/
public String getType() {
return type;
}


 /**
*The type
*/
public void setType(String value) {
this.type = value;
}

}
