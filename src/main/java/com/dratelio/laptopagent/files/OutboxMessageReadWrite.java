/*
 * Stores outgoing request messages for later delivery and tracks their state in the outbox index.
 * writeToOutbox skips session, login, logoff and named-config message types, messages that fail
 * the session check, and some postnotification classifications. Otherwise it marshals the message
 * by its concrete type, encrypts it and writes it to a random-named file in the outbox directory,
 * then adds an undelivered, undeleted index entry. updateIndexDelivered and updateIndexUnDelivered
 * apply the same type filter. They change whatever entry GlobalVariables.getOutboxIndexMessage
 * returns rather than finding one for the message, so that entry must already be the one being
 * reported.
 */
package com.dratelio.laptopagent.files;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.message.XMLMessageIndex;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLGetHeaderMessage;
import com.dratelio.laptopagent.xml.XMLHeaderMessageProcesser;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

/**This class is used to handle the messages that are meant to be sent out to 
 * the business service , the details are updated in the outbox index of the application mailbox
 *  and the contents of the messages are stored encrypted in the outbox directory. 
 */
public class OutboxMessageReadWrite {

	
	/**
	 * One logger shared by all instances; it is used only for error and debug output.
	 */
	private static Logger logger = Utility.getLogger(OutboxMessageReadWrite.class);
	/**
	 * Read once from configuration when the class loads, so later changes to the mail directory
	 * are not picked up.
	 */
	private static final String MAIL_DIRECTORY = EntityFactory.getConfProperties().getMailDirectory();
	/**
	 * The outbox path is the mail directory plus the BoxType.OUTBOX name, and every outbox file
	 * for this class is written under it.
	 */
	private static final String MAIL_OUTBOX_DIRECTORY = MAIL_DIRECTORY + File.separator + MessageService.BoxType.OUTBOX;
	
