/*
 * Processes software acknowledgements sent by the service, and cleans up downloaded files once
 * software is reported installed. updateSoftwareAck checks the session and loads the encrypted
 * device info file. It then lets sofwareAckSuccess put the acknowledged revision onto the matching
 * software component and writes the file back through updateDeviceInfo, answering OK or bad with a
 * reason. removeSoftwareAckFile runs separately: when the first reported software entry has status
 * installed, it marks delivery as delivered and purges extracted cache files. It then opens the
 * stored inbox message for the notification OID and deletes the downloaded files and their
 * unzipped cache copies, whose paths come from fileSplit.
 */
package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.purgeprocess.PurgeFunctions;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.device.XMLDeviceInformation;

import java.io.File;
import java.util.ArrayList;

/**
 * Send ACK notification .
 */
public class SoftwareAck {
	/**
	 * Shared by all instances; deletingFile uses it to look up the cached path for a component's
	 * URI.
	 */
	private static Caching caching = new Caching();

	/**
	 * This is to process the send notification Acknowledge request from
	 * service.
	 * 
	 * @param sofwareAckRequest
	 *            : Contains the software acknowledgement details
	 * @return response message.
	 */

	public final IXMLMessage updateSoftwareAck(final XMLMessage sofwareAckRequest) {
		File deviceInfoFile;
		String xactionGuid = null;
		// The session is checked first, so an invalid session yields a bad response without
		// touching the device info file. The file path is the configured current path joined with
		// the device info file name.
		if (EntityFactory.getSession().checkSession(sofwareAckRequest)) {

			deviceInfoFile = new File(EntityFactory.getConfProperties().getCurrentPath() + EntityFactory.getConfProperties().getDeviceInfo());

		} else {
			return UtilityFunctions.createResponse(sofwareAckRequest.getSchemaVersion(), sofwareAckRequest.getSessionGuid(), EntityFactory.getStringProperties().getBad(), sofwareAckRequest
					.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "User Session not valid");
		}

		// When the request names no device type, it is derived from the pertinent type instead.
		String deviceType = UtilityFunctions.getDeviceType(sofwareAckRequest);
		if (null == deviceType) {
			String pertinentType = UtilityFunctions.getPertinentType(sofwareAckRequest);
			deviceType = UtilityFunctions.getDeviceTypeFromPertinentType(pertinentType);
		}
		// The transaction GUID stays null when the request has no header, and the responses below
		// then carry a null GUID.
		if (null != sofwareAckRequest.getHeaderRequest()) {
			xactionGuid = sofwareAckRequest.getHeaderRequest().getXactionGuid();
		}
		// Three failures get their own reason: the file is missing, parsing yields no device list,
		// or the acknowledgement matched nothing.
		if (deviceInfoFile.exists()) {

			XMLDeviceInformation deviceInformation = EntityFactory.getDeviceParser().unmarshall(deviceInfoFile);

			if (null != deviceInformation && null != deviceInformation.getDeviceInfo()) {
				// sofwareAckSuccess writes the device info file back whenever the request carries
				// a software entry, even when it returns false.
				if (sofwareAckSuccess(sofwareAckRequest, deviceInformation)) {
					return UtilityFunctions.createResponse(sofwareAckRequest.getSchemaVersion(), sofwareAckRequest.getSessionGuid(), EntityFactory.getStringProperties().getOk(), xactionGuid,
							null, null);
				} else {
					return UtilityFunctions.createResponse(sofwareAckRequest.getSchemaVersion(), sofwareAckRequest.getSessionGuid(), EntityFactory.getStringProperties().getBad(), xactionGuid,
							EntityFactory.getStringProperties().getReason(), "Invalid request message");
				}
			} else {
				return UtilityFunctions.createResponse(sofwareAckRequest.getSchemaVersion(), sofwareAckRequest.getSessionGuid(), EntityFactory.getStringProperties().getBad(), xactionGuid,
						EntityFactory.getStringProperties().getReason(), "Device Info not found");
			}
		}

		return UtilityFunctions.createResponse(sofwareAckRequest.getSchemaVersion(), sofwareAckRequest.getSessionGuid(), EntityFactory.getStringProperties().getBad(), xactionGuid,
				EntityFactory.getStringProperties().getReason(), "Deviceinfo file not found");

	}

