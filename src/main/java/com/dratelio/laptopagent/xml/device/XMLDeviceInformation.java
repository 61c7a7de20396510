package com.dratelio.laptopagent.xml.device;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XMLDeviceInformation Class is the serializable class holding the list of devices.
 *
 */
@XmlRootElement(name = "message")
public class XMLDeviceInformation {
  /**List of Devices*/
  private ArrayList<XMLDevice> deviceInfo;

  /**Arraylist of Devices, this field is used for Serializing the XMLDeviceInformation
   * @return the device list
   */
  public final ArrayList<XMLDevice> getDeviceInfo() {
    // The mapping is declared on the setter. The root "message" element holds a "devices" wrapper
    // with one "device" element per entry.
    return this.deviceInfo;
  }

  /**
   * Set the device list (for JAXB serialization).
   * @param deviceInformation it will set the device list when serializing the object
   */
 
  @XmlElementWrapper(name = "devices")
  @XmlElement(name = "device")
  public final void setDeviceInfo(ArrayList<XMLDevice> deviceInformation) {
    // The list is stored by reference. It stays null when no devices wrapper was read.
    this.deviceInfo = deviceInformation;
  }

  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    return "XMLDeviceInformation [deviceInfo=" + deviceInfo + "]";
  }

 
  
  
}
