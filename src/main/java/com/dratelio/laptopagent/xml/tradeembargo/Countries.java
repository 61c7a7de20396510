package com.dratelio.laptopagent.xml.tradeembargo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The trade embargo country list of the "Trade embargo countries" business rule: a countries root
 * holding repeated country elements, each with its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
"country"
})
@XmlRootElement(name = "countries")
public class Countries {

protected List<Countries.Country> country;

// Created lazily and returned live.
public List<Countries.Country> getCountry() {
if (country == null) {
country = new ArrayList<Countries.Country>();
}
return this.country;
}

/**
 * One embargoed country. Two countries are equal when their names are equal, so a country can be
 * looked up in a set by a probe holding only its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
"name"
})
public static class Country {

@XmlElement(required = true)
protected String name;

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

@Override
public int hashCode() {
return (name == null) ? 0 : name.hashCode();
}

@Override
public boolean equals(Object obj) {
if (this == obj) {
return true;
}
if (obj == null || getClass() != obj.getClass()) {
return false;
}
Country other = (Country) obj;
return (name == null) ? other.name == null : name.equals(other.name);
}

@Override
public String toString() {
return "Country [name=" + name + "]";
}

}

}
