package com.dratelio.util;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.ComGUID.ComGuidId;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.IXMLResponse;
import com.dratelio.laptopagent.xml.XMLGetHeaderMessage;
import com.dratelio.laptopagent.xml.XMLHeaderResponse;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLMessageResponse;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParam;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

/**
 * Utility functions that are so specific they don't apply to
 * a single class yet should be available to several other classes.
 * 
 * 
 */
public final class UtilityFunctions {
	
	public static enum ListCompareType { FIRST_SUBSET_OF_SECOND, EXACT_MATCH };
	
	// Delimitor used to split device URIs and pertinent types.
	private static String splitDelimitor = "/";
	
	private static Logger logger = Utility.getLogger(UtilityFunctions.class);
	
	/**
	 * The private constructor prevents instantiation. All members are static.
	 */
	private UtilityFunctions() { };
	
	/**
	 * Get the delimitor used in splitting.
	 * 
	 * @return the delimitor used in splitting.
	 */
	public static String getSplitDelmitor() {
		return splitDelimitor;
	}
	
	public static XMLMessage createResponse (String schemaVer, 
                              String sessionGUID, 
			       String responseTYPE, 
			       String xactionGUID,
			       String paramName,
			       String paramValue) {
		// If the ReSender Thread is attempting to send the xml document, send nothing.
		if ("ReSender".equals(Thread.currentThread().getName())) {
			return null;
		}
		
		XMLMessageResponse response = new XMLMessageResponse();
		response.setType(responseTYPE);
		response.setXactionGuid(xactionGUID);
	
		if(paramName != null && paramValue != null)
		{
			XMLParam param = new XMLParam();
			// An unrecognised paramName still attaches an empty XMLParam to the response. No param
			// is attached when either the name or the value is null.
			if ("reason".equals(paramName) == true) {
				param.setReason(paramValue);
			} else if ("session".equals(paramName) == true) {
				param.setSessionID(paramValue);
			} else if ("pertinent_type".equals(paramName) == true) {
				param.setPertinentType(paramValue);
			}
			response.setParams(param);
		}
			
		XMLMessage message = new XMLMessage();
		message.setHeaderResponse(response);
		message.setSchemaVersion(schemaVer);
		message.setSessionGuid(sessionGUID);
		
		return message;
			
	}
	
	public static String getDeviceSerialNumber(IXMLMessage message) {
		String deviceSerialNo = null;
		deviceSerialNo = getDeviceSerialNumberfromURI(message);
	
		// This fallback applies when the URI gives no serial. It uses the pertinent identifier of
		// the request notification, or failing that of the first response notification.
		if(deviceSerialNo == null) { 
			XMLMessageRequest request = message.getHeaderRequest();
			IXMLResponse response = message.getHeaderResponse();
			if (request != null && request.getXmlNotification() != null &&
								request.getXmlNotification().getHeader() != null){
				deviceSerialNo = request.getXmlNotification().getHeader().getPertinentIdentifier();
			} else if (response != null && response.getXmlNotification() != null &&
									   !response.getXmlNotification().isEmpty() &&
									   response.getXmlNotification().get(0) != null &&
									   response.getXmlNotification().get(0).getHeader() != null) {
				deviceSerialNo = message.getHeaderResponse().getXmlNotification().get(0).getHeader().getPertinentIdentifier();
			}
		}
	
	return deviceSerialNo;
	}
	
	public static String getDeviceSerialNumberfromURI(IXMLMessage message) {
		String deviceSerialNo = null;
		XMLParam params = null;
		
		
		if(message.getHeaderRequest() != null)
			params = message.getHeaderRequest().getXmlParam(); 
		else if(message.getHeaderResponse() != null)
			params = message.getHeaderResponse().getParams();
		
		if(params != null && (params.getDeviceuri() != null) ) {
			String deviceUri = params.getDeviceuri();
			if (deviceUri != null) {
				// Splits on a literal slash, the same value splitDelimitor holds, so serial and
				// type are read from the same URI layout.
				String[] uriParts = deviceUri.split("/");
				if (uriParts.length >= 2) {					
					deviceSerialNo = uriParts[1];
					int startIndex = 1;
					int endIndex = deviceSerialNo.length() - 1;
					// Drops the first and last character of the second slash-separated segment, so
					// a segment "xSN1y" gives "SN1". A segment of one character makes substring
					// throw, and a segment of two gives an empty string.
					deviceSerialNo = deviceSerialNo.substring(startIndex, endIndex);
				}
			}
		}
		
		return deviceSerialNo;
	}
	
