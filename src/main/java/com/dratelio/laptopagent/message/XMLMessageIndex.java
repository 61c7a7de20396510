package com.dratelio.laptopagent.message;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.xml.mailbox.InboxIndex;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.dratelio.laptopagent.xml.mailbox.OutboxIndex;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 *Class XMLMessageIndex maintains the inbox and outbox index files of the
 *local mailbox.
 */
public final class XMLMessageIndex {

    private XMLMessageIndex() {
    }
    
    private static Logger logger = Utility.getLogger(XMLMessageIndex.class);

    /**
     * The outbox path is fixed when the class loads. Later changes to the mail directory settings
     * do not affect it.
     */
    private static final String MAIL_OUTBOX_FILE = EntityFactory.getConfProperties().getMailDirectory() + File.separator +
                EntityFactory.getConfProperties().getMailDirectoryOutboxFile();

    
    /**
     * This method adds the metadata of the messages received from the server to the inbox.xml
     * 
     * @param indexMessageIn Index of a message to be downloaded
     */
    public static void addToMailboxInboxIndex(IndexMessage indexMessageIn) {
        logger.debug("indexMessageIn = " + indexMessageIn);

		ArrayList<IndexMessage> messages = null;

        // The lock is taken before the read so that the read, insert and write happen as one step.
        // The finally block always releases it.
        GlobalVariables.getInboxIndexLock().lock();

        try {

            InboxIndex mailInboxIndex = EntityFactory.getInboxRW().readInboxIndex();

            // A missing index or a missing message list both start an empty list. New entries go
            // in at position 0, so the list is ordered newest first.
            if (mailInboxIndex != null && mailInboxIndex.getMessage() != null) {
                messages = mailInboxIndex.getMessage();
            } else {
                if (mailInboxIndex == null) {
                    mailInboxIndex = new InboxIndex();
                }
                messages = new ArrayList<IndexMessage>();
            }
            
            //increment the delivery counter of the message we just downloaded
            indexMessageIn.setDeliveryAttempts(indexMessageIn.getDeliveryAttempts() + 1);
            //add the message on top of the list
            messages.add(0, indexMessageIn);
            mailInboxIndex.setMessage(messages);
            EntityFactory.getInboxRW().writeInboxIndex(mailInboxIndex);

        } finally {
            GlobalVariables.getInboxIndexLock().unlock();
        }
    }
    
    /**
     * This method adds the metadata of a message we try to upload to the outbox index file,
     * incrementing its delivery counter. The outbox lock is kept when the calling thread
     * is the ReSender thread.
     * 
     * @param indexMessageIn the metadata of a message we were unable to send
     */
	public static void addToMailboxOutboxIndex(IndexMessage indexMessageIn) {
		logger.debug("indexMessageIn = " + indexMessageIn);

        File outboxFile = new File(XMLMessageIndex.MAIL_OUTBOX_FILE);
        ArrayList<IndexMessage> messages = null;

		// The lock is only taken if this thread does not already hold it. This keeps the hold
		// count at one when the ReSender thread calls in again while still holding it.
		if (!GlobalVariables.getOutboxIndexLock().isHeldByCurrentThread()) {
			GlobalVariables.getOutboxIndexLock().lock();
        }

		try {
			OutboxIndex mailOutboxIndex = EntityFactory.getOutboxRW().readOutboxIndex(XMLMessageIndex.MAIL_OUTBOX_FILE);

			if (mailOutboxIndex == null) {
				mailOutboxIndex = new OutboxIndex();
            }

			// If the outbox file does not exist or its index cannot be read, a new list is started.
			if (outboxFile.exists() && mailOutboxIndex.getMessage() != null) {
				messages = mailOutboxIndex.getMessage();
			} else {
                messages = new ArrayList<IndexMessage>();
            }
            
            //increment the delivery counter of the message we tried to upload
            indexMessageIn.setDeliveryAttempts(indexMessageIn.getDeliveryAttempts() + 1);
            //add the message on top of the list
			messages.add(0, indexMessageIn);
            mailOutboxIndex.setMessage(messages);
            //write the outbox.xml file onto the PC
			EntityFactory.getOutboxRW().writeOutboxIndex(mailOutboxIndex, XMLMessageIndex.MAIL_OUTBOX_FILE);
		} finally {
			// The ReSender thread keeps the lock after this returns and must release it itself.
			// Any other thread has one hold released here, even one it acquired before calling.
			if (!"ReSender".equals(Thread.currentThread().getName())
                && GlobalVariables.getOutboxIndexLock().isHeldByCurrentThread()) {
                GlobalVariables.getOutboxIndexLock().unlock();
            }
		}
	}
    
    /**
     * This method returns the first undelivered and undeleted index with sessionID = sessionID
     * 
     * @param mailbox the outbox file to read
     * @param sessionID sessionID that we will search the outbox file for
     * @return index
     */
    public static IndexMessage selectFirstIndexWithSession(String mailbox, String sessionID) {
        // Returns the first match in file order, which is the most recently added because entries
        // are inserted at the front. Returns null when nothing matches.
        OutboxIndex outIndex = EntityFactory.getOutboxRW().readOutboxIndex(mailbox);
        IndexMessage result = null;
        if (outIndex == null || outIndex.getMessage() == null) {
            return result;
        }
        for (IndexMessage indMess : outIndex.getMessage()) {
            // Status values are compared as the toString form of the enums, exactly as stored in
            // the index.
            if (indMess.getSessionID().equals(sessionID) && indMess.getStatus().equals(MessageService.DeliveryStatus.UNDELIVERED.toString())
                && indMess.getDeleteStatus().equals(MessageService.DeleteStatus.UNDELETED.toString())) {
                result = indMess;
                break;
            }
        }
        return result;
    }

}
