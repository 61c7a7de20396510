package com.dratelio.laptopagent.device.xml;

import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * This is the class for holding the deviceID
 * and the list of Software Information from Device information
 * 
 */


@XmlRootElement(name="device")
public class XMLDevice 
{
	/**
	 * The device's identifier, stored exactly as given; JAXB writes it as the pertinent_identifier
	 * child element.
	 */
	private String 		pertinentIdentifier;
	/**
	 * Written as the device_type attribute of <device>, unlike the other fields, which become
	 * child elements.
	 */
	private String		deviceType;
	/**
	 * Defaults to false and changes only through setAccessible, which takes a string flag.
	 */
	private boolean 	accessible;
	private	String		lastUpdate;
	/**
	 * Written as <components> wrapping one <component> per entry; the list is stored as given, not
	 * copied.
	 */
	private List<XMLParamComponent> deviceSoftwareList;
	
	/**
	 * 
	 * @return PertinentIdentifier
	 */
	@XmlElement(name = "pertinent_identifier")
	public final String getPertinentIdentifier() 
	{	
		return pertinentIdentifier;
	
	}
	
	/**
	 * 
	 * @param otherPertinentIdentifier - PertinentIdentifier
	 */
	public final void setPertinentIdentifier(String otherPertinentIdentifier) 
	{
		pertinentIdentifier = otherPertinentIdentifier;
	}
	
	/**
	 * 
	 * @return DeviceType
	 */
	@XmlAttribute(name = "device_type")
	public final String getDeviceType()
	{
		return deviceType;
	}
	
	/**
	 * 
	 * @param deviceTypeSpec - DeviceType
	 */
	public final void setDeviceType(String deviceTypeSpec)
	{
		deviceType = deviceTypeSpec;
	}
	/**
	 * 
	 * @param xmlParamSWList - DeviceSoftwareList
	 */
	public final void setDeviceSoftwareList(List<XMLParamComponent> xmlParamSWList)

	{
		deviceSoftwareList	= xmlParamSWList;
	}
	
	/**
	 * 
	 * @return list of XMLParamComponent
	 */
	@XmlElementWrapper(name="components")
    @XmlElement(name = "component")
	public final List<XMLParamComponent> getDeviceSoftwareList() 
	{
		return deviceSoftwareList;
	}
	
	/**
	 * @param otherAccess accessible when it equals "TRUE", ignoring case
	 */
	public final void setAccessible(String otherAccess)
	{
		// Reset first so any value other than "true" in any letter case, such as "yes" or "1",
		// leaves the flag false. A null argument throws NullPointerException after this reset.
		accessible = false;
		if (otherAccess.equalsIgnoreCase("TRUE"))
		{
			accessible = true;
		}
	}
	
	/**
	 * 
	 * @return Accessible
	 */
	@XmlElement(name = "is_Accessible")
	public final boolean isAccessible()
	{
		return accessible;
	}
	
	/**
	 * @param lastUpdatevalue - LastUpdate
	 */
	public final void setLastUpdate(String lastUpdatevalue)
	{
		lastUpdate	= lastUpdatevalue;
	}
	
	/**
	 * Kept as the string it was given; no date format is checked here.
	 */
	@XmlElement(name = "last_update")
	public final String getLastUpdate()
	{
		return lastUpdate;
	}
}
