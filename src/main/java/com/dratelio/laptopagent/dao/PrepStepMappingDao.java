package com.dratelio.laptopagent.dao;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.xml.prepstep.XmlClient;
import com.dratelio.laptopagent.xml.prepstep.XmlClientList;
import com.dratelio.laptopagent.xml.prepstep.XmlCot;
import com.dratelio.laptopagent.xml.prepstep.XmlDeviceType;

import org.apache.log4j.Logger;

/**
 * Data access object of the device type to cot mapping.
 */
public class PrepStepMappingDao {
	
	/**
	 * Logger from log4j.
	 */
	private static final Logger logger = Utility.getLogger(PrepStepMappingDao.class);

	/**
	 * xmlClientList, shared by every instance: PrepStep loads it, Caching reads it.
	 */
	private static XmlClientList clientList;
	
	/**
	 * get matching cots file name by device type.
	 * 
	 * @param deviceType deviceType
	 * @return return matching cot file name
	 */
	public String findCotNameByDeviceType(final String deviceType) {
		
		// Null or empty input, or no mapping loaded yet, returns "", the same result as no match,
		// so callers never receive null.
		if(deviceType == null || deviceType.isEmpty() || clientList == null){
			logger.debug("can't find DeviceType[" + deviceType + "]'s cot");
			return "";
		}
		
		for(XmlClient client : clientList.getClient()) {
			for(XmlCot cot : client.getCot()) {
				for(XmlDeviceType dt : cot.getDeviceType()) {
					// The first match in client, cot, device-type order wins, so a device type
					// listed under several cots resolves to the earliest one.
					if(deviceType.equals(dt.getName())){
						logger.debug("DeviceType[" + deviceType + "]'s cot is {" + cot.getName() + "}");
						return cot.getName();
					}
				}
			}
		}
		
		logger.debug("can't find DeviceType[" + deviceType + "]'s cot");
		return "";
	}
	
	/**
	 * replace all device with xmlClientList.
	 * 
	 * @param xmlClientList xmlClientList
	 */
	public void replaceAllDevices(final XmlClientList xmlClientList) {
		// The given list itself is stored and replaces any earlier one.
		clientList = xmlClientList;
	}
	
	
}
