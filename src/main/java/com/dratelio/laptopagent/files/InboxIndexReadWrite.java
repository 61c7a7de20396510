package com.dratelio.laptopagent.files;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.xml.mailbox.InboxIndex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * <p>A Class that read and write into mailbox Index.</p>
 *
 */
public final class InboxIndexReadWrite {

	private static Logger logger = Utility.getLogger(InboxIndexReadWrite.class);;
	/**
	 * The mail directory joined with the inbox file name, fixed when the class loads.
	 */
	private static final String MAIL_INBOX_FILE = EntityFactory.getConfProperties()
	.getMailDirectory() +  File.separator + EntityFactory.getConfProperties()
	.getMailDirectoryInboxFile();

	/**
	 * Write into the mail box index file.
	 * @param index a mail box index.
	 */
    public void writeInboxIndex(final InboxIndex index) {
		logger.debug("writeInboxIndex(): index = " + index);
		logger.debug("mailboxFile = " + MAIL_INBOX_FILE);
		// The index is marshalled to XML, encrypted and written over the whole file.
		String inboxIndexContent = marshallToInboxString(index);
		// After a marshal error the stored index is kept as it is.
		if (inboxIndexContent == null) {
			return;
		}
		logger.debug("InboxIndex.length = " + inboxIndexContent.length());

		FileIO.writeFile(CryptoFunctions.encrypt(inboxIndexContent),
				MAIL_INBOX_FILE);
    }
    
    /**
     * Read out the mail box index information.
     * @return a mail box.
     */
    public InboxIndex readInboxIndex() {
        logger.debug("readInboxIndex(): mailboxFile = " + MAIL_INBOX_FILE);
        
        InboxIndex inbox = null;
        String inboxFileContent = null;
        
        // A missing file yields a new index whose message list is empty but not null.
        if (!new File(MAIL_INBOX_FILE).exists()) {
        	inbox = new InboxIndex();
        	inbox.setMessage(new ArrayList<>());
        } else {
        	inboxFileContent = FileIO.readEncryptedFile(MAIL_INBOX_FILE);
        	// An existing file that reads as null, such as an empty one, returns null rather than
        	// an empty index.
        	if (inboxFileContent == null) {
        		logger.debug("inboxFileContent = null");
        		return null;
        	}

        	logger.debug("inboxFileContent.length = " + inboxFileContent.length());

        	// The full decrypted content is logged only at trace level.
        	logger.trace("inboxFileContent = " + inboxFileContent);

        	// The decrypted text is turned back into bytes as UTF-8, matching the XML declaration.
        	inbox = readInboxIndex(new ByteArrayInputStream(inboxFileContent.getBytes(StandardCharsets.UTF_8)));
        	// An index written with no entries reads back without a list; it is empty as well.
        	if (inbox != null && inbox.getMessage() == null) {
        		inbox.setMessage(new ArrayList<>());
        	}
        }
        
        return inbox;
    }
    
    /**
     * This method is used to marshal the InboxIndex xml object to string instance.
     * @param inboxMessage a InboxIndex instance.
     * @return a String represent InboxIndex, or null after a marshal error.
     */
    private String marshallToInboxString(final InboxIndex inboxMessage) {
        StringWriter sw = new StringWriter();
        try {
            JAXBContext content = JAXBContext.newInstance(InboxIndex.class);
            Marshaller m = content.createMarshaller();
            // Compact output, as for the cache index.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            m.marshal(inboxMessage, sw);
        } catch (JAXBException e) {
            logger.error("Error in Marshall : ", e);
            return null;
        }
        return sw.toString();
    }
    
    /**
     * This method is used to unmarshal the String content to InboxIndex instance.
     * @param ioStream a String represent the InboxIndex.
     * @return a InboxIndex instance.
     */
    private InboxIndex readInboxIndex(final ByteArrayInputStream ioStream) {
       InboxIndex indexMessage = null;
        try {
            JAXBContext context = JAXBContext.newInstance(InboxIndex.class);
            Unmarshaller um = context.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(ioStream);
            // Returns null on any parse error. Errors are logged, not thrown.
            indexMessage = (InboxIndex) um.unmarshal(reader);
        } catch (JAXBException e) {
            logger.error("Error in message parsing : ", e);
        } catch (XMLStreamException e) {
            logger.error("Error in message parsing : ", e);
        }
        return indexMessage;
    }
}
