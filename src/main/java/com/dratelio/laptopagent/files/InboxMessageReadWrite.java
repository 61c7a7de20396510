package com.dratelio.laptopagent.files;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.device.Notification;
import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.message.XMLMessageIndex;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLGetHeaderMessage;
import com.dratelio.laptopagent.xml.XMLHeaderMessageProcesser;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageProcesser;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;

/**
 * Helper class for read/write to inbox box
 * 
 */
public class InboxMessageReadWrite {
	/**
	 * Shared by every instance; all inbox paths are built under this configured directory.
	 */
	private static Logger logger = Utility.getLogger(InboxMessageReadWrite.class);
	private static final String MAIL_DIRECTORY = EntityFactory
			.getConfProperties().getMailDirectory();

	/**
	 * Check if the message has duplicate URI
	 * 
	 * @param serialNumber
	 *            Serial number of the device
	 * @param deviceType
	 *            {@link String} the device type
	 * @param xmlMessage
	 *            The XML Message to wrtie into inbox of the given type provided
	 *            in xmlMessage
	 * @return boolean returns true or after check.False if record is rejected
	 *         due to duplicate
	 */
	private boolean checkDeviceUpdateDuplicate(String serialNumber,
			String deviceType, IXMLMessage xmlMessage) {
		logger.debug("xmlMessage = " + xmlMessage);
		// The incoming message must carry params and at least one notification with one software
		// entry, because these are read before any null check.
		String checkSumValue = xmlMessage.getHeaderResponse().getParams()
				.getComponentChecksum();
		XMLParamComponent notification = xmlMessage.getHeaderResponse()
				.getXmlNotification().get(0).getBody().getXMLParamSoftwareList()
				.get(0);

		// Without a serial number or device type no inbox can be located, so the message is
		// treated as not a duplicate.
		if (serialNumber != null && deviceType != null) {
			String mailDirectory = MAIL_DIRECTORY + File.separator + deviceType
					+ File.separator + serialNumber + File.separator
					+ MessageService.BoxType.INBOX;
			XMLMessageProcesser decryptFile = new XMLMessageProcesser();
			File deviceInbox = new File(mailDirectory);
			XMLParamComponent oldNotification = null;
			if (deviceInbox.exists()) {
				// Every file in the device inbox is decrypted and parsed; only files whose first
				// notification has a non-empty software list take part in the comparison.
				File listOfFiles[] = deviceInbox.listFiles();
				for (File file : listOfFiles) {
					if (file.isFile()) {
						XMLMessage message = decryptFile.parseEncryptMessage(file);
						if (message != null
								&& message.getHeaderResponse() != null
								&& message.getHeaderResponse().getXmlNotification() != null
								&& message.getHeaderResponse().getXmlNotification().get(0) != null
								&& message.getHeaderResponse	()
										.getXmlNotification().get(0).getBody() != null
								&& message	.getHeaderResponse()
										.getXmlNotification().get(0).getBody()
										.getXMLParamSoftwareList() != null
								&& !message.getHeaderResponse()
										.getXmlNotification().get(0).getBody()
										.getXMLParamSoftwareList().isEmpty()) {
							oldNotification = message.getHeaderResponse()
									.getXmlNotification().get(0).getBody().getXMLParamSoftwareList()
									.get(0);
							// Two messages are duplicates when the first software entries of their
							// first notifications have the same non-null URI.
							if (oldNotification.getUri() != null
									&& notification.getUri() != null
									&& oldNotification.getUri().equals(notification.getUri())) {
								Notification notificationClaz = new Notification();
								String existingOID = message
										.getHeaderResponse()
										.getXmlNotification().get(0).getOid();
								// The overwritten file keeps the notification OID it already had.
								if (existingOID != null) {
									xmlMessage.getHeaderResponse()
											.getXmlNotification().get(0)
											.setOid(existingOID);
								}
								// The new message replaces the matching file in place instead of
								// adding a second file.
								writeInboxMessage(xmlMessage, file);
								XMLMessage changeStatusXML = notificationClaz
										.changeStatus(
												message.getHeaderResponse()
														.getXmlNotification()
														.get(0).getOid(),
												"delivery",
												MessageService.DeliveryStatus.UNDELIVERED
														.toString(),
												message.getSchemaVersion(),
												message.getSessionGuid(),
												UUID.randomUUID().toString(),
												checkSumValue);
								// An index entry is added only when the status change answers
								// "bad" with reason "No message in inbox"; otherwise the existing
								// entry is left as it is.
								if (changeStatusXML != null
										&& changeStatusXML.getHeaderResponse() != null
										&& changeStatusXML
												.getHeaderResponse().getType() != null
										&& "bad".equalsIgnoreCase(changeStatusXML
												.getHeaderResponse()
												.getType())
										&& changeStatusXML
												.getHeaderResponse().getParams() != null
										&& changeStatusXML.getHeaderResponse()
												.getParams().getReason() != null
										&& "No message in inbox"
												.equalsIgnoreCase(changeStatusXML
														.getHeaderResponse()
														.getParams()
														.getReason())) {
									writeInboxMessage(serialNumber,
											(XMLMessage) xmlMessage, file);
								}
								// False tells the caller that the message went into an existing
								// file and needs no new one.
								return false;
							}
						}
					}
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Writes the given message to the File file provided
	 * 
	 * @param xmlMessage
	 *            The XML Message to wrtie into inbox
	 * @param destFile
	 *            The file to which the message should be written to
	 */
	public final void writeInboxMessage(IXMLMessage xmlMessage, File destFile) {
		logger.debug("xmlMessage = " + xmlMessage);
		// Only these two message types are written; for any other type the file is left untouched.
		if (xmlMessage instanceof XMLMessage) {
			FileIO.writeFile(
					CryptoFunctions.encrypt(EntityFactory.getMessageProcesser()
							.marshallToString((XMLMessage) xmlMessage)),
					destFile.getAbsolutePath());
		} else if (xmlMessage instanceof XMLGetHeaderMessage) {
			FileIO.writeFile(
					CryptoFunctions
							.encrypt(XMLHeaderMessageProcesser
									.marshallToString((XMLGetHeaderMessage) xmlMessage)),
					destFile.getAbsolutePath());
		}
	}

	/**
	 * Writes the given message to the File file provided
	 * 
	 * @param serialNumber
	 *            Serial number of the device
	 * @param xmlMessage
	 *            The XML Message to write into inbox
	 * @param destFile
	 *            The file to which the message should be written to
	 */
	public final boolean writeInboxMessage(String serialNumber,
			XMLMessage xmlMessage, File destFile) {
		logger.debug("writeInboxMessage(): xmlMessage = " + xmlMessage);
		// A new index entry always starts as undelivered and undeleted.
		IndexMessage newMsg = new IndexMessage();
		newMsg.setSerialNumber(serialNumber);
		newMsg.setComponentChecksum(xmlMessage.getHeaderResponse().getParams()
				.getComponentChecksum());
		newMsg.setFilePath(destFile.getAbsolutePath());
		newMsg.setSessionID(xmlMessage.getSessionGuid());
		String currentDate = (new Date()).toString();
		newMsg.setAccessedDate(currentDate);
		newMsg.setLastDeliveryAttemptDate(EntityFactory.getStringProperties()
				.getDateFormatForMilliSeconds().format(new Date()));
		newMsg.setStatus(MessageService.DeliveryStatus.UNDELIVERED.toString());
		newMsg.setDeleteStatus(MessageService.DeleteStatus.UNDELETED.toString());

		// The status is read only when the first notification has a body and at least one
		// software entry.
		if (xmlMessage.getHeaderResponse() != null
				&& xmlMessage.getHeaderResponse().getXmlNotification() != null
				&& !xmlMessage.getHeaderResponse().getXmlNotification().isEmpty()
				&& xmlMessage.getHeaderResponse().getXmlNotification().get(0).getBody() != null
				&& xmlMessage.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList() != null
				&& !xmlMessage.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().isEmpty()) {
			newMsg.setSoftwareStatus(xmlMessage.getHeaderResponse()
					.getXmlNotification().get(0).getBody().getXMLParamSoftwareList()
					.get(0).getSoftwareStatus());
		}
		XMLMessageIndex.addToMailboxInboxIndex(newMsg);
		return true;
	}

	/**
	 * Write the Given Message to the file provided by the path.
	 * 
	 * @param serialNumber
	 *            Serial number of the device
	 * @param xmlMessage
	 *            the Xml Mesage
	 * @return the created File name
	 */
	public final String writeToInbox(String serialNumber,
			IXMLMessage xmlMessage, boolean waitFor) {
		logger.debug("writeToInbox(): xmlMessage = " + xmlMessage);
		// The file name is the bit pattern of a random double in hex, e.g. 0.5 gives
		// "3fe0000000000000".
		String genFileName = Long.toHexString(Double
				.doubleToLongBits(Math.random()));
		logger.debug("genFileName = " + genFileName);
		// Null means nothing was written.
		if (writeToInbox(genFileName, serialNumber, xmlMessage, waitFor)) {
			return genFileName;
		} else {
			return null;
		}
	}

	/**
	 * Write the Given Message to the file provided by the path.
	 * 
	 * @param serialNumber
	 *            Serial number of the device
	 * @param xmlMessage
	 *            the Xml Mesage
	 * @return true if messages are written to the inbox successfully
	 */
	private boolean writeToInbox(String genFileName, String serialNumber,
			IXMLMessage xmlMessage, boolean waitFor) {
		logger.debug("writeToInbox(): xmlMessage = " + xmlMessage);
		String deviceType = UtilityFunctions
				.getDeviceTypeFromURIorPertinentType(xmlMessage);

		String destDir;
		// Layout is mail directory, then device type if known, then serial number, then the inbox
		// folder.
		if (serialNumber != null) {
			String devType = "";
			if (deviceType != null) {
				devType = deviceType + File.separator;
			}
			destDir = MAIL_DIRECTORY + File.separator + devType
					+ serialNumber + File.separator
					+ MessageService.BoxType.INBOX;
		} else {
			destDir = MAIL_DIRECTORY + File.separator
					+ MessageService.BoxType.INBOX;
		}
		logger.debug("destDir = " + destDir);

		File destFile = null;
		// Nothing is written and false is returned when the mail directory or the serial number is
		// empty.
		if (!MAIL_DIRECTORY.isEmpty() && serialNumber != null
				&& !serialNumber.isEmpty()) {
			boolean exist = new File(destDir).exists();
			if (!exist) {
				// create mailbox here
				EntityFactory.getOutboxMsgRW().setMailBox(destDir);
			}

			if (xmlMessage != null && xmlMessage.getHeaderResponse() != null) {
				// The generated name plus the configured extension becomes the message file.
				destFile = new File(destDir + File.separator + genFileName
						+ EntityFactory.getConfProperties()
								.getMailDirectoryFileExt());
				XMLParam param = xmlMessage.getHeaderResponse().getParams();
				// Missing params are replaced by new ones that carry the generated name as
				// notification OID.
				if (param == null) {
					param = new XMLParam();
					param.setNotificationOid(genFileName);
					xmlMessage.getHeaderResponse().setParams(param);
				}
				if ("notifications".equals(xmlMessage.getHeaderResponse()
						.getType())) {
					XMLParamComponent software = null;
					if (xmlMessage.getHeaderResponse().getXmlNotification().get(0).getBody() != null 
							&& xmlMessage.getHeaderResponse().getXmlNotification().get(0).getBody()
								.getXMLParamSoftwareList() != null
							&& xmlMessage.getHeaderResponse().getXmlNotification().get(0).getBody()
								.getXMLParamSoftwareList().size() > 0) {
						// The first notification gets the file name as its OID, so the OID and the
						// file name match.
						xmlMessage.getHeaderResponse().getXmlNotification().get(0)
								.setOid(genFileName);
						software = xmlMessage.getHeaderResponse()
								.getXmlNotification().get(0).getBody()
								.getXMLParamSoftwareList().get(0);
						String uri = software.getUri();
						// The encoded URI is used for the cache lookup; if encoding fails, the raw
						// URI is used.
						try {
							uri = URIUtil.encodeQuery(uri);
						} catch (URIException e) {
							logger.debug(e.getMessage());
						}
						Caching cacheFile = new Caching();
						String cachePath = cacheFile.getCachedFilePath(uri, false);
						if (cachePath == null) {
							// A duplicate has already been written over the file it matches,
							// which then waits for the downloads in its place.
							boolean duplicate = !EntityFactory.getInboxMessageService()
									.checkDeviceUpdateDuplicate(serialNumber, deviceType, xmlMessage);
							if (duplicate) {
								destFile = new File(destDir + File.separator
										+ xmlMessage.getHeaderResponse().getXmlNotification().get(0).getOid()
										+ EntityFactory.getConfProperties().getMailDirectoryFileExt());
							}
							// check if it is null ,then and then we will
							// download
							List<XMLNotification> notificationList = xmlMessage.getHeaderResponse().getXmlNotification();
							for (XMLNotification notification : notificationList) {
								if (notification.getBody() == null
										|| notification.getBody().getXMLParamSoftwareList() == null) {
									continue;
								}
								List<XMLParamComponent> softwareList = notification.getBody().getXMLParamSoftwareList();

								for (XMLParamComponent softwareComponent : softwareList) {
									// The size is parsed as a double and truncated, so "1024.0"
									// gives 1024; a non-numeric size throws NumberFormatException.
									if (softwareComponent.getUri() != null && softwareComponent.getFilesize() != null) {
										EntityFactory.getDownloadManager().addDownload(
												softwareComponent.getUri(),
												(long) Double.parseDouble(softwareComponent.getFilesize()),
												softwareComponent.getMd5(),
												softwareComponent.getExpiration(),
												softwareComponent.getStatus(),
												destFile.getAbsolutePath(),
												deviceType);
									}
								}
							}
							if (duplicate) {
								return true;
							}
						} else {
							xmlMessage.getHeaderResponse()
									.getXmlNotification().get(0).getBody()
									.getXMLParamSoftwareList().get(0)
									.setLocalPath(cachePath);
							logger.debug("Component Already Available in Cache for URI - "
									+ uri);
						}
						// With a cached file this runs after the local path is set. When a
						// duplicate is found, its file has already been overwritten, so the
						// method returns without writing a new file.
						if (cachePath != null && !EntityFactory.getInboxMessageService()
								.checkDeviceUpdateDuplicate(serialNumber,
										deviceType, xmlMessage)) {
							return true;
						}
					}
				}
			} else if (xmlMessage != null
					&& xmlMessage.getHeaderRequest() != null) {
				// Header requests always go to one fixed device info file, which replaces any
				// earlier one.
				destFile = new File(destDir
						+ File.separator
						+ EntityFactory.getStringProperties()
								.getDeviceInfoFile());
			}

			if (xmlMessage != null)
				EntityFactory.getInboxMessageService().writeInboxMessage(
						xmlMessage, destFile);

			// Header requests are written but get no inbox index entry.
			if (xmlMessage != null && xmlMessage.getHeaderRequest() != null) {
				return true;
			} else if (xmlMessage != null) {
				// A header response must be an XMLMessage here, or the cast fails.
				return EntityFactory.getInboxMessageService()
						.writeInboxMessage(serialNumber, (XMLMessage) xmlMessage,
								destFile);
			}
		}
		return false;
	}

}
