package com.dratelio.laptopagent.message.xml;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.logupload.XMLFailedLogUploadFile;
import com.dratelio.laptopagent.xml.logupload.XMLFailedLogUploadIndex;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Keeps an encrypted XML index of failed post-notify log uploads. Each operation reads the whole
 * file, changes the list in memory and writes the whole file back.
 */
public final class FailedUploadIndexCRUD {

    private FailedUploadIndexCRUD() {
    }

    /**
     * The directory and index paths are fixed when the class loads.
     */
    private static File encryptedLogDir = new File(EntityFactory.getConfProperties().getMailDirectory() + File.separator
            + EntityFactory.getConfProperties().getEncryptedDir());

    private static File postNotifyLogDir = new File(encryptedLogDir.getAbsolutePath() +
            File.separator + EntityFactory.getConfProperties().getPostNotifyLogs());

    private static File indexFile = new File(postNotifyLogDir.getAbsolutePath() +
            File.separator + EntityFactory.getConfProperties().getFailedUploadIndex());

    private static Logger logger = Utility.getLogger(FailedUploadIndexCRUD.class);

    /**
     * This method will add a new post notify record to the failed log upload index
     * 
     * @param  logFile the record we want to add to the index
     */
    public static void addToUploadFailureIndex(XMLFailedLogUploadFile logFile) {
        // A null record is logged and ignored. The index is left unchanged.
        if (logFile == null) {
            logger.error("Input value is null");
            return;
        }

        //read previous record
        XMLFailedLogUploadIndex currentIndex = readXMLFailedLogUploadIndex();
        if (currentIndex == null) {
            return;
        }
        //get the current list
        ArrayList<XMLFailedLogUploadFile> currentIndexList = currentIndex.getLogFilesList();
        //just in case there is someth wrong with the app
        if (currentIndexList == null) {
            currentIndexList = new ArrayList<XMLFailedLogUploadFile>();
        }
        //add the record
        currentIndexList.add(logFile);
        //set the list to the new index
        currentIndex.setLogFilesList(currentIndexList);
        //write the changes onto the PC
        writeFailedUploadIndex(currentIndex);
    }

    /**
     * This method will update an already existing post notify request. The records with the same post notify
     * request get the uploaded files and the more-files-to-upload value of the given record; if there is no such
     * record, the given one is added to the index.
     * 
     * 
     * @param logFile the post notify request that will be updated. 
     */
    public static void updateUploadFailureIndex(XMLFailedLogUploadFile logFile) {
        if (logFile == null) {
            logger.error("Input Log File cannot be null");
            return;
        }
        //read previous record
        XMLFailedLogUploadIndex currentIndex = readXMLFailedLogUploadIndex();
        if (currentIndex == null) {
            return;
        }
        //get the current list
        ArrayList<XMLFailedLogUploadFile> currentIndexList = currentIndex.getLogFilesList();

        // An empty or missing list is treated as "not found", so the record is added.
        if (currentIndexList == null || currentIndexList.isEmpty()) {
            addToUploadFailureIndex(logFile);
        } else {
            //check if the log to be updated exists in the list
            boolean fileExistsInIndex = false;
            // There is no break, so every record with an equal post notify request is updated.
            // Each stored record must have a non-null request, because equals is called on it.
            for (XMLFailedLogUploadFile file : currentIndexList) {
                //compare the post notify request attributes
                if (file.getPostNotifyRequest().equals(logFile.getPostNotifyRequest())) {
                    file.setUploadedFiles(logFile.getUploadedFiles());
                    file.setMoreFilesToUpload(logFile.getMoreFilesToUpload());
                    fileExistsInIndex = true;
                }
            }
            if (fileExistsInIndex) {
                writeFailedUploadIndex(currentIndex);
            } else {
                //if the node was not found in the current index, add it
                addToUploadFailureIndex(logFile);
            }
        }
    }

    /**
     * This method deletes a record from the failed log upload index.
     * 
     * @param logFile the post notify request that needs to be removed
     */
    public static void deleteFromUploadFailureIndex(XMLFailedLogUploadFile logFile) {
        //read previous record
        XMLFailedLogUploadIndex currentIndex = readXMLFailedLogUploadIndex();
        if (currentIndex == null) {
            return;
        }
        //get the current list
        ArrayList<XMLFailedLogUploadFile> currentIndexList = currentIndex.getLogFilesList();

        // With nothing stored, the file is not rewritten.
        if (currentIndexList == null || currentIndexList.isEmpty()) {
            // nothing to do
            return;
        } else {
            //search the list for the post notify record we want to delete
            ArrayList<XMLFailedLogUploadFile> postDeletionIndexList = new ArrayList<XMLFailedLogUploadFile>();
            // Every matching record is removed and the rest keep their order. The file is
            // rewritten even if nothing matched.
            for (XMLFailedLogUploadFile file : currentIndexList) {
                if (!file.getPostNotifyRequest().equals(logFile.getPostNotifyRequest())) {
                    //if the post notify requests are not equal (that is, we haven't found the one we want to delete),
                    //then keep it in the new list
                    postDeletionIndexList.add(file);
                }
            }
            //rewrite the current list's value with the new one
            currentIndex.setLogFilesList(postDeletionIndexList);
            writeFailedUploadIndex(currentIndex);
        }
    }

