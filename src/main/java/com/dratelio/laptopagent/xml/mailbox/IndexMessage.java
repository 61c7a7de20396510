/*
 * Describes one message entry in a mailbox index file, mapped by JAXB through annotated getters
 * and setters. The inbox and outbox indexes hold lists of these entries, so the element names here
 * fix the on-disk format. equals treats two entries as matching on path, status, delete status,
 * last delivery attempt date and attempt count. It leaves out the serial number, session, accessed
 * date, checksum and software status.
 */
package com.dratelio.laptopagent.xml.mailbox;

import javax.xml.bind.annotation.XmlElement;

/**
 * 
 * Used to write and parse the inbox index file.
 * 
 * Example:
 * 
 *  	<message>
 *			<filepath>../tmp/SN0001-1.0.1.1.2mz</filepath>
 *			<date>20151021152423</date>
 *			<status>NEW</status>
 *			<serialNumber>SN0001</serialNumber>
 *		</message>
 *
 */
public class IndexMessage 
{
	private String serialNumber; 
	private String filePath;
	private String sessionID;
	private String accessedDate;			// Last Accessed Date
	private String status;
	private String componentChecksum;
	private String deleteStatus; 			
	private String lastDeliveryAttemptDate;
	/**
	 * A primitive, so it reads as 0 when an index entry has no DeliveryAttempts element.
	 */
	private int deliveryAttempts;
	private String softwareStatus; 
	 
	
	@XmlElement(name="deletestatus")
	public final String getDeleteStatus() 
	{
		return deleteStatus;
	}

	public final void setDeleteStatus(String deleteStatusValue) 
	{
		this.deleteStatus = deleteStatusValue;
	}

	@XmlElement(name="serialNumber")
	public final String getSerialNumber() 
	{
		return serialNumber;
	}

	public final void setSerialNumber(String serialNumberValue) 
	{
		this.serialNumber = serialNumberValue;
	}

	@XmlElement(name="componentChecksum")
	public final String getComponentChecksum() 
	{
		return componentChecksum;
	}

	public final void setComponentChecksum(String componentChecksumValue) 
	{
		this.componentChecksum = componentChecksumValue;
	}

	@XmlElement(name="filepath")
	public final String getFilePath() 
	{
		return filePath;
	}
	
	public final void setFilePath(String path) 
	{
		this.filePath = path;
	}
	
	/**
	 * The field accessedDate is bound to the element name date, so any rename must still produce
	 * date in the XML.
	 */
	@XmlElement(name="date")
	public final String getAccessedDate() 
	{
		return accessedDate;	
	}
	
	public final void setAccessedDate(String date) 
	{
		this.accessedDate = date;
	}	
	
	@XmlElement(name="status")
	public final String getStatus() 
	{
		return status;
	}
	
	public final void setStatus(String statusValue) {
		this.status = statusValue;
	}
	
	/**
	 * Element names mix cases, such as LastDeliveryAttemptDate, DeliveryAttempts and SessionID.
	 * XML names are case-sensitive, so existing index files load only if these exact spellings
	 * stay.
	 */
	@XmlElement(name="LastDeliveryAttemptDate")
	public final String getLastDeliveryAttemptDate()
	{
		return lastDeliveryAttemptDate;
	}
	
	public final void setLastDeliveryAttemptDate(String lastDeliveryAttemptDateValue)
	{
		lastDeliveryAttemptDate = lastDeliveryAttemptDateValue;
	}
	
	@XmlElement(name="DeliveryAttempts")
	public final int getDeliveryAttempts() 
	{
		return deliveryAttempts;
	}

	public final void setDeliveryAttempts(int deliveryAttemptsValue)
	{
		deliveryAttempts = deliveryAttemptsValue;
	}
	
	@Override
	public final boolean equals(Object obj) 
	{
		// DO Reference compare first 
		if (this == obj)
		    return true;
		
		if (obj == null)
		   	return false;
	    
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// IndexMessage.
		if (getClass() != obj.getClass())
	    	return false;
		
		IndexMessage input = (IndexMessage)obj;
		
		// Do Null Pointer comparison 
		boolean filepathCompare = false;
		boolean statusCompare = false;
		boolean deleteStatusCompare = false;
		boolean lastDeliveryAttemptDateCompare = false;
		boolean deliveryAttemptsCompare = false;
		
		// The first pass handles nulls for each of the four string fields. Both null counts as a
		// match, one null ends with false, and both non-null is left for the value pass below.
		if(this.getFilePath() == null && input.getFilePath() == null) 
			filepathCompare = true;
		else if(this.getFilePath() == null || input.getFilePath() == null)
			return false;
		
		if(this.getStatus() == null && input.getStatus() == null) 
			statusCompare = true;
		else if(this.getStatus() == null || input.getStatus() == null)
			return false;
		
		if(this.getDeleteStatus() == null && input.getDeleteStatus() == null) 
			deleteStatusCompare = true;
		else if(this.getDeleteStatus() == null || input.getDeleteStatus() == null)
			return false;
		
		if(this.getLastDeliveryAttemptDate() == null && input.getLastDeliveryAttemptDate() == null) 
			lastDeliveryAttemptDateCompare = true;
		else if(this.getLastDeliveryAttemptDate() == null || input.getLastDeliveryAttemptDate() == null)
			return false;
		
		// Do Object value comparison
		if(!filepathCompare)
			filepathCompare = this.getFilePath().equals(input.getFilePath()) ? true : false;
		
		// Each value comparison runs only for pairs the null pass left unmatched, so equals is
		// never called on a null.
		if(!statusCompare)
			statusCompare = this.getStatus().equals(input.getStatus()) ? true : false;
		
		if(!deleteStatusCompare)
			deleteStatusCompare = this.getDeleteStatus().equals(input.getDeleteStatus()) ? true : false;
		
		if(!lastDeliveryAttemptDateCompare)
			lastDeliveryAttemptDateCompare = this.getLastDeliveryAttemptDate().equals(input.getLastDeliveryAttemptDate()) ? true : false;
		
		// Example: two entries alike in every string field but with 2 and 3 delivery attempts
		// leave this false, so the method returns false.
		if(this.getDeliveryAttempts() == input.getDeliveryAttempts()) 
			deliveryAttemptsCompare = true;
		
		if(filepathCompare && statusCompare && deleteStatusCompare && lastDeliveryAttemptDateCompare && deliveryAttemptsCompare)
			return true;
		
		return false;
	}
	
	@Override
	public final int hashCode() 
	{
	    // Returning the same constant for every instance keeps hashCode consistent with equals,
	    // whatever fields equals compares.
	    return 0;
	}

	@XmlElement(name="SessionID")
	public final String getSessionID() 
	{
		return sessionID;
	}

	public final void setSessionID(String sessionIDValue) 
	{
		this.sessionID = sessionIDValue;
	}
	
	@XmlElement(name="softwareStatus")
	public final String getSoftwareStatus() 
	{
		return softwareStatus;
	}

	public final void setSoftwareStatus(String softwareStatusValue) 
	{
		this.softwareStatus = softwareStatusValue;
	}
}
