/*
 * Handles notification requests against the local inbox index (delete, undelete, expunge, update)
 * and opens a document attached to a notification. The delete, undelete, update and expunge
 * handlers first offer the message to MessageService.storeMessage and return its reply when it is
 * non-null. Otherwise validateMessageFormat checks the request type and session, and the handler
 * reads the inbox index through EntityFactory, writes back a rebuilt index and answers with
 * UtilityFunctions.createResponse. openDocument checks the encrypted file's size and md5, decrypts
 * and unzips it, requires a .pdf result and refreshes that file's date in the cache index.
 * getCurrentTimeBasedOnGMT fetches a remote time and formats it in the local zone.
 */
package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.download.Download;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageResponse;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.XMLTimeZone;
import com.dratelio.laptopagent.xml.download.XMLCacheFile;
import com.dratelio.laptopagent.xml.download.XMLCacheMessage;
import com.dratelio.laptopagent.xml.mailbox.InboxIndex;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Keeps only a MessageService and a logger as fields; the inbox index, cache index, session and
 * string properties are all reached through EntityFactory on each call.
 */
public class Notification {

	/**
	 * MessageService object
	 */
	private MessageService messageService = null;

	/**
	 * Logger Object
	 */
	private static Logger logger = Utility.getLogger(Notification.class);  
	
	/**
	 * Default Constructor
	 */
	public Notification() {
		// Each Notification instance gets its own MessageService, which every request handler
		// except openDocument consults first.
		messageService = new MessageService();
	}

