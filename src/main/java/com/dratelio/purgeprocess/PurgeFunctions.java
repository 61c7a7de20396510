package com.dratelio.purgeprocess;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.message.XMLMessageIndex;
import com.dratelio.laptopagent.usersession.UserSessionMessageParser;
import com.dratelio.laptopagent.usersession.xml.SessionInfo;
import com.dratelio.laptopagent.usersession.xml.SessionMessage;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLParamLog;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.dratelio.laptopagent.xml.mailbox.OutboxIndex;
import com.dratelio.purgeprocess.xml.XMLPurgeIndexFile;
import com.dratelio.purgeprocess.xml.XMLPurgeIndexMessage;
import com.dratelio.util.GlobalVariables;
import com.dratelio.util.UtilityFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * This Class has all the functions related to Purging Log Files,
 * Outbox Index Messages and Session Index entries, which have exceeded the time limit allocated to them
 */
public final class PurgeFunctions {

	private PurgeFunctions() {
		
	}
	
	private static String fileSeparator = null;
	private static Properties properties = null;
    private static File encryptedDir = null;
    private static File postNotifyLogDir = null;
    private static File purgeIndexFile = null;
    private static File outboxIndexFile = null;
    private static long postNotifyLogExpiryAge;
    private static long outboxIndexExpiryAge;
    private static long sessionIndexExpiryAge;
    private static Logger logger = Utility.getLogger(PurgeFunctions.class);
	private static Properties stringProperties = Utility.getStringProperties();
	private static File sessionIndex = null;
    
    static {
		properties = Utility.getConfigProperties();
        // All paths and ages are fixed when the class loads. A missing or non-numeric expiry age
        // property makes class initialisation fail.
        encryptedDir = new File(properties.getProperty("MAIL.DIRECTORY") + File.separator + properties.getProperty("ENCRYPTED_DIR"));
        postNotifyLogDir  = new File(encryptedDir.getAbsolutePath() + File.separator + properties.getProperty("POST_NOTIFY_LOGS"));
        purgeIndexFile = new File(encryptedDir.getAbsolutePath() + File.separator + properties.getProperty("PURGE_FILES_INDEX"));
        postNotifyLogExpiryAge = Long.parseLong(properties.getProperty("POSTNOTIFY_EXPIRY_AGE"));
        outboxIndexFile = new File(properties.getProperty("MAIL.DIRECTORY") + File.separator + properties.getProperty("MAIL.DIRECTORY.OUTBOX.FILENAME"));
        outboxIndexExpiryAge = Long.parseLong(properties.getProperty("OUTBOXINDEX_EXPIRY_AGE"));
        sessionIndexExpiryAge = Long.parseLong(properties.getProperty("SESSIONINDEX_EXPIRY_AGE"));
        sessionIndex = new File(properties.getProperty("currentPath") + File.separator + properties.getProperty("SESSION.CONFIG.INDEXFILE"));
    }

	/**
     * This function, 
     * 1) purges the post Notification Files(under path postNotifyLogDir), 
     * which were sent to the server more than a configurable period ago.
     * 2) removes these Files from post Purge File Index(under path purgeIndexFile).
     */
    public synchronized static void purgePostNotifyFiles() {
    	try {
	        // The lock is taken only if this thread does not already hold it. The finally block
	        // releases it on every exit, including the early return below.
	        if (!GlobalVariables.getPurgeIndexLock().isHeldByCurrentThread()) {
				GlobalVariables.getPurgeIndexLock().lock();
	        }
	    	XMLPurgeIndexFile currentPurgeIndexFile = readXMLPurgeIndexFile();
	    	ArrayList<XMLPurgeIndexMessage> listOfMessages = currentPurgeIndexFile == null ? null : currentPurgeIndexFile.getFilesList();
	    	if (listOfMessages == null || listOfMessages.isEmpty()) {
	    		return;
	    	}
            ArrayList<XMLPurgeIndexMessage> filesToDelete = new ArrayList<XMLPurgeIndexMessage>();
	        for (XMLPurgeIndexMessage file : listOfMessages) {
	            String messageType = file.getMessageType();

	            if (stringProperties.getProperty("ACTION.POSTNOTIFICATION").equals(messageType)) {
	            	String filePath = file.getPath();
	            	long timeWhenSentToServer = file.getTimeWhenSentToServer();
	            	long currentTime = Calendar.getInstance().getTimeInMillis();
	            	// An entry expires once more than postNotifyLogExpiryAge milliseconds have
	            	// passed since its timestamp. For example, an age of 86400000 keeps a log for
	            	// one day.
	            	if (currentTime - timeWhenSentToServer > postNotifyLogExpiryAge) {
	                    File deleteFile = new File(filePath);
	                    if (deleteFile.exists()) {
	                        if (!deleteFile.delete()) {
	                        	logger.error("could not delete " + filePath);
	                        	continue;
	                        }
	                        logger.info("deleted From System " + filePath);
	                    } else {
	                    	logger.info(filePath + " does not exist in system but exists in index");
	                    }
	            		// The entry leaves the index whether or not the file was still on disk.
	            		filesToDelete.add(file);
	            	}
	            }
	        }
	        // The index file is rewritten only when at least one entry expired.
	        if (!filesToDelete.isEmpty()) {
	        	deleteFromPurgeFileIndex(filesToDelete);	        	
	        }
            
    	} finally {
	        if (GlobalVariables.getPurgeIndexLock().isHeldByCurrentThread()) {
				GlobalVariables.getPurgeIndexLock().unlock();
	        }
		}
    }

