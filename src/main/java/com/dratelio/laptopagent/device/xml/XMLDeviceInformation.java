package com.dratelio.laptopagent.device.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/* This is the defined class for the root Message object
 *  This is the structure that holds all the device information.
 */
@XmlRootElement(name="message")
public class XMLDeviceInformation 
{
	
	/**
	 * Null until set, so callers of getDeviceInfo must handle null.
	 */
	private ArrayList<XMLDevice> deviceInfo;
	
	public final ArrayList<XMLDevice> getDeviceInfo() 
	{
		return deviceInfo;
	}
	
	/**
	 * The wrapper annotations sit on the setter; JAXB accepts them on either accessor, giving
	 * <message><devices><device>.
	 */
	@XmlElementWrapper(name="devices")
    @XmlElement(name = "device")
	public final void setDeviceInfo(ArrayList<XMLDevice> deviceInformation) 
	{
		deviceInfo = deviceInformation;
	}
}
