/*
 * Runs the agent's housekeeping: it removes expired post-notification log copies, delivered and
 * deleted inbox and outbox entries with their request files, expired user sessions and old cache
 * files, and reports a pending agent upgrade. The purge index is an encrypted JAXB XML file; each
 * add or delete reads the whole index with readXMLPurgeIndexFile, edits its entry list in memory
 * and rewrites the whole file through writePurgeIndex. The inbox and outbox purges share
 * messsageListAfterDelete, which decides which entries survive, and they rewrite their index only
 * when the surviving list differs from the one read. All paths and expiry ages are read from the
 * configuration once, in the static initializer. The post-notification, inbox and outbox purges
 * each hold a lock from GlobalVariables for their whole read, filter and write.
 */
package com.dratelio.laptopagent.purgeprocess;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.files.FileIO;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.message.XMLMessageIndex;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.UserSession;
import com.dratelio.laptopagent.usersession.UserSessionMessageParser;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.utility.MessageGenerator;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.ComGUID.ComGuidId;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.XMLParamLog;
import com.dratelio.laptopagent.xml.mailbox.InboxIndex;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.dratelio.laptopagent.xml.mailbox.OutboxIndex;
import com.dratelio.laptopagent.xml.purgeprocess.XMLPurgeIndexFile;
import com.dratelio.laptopagent.xml.purgeprocess.XMLPurgeIndexMessage;
import com.dratelio.laptopagent.xml.usersession.SessionInfo;
import com.dratelio.laptopagent.xml.usersession.SessionMessage;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class PurgeFunctions {

	/**
	 * Static scratch value set by addToPurgeFileIndex(IXMLMessage) for each log path; it holds the
	 * separator that path appears to use, which may differ from the platform's.
	 */
	private static String fileSeparator = null;

	private PurgeFunctions(){
		
	}
	
	private static File encryptedDir = null;
	private static File postNotifyLogDir = null;
	private static File purgeIndexFile = null;
	private static File outboxIndexFile = null;
	/**
	 * Expiry ages are in milliseconds, since each is compared against differences of Calendar
	 * millisecond times.
	 */
	private static long postNotifyLogExpiryAge;
	private static long outboxIndexExpiryAge;
	private static long sessionIndexExpiryAge;

   private static Logger logger         = Utility.getLogger(PurgeFunctions.class);
   private static String cacheDirectory = null;
   private static File   sessionIndex   = null;

	/**
	 * Seconds per minute, used to turn millisecond differences into whole minutes in
	 * purgeCacheExtractedFiles.
	 */
	private static final int MINUTE = 60;

	/**
	 * Builds the locations from configuration: the encrypted directory sits under the mail
	 * directory, and the post-notify log directory and purge index file sit inside it.
	 * Long.parseLong throws on a missing or non-numeric age, and any exception here stops the
	 * class from loading.
	 */
	static 
	{
		cacheDirectory = EntityFactory.getConfProperties().getCacheDirectory();
		encryptedDir = new File(EntityFactory.getConfProperties().getMailDirectory() + File.separator
				+ EntityFactory.getConfProperties().getEncryptedDir());
		postNotifyLogDir = new File(encryptedDir.getAbsolutePath() + File.separator
				+ EntityFactory.getConfProperties().getPostNotifyLogs());
		purgeIndexFile = new File(encryptedDir.getAbsolutePath() + File.separator
				+ EntityFactory.getConfProperties().getPurgeFilesIndex());
		postNotifyLogExpiryAge = Long.parseLong(EntityFactory.getConfProperties().getPostNotifyExpiry());
		outboxIndexFile = new File(EntityFactory.getConfProperties().getMailDirectory() + File.separator
				+ EntityFactory.getConfProperties().getMailDirectoryOutboxFile());
		outboxIndexExpiryAge = Long.parseLong(EntityFactory.getConfProperties().getOutboxIndexExpiryAge());		
		sessionIndexExpiryAge=Long.parseLong(EntityFactory.getConfProperties().getSessionIndexExpiryAge());
		// The session index lives under the agent's current path, not under the mail directory.
		sessionIndex = new File(EntityFactory.getConfProperties().getCurrentPath()+ File.separator
              +EntityFactory.getConfProperties().getSessionIndexFile());
	}

	 /**
	  *
	  * This method reads the purge index file in the encrypted mailbox directory to get the files which should be purged.
	  * If the expiry age for a post notification file is met, its record is deleted from the purge index and the file is removed from the system.
	  *
	  */	
	public static synchronized void purgePostNotifyFiles() {
		logger.debug("purgePostNotifyFiles()");
		// Taken before reading, so other code that uses the purge index lock cannot change the
		// index between this read and the rewrite in deleteFromPurgeFileIndex; the finally block
		// releases it on the early return too.
		GlobalVariables.getPurgeIndexLock().lock();
		try
		{
			XMLPurgeIndexFile currentPurgeIndexFile = readXMLPurgeIndexFile();
			ArrayList<XMLPurgeIndexMessage> listOfMessages = currentPurgeIndexFile == null ? null : currentPurgeIndexFile.getFilesList();
			// A missing, unreadable or empty index means there is nothing to purge.
			if(listOfMessages == null || listOfMessages.isEmpty())
			{
				return;
			}
			ArrayList<XMLPurgeIndexMessage> filesToDelete = new ArrayList<XMLPurgeIndexMessage>();

			for (XMLPurgeIndexMessage file : listOfMessages) {
				String messageType = file.getMessageType();
				// Only entries of the post-notification type are examined; entries of other types
				// stay in the index untouched.
				if (EntityFactory.getStringProperties().getPostnotification().equalsIgnoreCase(messageType)) {
					String filePath = file.getPath();
					long timeWhenSentToServer = file.getTimeWhenSentToServer();
					long currentTime = Calendar.getInstance().getTimeInMillis();
					// Example: with an expiry age of 86400000, an entry stamped 90000000 ms ago is
					// purged and one stamped 80000000 ms ago is kept.
					if (currentTime - timeWhenSentToServer > postNotifyLogExpiryAge) {
						File deleteFile = new File(filePath);
						if (deleteFile.exists()) {
							// When the file exists but cannot be deleted, the entry is not
							// collected, so it stays in the index and is tried again on the next
							// run.
							if (!deleteFile.delete()) {
								logger.error("could not delete " + filePath);
								continue;
							}
							logger.info("deleted From System " + filePath);
						} else {
							// A file that is already gone is still collected, so its dangling
							// entry leaves the index.
							logger.info(filePath + " does not exist in system but exists in index");
						}
						filesToDelete.add(file);
					}
				}
			}
			// Skipping the call when nothing expired avoids rewriting the index file.
			if (!filesToDelete.isEmpty()) {
				deleteFromPurgeFileIndex(filesToDelete);
			}
		}
		finally
		{
			GlobalVariables.getPurgeIndexLock().unlock();
		}
	}

  /**
   *
   * This method adds to the purge index file the paths of the notification log files.
   *
   * @param message the message to add to purge index
   *
   */
	public static synchronized void addToPurgeFileIndex(IXMLMessage message) {		
		// The header type decides whether this is a post-notification, and the classification of
		// the pertinent type decides whether it carries raw or decoded device logs; both must
		// match for anything to be indexed.
		String messageType = message.getHeaderRequest().getType();
		String pertinentType = UtilityFunctions.getPertinentType(message);
		ComGuidId classificationId = UtilityFunctions.getTypeClassification(pertinentType);

		if(!EntityFactory.getStringProperties().getPostnotification().equalsIgnoreCase(messageType) ||
				(! classificationId.equals(ComGuidId.DEVICE_RAW_LOG) && !classificationId.equals(ComGuidId.DEVICE_DECODED_LOG)))
		{   // only interested in raw logs or decoded logs
			return;
		}
		// Each null check guards one level of the notification body, so a message without a log
		// list adds nothing.
		if (message.getHeaderRequest().getXmlNotification() != null && message.getHeaderRequest().getXmlNotification().getBody() != null && message.getHeaderRequest().getXmlNotification().getBody().getXMLParamLogList() != null) {
			ArrayList<XMLPurgeIndexMessage> filesToAdd = new ArrayList<XMLPurgeIndexMessage>();
			for (XMLParamLog logs : message.getHeaderRequest().getXmlNotification().getBody().getXMLParamLogList()) {
				String filePath = logs.getUriInc();
				if (filePath != null) {

					// If the path has no platform separator, the other of '/' and '\' is tried, so
					// a path written on another platform still yields its file name; on Linux, for
					// example, "C:\logs\a.log" has no '/', so '\' is used.
					fileSeparator = File.separator;
					if (filePath.lastIndexOf(fileSeparator) == -1) {
						if (File.separator.equals("/")) {
							fileSeparator = "\\";
						} else {
							fileSeparator = "/";
						}
					}
					String encryptedLogFilePath = null;
					if (filePath.lastIndexOf(fileSeparator) != -1) {
						// The file name after the last separator is joined with the platform
						// separator. For example, "logs/a.log" gives postNotifyLogDir + File.separator + "a.log".
						encryptedLogFilePath = postNotifyLogDir.getAbsolutePath() + File.separator
								+ filePath.substring(filePath.lastIndexOf(fileSeparator) + 1);
					} else {
						// A path with neither separator is already a bare file name.
						encryptedLogFilePath = postNotifyLogDir.getAbsolutePath() + File.separator + filePath;
					}
					File encryptedLogFile = new File(encryptedLogFilePath);
					// Only files that exist in the post-notify log directory are indexed, and a
					// path already present in the index file is skipped; each selectFromPurgeIndex
					// call reads and decrypts the whole index again.
					if (encryptedLogFile.isFile() && (selectFromPurgeIndex(encryptedLogFilePath) == null)) {
						XMLPurgeIndexMessage newPurgeIndexMessage = new XMLPurgeIndexMessage();
						newPurgeIndexMessage.setPath(encryptedLogFilePath);
						// The sent time is stamped later, by the list overload of
						// addToPurgeFileIndex.
						newPurgeIndexMessage.setMessageType(messageType);
						filesToAdd.add(newPurgeIndexMessage);
					}
				}
			}
			// The list overload returns at once when no file qualified.
			addToPurgeFileIndex(filesToAdd);
		}
	}

	/**
	 * Returns the first entry whose path equals the given one as an exact, case-sensitive string;
	 * null for a null or empty path, an unreadable index or no match.
	 */
	public static XMLPurgeIndexMessage selectFromPurgeIndex(String purgeFilePath) {
		if (purgeFilePath == null || purgeFilePath.isEmpty()) {
			return null;
		}
		XMLPurgeIndexFile currentPurgeIndexFile = readXMLPurgeIndexFile();
		if (currentPurgeIndexFile == null || currentPurgeIndexFile.getFilesList() == null) {
			return null;
		}
		ArrayList<XMLPurgeIndexMessage> listOfMessages = currentPurgeIndexFile.getFilesList();
		for (XMLPurgeIndexMessage purgeIndexData : listOfMessages) {
			if (purgeIndexData.getPath().equals(purgeFilePath)) {
				return purgeIndexData;
			}
		}
		return null;
	}
  /**
   *
   * Adds the given entries to the purge index file, stamping each with the current time.
   *
   * @param filesToAdd the files to add to index
   */
	public static synchronized void addToPurgeFileIndex(ArrayList<XMLPurgeIndexMessage> filesToAdd) {
		// Returns without reading when there is nothing to add, and without writing when the index
		// cannot be read, so the existing file is not replaced after a failed read.
		if (filesToAdd == null || filesToAdd.isEmpty()) {
			return;
		}
		XMLPurgeIndexFile currentPurgeIndexFile = readXMLPurgeIndexFile();
		if (currentPurgeIndexFile == null || currentPurgeIndexFile.getFilesList() == null) {
			return;
		}
		ArrayList<XMLPurgeIndexMessage> listOfMessages = currentPurgeIndexFile.getFilesList();
		for (XMLPurgeIndexMessage file : filesToAdd) {
			// Each entry is stamped with the current time as it is added; purgePostNotifyFiles
			// measures the post-notify expiry from this stamp.
			file.setTimeWhenSentToServer(Calendar.getInstance().getTimeInMillis());
			listOfMessages.add(file);
		}
		currentPurgeIndexFile.setFilesList(listOfMessages);
		writePurgeIndex(currentPurgeIndexFile);
	}
  /**
   *
   * Takes the list of files to be deleted and deletes the records in purgeIndex which matches with records in filesToDelete . If the index is empty then returns with out doing anything.
   *
   * @param filesToDelete the files to delete
   */
	public static synchronized void deleteFromPurgeFileIndex(ArrayList<XMLPurgeIndexMessage> filesToDelete) {
		XMLPurgeIndexFile currentPurgeIndexFile = readXMLPurgeIndexFile();
		ArrayList<XMLPurgeIndexMessage> listOfMessages = currentPurgeIndexFile == null ? null : currentPurgeIndexFile.getFilesList();
		if (listOfMessages == null || listOfMessages.isEmpty()) {
			logger.info("Cannot delete from index file when nothing exists in it");
			return;
		}

		// An index entry matches only when type, path and sent time are all equal, so an entry
		// re-added under a newer stamp is kept.
		for (XMLPurgeIndexMessage file : filesToDelete) {
			String messType = file.getMessageType();
			String fPath = file.getPath();
			long timeSentToServer = file.getTimeWhenSentToServer();
			for (int i = 0; i < listOfMessages.size(); i++) {
				XMLPurgeIndexMessage temp = listOfMessages.get(i);
				if (messType.equals(temp.getMessageType()) && fPath.equals(temp.getPath())
						&& timeSentToServer == temp.getTimeWhenSentToServer()) {
					// Only one entry is removed before the break, so the positions shifted by the
					// removal are never revisited.
					listOfMessages.remove(i);
					break;
				}
			}
			// Logged for each requested file, whether or not a matching entry was found.
			logger.info("deleted From IndexFile " + file.getPath());
		}
		currentPurgeIndexFile.setFilesList(listOfMessages);
		writePurgeIndex(currentPurgeIndexFile);
	}

  /**
   *
   * This method is used to write the contents of the purge index as encrypted xml to the purge index file in the encrypted mailbox directory.
   * 
   * @param msg
   *            : purgeIndexData object which has to written into a file
   * 
   */
	public static void writePurgeIndex(XMLPurgeIndexFile msg) {
		BufferedWriter writter = null;
		StringWriter sw = new StringWriter();
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(XMLPurgeIndexFile.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			// Formatted output puts the XML on indented lines before encryption;
			// readXMLPurgeIndexFile decrypts it back to this text before unmarshalling.
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(msg, sw);
			String encrypted = CryptoFunctions.encrypt(sw.toString());
			// The FileWriter empties the index file as it opens, so it is opened only once the
			// index is marshalled and encrypted.
			writter = new BufferedWriter(new FileWriter(purgeIndexFile));
			writter.write(encrypted);
		} catch (JAXBException e) {
			logger.error("Error when writing to purgeIndex file " + e.getMessage());
		} catch (IOException e) {
			logger.error("Error in purge file creation : " + e.getMessage());
		} finally {
			// Closing flushes the buffered text, so the file holds the full encrypted index only
			// after this close.
			try {
				if (writter != null) {
					writter.close();
				}
			} catch (IOException e) {
				logger.error("Error while closing buffered writter : " + e.getMessage());
			}
		}
	}

  /**
   *
   * This method is used to read the purgeIndex file. If file does not exists then creates the file and the log folder present in encrypted folder
   *
   * @return the purge index, or null if it could not be read
   */
	public static XMLPurgeIndexFile readXMLPurgeIndexFile() {
		XMLPurgeIndexFile xmlPurgeIndexFile = null;
		Scanner fileScanner = null;
		String mailBox = null;

		try {
			// On first use the index file is created, together with the post-notify log directory
			// when that is missing too, and an empty index is written straight away so later reads
			// find encrypted content.
			if (!purgeIndexFile.exists()) {
				if (!postNotifyLogDir.exists()) {
					postNotifyLogDir.mkdirs();
					mailBox = encryptedDir.getParent();
					String osName = System.getProperty("os.name");
					// On Windows the mailbox, encrypted and post-notify log directories are marked
					// hidden and system with attrib; the processes are started and not waited for.
					if (osName.contains("Windows")) {
						try {
							Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", new File(mailBox).getPath()});
							Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", encryptedDir.getPath()});
							Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", postNotifyLogDir.getPath()});
						} catch (IOException e) {
							logger.error("Error in creating directory" + e.getMessage());
						}
					}
				}
				// createNewFile does nothing if the file already exists, and writePurgeIndex then
				// overwrites the file anyway.
				purgeIndexFile.createNewFile();
				xmlPurgeIndexFile = new XMLPurgeIndexFile();
				xmlPurgeIndexFile.setFilesList(new ArrayList<XMLPurgeIndexMessage>());
				writePurgeIndex(xmlPurgeIndexFile);
				return xmlPurgeIndexFile;
			}
			fileScanner = new Scanner(purgeIndexFile);
			// The "\\Z" delimiter returns the whole file as one token for decryption; an empty file
			// is an empty index.
			if (!fileScanner.useDelimiter("\\Z").hasNext()) {
				xmlPurgeIndexFile = new XMLPurgeIndexFile();
				xmlPurgeIndexFile.setFilesList(new ArrayList<XMLPurgeIndexMessage>());
				return xmlPurgeIndexFile;
			}
			String fileContent = CryptoFunctions.decrypt(fileScanner.next());

			JAXBContext jaxbContext = JAXBContext.newInstance(XMLPurgeIndexFile.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// getBytes uses UTF-8, matching the encoding the marshaller declares.
			xmlPurgeIndexFile = (XMLPurgeIndexFile) jaxbUnmarshaller.unmarshal(new ByteArrayInputStream(fileContent.getBytes("UTF-8")));
		} catch (IOException ex) {
			logger.error("Error when reading purge index file : " + ex.getMessage());
		} catch (JAXBException ex) {
			logger.error("Error when parsing purge index file : " + ex.getMessage());
			xmlPurgeIndexFile = new XMLPurgeIndexFile();
			xmlPurgeIndexFile.setFilesList(new ArrayList<XMLPurgeIndexMessage>());
			return xmlPurgeIndexFile;
		} finally {
			if (fileScanner != null) {
				fileScanner.close();
			}
		}

		return xmlPurgeIndexFile;
	}

	/**
	 *
	 * Reads the outbox index, which lists the requests with their deliveryStatus, deleteStatus and file path.
	 * Request files that are delivered, deleted and older than the outbox index expiry age are deleted and removed from the index.
	 *
	 */	
	public static void purgeOutboxIndex() {
		// Held for the whole read, filter and write so the outbox index does not change in
		// between.
		GlobalVariables.getOutboxIndexLock().lock();
		try
	   {
		// A missing outbox index is only logged; the finally block still releases the lock.
		if (!outboxIndexFile.exists()) {
			logger.error("outbox File not exist");
			return;
		}
		OutboxIndex index = EntityFactory.getOutboxRW().readOutboxIndex(outboxIndexFile.getAbsolutePath());
		ArrayList<IndexMessage> messageList = index == null ? null : index.getMessage();
		
		if (messageList == null || messageList.size() == 0) {
			return;
		}
		ArrayList<IndexMessage> listAfterRemoval = messsageListAfterDelete(messageList);
		// The index is rewritten only when compareLists, under exact matching, finds that the
		// filtered list differs from the one read.
		if (!UtilityFunctions.compareLists(messageList, listAfterRemoval, UtilityFunctions.ListCompareType.EXACT_MATCH)) {
			index.setMessage(listAfterRemoval);
			EntityFactory.getOutboxRW().writeOutboxIndex(index, outboxIndexFile.getAbsolutePath());
		}
      }
		finally
		{
         // The lock is released only if this thread holds it.
         if(GlobalVariables.getOutboxIndexLock().isHeldByCurrentThread()){
			GlobalVariables.getOutboxIndexLock().unlock();
		    }
		 }
	}

	/**
	 * Closes expired open/login sessions and removes expired sessions that have no message in the outbox index.
	 */
	public static void purgeSessionIndex(boolean purgeNow){
		
		SessionMessage sessionMessage=null;
		sessionMessage =EntityFactory.getSession().getSessionMessage();
		
		if(sessionMessage==null)
				return;
		ConcurrentHashMap<String,SessionInfo> infoMap=sessionMessage.getSessions();
		if(infoMap==null)
			return;
		
	
	    Set<Map.Entry<String,SessionInfo>> entrySet = infoMap.entrySet();
	    // Entries are removed through the map's own iterator, which ConcurrentHashMap allows
	    // during iteration without a ConcurrentModificationException.
	    Iterator<Map.Entry<String,SessionInfo>>  entrySetIter = entrySet.iterator();
	    boolean writeRequired = false;
	      while( entrySetIter.hasNext() )
	      {
	    	  Map.Entry<String,SessionInfo> entry =  entrySetIter.next();
		      String sessionID = entry.getKey();
	    	  
	    	  SessionInfo sessionInfo =entry.getValue();
	    	  // Finds the first outbox index entry that carries this session's ID; null means no
	    	  // outbox entry refers to the session.
	    	  IndexMessage indexMessage=XMLMessageIndex.selectFirstIndexWithSession(outboxIndexFile.getAbsolutePath(), sessionID);
	    	   Date sessionUpdateDate= sessionInfo.getDateTime();
	    	   long currentTime = Calendar.getInstance().getTimeInMillis();
	    	   // Example: with an age of 3600000, a session last updated two hours ago is expired
	    	   // and one updated thirty minutes ago is left alone.
	    	   if(currentTime - sessionUpdateDate.getTime() > sessionIndexExpiryAge) {
	    		   // Expired open or login sessions are only marked closed and kept; on a later
	    		   // run they are expired and closed, so they are removed once no outbox entry
	    		   // refers to them.
	    		   if(sessionInfo.getStatus().equalsIgnoreCase(UserSession.SessionState.open.toString()) ||
	    				   sessionInfo.getStatus().equalsIgnoreCase(UserSession.SessionState.login.toString()))
	    		   {	 logger.debug("open/login session time is expired.session is going to close");
	 	    		   sessionInfo.setStatus(UserSession.SessionState.close.toString());
	 	    		   writeRequired = true;
	    		   }
	    		   else
	    		   {
		    		   if(indexMessage==null){
		    			   logger.debug("unused session going to remove");
		    			   entrySetIter.remove();
		    			   writeRequired = true;
		    		   }
	    		   }
	   
	    		   
	    	   }
	    }
	    	   // The session file is rewritten only if a status changed or an entry was removed,
	    	   // and under the session index write lock so this write does not interleave with
	    	   // other writers holding that lock.
	    	   if(writeRequired) {
	    		  GlobalVariables.getSessionIndexWriteLock().lock();
	    		  try {
	    			  UserSessionMessageParser.writeUserSessionEncrypted(sessionIndex, sessionMessage);
	    		  } finally {
	    			  GlobalVariables.getSessionIndexWriteLock().unlock();
	    		  }
	    	   }

}

  /**
   *
   * This method reads the inbox index and purges messages that are delivered, deleted and older than the expiry age.
   *
   */
	public static void purgeInboxIndex() {
		logger.debug("purgeInboxIndex()");
		InboxIndex index;
		// Same read, filter and conditional write as purgeOutboxIndex, but on the inbox index and
		// under the inbox lock.
		GlobalVariables.getInboxIndexLock().lock();
		   try
		   {
		index = EntityFactory.getInboxRW().readInboxIndex();
		ArrayList<IndexMessage> listAfterRemoval = messsageListAfterDelete(index.getMessage());
		
		if (!UtilityFunctions.compareLists(index.getMessage(), listAfterRemoval, UtilityFunctions.ListCompareType.EXACT_MATCH)) {
			index.setMessage(listAfterRemoval);
			EntityFactory.getInboxRW().writeInboxIndex(index);
		}
		   }
		   finally
			{
            if(GlobalVariables.getInboxIndexLock().isHeldByCurrentThread()){
            	GlobalVariables.getInboxIndexLock().unlock(); 
			}
			}
		
	}

	/**
	 * Builds a new list of the entries to keep and deletes the request file of each entry it
	 * drops; the caller writes the kept list back. The outbox expiry age applies to inbox and
	 * outbox lists alike.
	 */
	private static ArrayList<IndexMessage> messsageListAfterDelete(ArrayList<IndexMessage> messageList) {


      ArrayList<IndexMessage> listAfterRemoval = new ArrayList<IndexMessage>();

		for (IndexMessage indexMessage : messageList) {
			
			String timeString = indexMessage.getLastDeliveryAttemptDate();
				long lastUpdateTimeMilliSec = 0;
				// A missing attempt date counts as now, so such an entry is never old enough to
				// drop on this run.
				if (timeString != null) {
					Date lastUpdateTime = null;
					try {
						lastUpdateTime = EntityFactory.getStringProperties().getDateFormatForMilliSeconds().parse(timeString);
					} catch (ParseException e) {
						logger.error(e.getMessage());
						indexMessage.setLastDeliveryAttemptDate(EntityFactory.getStringProperties().getDateFormatForMilliSeconds().format(new Date()));
						listAfterRemoval.add(indexMessage);
						continue;
					}
					lastUpdateTimeMilliSec = lastUpdateTime.getTime();
				} else {
					lastUpdateTimeMilliSec = Calendar.getInstance().getTimeInMillis();
				}
				// Example: with an expiry age of 604800000 (seven days), a delivered and deleted
				// entry last attempted eight days ago is dropped, while one attempted six days
				// ago, or one not yet deleted, is kept.
				if (Calendar.getInstance().getTimeInMillis() - lastUpdateTimeMilliSec > outboxIndexExpiryAge
						&& indexMessage.getStatus().equals(MessageService.DeliveryStatus.DELIVERED.toString())
						&& indexMessage.getDeleteStatus().equals(MessageService.DeleteStatus.DELETED.toString())) {
					File requestMessageFile = new File(indexMessage.getFilePath());
					// The entry leaves the index whether its file is missing or deleted here.
					if (!requestMessageFile.exists()) {
						logger.error("Request Message File exists in OutboxIndex File but not in the system. So Nothing to purge.");
					} else {
						requestMessageFile.delete();
						logger.info("Purged outbox index file : " + requestMessageFile.getAbsolutePath());
					}
				} else {
					listAfterRemoval.add(indexMessage);
		          }
		
	   }
        return listAfterRemoval;
	
      }

	/** If the AgentUpgraded file exists, reports the upgraded agent name and version and closes the session used for it
	 * */
	public static void checkAgentUpgraded(){
		// The marker file holds name:revision:flag, as BootLoader and ConnectionChecker write it,
		// such as "agent:2.1:false"; the flag is ignored here.
		File upgradeAgent  = new File(EntityFactory.getConfProperties().getCurrentPath()+ File.separator+"resource"+
				File.separator+"AgentUpgraded");

		// Without the marker file nothing happens; the marker is deleted once the upgrade request
		// is stored, so the upgrade is reported by one call only.
		if(upgradeAgent.exists()) {
			String agentContent = FileIO.readFile(upgradeAgent.getAbsolutePath());
			String[] agentNameVer = null;
			if (agentContent != null) {
				agentNameVer = agentContent.split(":");
			}

			// Both a name and a revision part are required; content without a colon is ignored and
			// the marker stays in place.
			if (agentNameVer != null && agentNameVer.length > 1 && agentNameVer[0] != null && agentNameVer[1] != null) {

				XMLParamComponent agent = new XMLParamComponent();
				agent.setComponentType("Software");
				agent.setComponentName(agentNameVer[0]);
				agent.setSoftwareRevision(agentNameVer[1]);

				// A new session is opened just for this report; without a session ID nothing is
				// sent and the marker is kept for a later call.
				String sessionID = MessageGenerator.createNewSession();

				if (sessionID != null) {
					MessageService msgService = new MessageService();
					List<XMLParamComponent> updatedAgent = new ArrayList<XMLParamComponent>();
					updatedAgent.add(agent);
					// The device URI takes the form {GUID}/{ADMINISTRATIVE_AGENT}, with the
					// administrative agent's GUID inside the first braces.
					String deviceURI = new StringBuilder().append("{").append(ComGUID.getGUID(ComGuidId.ADMINISTRATIVE_AGENT)).append("}").
							append("/").append("{").append("ADMINISTRATIVE_AGENT").append("}")
							.toString();

					XMLMessage auditLogMessage = MessageGenerator.generateRequest("clientupgrade",
							null, deviceURI, null, updatedAgent, "upgraded");
					auditLogMessage.setSessionGuid(sessionID);
					// The request is stored before the marker is deleted, so an exception while
					// storing leaves the marker for the next check.
					msgService.storeMessage(auditLogMessage);
					upgradeAgent.delete();
					EntityFactory.getDownloadManager().startDownload(true);
					// The logoff and close-session messages are built from the upgrade request and
					// bound to the same session, with the logoff carrying that session's user, so
					// the session opened above is ended.
					XMLMessage logMessage = MessageGenerator.logoffMessageRequest(auditLogMessage);
					XMLMessage closeMessage = MessageGenerator.closeSessionMessage(auditLogMessage);
					logMessage.setSessionGuid(sessionID);
					logMessage.getHeaderRequest().getXmlParam().setUsername(EntityFactory.getSession().getUser(sessionID));
					closeMessage.setSessionGuid(sessionID);
					// Logoff is sent before close; the checked exceptions from either call are
					// only logged at debug level.
					try {
						EntityFactory.getUserSessionMessage().getLogOffMessage(logMessage, true);
						EntityFactory.getUserSessionMessage().closeSessionResponseMessage(closeMessage);
					} catch (NoSuchAlgorithmException e) {
						logger.debug(e.getMessage());
					} catch (UnsupportedEncodingException e) {
						logger.debug(e.getMessage());
					} catch (FileNotFoundException e) {
						logger.debug(e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * This function deletes the files in the cache directory, or only the expired ones when basedOnAccessTime is set
	 */		
	public static void purgeCacheExtractedFiles(boolean basedOnAccessTime){
		File cacheConfigFile = new File(EntityFactory.getConfProperties().getCacheIndexFile());
		File tempCacheConfigFile = new File(EntityFactory.getConfProperties().getTempIndexFile());
		String cipherFiles = "Cipher"; //do not delete Cipher files
		File folder = new File(cacheDirectory);
		File[] listOfFiles= folder.listFiles();
		String extractedFilesExpiry = EntityFactory.getConfProperties().getExtractedFileExpiryAge();
		
		// Stops when the cache directory cannot be listed, or when expiry-based purging is asked
		// for but no expiry age is configured.
		if(listOfFiles==null || (basedOnAccessTime==true && extractedFilesExpiry == null))
			return;

		SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date date = new Date();
		
		for(File file:listOfFiles){
			if(file.isFile())
			{
				// Files whose path contains "Cipher", and the cache and temporary index files when
				// they exist, are never deleted; the index files are matched by name only.
				if(file.getAbsolutePath().contains(cipherFiles) || (cacheConfigFile.exists() && file.getName().equals(cacheConfigFile.getName())) ||(tempCacheConfigFile.exists() && file.getName().equals( tempCacheConfigFile.getName())))
					continue;
				// Without basedOnAccessTime every other regular file is deleted; subdirectories
				// are skipped in both modes.
				if(basedOnAccessTime)
				{
					// The age is measured from the file's last-modified time; formatting and
					// reparsing it drops the milliseconds.
					String fromdate=sdf.format(file.lastModified());
					try {
						Date d1=sdf.parse(fromdate);
						long diff = date.getTime()- d1.getTime();
						// Both ages are cut to whole minutes before comparing; with an expiry of
						// 1800000 ms (30 minutes), a file modified 29 min 50 s ago gives 29 and is
						// kept, while one modified 30 min 10 s ago gives 30 and is deleted.
						diff = diff/1000 /MINUTE ; //converting to minutes
						if( diff < Long.parseLong(extractedFilesExpiry)/1000/MINUTE) //expiry age is in msec
							continue;
						
					} catch (ParseException e) {
						logger.debug(e.getMessage());
					}				
				}
				// The delete result is not checked, so a file that could not be removed is simply
				// met again on the next run.
				file.delete();	
			}
		}
	}
}
