package com.dratelio.laptopagent.xml;

import javax.xml.bind.annotation.XmlElement;

/**
 * XMLUserPermissionFile holds the user access level and the testing software flag
 * for one device type.
 * 
 */
public class XMLUserPermissionFile {
  /**Device Type of the permission*/
  private String deviceType;
  /**Status for User Access*/
  private String userAccess;
  /**Testing software flag*/
  private String testingSoftware;
  
  /**retrieve the DEVICE TYPE attribute.
   * @return device type
   */
  @XmlElement(name = "device_type")
  public final String getDeviceType() {
    return this.deviceType;
  }

  
  /**
   * @param deviceTypePermisison device type of the permission
   */
  public final void setDeviceType(String deviceTypePermisison) {
    this.deviceType = deviceTypePermisison;
  }
  /**retrieve the STATUS attribute.
   * @return msg status
   */
  @XmlElement(name = "user_access")
  public final String getStatus() {
    // Returns the user access value bound to "user_access", despite the status name.
    return this.userAccess;
  }

  /**Set the message status attribute.
   * @param userAccessLevel User Access type for the specific device 
   */
  public final void setStatus(String userAccessLevel) {
    this.userAccess = userAccessLevel;
  }

  /**retrieve the testing_software attribute.
   * @return testing_software
   */
  @XmlElement(name = "testing_software")
  public final String getTestingSoftware() {
    return this.testingSoftware;
  }

  /**
   * @param testingSoft Testing software flag 
   */
  public final void setTestingSoftware(String testingSoft) {
    this.testingSoftware = testingSoft;
  }


  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public final boolean equals(Object obj) {
    // Two permissions are equal when each of the three fields is null on both sides or equal by
    // String.equals on both sides.
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    XMLUserPermissionFile other = (XMLUserPermissionFile) obj;
    boolean thisdT = false;
    boolean thisU = false;
    boolean thisTS = false;
    // This first pass only pairs nulls. Both null counts as a match, both set is compared later,
    // and null on one side only returns false at once.
    if (this.getDeviceType() == null && other.getDeviceType() == null) {
      thisdT=true;
    } else if (this.getDeviceType() != null && other.getDeviceType() != null) {
      thisdT = false;
    } else {
      return false;
    }
    
    if (this.getStatus() == null && other.getStatus() == null) {
      thisU=true;
    } else if (this.getStatus() != null && other.getStatus() != null) {
      thisU = false;
    } else {
      return false;
    }
    
    if (this.getTestingSoftware() == null && other.getTestingSoftware() == null) {
      thisTS = true;
    } else if (this.getTestingSoftware() != null && other.getTestingSoftware() != null) {
      thisTS = false;
    } else {
      return false;
    }
    
    // This second pass compares values only for fields set on both sides, so equals is never
    // called on null here.
    if (thisdT) {
      //do nothing
    } else if (this.getDeviceType().equals(other.getDeviceType())) {
      thisdT = true;
    }
    if (thisU) {
      //do nothing
    } else if (this.getStatus().equals(other.getStatus())) {
      thisU = true;
    }
    if (thisTS) {
      //do nothing
    } else if (this.getTestingSoftware().equals(other.getTestingSoftware())) {
      thisTS = true;
    }
    // All three fields must match, for example same device type, same access and both testing
    // flags null.
    return (thisdT && thisU && thisTS);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public final int hashCode() {
    // One value for every instance keeps hashCode consistent with equals for any field values. A
    // field-based hash would have to treat null the way equals does.
    return 0;
  }

  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    return "XMLUserPermissionFile [deviceType=" + deviceType + ", userAccess="
        + userAccess + ", testingSoftware=" + testingSoftware + "]";
  }
  
 
  
}