	/**
     * This function checks the action type of the request.
     * The intermediate files created during the creation of request need to be 
     * removed from system in certain scenarios
     * Add all untracked encrypted post notification logs in the requestContents to the Purge File Index
     * 
     * @param message.  The Message Continuing all post notification logs
     */   
    public synchronized static void addToPurgeFileIndex(IXMLMessage message) {
    	String messageType = message.getHeaderRequest().getType();
    	
		String pertinentType = UtilityFunctions.getPertinentType(message);
		ComGUID.ComGuidId classificationId = UtilityFunctions.getTypeClassification(pertinentType);
    	
    	// Only post notifications classified as raw or decoded device logs, with a non-null log
    	// list, are indexed.
    	if (stringProperties.getProperty("ACTION.POSTNOTIFICATION").equals(messageType)
    			&& (classificationId.equals(ComGUID.ComGuidId.DEVICE_RAW_LOG) || classificationId.equals(ComGUID.ComGuidId.DEVICE_DECODED_LOG))
    			&& message.getHeaderRequest().getXmlNotification() != null
    			&& message.getHeaderRequest().getXmlNotification().getBody() != null
    			&& message.getHeaderRequest().getXmlNotification().getBody().getXMLParamLogList() != null) {
    		ArrayList<XMLPurgeIndexMessage> filesToAdd = new ArrayList<XMLPurgeIndexMessage>();
    		for (XMLParamLog logs : message.getHeaderRequest().getXmlNotification().getBody().getXMLParamLogList()) {
    			String filePath = logs.getUriInc();
    			if (filePath != null) {
		    		// If the path does not contain the platform separator, the other separator is
		    		// used instead. For example, on Windows "a/b/x.log" is split at "/".
		    		fileSeparator = File.separator;
    				if (filePath.lastIndexOf(fileSeparator) == -1) {
    					if (File.separator.equals("/")) {
    						fileSeparator = "\\";
    					} else {
    						fileSeparator = "/";
    					}
    				}
    				
		    		// Only the file name from the incoming path is kept, and it is resolved under
		    		// postNotifyLogDir. For example, "/a/b/x.log" becomes postNotifyLogDir +
		    		// File.separator + "x.log".
		    		String encryptedLogFilePath = postNotifyLogDir.getAbsolutePath() + File.separator
		    				+ filePath.substring(filePath.lastIndexOf(PurgeFunctions.fileSeparator) + 1);
		    		File encryptedLogFile = new File(encryptedLogFilePath);
		        	// Files missing from disk or already in the index are skipped, so duplicates
		        	// are not added. Each lookup reads the index file again.
		        	if (encryptedLogFile.isFile() && selectFromPurgeIndex(encryptedLogFilePath) == null) {
		    			XMLPurgeIndexMessage newPurgeIndexMessage = new XMLPurgeIndexMessage();
		    			newPurgeIndexMessage.setPath(encryptedLogFilePath);
		    			newPurgeIndexMessage.setMessageType(messageType);
		        		filesToAdd.add(newPurgeIndexMessage);	        		
		        	}
    			}
    		}
        	// Timestamps are assigned by the list overload when the entries are stored.
        	addToPurgeFileIndex(filesToAdd);  	
    	}
    }