	/**This method writes a message to the Outbox directory and adds its details to the outbox index.
	 * @param serialNumber 
	 * @param xmlMessage
	 */
	public final boolean writeToOutbox(String serialNumber,IXMLMessage xmlMessage){

		// The header request is dereferenced without a check, so callers must pass a message that
		// has one.
		String messageType = xmlMessage.getHeaderRequest().getType();

		//Block for messages which do not need to be written to OutBox//
		if ( EntityFactory.getStringProperties().getCreatesession().equals(messageType)
				|| EntityFactory.getStringProperties().getOpensession().equals(messageType)
				|| EntityFactory.getStringProperties().getLogin().equals(messageType)
				|| EntityFactory.getStringProperties().getLogoff().equals(messageType)
				|| EntityFactory.getStringProperties().getClosesession().equals(messageType)
				|| EntityFactory.getStringProperties().getNamedConfigMsgType().equals(messageType)){
			// A false result means nothing was stored; since equals is called on the configured
			// values, a null message type matches none of them.
			return false;
		}

		// A message whose session check fails is neither written nor indexed.
		if(!EntityFactory.getSession().checkSession(xmlMessage)){
			return false;
		}

		// Case-insensitive literal match; the pertinent type's classification decides whether the
		// notification is kept.
		if ("postnotification".equalsIgnoreCase(messageType)) {
			String pertinentType = UtilityFunctions.getPertinentType(xmlMessage);
			ComGUID.ComGuidId guidName = UtilityFunctions.getTypeClassification(pertinentType);
			// Only the six listed classifications are dropped; every other value falls through to
			// the write below.
			switch(guidName){
			case SERVICE_MANUAL:
			case RELEASE_NOTES:
			case USER_GUIDE:
			case OTHER:
			case DEVICE_FEATURE_ENTITLE_ACK:
			case HW_SW_CONFIG: 
				return false; 
			default:
				break;
			}
		}
		logger.debug("write request message to OUTBOX ==> "+xmlMessage);

		//generate filename
		String genFileName = Long.toHexString(Double.doubleToLongBits(Math.random()));
		// The name is the hex form of a random double's bit pattern, for example 0.5 gives
		// 3fe0000000000000, plus the configured mail file extension.
		File destFile = new File(MAIL_OUTBOX_DIRECTORY + File.separator
				+ genFileName + EntityFactory.getConfProperties().getMailDirectoryFileExt());

		/**
		 * Create the Directory/Folder
		 */
		BufferedWriter writter = null;
		// The outbox directory is created, and hidden on Windows, only when it does not exist yet.
		boolean rootExists = new File(MAIL_OUTBOX_DIRECTORY).exists();
			if(!rootExists){
				setMailBox(MAIL_OUTBOX_DIRECTORY);
			}		
			/**
			 * Create the new file
			 */
			try{
				// FileWriter opens and truncates the file even if createNewFile returned false; an
				// IOException from either call leaves writter null.
				destFile.createNewFile();
				writter = new BufferedWriter(new FileWriter(destFile));
			}
			catch(IOException e1){
				logger.error("File error - " + e1.getMessage());
			}
			// Without a writer there is no file content, so no index entry is added.
			if (writter == null) {
				return false;
			}
		/**
		 * Ensure the request header has a param element
		 */
		XMLParam param = xmlMessage.getHeaderRequest().getXmlParam();
		// An empty param element is attached to the caller's message object itself, so the stored
		// copy and later uses of the message both carry one.
		if(param == null){
			param = new XMLParam();
			xmlMessage.getHeaderRequest().setXmlParam(param);
		}
		try {	
			// Only XMLMessage and XMLGetHeaderMessage are serialized; any other IXMLMessage leaves
			// the file empty but is still indexed below.
			if (xmlMessage instanceof XMLMessage){
				writter.write(CryptoFunctions.encrypt(EntityFactory.getMessageProcesser().marshallToString((XMLMessage) xmlMessage)));
			} else if (xmlMessage instanceof XMLGetHeaderMessage) {
				writter.write(CryptoFunctions.encrypt(XMLHeaderMessageProcesser.marshallToString( (XMLGetHeaderMessage) xmlMessage)));
			}
		} catch (IOException e) {
			logger.error("Problem file write - " + e.getMessage());
			return false;
		} finally {
			// Closing flushes the buffered text to disk, so a close failure means the content may
			// be incomplete.
			if (writter != null){
				try{
					writter.close();
				}catch(IOException e){
					logger.error("Problem file write - " + e.getMessage());
					// A return inside finally replaces any earlier outcome of the try block.
					return false;
				}
			}
		}
		// The index entry is built only after the encrypted file has been written and closed.
		IndexMessage newMsg = new IndexMessage();
		// A null serial number leaves the entry's default value in place.
		if (serialNumber != null)
			newMsg.setSerialNumber(serialNumber);
		newMsg.setFilePath(destFile.getAbsolutePath());
		newMsg.setSessionID(xmlMessage.getSessionGuid());
		
		// English day and month names with milliseconds and time zone, regardless of the machine's
		// locale.
		DateFormat sdf = new SimpleDateFormat ("EEE MMM d HH:mm:ss.SSS z yyyy",Locale.ENGLISH);
		String currentDate = sdf.format(new Date());
		newMsg.setAccessedDate(currentDate);
		// The attempt date uses the shared configured millisecond format, while the delivery
		// attempt count is left at its default.
		newMsg.setLastDeliveryAttemptDate(EntityFactory.getStringProperties().getDateFormatForMilliSeconds().format(new Date()));
		newMsg.setStatus(MessageService.DeliveryStatus.UNDELIVERED.toString());
		newMsg.setDeleteStatus(MessageService.DeleteStatus.UNDELETED.toString());
		XMLMessageIndex.addToMailboxOutboxIndex(newMsg);

		return true;
	
	}

	
	/**Creates the directory Mailbox 
	 * @param destDir
	 */
	public final void setMailBox(String destDir)
	{
		// mkdirs also creates any missing parent directories.
		File checkInDir = new File(destDir);
		String parentDir = new File(destDir).getParent();
		checkInDir.mkdirs();
		String osName = System.getProperty("os.name");
		// On Windows, attrib marks both the outbox directory and its parent hidden and system.
		// exec does not wait for attrib to finish, and failures are only logged.
		if (osName.contains("Windows")){
			try{
			Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", new File(parentDir).getPath()});
			Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", checkInDir.getPath()});
			}catch(IOException e){
				logger.error("Error in create Directory" + e.getMessage());
			}
		}
	}
	
	
	/**updates the current outbox index entry after successful delivery of the  request message.
	 * @param serialNum
	 * @param xmlMessage
	 */
	public final void updateIndexDelivered(String serialNum, IXMLMessage xmlMessage) {
		String messageType = xmlMessage.getHeaderRequest().getType();
		if ( EntityFactory.getStringProperties().getCreatesession().equals(messageType)
				|| EntityFactory.getStringProperties().getOpensession().equals(messageType)
				|| EntityFactory.getStringProperties().getLogin().equals(messageType)
				|| EntityFactory.getStringProperties().getLogoff().equals(messageType)
				|| EntityFactory.getStringProperties().getClosesession().equals(messageType)
				|| EntityFactory.getStringProperties().getNamedConfigMsgType().equals(messageType)){
			// These messages are never stored by writeToOutbox, so no entry is updated for them.
			return;
		}
		// The shared entry is changed in place, and a delivered message is marked deleted.
		IndexMessage indexMsg = GlobalVariables.getOutboxIndexMessage();
		indexMsg.setSerialNumber(serialNum);
		indexMsg.setSessionID(xmlMessage.getSessionGuid());
		indexMsg.setStatus(MessageService.DeliveryStatus.DELIVERED.toString());
		indexMsg.setDeleteStatus(MessageService.DeleteStatus.DELETED.toString());
		indexMsg.setLastDeliveryAttemptDate(EntityFactory.getStringProperties().getDateFormatForMilliSeconds().format(new Date()));
		// Each report adds one attempt to the stored count.
		indexMsg.setDeliveryAttempts(indexMsg.getDeliveryAttempts() + 1);
	}