	/**
	 * This is to process the Send Acknowledge request from service.
	 * 
	 * @param sofwareAckRequest
	 *            : Contains the software acknowledgement details from service
	 * @param deviceInformation
	 *            : Contains the Complete Device Information
	 * @return true for Success Or False for Failure.
	 */

	private boolean sofwareAckSuccess(final XMLMessage sofwareAckRequest, final XMLDeviceInformation deviceInformation) {
		XMLParamComponent softwareAckObject = null;
		String deviceSerialNo = UtilityFunctions.getDeviceSerialNumber(sofwareAckRequest);
		String deviceType = UtilityFunctions.getDeviceType(sofwareAckRequest);
		ArrayList<XMLDevice> devices = new ArrayList<XMLDevice>();
		boolean returnValue = false;

		// Only the first entry of the notification's software list is used as the acknowledgement.
		// If the header, notification, body or list is missing or empty, the entry stays null,
		// nothing is matched or written, and false is returned.
		if (null != sofwareAckRequest && null != sofwareAckRequest.getHeaderRequest() && null != sofwareAckRequest.getHeaderRequest().getXmlNotification()
				&& null != sofwareAckRequest.getHeaderRequest().getXmlNotification().getBody() && null != sofwareAckRequest.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList()
				&& 0 != sofwareAckRequest.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().size()) {
			softwareAckObject = sofwareAckRequest.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().get(0);
		}
		if (null != softwareAckObject) {

			// Every device is copied into the new list in its original order. Only a device whose
			// pertinent identifier equals the request's serial number and whose type equals the
			// request's type has its software list rebuilt.
			for (XMLDevice pmd : deviceInformation.getDeviceInfo()) {
				if (null != pmd.getPertinentIdentifier() && pmd.getPertinentIdentifier().equals(deviceSerialNo) && pmd.getDeviceType().equals(deviceType)) {
					ArrayList<XMLParamComponent> xmlCoList = new ArrayList<XMLParamComponent>();

					if (null != pmd.getDeviceSoftwareList() && 0 < pmd.getDeviceSoftwareList().size()) {
						for (XMLParamComponent xoc : pmd.getDeviceSoftwareList()) {

							// A component matches when its type is "software" and its name equals
							// the acknowledged name, both ignoring case, and its part number is
							// exactly equal. Each match takes the acknowledged revision;
							// components that don't match are kept unchanged.
							if (xoc.getComponentType().equalsIgnoreCase("software") && xoc.getComponentName().equalsIgnoreCase(softwareAckObject.getComponentName())
									&& xoc.getPartNumber().equals(softwareAckObject.getPartNumber())) {

								returnValue = true;
								xoc.setSoftwareRevision(softwareAckObject.getSoftwareRevision());
							}
							xmlCoList.add(xoc);
						}
					} else {
						// A matching device with a null or empty software list counts as success,
						// and it is then given an empty list in place of a null one.
						returnValue = true;
					}

					pmd.setDeviceSoftwareList(xmlCoList);
				}

				devices.add(pmd);
			}
			deviceInformation.setDeviceInfo(devices);
			// The file is rewritten even when nothing matched. The parser also drops devices that
			// share a pertinent identifier, keeping the last such device in the first one's
			// position.
			updateDeviceInfo(deviceInformation);
		}

		return returnValue;
	}

	/**
	 * Description : This facilitates to check the notification OID from the
	 * service and returns the parsed status as string.
	 * 
	 * @param request
	 *            : The request containing the notification values
	 * @return String
	 */
	private String checkNotificationOID(final IXMLMessage request) {
		String oid = null;

		// Returns the notification OID only when the first software entry reports status
		// "installed" in any case. Before returning, it marks the request's delivery status as
		// delivered and purges extracted cache files, so calling it has side effects.
		if (null != request.getHeaderRequest() && null != request.getHeaderRequest().getXmlNotification() && null != request.getHeaderRequest().getXmlNotification().getBody()
				&& null != request.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList()
				&& 0 != request.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().size()
				&& null != request.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().get(0)
				&& null != request.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().get(0).getStatus()
				&& request.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().get(0).getStatus().equalsIgnoreCase("installed")) {
			oid = request.getHeaderRequest().getXmlNotification().getOid();
			EntityFactory.getOtherNotification().changeStatus(request,"delivery",MessageService.DeliveryStatus.DELIVERED.toString());
			PurgeFunctions.purgeCacheExtractedFiles(false);
			return oid;
		}
		return null;
	}