   /**
     * Returns the XMLPurgeIndexMessage if the given file Path exists in the Purge Index File.
     * Returns null if the Path does not exist on the Purge Index File 
     * 
     * @param purgeFilePath.
     * @return XMLPurgeIndexMessage.
     */
    public static XMLPurgeIndexMessage selectFromPurgeIndex(String purgeFilePath) {
    	// A null or empty path, or an unreadable index, returns null. That is the same answer as
    	// "not indexed".
    	if (purgeFilePath == null || purgeFilePath.isEmpty()) {
    		return null;
    	}
    	XMLPurgeIndexFile currentPurgeIndexFile = readXMLPurgeIndexFile();
    	if (currentPurgeIndexFile == null || currentPurgeIndexFile.getFilesList() == null) {
    		return null;
    	}
    	ArrayList<XMLPurgeIndexMessage> listOfMessages = currentPurgeIndexFile.getFilesList();
        for (XMLPurgeIndexMessage purgeIndexData : listOfMessages) {
        	// Paths are matched by exact string comparison, so the same file under a different
        	// spelling does not match.
        	if (purgeIndexData.getPath().equals(purgeFilePath)) {
        		return purgeIndexData;
        	}
        }
        return null;    	
    }

    public synchronized static void addToPurgeFileIndex(ArrayList<XMLPurgeIndexMessage> filesToAdd) {
        if (filesToAdd == null || filesToAdd.isEmpty()) {
            return;
        }
        XMLPurgeIndexFile currentPurgeIndexFile = readXMLPurgeIndexFile();
        // If the index could not be read, nothing is added and nothing is written.
        if (currentPurgeIndexFile == null || currentPurgeIndexFile.getFilesList() == null) {
            return;
        }
        ArrayList<XMLPurgeIndexMessage> listOfMessages = currentPurgeIndexFile.getFilesList();
        for (XMLPurgeIndexMessage file : filesToAdd) {
            // The stored time is when the entry was added here. purgePostNotifyFiles measures
            // expiry from this value.
            file.setTimeWhenSentToServer(Calendar.getInstance().getTimeInMillis());
            listOfMessages.add(file);
        }
        currentPurgeIndexFile.setFilesList(listOfMessages);
        writePurgeIndex(currentPurgeIndexFile);
    }

	public synchronized static void deleteFromPurgeFileIndex(ArrayList<XMLPurgeIndexMessage> filesToDelete) {
    	XMLPurgeIndexFile currentPurgeIndexFile = readXMLPurgeIndexFile();
    	// The index is read again so that deletions apply to the file's current contents, not to
    	// the caller's copy.
    	ArrayList<XMLPurgeIndexMessage> listOfMessages = currentPurgeIndexFile == null ? null : currentPurgeIndexFile.getFilesList();
    	if (listOfMessages == null || listOfMessages.isEmpty()) {
    		logger.info("Cannot delete from index file when nothing exists in it");
    		return;
    	} else {
    		// first traverse & remove from model before writing, invalid on concurrent modification
    		for (XMLPurgeIndexMessage file : filesToDelete) {
    			String messType = file.getMessageType();
    			String fPath = file.getPath();
    			long timeSentToServer = file.getTimeWhenSentToServer();
    			 
		        for (int i = 0; i < listOfMessages.size(); i++) {
		        	XMLPurgeIndexMessage temp = listOfMessages.get(i);
		        	if (messType.equals(temp.getMessageType()) && fPath.equals(temp.getPath()) && timeSentToServer == temp.getTimeWhenSentToServer()) {
			    		// The break right after remove(i) keeps the shifted list from being read
			    		// further with stale indices.
			    		listOfMessages.remove(i);
			    		break;
		        	}
		        }
		        logger.info("deleted From IndexFile " + file.getPath());
    		}
    		currentPurgeIndexFile.setFilesList(listOfMessages);
    		writePurgeIndex(currentPurgeIndexFile);
    	}
    }
	