	public static String getDeviceType(IXMLMessage message) {
		String deviceType = null;
		if(message == null)
			return deviceType;
		
		XMLParam params = null;
		if(message.getHeaderRequest() != null)
			params = message.getHeaderRequest().getXmlParam(); 
		else if(message.getHeaderResponse() != null)
			params = message.getHeaderResponse().getParams();
		
		if(params != null && params.getDeviceuri() != null) {
				String deviceUri = params.getDeviceuri();
				String[] uriParts = deviceUri.split(splitDelimitor);
				if (uriParts.length >= 2) {
					// The first segment with its outer characters stripped is taken as the type. A
					// URI with fewer than two segments gives null.
					deviceType = uriParts[0];
					int startIndex = 1;
					int endIndex = deviceType.length() - 1;
					deviceType = deviceType.substring(startIndex, endIndex);
				}
		}
		
		return deviceType;
	}
	
	public static String getPertinentType(IXMLMessage message){
		String pertinentType = null;
		XMLParam param = null;
		List<XMLNotification> xmlNotifications = null;	
		// The request's own notification header comes first. The XML param is only consulted when
		// that header gives null.
		if (message != null && (message.getHeaderRequest() != null)) {
			param = message.getHeaderRequest().getXmlParam();
			XMLNotification n = message.getHeaderRequest().getXmlNotification();
			if (n != null && n.getHeader() != null) {
				pertinentType = n.getHeader().getPertinentType();
			}
		} else if (message != null && (message.getHeaderResponse() != null)) {
			param = message.getHeaderResponse().getParams();
			xmlNotifications = message.getHeaderResponse().getXmlNotification();
		}
		/*1. Check at XML Param
		  2. Check at XMLNotifications. If there is more than 1, take the device type of the
		     first one combined with the upgrade package guid.
		  3. If null, then just return null.
		 */ 
		
		if (pertinentType == null && param != null) {
			pertinentType =  param.getPertinentType();
		}
			
		if (pertinentType == null && xmlNotifications != null) {
			// A single notification gives its pertinent type unchanged. An empty list leaves the
			// result null.
			int size = xmlNotifications.size(); 
			if (size > 1) {
				XMLNotification n = xmlNotifications.get(0);
				pertinentType = n.getHeader().getPertinentType();
				// set the pertinent type to be the upgrade package guid.
				int endIndex = pertinentType.indexOf( splitDelimitor );
				// The text up to and including the first delimiter is kept and the upgrade package
				// GUID is appended. For example "pump/abc" becomes "pump/" followed by the GUID. A
				// type with no delimiter gives the GUID alone.
				pertinentType = pertinentType.substring(0, endIndex + 1) + 
				ComGUID.getGUID(ComGuidId.DEVICE_UPGRADE_PACKAGE);				
			} else  if (size == 1){
				XMLNotification n = xmlNotifications.get(0);
				pertinentType = n.getHeader().getPertinentType();
			}
		}
		
		return pertinentType;
	}	
	
	public static String getDeviceTypeFromPertinentType(String pertinentType) {
		String deviceType = null;
		if(null != pertinentType)
		{
			String[] pertinentParts = pertinentType.split(UtilityFunctions.getSplitDelmitor());
			// String.split drops trailing empty parts. So "pump/" yields a single part and null is
			// returned.
			if(pertinentParts.length >= 2)
	    		deviceType = pertinentParts[0].trim();
		}
	    
	    return deviceType;
	}
	
	public static ComGuidId getTypeClassification(String pertinentType) {
		// UNKNOWN is returned for a null type or for one without at least two delimited parts.
		ComGuidId typeClassificationId = ComGuidId.UNKNOWN;	
		String typeClassification = null;
		
		if (null != pertinentType) {
	    	String[] pertinentParts = pertinentType.split(UtilityFunctions.getSplitDelmitor());
	    	if(pertinentParts.length >= 2) {
	    		typeClassification = pertinentParts[1].trim();
	    		typeClassificationId = ComGUID.getComGuidId(typeClassification);
	    	}
		}
		
	    return typeClassificationId;		
	}
	
	public static XMLGetHeaderMessage createHeaderResponse (String schemaVer, 
			String sessionGUID, 
			String responseTYPE, 
			String xactionGUID,
			String paramName,
			String paramValue) throws ParserConfigurationException, TransformerException {
		// If the ReSender Thread is attempting to send the xml document, send nothing.
		if (Thread.currentThread().getName().equals("ReSender") ) {
			return null;
		}
		
		XMLHeaderResponse response = new XMLHeaderResponse();
		response.setType(responseTYPE);
		response.setXactionGuid(xactionGUID);
		
		if(paramName != null && paramValue != null) {
			XMLParam param = new XMLParam();
			if (paramName.equals("session")) {
				param.setSessionID(paramValue);
			} else if (paramName.equals("reason")) {
				param.setReason(paramValue);
			} else if (paramName.equals("pertinent_type")) {
				param.setPertinentType(paramValue);
			}
			response.setParams(param);
		}
		
		XMLGetHeaderMessage message = new XMLGetHeaderMessage();
		message.setHeaderResponse(response);
		message.setSchemaVersion(schemaVer);
		message.setSessionGuid(sessionGUID);
		return message;
	}
	
