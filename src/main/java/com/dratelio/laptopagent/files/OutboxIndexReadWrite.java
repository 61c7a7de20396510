package com.dratelio.laptopagent.files;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.dratelio.laptopagent.xml.mailbox.OutboxIndex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Read/Write Outbox index file from/to outbox box folder.
 * 
 */
public final class OutboxIndexReadWrite {

    private static Logger logger = Utility.getLogger(OutboxIndexReadWrite.class);
    /**
     * Fixed when the class loads, from the configuration at that moment.
     */
    private static File outboxIndexFile = new File(EntityFactory.getConfProperties().getMailDirectory() + File.separator
            + EntityFactory.getConfProperties().getMailDirectoryOutboxFile());

    /***
     * Reads and parses the binary stream into Outbox Index objects for Outbox box
     * 
     * @param ioStream
     *            The binary stream where the xml is stored.
     * @return Outbox Index Object
     */
    private OutboxIndex readOutboxIndex(ByteArrayInputStream ioStream) {
        OutboxIndex indexMessage = null;
        try {
            JAXBContext context = JAXBContext.newInstance(OutboxIndex.class);
            Unmarshaller um = context.createUnmarshaller();
            indexMessage = (OutboxIndex) um.unmarshal(ioStream);
        } catch (JAXBException e) {
            // A parse failure is logged and yields null.
            logger.error("Error in message parsing when read outbox index: " + e.getMessage(), e);
        }
        return indexMessage;
    }

    /**
     * Marshalls the outbox message to string
     * 
     * @param outboxMessage
     *            The Outbox Index Object
     * @return {@link String} The marshalled Outbox Index Message
     */
    private String marshallToOutboxString(OutboxIndex outboxMessage) {
        StringWriter sw = new StringWriter();
        try {
            JAXBContext content = JAXBContext.newInstance(OutboxIndex.class);
            Marshaller m = content.createMarshaller();
            // Unformatted, so the whole index is marshalled on one line before encryption.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            m.marshal(outboxMessage, sw);
        } catch (JAXBException e) {
            // On a marshalling failure null is returned and the caller writes nothing.
            logger.error("Error in Marshall : ", e);
            return null;
        }
        return sw.toString();
    }

    /***
     * Writes the file to the path provided
     * 
     * @param index
     *            The Outbox Index Object
     * @param mailboxFile
     *            The file where the Outbox Index file has to be written to.
     */
    public void writeOutboxIndex(OutboxIndex index, String mailboxFile) {
        readWriteOutboxIndex(index, mailboxFile);
    }

    /***
     * Reads the outbox from the file provided
     * 
     * @param mailboxFile
     *            The outbox file for which the Outbox box has to be read.
     * @return The Outbox Index File
     */
    public OutboxIndex readOutboxIndex(String mailboxFile) {
        return readWriteOutboxIndex(null, mailboxFile);
    }

    /**
     * Reads or writes outbox index file
     * 
     * @param index
     *            The Outbox Index Object
     * @param mailboxFile
     *            The outbox Index File Path
     * @return The OutboxIndex Object.
     */
    private synchronized OutboxIndex readWriteOutboxIndex(OutboxIndex index, String mailboxFile) {
        // A non-null index means write; the write path always returns null.
        if (index != null) {
            // write to the file.
            String outboxIndexContent = marshallToOutboxString(index);
            if (outboxIndexContent != null) {
                FileIO.writeFile(CryptoFunctions.encrypt(outboxIndexContent), mailboxFile);
            }
            return null;
        } else {
            OutboxIndex outbox = null;
            String outboxFileContent = null;
            // A missing file gives an empty index with an empty list, not null; nothing is written
            // to disk.
            if (!new File(mailboxFile).exists()) {
                // Create New Outbox.
                outbox = new OutboxIndex();
                outbox.setMessage(new ArrayList<IndexMessage>());
            } else {
                // Outbox already exists, read the file.
                outboxFileContent = FileIO.readEncryptedFile(mailboxFile);
                // The decrypted text is turned back into bytes as UTF-8, matching the XML declaration.
                outbox = outboxFileContent == null ? null
                        : readOutboxIndex(new ByteArrayInputStream(outboxFileContent.getBytes(StandardCharsets.UTF_8)));
            }
            return outbox;
        }
    }

    /**
     * Checks whether the there are any messages that are undelivered for the given Session Id.
     * 
     * @param sessionID
     *            The session ID.
     * @return boolean. True if there are no messages for the given Session Id else returns false.
     */
    public boolean checkSessionInOutboxEmpty(String sessionID) {
        // No index file means no pending messages for any session.
        if (!outboxIndexFile.exists()) {
            return true;
        }
        // Waits for the lock unless the current thread already holds it.
        boolean lockTaken = false;
        if (!GlobalVariables.getOutboxIndexLock().isHeldByCurrentThread()) {
            GlobalVariables.getOutboxIndexLock().lock();
            lockTaken = true;
        }
        try {
            OutboxIndex index = readOutboxIndex(outboxIndexFile.getAbsolutePath());
            if (index == null) {
                return true;
            }
            ArrayList<IndexMessage> messageList = index.getMessage();
            
            if(messageList == null || messageList.size() == 0){
                return true;
            }

            ListIterator<IndexMessage> messListIterator = messageList.listIterator();

            while (messListIterator.hasNext()) {
                IndexMessage indexMessageSameSession = messListIterator.next();
                File requestFile = new File(indexMessageSameSession.getFilePath());
                // A message counts as pending only while its file exists, its session matches and
                // its status is undelivered; the session ID and status must be non-null.
                if (requestFile.exists() && indexMessageSameSession.getSessionID().equals(sessionID)
                        && indexMessageSameSession.getStatus().equals(MessageService.DeliveryStatus.UNDELIVERED.toString())) {
                    return false;
                }
            }
        } finally {
            // Releases the hold only if it was taken here.
            if (lockTaken) {
                GlobalVariables.getOutboxIndexLock().unlock();
            }
        }
        return true;
    }
}
