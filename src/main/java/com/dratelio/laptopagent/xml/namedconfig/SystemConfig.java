/*
 * Binds a system_config element: name, revision, an optional description, update_time, checksum
 * and a list of Config children, in that order, plus an optional type attribute. It sits in
 * DevicetypeConfig's list and holds the Config entries in turn.
 */
package com.dratelio.laptopagent.xml.namedconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "system_config", propOrder = {
"name",
"revision",
"description",
"updateTime",
"checksum",
"config"
})
public class SystemConfig {

@XmlElement(required = true)
protected String name;
@XmlElement(required = true)
protected String revision;
protected String description;
// The XML element is named update_time, not updateTime, so renaming the field keeps the document
// format.
@XmlElement(name = "update_time", required = true)
protected String updateTime;
@XmlElement(required = true)
protected String checksum;
@XmlElement(required = true)
protected List<Config> config;
// Unlike the type attribute in Config, this one is not required and may be null.
@XmlAttribute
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

/**
*The updateTime
*/
public String getUpdateTime() {
return updateTime;
}


 /**
*The updateTime
*/
public void setUpdateTime(String value) {
this.updateTime = value;
}

/**
*The checksum
*/
public String getChecksum() {
return checksum;
}


 /**
*The checksum
*/
public void setChecksum(String value) {
this.checksum = value;
}



// Returns the live list and creates an empty one on the first call, so a document with no config
// children still yields an empty list rather than null.
public List<Config> getConfig() {
if (config == null) {
config = new ArrayList<Config>();
}
return this.config;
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
