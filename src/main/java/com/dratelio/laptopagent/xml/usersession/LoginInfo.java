package com.dratelio.laptopagent.xml.usersession;

import com.dratelio.laptopagent.xml.XMLUserPermissionFile;
import com.dratelio.laptopagent.xml.XMLUserTrainingDevices;

import java.util.ArrayList;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The class LoginInfo is used to store user information.
 *
 *
 */
public class LoginInfo {

    /**
     * Bindings come from the annotated getters, and each getter's XmlElement sets its element name
     * explicitly.
     */
    private String username;
    private String password;
    /**
     * Written and read as an XML date-time by the default JAXB mapping for Date.
     */
    private Date createDate;
    private String country;
    private String passExpiration;
    /**
     * Bound as dratelio_user through getcovidienuser and setcovidienuser. JAXB matches the two
     * lower-case names as a pair, so rename them together.
     */
    private String dratelioUser;
    /**
     * Bound as the training element through getusertraining and setusertraining. JAXB pairs these
     * by name, so renaming one side alone breaks the property.
     */
    private XMLUserTrainingDevices userLogin;
    /**
     * Bound as permission elements inside a permissions wrapper through getXMLUserPermission and
     * setXMLUserPermission. It is null, not empty, when the wrapper is absent.
     */
    private ArrayList<XMLUserPermissionFile> userPermissionDevice;
    /*
     * It should hold multiple values. In order to provide hold multiple values we have defined as ArrayList<>.
     */
    private ArrayList<String> prepstepsDevicetypes;
    /**
     * Null until setPrepstepsEnabled receives an accepted value.
     */
    private String prepstepsEnabled = null;

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the createDate
     */
    @XmlElement(name = "create_date")
    public final Date getCreateDate() {
        return createDate;
    }

    /**
     * The function is to set the data to the field "createDate" of Java class variable which has to be mapped.
     *
     * @param createDatevalue the createDate to set
     */
    public final void setCreateDate(final Date createDatevalue) {
        this.createDate = createDatevalue;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the passExpiration in the format passExpiration
     */
    @XmlElement(name = "passExpiration")
    public final String getPassExpiration() {
        return passExpiration;
    }

    /**
     * The function is to set the data to the field "passExpiration" of Java class variable which has to be mapped.
     *
     * @param passExpiration1 the passExpiration to set
     */
    public final void setPassExpiration(final String passExpiration1) {
        this.passExpiration = passExpiration1;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the username
     */
    @XmlElement(name = "username")
    public final String getUsername() {
        return username;
    }

    /**
     * The function is to set the data to the field "userName" of Java class variable which has to be mapped.
     *
     * @param user the username to set
     */
    public final void setUsername(final String user) {
        this.username = user;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the password
     */
    @XmlElement(name = "password")
    public final String getPassword() {
        return password;
    }

    /**
     * The function is to set the data to the field "Password" of Java class variable which has to be mapped.
     *
     * @param passwordvalue the password to set
     */
    public final void setPassword(final String passwordvalue) {
        this.password = passwordvalue;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the country in the format country
     */
    @XmlElement(name = "country")
    public final String getCountry() {
        return country;
    }

    /**
     * The function is to set the data to the field "Country" of Java class variable which has to be mapped.
     *
     * @param userCountry the country to set
     */
    public final void setCountry(final String userCountry) {
        this.country = userCountry;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the String Dratelio user
     */
    @XmlElement(name = "dratelio_user")
    public final String getcovidienuser() {

        return dratelioUser;
    }

    /**
     * The function is to set the data to the field "dratelioUser" of Java class variable which has to be mapped.
     *
     * @param usertype the dratelioUser to set
     */
    public final void setcovidienuser(final String usertype) {
        dratelioUser = usertype;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the user training devices.
     */
    @XmlElement(name = "training")
    public final XMLUserTrainingDevices getusertraining() {
        return userLogin;
    }

    /**
     * The function is to set the data to the field "userLogin" of Java class variable which has to be mapped.
     *
     * @param training the usertraining to set
     */
    public final void setusertraining(final XMLUserTrainingDevices training) {
        userLogin = training;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     * @return the the user permission file.
     */
    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    public final ArrayList<XMLUserPermissionFile> getXMLUserPermission() {
        return userPermissionDevice;
    }

    /**
     * The function is to set the data to the field "userPermissionDevice" of Java class variable which has to be mapped.
     *
     * @param mm the user permission device to set
     */
    public final void setXMLUserPermission(final ArrayList<XMLUserPermissionFile> mm) {
        this.userPermissionDevice = mm;
    }

    /**
     * Each device type is a device element inside prepsteps. The list is null, not empty, when
     * prepsteps is absent.
     */
    @XmlElementWrapper(name = "prepsteps")
    @XmlElement(name = "device")
    public final ArrayList<String> getPrepstepsDevicetypes() {
        return prepstepsDevicetypes;
    }

    /**
     * This method sets ArrayList<String> prepsteps.
     * @param prepstepsDevicetypes
     */
    public final void setPrepstepsDevicetypes(final ArrayList<String> prepstepsDevicetypes) {
        this.prepstepsDevicetypes = prepstepsDevicetypes;
    }

    @XmlElement(name = "prepsteps_enabled")
    public final String getPrepstepsEnabled() {
        return prepstepsEnabled;
    }

    /**
     * This method validates and sets prepstepsEnabled to 'true' or 'false'
     * @param prepstepsEnabled
     */
    public final void setPrepstepsEnabled(final String prepstepsEnabled) {
        // Only the exact lower-case strings "true" and "false" are stored. Null, empty, "TRUE" or
        // "yes" is ignored and the previous value kept. Reading also goes through this setter, so
        // a file holding any other value leaves the field null.
        if (prepstepsEnabled != null && ("true".equals(prepstepsEnabled) || "false".equals(prepstepsEnabled))) {
            this.prepstepsEnabled = prepstepsEnabled;
        }
    }
}
