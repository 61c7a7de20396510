package com.dratelio.laptopagent.xml.device;

import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XMLDevice is a class that it represent a Device with 
 * is respective attributes, at hte same time this class contains
 * inside the structure to be serialized using JAXB packages.
 * 
 */
@XmlRootElement(name="device")
public class XMLDevice {

  /**Pertinent Information*/
  private String pertinentIdentifier;

  /**Device Type*/
  private String deviceType;
  
  /**Component Checksum*/
  private String componentChecksum;

  /**Is Accessible Device*/
  private boolean accessible;
  
  /**Last Update Device*/
  private String lastUpdate;
  
  /**Country*/
  private String country;
  
  /**Facility*/
  private String deviceFacility;
  
  /**Address*/
  private String deviceAddress;

  /**Software List */
  private List <XMLParamComponent> deviceSoftwareList;
  
  /*notification list*/
  private List <XMLNotification> deviceConfig;
  
  /**
   * retrieve value
   * @return String with the value.
   */
  public final String getComponentChecksum() {
    // The XML mapping for this property is declared on the setter. JAXB reads the annotation from
    // either accessor of the pair.
    return this.componentChecksum;
  }

  /**
   * @param componentCheck component checksum
   */
  @XmlElement(name = "componentChecksum")
  public final void setComponentChecksum(String componentCheck) {  
    this.componentChecksum = componentCheck;
  }
  
  /**
   * retrieve value
   * @return String with the value.
   */
  @XmlElement(name = "pertinent_identifier")
  public final String getPertinentIdentifier() {
    // Bound to "pertinent_identifier" and kept as plain text.
    return this.pertinentIdentifier;
  }

  /**
   * @param otherPertinentIdentifier pertinent identifier
   */
  public final void setPertinentIdentifier(String otherPertinentIdentifier) {  
    this.pertinentIdentifier = otherPertinentIdentifier;
  }

  /**
   * retrieve value
   * @return String with the value.
   */
  @XmlAttribute(name = "device_type")
  public final String getDeviceType() {
    // Written as a "device_type" attribute of the device element, not as a child element.
    return this.deviceType;
  }

  /**
   * @param deviceTypeSpec device type
   */
  public final void setDeviceType(String deviceTypeSpec) {    
    this.deviceType = deviceTypeSpec;
  }
  
  /**
   * Set XMLParam component list 
   * @param xmlParamSWList List XMLParam list
   */
  public final void setDeviceSoftwareList(List <XMLParamComponent> xmlParamSWList) {
    this.deviceSoftwareList = xmlParamSWList;
  }
  
  /**
   * @return List Of Software Components
   */
  @XmlElementWrapper(name = "components")
  @XmlElement(name = "component")
  public final List <XMLParamComponent> getDeviceSoftwareList() {
    // Written as a "components" wrapper holding one "component" element per entry. The list is
    // stored and returned by reference.
    return this.deviceSoftwareList;
  }
  /**
   * @param deviceNotification list notification to set
   */
  public final void setDeviceConfig(List <XMLNotification> deviceNotification) {
    this.deviceConfig = deviceNotification;
  }

  /**
   * Retrieve the device notifications
   * @return list notification
   */
  @XmlElementWrapper(name = "notifications")
  @XmlElement(name = "notification")
  public final List <XMLNotification> getDeviceConfig() {
    // Written as a "notifications" wrapper holding one "notification" element per entry.
    return this.deviceConfig;
  }
 
  /**
   * Set Device is Accessible.
   * @param otherAccess Value for the field is_Accessible
   */
  public final void setAccessible(String otherAccess) {
    // The value is reset to false first, so only "true" in any letter case gives true. For example
    // "TRUE" gives true, while "yes" or "" gives false.
    this.accessible = false;
   // A null argument throws NullPointerException here.
   if (otherAccess.equalsIgnoreCase("TRUE")) {
     this.accessible = true;
    }
  }

  /**
   * Boolean setter paired with isAccessible for the XML binding.
   * @param otherAccess Value for the field is_Accessible
   */
  private void setAccessible(boolean otherAccess) {
    this.accessible = otherAccess;
  }

  
  /**
   * Retrieve value of is_Accessible tags inside te Device.
   * @return if it is accessible
   */
  @XmlElement(name = "is_Accessible")
  public final boolean isAccessible() {
    // Written as "is_Accessible" with the text true or false. It defaults to false when the
    // element is absent.
    return this.accessible;
  }
 
  /**
   * Set Device Last Update timestamp
   * @param lastUpdate last update value
   */
  public final void setLastUpdate(String lastUpdate) {
    // Kept as the text received, with no date parsing or format check.
    this.lastUpdate = lastUpdate;
  }

  
  /**Value of The Last Update
   * @return the last Update for the device
   */
  @XmlElement(name = "last_update")
  public final String getLastUpdate() {
    return this.lastUpdate;
  }

  /**
   * retrieve the COUNTRY attribute.
   * @return message country
  */
  @XmlElement(name = "country")
  public final String getCountry() {
    return this.country;
  }

  /**
   * Set the message country attribute.
   * @param userCountry Country user
   */
  public final void setCountry(String userCountry) {
    this.country = userCountry;
  }
  
  /**
   * retrieve the FACILITY attribute.
   * @return message facility
  */
  @XmlElement(name = "facility")
  public final String getDeviceFacility() {
    return this.deviceFacility;
  }

  /**
   * Set the message facility attribute.
   * @param facility device facility
   */
  public final void setDeviceFacility(String facility) {
    this.deviceFacility = facility;
  }
 
  /**
   * retrieve the ADDRESS attribute.
   * @return message address
  */
  @XmlElement(name = "address")
  public final String getDeviceAddress() {
    return this.deviceAddress;
  }

  /**
   * Set the message address attribute.
   * @param address device address
   */
  public final void setDeviceAddress(String address) {
    this.deviceAddress = address;
  }
  
  
 /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    // Lists both collections through their elements' own toString output.
    return "XMLDevice [pertinentIdentifier=" + pertinentIdentifier
        + ", deviceType=" + deviceType + ", componentChecksum="
        + componentChecksum + ", accessible=" + accessible + ", lastUpdate="
        + lastUpdate + ", country=" + country + ", deviceFacility="
        + deviceFacility + ", deviceAddress=" + deviceAddress
        + ", deviceSoftwareList=" + deviceSoftwareList + ", deviceConfig="
        + deviceConfig + "]";
  }

  
}
