package com.dratelio.laptopagent.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

/**
 * XMLUserTrainingDevices holds the list of device types the user is trained on.
 *
 */
public class XMLUserTrainingDevices {

  /**
   * Device types of the training.
    */
  private ArrayList<String> devicetype;

  /**
   * retrieve the DEVICE_TYPE attribute
   * @return type of device
   */
  @XmlElement(name = "device_type")
  public final ArrayList<String> getDevicetype() {
    // Each type is a repeated "device_type" element with no wrapper. The list is null when none
    // were read.
    return this.devicetype;
  }

  /**
   * @param deviceType Device Type
   */
  public final void setDevicetype(ArrayList<String> deviceType) {
    // The list is stored by reference, not copied.
    this.devicetype = deviceType;
  }

  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    return "XMLUserTrainingDevices [devicetype=" + devicetype + "]";
  }
  
  
  
}