	/**
	 * Description : This facilitates to update the Device Info with the
	 * Provided inputs from the service.
	 * 
	 * @param deviceinfo
	 *            : The device info to be written
	 */

	public final void updateDeviceInfo(final XMLDeviceInformation deviceinfo) {
		// Uses the same path construction as updateSoftwareAck, so reads and writes address the
		// same encrypted file.
		File deviceInfoFile = new File(EntityFactory.getConfProperties().getCurrentPath() + EntityFactory.getConfProperties().getDeviceInfo());
		EntityFactory.getDeviceParser().writeDeviceInformationEncrypted(deviceInfoFile, deviceinfo);

	}

	/**
	 * This is to remove the downloaded software files once the software is
	 * reported as installed.
	 * 
	 * @param softwareAckRequest
	 *            : The software acknowledgement request
	 */
	public final void removeSoftwareAckFile(final IXMLMessage softwareAckRequest) {

		// Nothing happens unless the first reported software entry is installed and the
		// notification OID maps to an inbox file. That stored message, not the acknowledgement,
		// supplies the local paths to delete.
		if (null != softwareAckRequest.getHeaderRequest() && null != softwareAckRequest.getHeaderRequest().getXmlNotification()) {

			String notificationOID = checkNotificationOID(softwareAckRequest);

			if (notificationOID == null) {
				return;
			}
			String messageLocation = EntityFactory.getNotification().getInboxFileLocation(notificationOID);

			if (messageLocation == null) {
				return;
			}

			File file = new File(messageLocation);
			XMLMessage response = EntityFactory.getMessageProcesser().parseEncryptMessage(file);

			if (null != response.getHeaderResponse() && null != response.getHeaderResponse().getXmlNotification()) {
				boolean deleteComplete = false;
				XMLParamComponent component;
				for (XMLNotification notification : response.getHeaderResponse().getXmlNotification()) {
					if (deleteComplete) {
						break;
					}
					if (null != notification.getBody() && null != notification.getBody().getXMLParamSoftwareList()) {
						for (XMLParamComponent softwaresc : notification.getBody().getXMLParamSoftwareList()) {

							// Paths containing "Cipher" are skipped. Within each notification, the
							// inner loop stops after the first component whose local file existed,
							// and the outer loop moves on to the next notification.
							if (null != softwaresc.getLocalPath() && !softwaresc.getLocalPath().contains("Cipher")) {
								component = softwaresc;
								if (deletingFile(component))
									break;

							}
						}
					}
				}
			}
		}

	}

	public final StringBuffer fileSplit(final String unzipedFiled) {

		// Splits on the literal text "Cipher" and joins only the first two pieces. So
		// "dirCipherfile" gives "dirfile", "aCipherbCipherc" gives "ab", and a path without the
		// text is returned unchanged.
		StringBuffer sb = new StringBuffer();
		
		String delims = "Cipher";
		String[] unzipSplitFileName = unzipedFiled.split(delims);
		if(unzipSplitFileName[0] != null){
			sb.append(unzipSplitFileName[0]);
		}
		
		if(unzipSplitFileName.length > 1 && unzipSplitFileName[1] != null){
			sb.append(unzipSplitFileName[1]);
		}
		
		return sb;
	}

	/**
	 * Description : This facilitates to deleting the extracted and sort files .
	 * 
	 * @param component
	 *            : The software component whose files are deleted
	 * @return true if the local file existed and was deleted
	 */
	private boolean deletingFile(final XMLParamComponent component) {
		StringBuffer sb;
		File file = new File(component.getLocalPath());

		// Returns true whenever the local file existed, whatever the results of the delete calls;
		// that result stops the caller's inner loop.
		if (file.exists()) {
			file.delete();
			// The unzipped copy is found through the cache by component URI, and fileSplit strips
			// "Cipher" from that path before it is deleted if present.
			String unzipedFiled = caching.getCachedFilePath(component.getUri(), true);
			if (unzipedFiled != null) {
				sb = new StringBuffer();
				sb = fileSplit(unzipedFiled);
				File unzipfile = new File(sb.toString());
				if (unzipfile.exists()) {
					unzipfile.delete();
				}
			}
			return true;
		}

		return false;
	}

}