	/**updates the current outbox index entry when delivery of the  request message has failed.
	 * @param serialNum
	 * @param xmlMessage
	 */
	public final void updateIndexUnDelivered(String serialNum, IXMLMessage xmlMessage) {
		String messageType = xmlMessage.getHeaderRequest().getType();
		if ( EntityFactory.getStringProperties().getCreatesession().equals(messageType)
				|| EntityFactory.getStringProperties().getOpensession().equals(messageType)
				|| EntityFactory.getStringProperties().getLogin().equals(messageType)
				|| EntityFactory.getStringProperties().getLogoff().equals(messageType)
				|| EntityFactory.getStringProperties().getClosesession().equals(messageType)
				|| EntityFactory.getStringProperties().getNamedConfigMsgType().equals(messageType)){
			return;
		}
		// A failed delivery leaves the entry undeleted and undelivered.
		IndexMessage indexMsg = GlobalVariables.getOutboxIndexMessage();
		indexMsg.setSerialNumber(serialNum);
		indexMsg.setSessionID(xmlMessage.getSessionGuid());
		indexMsg.setStatus(MessageService.DeliveryStatus.UNDELIVERED.toString());
		indexMsg.setDeleteStatus(MessageService.DeleteStatus.UNDELETED.toString());
		indexMsg.setLastDeliveryAttemptDate(EntityFactory.getStringProperties().getDateFormatForMilliSeconds().format(new Date()));
		// The attempt count grows by one on every failure, so repeated failures add up.
		indexMsg.setDeliveryAttempts(indexMsg.getDeliveryAttempts() + 1);
	}
	
	
}
