package com.dratelio.laptopagent.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * XML answer to a user login.
 * <p>The XMLUserLoginValue Class holds the user's country, user type, password expiration,
 * training devices and the permission access for each device type.
 * </p>
 */
public class XMLUserLoginValue {
  
  /**country */
  private String country;

  /**dratelio user */
  private String dratelioUser;
  
  /**pass expiration */
  private String passExpiration;
  
  /**user training */  
  private XMLUserTrainingDevices userLogin;

 /**List with deviceType and permission for this specific device */  
  private ArrayList<XMLUserPermissionFile> userPermissionDevice;

  /**
   * retrieve the PASS EXPIRATION attribute.
   * @return password expiration
   */
  @XmlElement(name = "passExpiration")
  public final String getPassExpiration() {
    // The expiration is kept as the text received, with no date parsing, so any format check is
    // left to the caller.
    return this.passExpiration;
  }

  /**
   * @param passExp password expiration to set
   */
  public final void setPassExpiration(String passExp) {
    this.passExpiration = passExp;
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
   * retrieve the DRATELIO USER attribute.
   * @return Dratelio User
   */
  @XmlElement(name = "dratelio_user")
  public final String getcovidienuser() {
    // The XML name comes from the annotation, not the method name. The getter and setter must keep
    // the same suffix so JAXB pairs them as one property.
    return this.dratelioUser;
  }

  /**
   * set the DRATELIO USER attribute.
   * @param covuser dratelio user
   */
  public final void setcovidienuser(String covuser) {
    this.dratelioUser = covuser;
  }

  /**
   * retrieve the XMLUserTrainingDevices attribute.
   * @return XMLUserTrainingDevices instance
   */
  @XmlElement(name = "training")
  public final XMLUserTrainingDevices getusertraining() {
    // Bound to the "training" element even though the field is named userLogin.
    return this.userLogin;
  }

  /**
   * set the XMLUserTrainingDevices attribute.
   * @param trainingDevicesArrayList training devices
   */
  public final void setusertraining(
      XMLUserTrainingDevices trainingDevicesArrayList) {
    this.userLogin = trainingDevicesArrayList;
  }

  
  /**
   * @return List of device permissions
   */
  @XmlElementWrapper(name = "permissions")
  @XmlElement(name = "permissoin")
  public final ArrayList<XMLUserPermissionFile> getXMLUserPermission() {
    // Each entry is a "permissoin" element inside a "permissions" wrapper, spelled exactly as
    // written. Changing the spelling changes which elements are read and written.
    return this.userPermissionDevice;
  }
  
  /**
   * @param certList List of device permissions
   */
  public final void setXMLUserPermission(ArrayList<XMLUserPermissionFile> certList) {
    // The list is stored by reference. When no permissions wrapper is read, this setter is not
    // called and the field stays null.
    this.userPermissionDevice = certList;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    return "XMLUserLoginValue [country=" + country + ", dratelioUser="
        + dratelioUser + ", passExpiration="
        + passExpiration + ", userLogin=" + userLogin
        + ", userPermissionDevice=" + userPermissionDevice + "]";
  }
 
}