	/**
	 * Compares two lists. Determines whether the first one is a subset of the second
	 * or whether both match exactly. Both lists must be of the same type.
	 * 
	 * @param firstList The first list to compare.
	 * @param secondList The second list to compare.
	 * @param typeCompare If type compare is \p FIRST_SUBSET_OF_SECOND, it means that the 
	 * 	function will check if \p firstList is a subset of \p secondList.  If \p typeCompare is 
	 * \p EXACT_MATCH it means that the two must be of equal size and every element of
	 * \p firstList must be found in \p secondList.
	 * 
	 * @return true - if the type compare given fullfills the above described conditions, 
	 * 	false otherwise.
	 */
	public static<T> boolean compareLists(List<T> firstList, List<T> secondList, ListCompareType typeCompare) {
		// Types are guaranteed to be the same based on the type definition. First order
		// of business, check if either list is null or empty.
		
		boolean result = true;
		T firstListElement, secondListElement;
		
		// if both lists are null then they are the same.
		if(null == firstList && null == secondList) {
			return result;
		} else if (null == firstList || null == secondList) {
			result = false;
			return result;
		} else if (firstList.isEmpty() && secondList.isEmpty()) {
			result = true;
			return result;
		} else if (firstList.isEmpty() || secondList.isEmpty()) {
			result = false;
			return result;
		}
		
		switch(typeCompare) {
			// Sizes are compared here first. Only lists of equal size fall through to the subset
			// loop below.
			case EXACT_MATCH: {
				if(firstList.size() != secondList.size()) {
					result = false;
					break;
				} else {
					// Flow to the case below is intentional!
				}
			}
			case FIRST_SUBSET_OF_SECOND: {
				result = true;
				boolean firstFoundInSecond = false;
				// Matching is by membership only and ignores counts. So [a, a] counts as a subset
				// of [a], and with EXACT_MATCH [a, a] against [a, b] returns true. Each element of
				// the first list is compared with equals against every element of the second,
				// costing size1 * size2 comparisons.
				for(Iterator<T> firstIt = firstList.iterator(); firstIt.hasNext(); ) {
					firstListElement = firstIt.next();
					
					firstFoundInSecond = false;
					for(Iterator<T> secondIt = secondList.iterator(); secondIt.hasNext(); ) {
						secondListElement = secondIt.next();
						if(firstListElement.equals(secondListElement)) {
							firstFoundInSecond = true;
							break;
						}
					}
					
					if(!firstFoundInSecond) {
						result = false;
						break;
					}
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * This function appends the given name to the end of the filename provided by inFile 
	 * and takes care of the file extension by spliting the file name on the first dot in the 
	 * file name.  If appendName is null then it uses the system's current time to 
	 * create a unique name.  This method also handles file names made of files with more 
	 * than 2 periods in the file name.
	 * 
	 * @param  inFile The file whose name should be modified.
	 * @param appendName The string you want appended to the filename.  If this is null then
	 * a name is contructed from the system time and date.
	 
	 * @return A String that represents the path and File name that you wanted appended.  
	 * If inFile is null this method returns null.
	 */
	public static String fileNameAppend(File inFile, String appendName) {
		
		if(null == inFile) {
			logger.error("input is null.");
			return null;
		}
		File destFile = null;
		String randomName = null;
		// Create a random file name.
		if(null == appendName) {
			Date date = new Date();
			// The pattern starts with a dash, so the timestamp stays separate from the base name.
			// It contains colons as well.
			SimpleDateFormat currentTime = new SimpleDateFormat("-MM-dd-yyyy-h:mm:ss:a");
			randomName = currentTime.format(date);
		} else {
			randomName = appendName;
		}
		// Get the parent directory IF it exists.
		String parentDir = inFile.getParent();
		String fileName = inFile.getName();
		
		// The name is split at the first dot only, so "a.tar.gz" with "X" becomes "aX.tar.gz". A
		// leading dot gives an empty base, so ".cfg" becomes "X.cfg".
		String []fileNameParts = fileName.split("\\.", 2);
		String fileNameNoExtension = null;
		String fileExtension = null;

		if(2 == fileNameParts.length ) {
			fileNameNoExtension = fileNameParts[0];
			fileExtension = fileNameParts[1];
			
			// Need to rebuild the file path and name.
			// Start with the path, if the parent directory exists.
			
			StringBuffer destFilePath = new StringBuffer();
			
			if(null != parentDir) {
				destFilePath.append(parentDir);
				destFilePath.append(File.separator);
			}
			
			// Now Add in the name portion - with the appended name.
			destFilePath.append(fileNameNoExtension);
			destFilePath.append(randomName);
			destFilePath.append(".");
			destFilePath.append(fileExtension);
			
			destFile = new File(destFilePath.toString());
			
			return destFile.getAbsolutePath();
		} else {
			// With no dot in the name, the appended text goes at the very end of the absolute
			// path.
			destFile = new File(inFile.getAbsolutePath() + randomName );
		}
		
		return destFile.getAbsolutePath();
	}
	
}
