/*
 * Dispatches a posted notification by the classification of its pertinent type, passing it to a
 * handler from EntityFactory or to the message store, or building a reply locally, and returns
 * whatever response that path produced. For the software, firmware and hardware kinds it first
 * restamps the first software entry with the current local time and zone. It then either records a
 * client-upgrade audit entry or stores the message, and removes the pending acknowledgement file
 * on success. Device-stat posts are followed by rewriting the matching device's component checksum
 * in the device-info file.
 */
package com.dratelio.laptopagent.device;

import com.dratelio.agent.handler.common.SyncDeviceConfigHandler;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.utility.MessageGenerator;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.device.XMLDeviceInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Handles device-related messages.
 */
public class PostNotification {
	
	/**
	 * Shared by the storeMessage calls in several branches; clientSoftwareAuditlog creates its own
	 * MessageService instead.
	 */
	private MessageService messageService = new MessageService();
	
	private static Logger logger;
	static {
        logger = Utility.getLogger(PostNotification.class);
	}
	/**
	 * Handles device-related messages.
	 * 
	 * @param postMessage the input message.
	 * @return XMLMessage the output response message.
	 */
	public final XMLMessage postNotification(IXMLMessage postMessage) {
		// Left null by any branch that never assigns it, such as the default branch or a log
		// request whose handler throws, so callers can receive null.
		IXMLMessage response = null;
		// Get the PertinentType value from the xml message return string. 
		String pertinentType = UtilityFunctions.getPertinentType(postMessage);

		// Classify the PertinentType into a ComGuidId constant
		com.dratelio.laptopagent.xml.ComGUID.ComGuidId classificationId = UtilityFunctions
				.getTypeClassification(pertinentType); 
		// Switch on the enumeration constant
		switch (classificationId) {
		case DEVICE_INFO:
			String deviceType = UtilityFunctions.getDeviceTypeFromPertinentType(pertinentType);
			// Only a device type equal to the VLLS10 GUID, ignoring case, has its software list
			// trimmed before updateDeviceInfo; every other type is passed unchanged.
			if (ComGUID.getGUID(ComGUID.ComGuidId.VLLS10).equalsIgnoreCase(deviceType)){
				IXMLMessage postMessageVlex = remvoeSoftwareForVlex(postMessage);
				response = EntityFactory.getIdentification().updateDeviceInfo(postMessageVlex);
			}else{
				response = EntityFactory.getIdentification().updateDeviceInfo(postMessage);
			}
			break;
			
		case SYSTEMWIDE_NOTIFICATION:
			response = messageService.storeMessage(postMessage);
			break;
			
		case DEVICE_STAT:
			response = EntityFactory.getStatDevice().statDeviceInfo(postMessage);
			// The checksum is read from the stat response header, so this call must follow
			// statDeviceInfo.
			updateChecksumInDeviceinfo((XMLMessage) response);
			
			break;
		case DEVICE_RAW_LOG:
		case DEVICE_DECODED_LOG:
			try {
				response = EntityFactory.getServiceLog().getMessage(postMessage);
			} catch (Exception e) {
				// The failure is only logged, and the null response is returned.
				logger.error(e.getMessage());
				logger.debug("", e);
			}
			break;
		case DEVICE_UPGRADE_PACKAGE:
		case DEVICE_FIRMWARE:
		case DEVICE_HARDWARE:
		case DEVICE_SOFTWARE_DOWNLOAD_ACK:
		case DEVICE_FIRMWARE_DOWNLOAD_ACK:
			// This flag selects between the audit path and the store path, and it later decides
			// whether the acknowledgement file is removed.
			boolean clientUpdate = false;
			IXMLMessage updatedpostMessage = updateTimeZone(postMessage);
			// A true result means the serial number does not resolve to a known device type, and
			// the audit step is then skipped. Otherwise clientSoftwareAuditlog returns true, which
			// skips the store below.
			if(!checkSerialAndDeviceTypeSame(updatedpostMessage)){
				clientUpdate = clientSoftwareAuditlog(updatedpostMessage);
			}
			if(!clientUpdate){
				response = messageService.storeMessage(updatedpostMessage);
			}
			if(null == response && !clientUpdate){
				// updateTimeZone edits postMessage in place and returns the same object, so the
				// acknowledgement here already carries the new timestamp.
				response = EntityFactory.getSoftwareAck().updateSoftwareAck((XMLMessage) postMessage);
			}			
			// The acknowledgement file goes away after a client update, or when the reply header
			// type equals the configured OK string.
			if(clientUpdate || (null != response && EntityFactory.getStringProperties().getOk()
										  .equals(response.getHeaderResponse().getType()))){
				EntityFactory.getSoftwareAck().removeSoftwareAckFile(postMessage);
			}
			if(clientUpdate){
				// After a client update, any earlier response is replaced by a plain OK reply
				// built from the request's schema version, session GUID and transaction GUID.
				response = UtilityFunctions.createResponse(postMessage.getSchemaVersion(), 
						   								   postMessage.getSessionGuid(),
						   								   EntityFactory.getStringProperties().getOk(),
						   								   postMessage.getHeaderRequest().getXactionGuid(), null, null);
			}
			break;
		case APPLICATION_CLIENT_INFO:
			// In disconnected mode nothing is stored, and a BAD reply with a reason parameter is
			// returned instead.
			if (AgentStatus.getServerStatus().equals(AgentStatus.Server.disconnected.toString())) {
				response = UtilityFunctions.createResponse(postMessage.getSchemaVersion(),
						                                   postMessage.getSessionGuid(),
						                                   EntityFactory.getStringProperties().getBad(),
		                                                   postMessage.getHeaderRequest().getXactionGuid(),
		                                                   "reason",
		                                                   "agent is running in disconnected mode.");
			}else{
				response = messageService.storeMessage(postMessage);
				String perType = UtilityFunctions.getPertinentType(postMessage);
				perType = UtilityFunctions.getDeviceTypeFromPertinentType(perType);
				// An OK reply is made up only when the store returned null and the device type is
				// known and is not ADMINISTRATIVE_AGENT. For ADMINISTRATIVE_AGENT the null
				// response is returned.
				if (null == response && null != perType && !perType.equals("ADMINISTRATIVE_AGENT")) {
					response = UtilityFunctions.createResponse(postMessage.getSchemaVersion(),
							                                   postMessage.getSessionGuid(),
							                                   EntityFactory.getStringProperties().getOk(),
							                                   postMessage.getHeaderRequest().getXactionGuid(), null, null);
				}
			}
			break;
		case SERVICE_MANUAL :
		case RELEASE_NOTES :
		case USER_GUIDE :
		case OTHER :
			response = EntityFactory.getOtherNotification().openDocument(postMessage);
			break;
		case MATCH_SYS_CONFIG:
			response = EntityFactory.getIdentification().getMatchedSysCfg(postMessage);
			break;
		case SYNC_DEVICE_CONFIG:
			response = SyncDeviceConfigHandler.getInstance().handleMessage((XMLMessage) postMessage);
			break;
		case DEVICE_FEATURE_ENTITLE_ACK:
			// The message is stored only while the server status is connected. In any other state
			// the response stays null, and the next block turns that into a BAD reply.
			if (AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString())) {
				response = messageService.storeMessage(postMessage);
			}
			if (null == response) {
				response = UtilityFunctions.createResponse(postMessage.getSchemaVersion(),
						                                   postMessage.getSessionGuid(),
						                                   EntityFactory.getStringProperties().getBad(),
                                                           postMessage.getHeaderRequest().getXactionGuid(),
                                                           "reason",
                                                           "Cannot entitle the feature.");
			}
			break;
		// Classifications with no case leave the response null.
		default:
		}
		return (XMLMessage) response;
	}
	
	/**
	 * This methods removes multiple software list tags in messages which are coming from 
	 * device especially for VLEX
	 * @param postMessage message 
	 * @return postMessage
	 */
	private IXMLMessage remvoeSoftwareForVlex(IXMLMessage postMessage) {
		// Keeps the first entry whose component type is "software", ignoring case, and every
		// non-software entry, in their original order. For example, [software A, firmware B,
		// software C] becomes [A, B].
		if(null != postMessage 
		   && null != postMessage.getHeaderRequest() && null != postMessage.getHeaderRequest().getXmlNotification()
		   && null != postMessage.getHeaderRequest().getXmlNotification().getBody()
		   && null != postMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList()
		   && postMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().size()>0) {
			List<XMLParamComponent> list = postMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList();
			List<XMLParamComponent> removedList = new ArrayList<XMLParamComponent>();
			int count  =0;
			for(XMLParamComponent component : list) {
				if("software".equalsIgnoreCase(component.getComponentType())) {
					if(0 == count){
						removedList.add(component);						
					}
					count++;
				}else{
					removedList.add(component);
				}
			}
			// The list returned by the getter is cleared and refilled in place, so the caller's
			// message object itself changes and is returned.
			postMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().clear();
			postMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().addAll(removedList);
		}
		return postMessage;
	}

	/**
	 * The audit message is stored only when the software list is non-empty and the status of its
	 * first entry is "installed", ignoring case, but true is returned either way.
	 */
	private boolean clientSoftwareAuditlog(IXMLMessage updatedpostMessage) {
		// Expects the header request, notification, body and software list to be present, because
		// none of them is null-checked here.
		List<XMLParamComponent> softwareList = updatedpostMessage.getHeaderRequest().getXmlNotification().
				         getBody().getXMLParamSoftwareList();
		if(!softwareList.isEmpty() && "installed".equalsIgnoreCase(softwareList.get(0).getStatus())){
			String deviceType = UtilityFunctions.
					            getDeviceTypeFromPertinentType(updatedpostMessage.getHeaderRequest().getXmlNotification()
					            		                                         .getHeader().getPertinentType());
			// The device URI has the form "{type}/{serial}", with both values taken from the
			// message.
			String deviceURI = "{" + deviceType +"}" + "/"+ "{" + UtilityFunctions.getDeviceSerialNumber(updatedpostMessage) + "}" ;
			MessageService service = new MessageService();
			// The whole software list goes into a "clientupgrade" request marked "upgraded".
			XMLMessage auditLogMessage = MessageGenerator.generateRequest("clientupgrade", null, deviceURI, null, 
					updatedpostMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList(),
					"upgraded");
			// Copying the session GUID ties the audit entry to the session of the posting client.
			auditLogMessage.setSessionGuid(updatedpostMessage.getSessionGuid());
			service.storeMessage(auditLogMessage);
		}
		return true;
	}

	/**
	 * The first software entry is changed only when it already has a timestamp. That timestamp is
	 * replaced with Date.toString of the current time, and the zone is set to the JVM default zone
	 * ID. The message is edited in place.
	 */
	private IXMLMessage updateTimeZone(IXMLMessage postMessage) {
		if(null != postMessage && null != postMessage.getHeaderRequest() &&
				   null != postMessage.getHeaderRequest().getXmlNotification() &&
				   null != postMessage.getHeaderRequest().getXmlNotification().getBody() &&
				   null != postMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList() &&
				   postMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().size()>0 &&
				   null!=postMessage.getHeaderRequest().getXmlNotification().
				   			getBody().getXMLParamSoftwareList().get(0).getTimestamp()){
					
			postMessage.getHeaderRequest().getXmlNotification().
					getBody().getXMLParamSoftwareList().get(0).setTimestamp(Calendar.getInstance().getTime().toString());
			postMessage.getHeaderRequest().getXmlNotification().
					getBody().getXMLParamSoftwareList().get(0).setTimeZone(TimeZone.getDefault().getID());
				
		}
		return postMessage;
	}
	
	/**
	 * Returns true when the device serial number of the message does not resolve to a known device type.
	 */
	public final boolean checkSerialAndDeviceTypeSame(IXMLMessage message){
		// This variable holds the device serial number, which is mapped through getGuidName to a
		// ComGuidId and then to its GUID.
		String pertinentTypeFrom = UtilityFunctions.getDeviceSerialNumber(message);
		String deviceTypeExists = ComGUID.getGUID(ComGUID.ComGuidId.getGuidName(pertinentTypeFrom));
		// A null GUID or "UNKNOWN", with case ignored, both count as an unknown device type.
		if(null == deviceTypeExists || deviceTypeExists.equalsIgnoreCase("UNKNOWN")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * This method updates the checksum in the deviceinfo after posting stat message successfully.
	 * @param response
	 */
	private void updateChecksumInDeviceinfo(XMLMessage response) {
		// The two configured values are joined with no separator added, so any separator has to be
		// part of the values themselves.
		File deviceInfoFile = new File(EntityFactory.getConfProperties().getCurrentPath()
				+ EntityFactory.getConfProperties().getDeviceInfo());
		ArrayList<XMLDevice> updatedList = new ArrayList<XMLDevice>();
		String deviceSerialNo = UtilityFunctions.getDeviceSerialNumber(response);
		String deviceType = UtilityFunctions.getDeviceType(response);
		// When the response does not name a device type, it is derived from the pertinent type
		// instead.
		if (deviceType == null){
			String pertinentType = UtilityFunctions.getPertinentType(response);
			deviceType = UtilityFunctions.getDeviceTypeFromPertinentType(pertinentType);
		}
		XMLDeviceInformation deviceInfo = null;
		// If the device-info file does not exist, nothing is written.
		if (deviceInfoFile.exists()) {
			deviceInfo = EntityFactory.getDeviceParser().unmarshall(deviceInfoFile);
			if(deviceInfo != null && deviceInfo.getDeviceInfo() != null){
			// Every device is copied into updatedList, and only a device whose serial number and
			// type both match gets the new checksum.
			for(XMLDevice device : deviceInfo.getDeviceInfo()){
				if((null != device.getPertinentIdentifier() && device.getPertinentIdentifier().equals(deviceSerialNo)) &&
						device.getDeviceType().equals(deviceType)){
					device.setComponentChecksum(response.getHeaderResponse().getParams().getComponentChecksum());
					updatedList.add(device);
				}
				else{
					updatedList.add(device);
				}
			}
			deviceInfo.setDeviceInfo(updatedList);
			// The whole rebuilt list is written back, including devices that did not change.
			EntityFactory.getSoftwareAck().updateDeviceInfo(deviceInfo);
		}
		}
		
	}
}