    /**
     * This method will search the index for the given post notify request
     * 
     * @param  request post notify request to search the index for
     * @return the log upload record from the index
     */
    public static XMLFailedLogUploadFile selectFromUploadFailIndex(XMLMessageRequest request) {
        //read previous record
        XMLFailedLogUploadIndex currentIndex = readXMLFailedLogUploadIndex();
        if (currentIndex == null) {
            return null;
        }
        //get the current list
        ArrayList<XMLFailedLogUploadFile> currentIndexList = currentIndex.getLogFilesList();

        XMLFailedLogUploadFile result = null;
        //check if the list is null or empty
        if (currentIndexList == null || currentIndexList.isEmpty()) {
            //if there is no element to be found
            return result;
        } else {
            //search the list for the post notify record we want to select
            for (XMLFailedLogUploadFile file : currentIndexList) {
                // The first match is returned. Matching depends on XMLMessageRequest.equals.
                if (file.getPostNotifyRequest().equals(request)) {
                    result = file;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * This method reads the post upload failures logs index from the file
     * and parses the xml contents into the java objects we define in the XML classes.
     * 
     * @return the postnotify failed logs index
     */
    public static XMLFailedLogUploadIndex readXMLFailedLogUploadIndex() {

        // Returns a new, empty index if the file is missing, and that index is also written to
        // disk. Returns an empty index if the content cannot be parsed, and returns null after an
        // IOException.
        XMLFailedLogUploadIndex xmlFailedUploadIndex = null;
        Scanner fileScanner = null;
        try {
            // Check if the file exists
            if (!indexFile.exists()) {
                // If the index folder does not exist create it
                if (!postNotifyLogDir.exists()) {
                    // The directory must exist before createNewFile, which cannot create parent
                    // folders.
                    postNotifyLogDir.mkdirs();
                    //set the folder as hidden and system
                    String osName = System.getProperty("os.name");
                    if (osName.contains("Windows")) {
                        try {
                            // On Windows the folder is marked hidden and system with attrib. A
                            // failure here is only logged.
                            Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", postNotifyLogDir.getPath()});
                        } catch (IOException e) {
                            logger.error("Error in create Directory" + e.getMessage());
                        }
                    }
                }
                //create the new file
                indexFile.createNewFile();
                //set up the new index file
                xmlFailedUploadIndex = new XMLFailedLogUploadIndex();
                xmlFailedUploadIndex.setLogFilesList(new ArrayList<XMLFailedLogUploadFile>());
                // The empty index is encrypted and written at once.
                writeFailedUploadIndex(xmlFailedUploadIndex);

            } else {
                //otherwise just parse the file
                // Load the file
                fileScanner = new Scanner(indexFile);
                if (!fileScanner.useDelimiter("\\Z").hasNext()) {
                    xmlFailedUploadIndex = new XMLFailedLogUploadIndex();
                    xmlFailedUploadIndex.setLogFilesList(new ArrayList<XMLFailedLogUploadFile>());
                    return xmlFailedUploadIndex;
                }
                //Decrypt the file
                String fileContent = CryptoFunctions.decrypt(fileScanner.next());
                //Parse the file
                JAXBContext jaxbContext = JAXBContext.newInstance(XMLFailedLogUploadIndex.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                // The decrypted text is turned back into bytes as UTF-8, matching the XML declaration.
                xmlFailedUploadIndex = (XMLFailedLogUploadIndex) jaxbUnmarshaller.unmarshal(new ByteArrayInputStream(fileContent.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (IOException ex) {
            logger.error("Error when reading FailedLogUploadIndex file : " + ex.getMessage());
        } catch (JAXBException ex) {
            logger.error("Error when parsing FailedLogUploadIndex file : " + ex.getMessage());
            // On a parse failure, an empty index is returned but the file is left as it is. The
            // next write replaces its contents.
            xmlFailedUploadIndex = new XMLFailedLogUploadIndex();
            xmlFailedUploadIndex.setLogFilesList(new ArrayList<XMLFailedLogUploadFile>());
            return xmlFailedUploadIndex;
        } finally {
            if (fileScanner != null) {
                fileScanner.close();
            }
        }
        //return the failed logs
        return xmlFailedUploadIndex;
    }

    /**
     * This method will write the parsed XML failed upload index
     * java instance into the index file.
     * 
     * @param msg the Post Notify failed index object to be written into the file
     */
    public static void writeFailedUploadIndex(XMLFailedLogUploadIndex msg) {
        BufferedWriter writter = null;
        StringWriter sw = new StringWriter();

        try {
            // FileWriter empties the file as soon as it is opened, so it is opened only after encryption.
            //parse the java objects into XML Files using JAXB libraries
            JAXBContext jaxbContext = JAXBContext.newInstance(XMLFailedLogUploadIndex.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // The XML is marshalled into a string first, because it has to be encrypted as a whole
            // before it is written.
            jaxbMarshaller.marshal(msg, sw);
            //encrypt the Xml string
            String indexString = CryptoFunctions.encrypt(sw.toString());
            writter = new BufferedWriter(new FileWriter(indexFile));
            //write the encrypted Xml string in the file
            writter.write(indexString);
        } catch (JAXBException e) {
            // Errors are only logged, so callers cannot tell whether the write succeeded.
            logger.error("Error when writing to FailedUploadIndex file " + e.getMessage());
            return;
        } catch (IOException e) {
            logger.error("Error when writing to FailedUploadIndex file : " + e.getMessage());
            return;
        } finally {
            try {
                if (writter != null) {
                    writter.close();
                }
            } catch (IOException e) {
                logger.error("Error while closing bufferedwriter : " + e.getMessage());
            }
        }
    }
}