	public static void writePurgeIndex(XMLPurgeIndexFile msg) {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(XMLPurgeIndexFile.class);	
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);	
			// The whole file is replaced with the marshalled content. On failure the error is
			// logged and the previous content may stay.
			jaxbMarshaller.marshal(msg, purgeIndexFile);
		} catch (JAXBException e) {
			logger.error("Error when writing to purgeIndex file " + e.getMessage());
		}
	}
	
	public static XMLPurgeIndexFile readXMLPurgeIndexFile() {
		XMLPurgeIndexFile xmlPurgeIndexFile = null;
		
		try {
			// A missing index is created as an empty list so callers get a non-null file list.
			// mkdirs on postNotifyLogDir also creates encryptedDir, which holds the index file.
			if (!purgeIndexFile.exists()) {
				if (!postNotifyLogDir.exists()) {
					postNotifyLogDir.mkdirs();
				}
				purgeIndexFile.createNewFile();
				xmlPurgeIndexFile = new XMLPurgeIndexFile();
				xmlPurgeIndexFile.setFilesList(new ArrayList<XMLPurgeIndexMessage>());
				writePurgeIndex(xmlPurgeIndexFile);
			} else {
				JAXBContext jaxbContext = JAXBContext.newInstance(XMLPurgeIndexFile.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				xmlPurgeIndexFile = (XMLPurgeIndexFile) jaxbUnmarshaller.unmarshal(purgeIndexFile);
			}
		} catch (IOException ex) {
			// On an I/O failure this method returns null.
			logger.error("Error when reading purge index file : " + ex.getMessage());
		} catch (JAXBException ex) {
			logger.error("Error when parsing purge index file : " + ex.getMessage());
			// if the file is corrupt consider it a new file
			xmlPurgeIndexFile = new XMLPurgeIndexFile();
			xmlPurgeIndexFile.setFilesList(new ArrayList<XMLPurgeIndexMessage>());
		}
		return xmlPurgeIndexFile;
	}
    
    /**
     * This function acquires the write lock for outboxIndex and checks if there are any elements there in the File. 
     * If it finds any, read them and check if they can be purged. It releases the lock and returns to the calling function.
     * If there are no elements or no file, it releases the write lock and returns to the calling function.
     */
    protected static void purgeOutboxIndex() {
		try {
	    	// A missing outbox index returns before the lock is taken.
	    	if (!outboxIndexFile.exists()) {
	            logger.error("outbox File not exist");
	    		return;
	    	}
	        if (!GlobalVariables.getOutboxIndexLock().isHeldByCurrentThread()) {
				GlobalVariables.getOutboxIndexLock().lock();
	        }
			// The index is read while the lock is held, so it cannot be rewritten between this
			// read and the write below.
			OutboxIndex index = XMLMessageIndex.readOutboxIndex(outboxIndexFile.getAbsolutePath());
			ArrayList<IndexMessage> messageList = index.getMessage();
			if (messageList == null || messageList.size() == 0) {
                return;
            }

	        /** 
	         * Build a list of Messages (IndexMessages) which need to be in the list after the purge operations
	         */
			ArrayList<IndexMessage> listAfterRemoval = new ArrayList<IndexMessage>();
			SimpleDateFormat sdf = new SimpleDateFormat(stringProperties.getProperty("DATE.FORMAT"));
	        for (IndexMessage indexMessage : messageList) {
	            /** 
	             * Retrieve the System time (from LocalClock).
	             * Get the Last Delivery Attempt Date from (IndexMessage).
	             * Extract the Difference between the Times obtained from Above.
	             * Check if the Difference(Time) has exceeded the allocated Time period for the specific IndexMessage 
	             * && [Message Received and its request message (and associated post notify logs)received deleted status]
	             * -->Check if its Request Message File exists in the Library. If yes, delete the File.
	             * -->If not, Nothing to delete
	             * 
	             * Else, Nothing to delete
	             * 
	             */
	            String timeString = indexMessage.getLastDeliveryAttemptDate();
	            long lastUpdateTimeMilliSec = 0;
	            if (timeString != null) {
	                Date lastUpdateTime = null;
	                try {
	                    lastUpdateTime = sdf.parse(timeString);
	                } catch (ParseException e) {
	                    // This is the case where the updated time has been corrupted.
	                    logger.error(e.getMessage());
	                    // need to reset the time to current to avoid this in the future
	                    indexMessage.setLastDeliveryAttemptDate(new Date().toString());
	                    listAfterRemoval.add(indexMessage);
	                    continue;
	                }
	                lastUpdateTimeMilliSec = lastUpdateTime.getTime();
	            } else {
	                // A message with no delivery attempt date counts as just updated, so it cannot
	                // expire on this pass.
	                lastUpdateTimeMilliSec = Calendar.getInstance().getTimeInMillis();
	            } 
	            // A message is purged only when it has expired, is DELIVERED and is DELETED. Every
	            // other message is kept.
	            if (Calendar.getInstance().getTimeInMillis() - lastUpdateTimeMilliSec > outboxIndexExpiryAge 
	            		&& indexMessage.getStatus().equals(MessageService.DeliveryStatus.DELIVERED.toString()) 
	            		&& indexMessage.getDeleteStatus().equals(MessageService.DeleteStatus.DELETED.toString())) {
	                File requestMessageFile = new File(indexMessage.getFilePath());  
	                
			       	if (!requestMessageFile.exists()) {
			       		logger.error("Request Message File exists in OutboxIndex File but not in the system. So Nothing to purge.");
			       		// An entry whose file is already gone is also left out of
			       		// listAfterRemoval, so it drops out of the index.
			       		continue; // skip since it is already deleted
			       	}
					requestMessageFile.delete();
					logger.info("Purged outbox index file : " + requestMessageFile.getAbsolutePath());
	            } else {
	            	listAfterRemoval.add(indexMessage);
	            }
	        }
	        // The outbox index is rewritten only when the kept list differs from the original.
	        boolean orderCheck = UtilityFunctions.compareLists(messageList, listAfterRemoval, UtilityFunctions.ListCompareType.EXACT_MATCH);
	        if (!orderCheck) {
	        	// if there is a difference write it out to file
	        	index.setMessage(listAfterRemoval);
	        	XMLMessageIndex.writeOutboxIndex(index, outboxIndexFile.getAbsolutePath());
	        }
		} 
		finally {
	        if (GlobalVariables.getOutboxIndexLock().isHeldByCurrentThread()) {
				GlobalVariables.getOutboxIndexLock().unlock();
	        }
		}
    }
    
	/**
	 * Goes through session index and removes expired sessions that have no messages in the outbox lying around.
	 * When purgeNow is set, removes every session that has no message in the outbox regardless of expiry.
	 * concurrency: tries to obtain an exclusive lock on writing into the session config index
	 * @param purgeNow
	 */
	public static void purgeSessionIndex(boolean purgeNow) {
		SessionMessage sessionMessage = null;
		try {
			if (!GlobalVariables.getSessionIndexWriteLock().isHeldByCurrentThread()) {
				if (!GlobalVariables.getSessionIndexWriteLock().tryLock()) {
					return;
				}
			}
			sessionMessage = UserSessionMessageParser.unmarshall(sessionIndex);
			// A null map means there are no sessions, so nothing is written.
			ConcurrentHashMap<String, SessionInfo> infoMap = sessionMessage.getSessions();
			if (infoMap == null) {
				// nothing to purge
				return;
			}
			Set<Map.Entry<String, SessionInfo>> entrySet = infoMap.entrySet();
			Iterator<Map.Entry<String, SessionInfo>> entrySetIter = entrySet.iterator();
			boolean writeRequired = false;
			// Entries are removed through the iterator so the map can be changed while it is being
			// traversed.
			while (entrySetIter.hasNext()) {
				Map.Entry<String, SessionInfo> entry = entrySetIter.next(); 
				String sessionID = entry.getKey();
				SessionInfo sessionInfo = entry.getValue();
				// A session is kept as long as any outbox entry still refers to it, whatever its
				// age.
				IndexMessage indexMessage = XMLMessageIndex.selectFirstIndexWithSession(outboxIndexFile.getAbsolutePath(), sessionID);
				if (indexMessage == null) {
					if (purgeNow) {
						// do not check expiry - forcing a "purge now" when no messages 
						// for this session in the outbox
						entrySetIter.remove();
						writeRequired = true;
					} else {
						Date sessionUpdateDate = sessionInfo.getDateTime();
						long currentTime = Calendar.getInstance().getTimeInMillis();
						// A session expires once more than sessionIndexExpiryAge milliseconds have
						// passed since its last update.
						if (currentTime - sessionUpdateDate.getTime() > sessionIndexExpiryAge) {
							// expired session has no message pending, remove from index
							entrySetIter.remove();
							writeRequired = true;
						}
					} 
				}
			}
			
			// The session index file is rewritten only when at least one session was removed.
			if (writeRequired) {				
				try (FileOutputStream foS = new FileOutputStream(sessionIndex)) {
					UserSessionMessageParser.marshall(sessionMessage, foS, true);
				}
			}
		} catch (IOException e) {
			logger.error(e);
		} finally {
			if (GlobalVariables.getSessionIndexWriteLock().isHeldByCurrentThread()) {
				GlobalVariables.getSessionIndexWriteLock().unlock();
			}
		}
	}
	
}