	/**
	 * Marks a notification DELETED in the inbox index; the request type must equal
	 * "deletenotification" exactly, and the entry stays on disk until expunged.
	 */
	public final XMLMessage deleteNotification(IXMLMessage deleteMessage) {
		
		// A non-null reply from storeMessage ends the handler at once, so validation and the inbox
		// change happen only when it returns null.
		IXMLMessage responseFromServer = messageService.storeMessage(deleteMessage);
		if (responseFromServer != null) {
			return (XMLMessage) responseFromServer;
		}
		if (!validateMessageFormat(deleteMessage, "deletenotification")) {
			return UtilityFunctions.createResponse(deleteMessage.getSchemaVersion(), deleteMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), deleteMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "Request was not appropriate");
		}
		return changeStatus(deleteMessage, "delete",
				MessageService.DeleteStatus.DELETED.toString());
	}

	/**
	 * Requires the type "updatenotification" and a valid session before answering.
	 */
	public final XMLMessage updateNotification(IXMLMessage updateMessage) {
		
		IXMLMessage responseFromServer = messageService.storeMessage(updateMessage);
		if (responseFromServer != null) {
			return (XMLMessage) responseFromServer;
		}
		if (!validateMessageFormat(updateMessage, "updatenotification")) {
			return UtilityFunctions.createResponse(updateMessage.getSchemaVersion(), updateMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), updateMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "Request was not appropriate");
		}
		return UtilityFunctions.createResponse(updateMessage.getSchemaVersion(), updateMessage.getSessionGuid(),
				EntityFactory.getStringProperties().getBad(), updateMessage.getHeaderRequest().getXactionGuid(),
				EntityFactory.getStringProperties().getReason(), EntityFactory.getStringProperties().getDeviceInfoNotFound());
	}

	/**
	 * Reverses a delete by setting the entry's delete status to UNDELETED; the type must equal
	 * "undeletenotification".
	 */
	public final XMLMessage undeleteNotification(IXMLMessage undeleteMessage) {
		
		IXMLMessage responseFromServer = messageService.storeMessage(undeleteMessage);
		if (responseFromServer != null) {
			return (XMLMessage) responseFromServer;
		}
		if (!validateMessageFormat(undeleteMessage, "undeletenotification")) {
			return UtilityFunctions.createResponse(undeleteMessage.getSchemaVersion(), undeleteMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), undeleteMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "Request was not appropriate");
		}
		return changeStatus(undeleteMessage, "delete", 
				MessageService.DeleteStatus.UNDELETED.toString());
	}

	/**
	 * Takes the notification id from the param block's notificationOid first and falls back to the
	 * embedded notification's oid only when that is null; the checksum is passed as null, so
	 * component checksums are left alone.
	 */
	public final XMLMessage changeStatus(IXMLMessage message, String fieldToUpdate, String state) {
		logger.debug("message = " + message);
		String notificationOID = null;

		if (message.getHeaderRequest().getXmlParam() != null) {
			notificationOID = message.getHeaderRequest().getXmlParam().getNotificationOid();
		}

		if (notificationOID == null && message.getHeaderRequest().getXmlNotification() != null) {
			notificationOID = message.getHeaderRequest().getXmlNotification().getOid();
		}

		if (notificationOID == null) {
			return UtilityFunctions.createResponse(message.getSchemaVersion(), message.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), message.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "Request was not appropriate");
		}

		return changeStatus(notificationOID, fieldToUpdate, state, message.getSchemaVersion(), message.getSessionGuid(),
				message.getHeaderRequest().getXactionGuid(), null);
	}

	/**
	 * Finds inbox entries whose file name without ".xml" equals the id and sets the delete status
	 * for "delete" or the delivery status for "delivery"; any other field name changes nothing.
	 * done becomes true only when a value actually differs, so deleting an already deleted entry
	 * answers "Unknown notification ID".
	 */
	public final XMLMessage changeStatus(String notificationOID, String fieldToUpdate, String state, String schemaVerion,
			String sessionGUID, String xActionGUID, String checkSum) {
		logger.debug("notificationOID = " + notificationOID);
		boolean done = false;

		InboxIndex inboxIndex = EntityFactory.getInboxRW().readInboxIndex();

		if (inboxIndex == null || inboxIndex.getMessage() == null || inboxIndex.getMessage().size() == 0) {
			return UtilityFunctions.createResponse(schemaVerion, sessionGUID, EntityFactory.getStringProperties().getBad(),
					xActionGUID, EntityFactory.getStringProperties().getReason(), "No message in inbox");
		}

		InboxIndex updatedInboxIndex = new InboxIndex();
		ArrayList<IndexMessage> indexMessages = new ArrayList<IndexMessage>();

		if (inboxIndex != null && inboxIndex.getMessage() != null && inboxIndex.getMessage().size() != 0) {
			for (IndexMessage indexMsg : inboxIndex.getMessage()) {
				String id = indexMsg.getFilePath();
				// replace removes every ".xml" in the name, not just a suffix: "/inbox/ABC123.xml"
				// gives "ABC123", and "a.xml.b.xml" gives "a.b".
				id = new File(id).getName().replace(".xml", "").trim();
				if (id.equals(notificationOID)) {
					if (fieldToUpdate.equals("delete")
							&& !state.equals(indexMsg.getDeleteStatus())) {
						indexMsg.setDeleteStatus(state);
						done = true;
					} else if (fieldToUpdate.equals("delivery")
							&& !state.equals(indexMsg.getStatus())) {
						indexMsg.setStatus(state);
						done = true;
					}

					// A new checksum replaces the stored one only when a checksum is already
					// stored and differs; an entry with no stored checksum never gets one here.
					if (checkSum != null) {
						if (indexMsg.getComponentChecksum() != null && !indexMsg.getComponentChecksum().equals(checkSum)) {
							indexMsg.setComponentChecksum(checkSum);
							done = true;
						}
					}
				}
				// Every entry, matched or not, is copied in its original order, so the rewritten
				// index differs only in the changed fields.
				indexMessages.add(indexMsg);
			}
			updatedInboxIndex.setMessage(indexMessages);
			// The index is written back even when no entry changed.
			EntityFactory.getInboxRW().writeInboxIndex(updatedInboxIndex);
		} else {
			done = false;
		}

		if (done) {
			return UtilityFunctions.createResponse(schemaVerion, sessionGUID, EntityFactory.getStringProperties().getOk(), xActionGUID,
					null, null);
		} else {
			return UtilityFunctions.createResponse(schemaVerion, sessionGUID, EntityFactory.getStringProperties().getBad(), xActionGUID,
					EntityFactory.getStringProperties().getReason(), "Unknown notification ID");
		}
	}

	/**
	 * Removes the matching entries from the inbox index and deletes their files from disk; unlike
	 * changeStatus, the id comes only from the param block's notificationOid.
	 */
	public final XMLMessage expungeNotification(IXMLMessage expungeMessage) {
		logger.debug("expungeMessage = " + expungeMessage);
		
		IXMLMessage responseFromServer = messageService.storeMessage(expungeMessage);
		if (responseFromServer != null) {
			return (XMLMessage) responseFromServer;
		}
		if (!validateMessageFormat(expungeMessage, "expunge")) {
			return UtilityFunctions.createResponse(expungeMessage.getSchemaVersion(), expungeMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), expungeMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "Request was not appropriate");
		}

		InboxIndex inboxIndex = EntityFactory.getInboxRW().readInboxIndex();

		// An empty or missing inbox is reported before the notification id is examined.
		if (inboxIndex == null || inboxIndex.getMessage() == null || inboxIndex.getMessage().size() == 0) {
			return UtilityFunctions.createResponse(expungeMessage.getSchemaVersion(), expungeMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), expungeMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "No message in inbox");
		}

		String notificationOID = null;
		if (expungeMessage.getHeaderRequest().getXmlParam() != null) {
			notificationOID = expungeMessage.getHeaderRequest().getXmlParam().getNotificationOid();
		}

		if (notificationOID == null) {
			return UtilityFunctions.createResponse(expungeMessage.getSchemaVersion(), expungeMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), expungeMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "Request was not appropriate");
		}

		InboxIndex updatedInboxIndex = new InboxIndex();
		ArrayList<IndexMessage> indexMessages = new ArrayList<IndexMessage>();

		for (IndexMessage indexMsg : inboxIndex.getMessage()) {

			File file = new File(indexMsg.getFilePath());

			// Uses the same name match as changeStatus, so every entry whose file name matches is
			// removed, not just the first.
			if (file.getName().replace(".xml", "").trim().equals(notificationOID)) {
				logger.warn("deleting file: " + file.getAbsolutePath());
				// The result of delete is not checked; the entry leaves the index whether or not
				// the file was removed.
				file.delete();
			} else {
				indexMessages.add(indexMsg);
			}
		}
		updatedInboxIndex.setMessage(indexMessages);
		EntityFactory.getInboxRW().writeInboxIndex(updatedInboxIndex);

		// Success is judged by the index shrinking: with 5 entries and one match, 4 remain and the
		// reply is ok.
		if (indexMessages.size() < inboxIndex.getMessage().size()) {
			return UtilityFunctions.createResponse(expungeMessage.getSchemaVersion(), expungeMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getOk(), expungeMessage.getHeaderRequest().getXactionGuid(), null, null);
		} else {
			return UtilityFunctions.createResponse(expungeMessage.getSchemaVersion(), expungeMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), expungeMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), "Unknown notification ID");
		}

	}

	/**
	 * Only checks the session; the request type is not checked and storeMessage is not consulted.
	 * Only the first component whose type is "document" (ignoring case) is handled, and the method
	 * returns after it.
	 */
	public final XMLMessage openDocument(IXMLMessage message) {

		String xActionGuid = null;
		XMLMessage response = new XMLMessage();

		if (message.getHeaderRequest() != null) {
			xActionGuid = message.getHeaderRequest().getXactionGuid();
		}
		if (!EntityFactory.getSession().checkSession(message)) {

			return UtilityFunctions.createResponse(message.getSchemaVersion(), message.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), xActionGuid, EntityFactory.getStringProperties()
					.getReason(), "User Session not  valid");
		}

		String documentURL;
		if (message.getHeaderRequest().getXmlNotification() != null
				&& message.getHeaderRequest().getXmlNotification().getBody() != null
				&& message.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList() != null) {
			for (XMLParamComponent component : message.getHeaderRequest().getXmlNotification().getBody()
					.getXMLParamSoftwareList()) {
				if (component.getComponentType().equalsIgnoreCase("document")) {
					documentURL = component.getLocalPath();

					// The existence check is on the encrypted path from the request, before any
					// decryption.
					if (new File(documentURL).exists() == false) {
						return UtilityFunctions.createResponse(message.getSchemaVersion(), message.getSessionGuid(), "bad",
								message.getHeaderRequest().getXactionGuid(), EntityFactory.getStringProperties().getReason(), "Doucment Not Found");
					}
					String fileSize = component.getFilesize();
					String md5 = component.getMd5();
					
					String fileToRead = null;

					try {
						// On a failed check fileExtract returns a message string instead of a
						// path; that string names no existing file, so the next check answers
						// "File is not found".
						fileToRead = fileExtract(documentURL, fileSize, md5);
						File pdfFile = new File(fileToRead);
						if (!pdfFile.exists()) {
							return UtilityFunctions.createResponse(message.getSchemaVersion(), message.getSessionGuid(), EntityFactory.getStringProperties().getBad(),
									xActionGuid, EntityFactory.getStringProperties().getReason(), "File is not found");

						} else {
							// Any name containing ".pdf" passes; any other extracted file is
							// deleted before the bad reply is sent.
							if (pdfFile.exists() && !pdfFile.getName().contains(".pdf")) {
								pdfFile.delete();
								return UtilityFunctions.createResponse(message.getSchemaVersion(), message.getSessionGuid(), EntityFactory.getStringProperties().getBad(),
										xActionGuid, EntityFactory.getStringProperties().getReason(), "File is not pdf format");
							} 
							// The cache index is keyed by the original encrypted path, not the
							// decrypted file.
							updateCacheIndex(documentURL);
						}
						
						// The request's own component is changed in place so the echoed
						// notification carries the decrypted path; size and md5 are set back to
						// the values just read.
						component.setLocalPath(fileToRead);
						component.setFilesize(fileSize);
						component.setMd5(md5);
					} catch (Exception e) {
						logger.error(e.getMessage());
						logger.debug("", e);
						return UtilityFunctions.createResponse(message.getSchemaVersion(), message.getSessionGuid(), EntityFactory.getStringProperties().getBad(),
								xActionGuid, EntityFactory.getStringProperties().getReason(), "Document could not be opened");
					}
					XMLMessageResponse headerResponse = new XMLMessageResponse();
					headerResponse.setType(message.getHeaderRequest().getType());
					headerResponse.setXactionGuid(message.getHeaderRequest().getXactionGuid());
					ArrayList<XMLNotification> notifications = new ArrayList<XMLNotification>();
					// The reply echoes the request's notification object, including the path
					// updated above.
					notifications.add(message.getHeaderRequest().getXmlNotification());
					headerResponse.setXmlNotification(notifications);
					response.setHeaderResponse(headerResponse);
					response.setSchemaVersion(message.getSchemaVersion());
					response.setSessionGuid(message.getSessionGuid());
					return response;

				}
			}
		}
		return UtilityFunctions.createResponse(message.getSchemaVersion(), message.getSessionGuid(), EntityFactory.getStringProperties().getBad(), xActionGuid,
				EntityFactory.getStringProperties().getReason(), "Message not in proper format.");
	}

	/**
	 * Sets the current time on every cache entry whose name equals the given path, holding the
	 * Caching class lock across the read and the encrypted write. Only code that locks the same
	 * object is excluded.
	 */
	private void updateCacheIndex(String documentURL) {

		synchronized (Caching.class) {
			XMLCacheMessage cacheMsg = EntityFactory.getCacheIndexRW().readXMLCache();

			if (cacheMsg.getXmlCacheFile() != null) {
				for (XMLCacheFile file : cacheMsg.getXmlCacheFile()) {
					if (documentURL != null) {
						if (file.getName().equals(documentURL)) {

							Date currentDate = new Date();
							// The date is stored in Date.toString form, not in the DATE.FORMAT
							// pattern.
							file.setDate(currentDate.toString());
						}
					}
				}
			}
			// The cache index is rewritten even when no entry matched.
			EntityFactory.getCacheIndexRW().writeEncrypted(cacheMsg);
		}
	}

	/**
	 * Derives the decrypted file's path by dropping "Cipher" from the encrypted path, checks size
	 * and md5 with Download.validate, decrypts with CryptoFunctions and returns the absolute path
	 * of the file that Compression.unZipIt returns.
	 */
	private String fileExtract(String fileToExtractPath, String fileSize, String md5) {

		Download downFile = new Download();
		File decryptedFile = null;
		File fileToExtract = new File(fileToExtractPath);
		StringBuffer decryptedFilePath = new StringBuffer();

		// For "/cache/Cipher/doc.zip" the split gives "/cache/" and "/doc.zip", so the decrypted
		// path becomes "/cache//doc.zip"; only the first two parts are joined.
		String[] fileNameParts = fileToExtract.getAbsolutePath().split("Cipher");
		if (fileNameParts[0] != null) {
			decryptedFilePath.append(fileNameParts[0]);
		}
		if (fileNameParts.length > 1 && fileNameParts[1] != null) {
			decryptedFilePath.append(fileNameParts[1]);
		}

		try {
			// The "Cipher" check is made on the path as passed, while the split above uses the
			// absolute path.
			if (!(fileToExtractPath.contains("Cipher")) || !(new File(fileToExtractPath).exists())
					|| (fileSize == null) || (md5 == null)) {

				// Returns text rather than a path, which openDocument sees as a file that does not
				// exist.
				return "Downloaded file md5 not matched";
			} else {
				if (!(downFile.validate(fileToExtract.getAbsolutePath(), Long.parseLong(fileSize), md5))) {
					return "Downloaded file md5 not matched";
				} else {
					decryptedFile = CryptoFunctions.decryptDownloadFile(fileToExtract, decryptedFilePath.toString());
				}
			}

		} catch (IOException e) {
			logger.error(e);
			// IOException from validation or decryption is rethrown unchecked, so callers that
			// catch only IOException will not see it.
			throw new IllegalStateException("Document decryption failed", e);
		}
		Compression comp = new Compression();
		File unZipedFile = comp.unZipIt(decryptedFile);
		return unZipedFile.getAbsolutePath();
	}

	/**
	 * Returns true only when the header exists, its type equals messageType exactly (case matters)
	 * and the session check passes; the session is checked only after the type matches.
	 */
	final boolean validateMessageFormat(IXMLMessage xmlMessage, String messageType) {
		if (xmlMessage != null && xmlMessage.getHeaderRequest() != null) {
			if (xmlMessage.getHeaderRequest().getType() == null) {
				return false;
			}

			if (!xmlMessage.getHeaderRequest().getType().equals(messageType)) {
				return false;
			}

			if (!EntityFactory.getSession().checkSession(xmlMessage)) {
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Sets the part number to "0" on every component whose part number is null or empty, changing
	 * the given message in place and returning it; a null message or an empty or missing component
	 * list comes back unchanged.
	 */
	public static IXMLMessage validatePartNumber(IXMLMessage messageList) {
		IXMLMessage toCheckPart = messageList;

		if (toCheckPart == null || toCheckPart.getHeaderRequest() == null
				|| toCheckPart.getHeaderRequest().getXmlNotification() == null
				|| toCheckPart.getHeaderRequest().getXmlNotification().getBody() == null
				|| toCheckPart.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList() == null
				|| toCheckPart.getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList().size() == 0) {
			return toCheckPart;
		}

		for (XMLParamComponent component : toCheckPart.getHeaderRequest().getXmlNotification().getBody()
				.getXMLParamSoftwareList()) {
			if (component.getPartNumber() == null || "".equals(component.getPartNumber())) {
				component.setPartNumber("0");
			}
		}
		return toCheckPart;
	}

	/**
	 * Fetches a time over HTTP with cookie handling on, parses its localtime with the Date string
	 * constructor, adds the local zone offset and formats the result with the DATE.FORMAT pattern;
	 * returns null when the request fails.
	 */
	public final String getCurrentTimeBasedOnGMT() {

		SimpleDateFormat sdf = new SimpleDateFormat(Utility.getStringProperties().getProperty("DATE.FORMAT"));
		ApacheHttpClientConfig config = new DefaultApacheHttpClientConfig();
		config.getProperties().put("com.sun.jersey.impl.client.httpclient.handleCookies", true);
		String url = "http://www.earthtools.org/timezone/0/0";
		// The local zone is taken from the default Calendar; its offset is computed for the
		// current instant, so daylight saving time is applied as of now.
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		
		Client client = ApacheHttpClient.create(config);
		WebResource resource = client.resource(url);
		XMLTimeZone test = null;
		
		try {
			test = resource.type("application/json")
								.get(XMLTimeZone.class);
		} catch (Exception ex) {
			logger.warn("failed to get current GMT time");
		} finally {
			// The client is destroyed whether or not the request succeeded.
			client.destroy();
		}
		if (test == null) {
			return null;
		}
		// With a fetched time of 12:00 and a zone at UTC+2, 7,200,000 ms are added, giving 14:00
		// in the configured format.
		return sdf.format(new Date(new Date(test.getLocaltime()).getTime()
				+ timeZone.getOffset(System.currentTimeMillis())));
	}
}
