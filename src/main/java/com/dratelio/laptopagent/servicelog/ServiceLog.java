/*
 * Uploads service log files to the server and records when the last successful upload happened.
 * getMessage checks the session, confirms that every log file named in the request exists, and
 * forwards the request through MessageService. On a real server reply it calls
 * lastAgentUpdate(true) and deletes the local files; otherwise it answers ok locally and leaves
 * the files in place. lastAgentUpdate either writes the current time to resource/Agentupdate under
 * the configured currentPath or reads it back, and in both cases pushes the timestamp into
 * AgentStatus.
 */
package com.dratelio.laptopagent.servicelog;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.message.xml.FailedUploadIndexCRUD;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLParamLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * This class is Used to store the service log messages to server.
 * 
 *
 */
public class ServiceLog {

	private static Logger logger = Utility.getLogger(ServiceLog.class);
	private MessageService messageService = null;
	
	public ServiceLog(){
		messageService = new MessageService();
	}
	
	/**
	 * This method is used to build the store log message.
	 * @param keyMessage
	 * @return XMLMessage
	 * @throws XPathExpressionException
	 * @throws SAXException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeySpecException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public final XMLMessage getMessage(IXMLMessage keyMessage) throws XPathExpressionException, 
									  SAXException, IOException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, 
									  NoSuchAlgorithmException, 
									  NoSuchPaddingException, InvalidKeySpecException, ParserConfigurationException, TransformerException {
		// A failed session check returns a Bad response before any file is examined.
		if (!EntityFactory.getSession().checkSession(keyMessage)) {
			return UtilityFunctions.createResponse(keyMessage.getSchemaVersion(),
					keyMessage.getSessionGuid(), 
					EntityFactory.getStringProperties().getBad(), 
					keyMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(), 
					"Loggin Session Not available");
		}
		
		// These paths are the ones deleted after a successful upload, so only files already
		// checked to exist are removed.
		List<String> originalLogFiles = new ArrayList<String>();

		List<XMLParamLog> logs = keyMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamLogList();
		for(XMLParamLog log: logs) {
			File logFile = new File(log.getUriInc());
			// One missing file stops the whole request before anything is sent; an empty log list
			// passes straight through to the upload.
			if(!logFile.exists()) {
				return UtilityFunctions.createResponse(keyMessage.getSchemaVersion(),
						keyMessage.getSessionGuid(), 
						"bad",
						keyMessage.getHeaderRequest().getXactionGuid(),
						EntityFactory.getStringProperties().getReason(),
						"Log File Not Found");
			}
			originalLogFiles.add(log.getUriInc());
		}
		IXMLMessage responseFromServer = messageService.storeMessage(keyMessage);
		// A null reply, or an entry for this header in the failed-upload index, is reported to the
		// caller as ok, but the local files are kept and the last-update time is not written.
		if((responseFromServer == null) || (FailedUploadIndexCRUD.selectFromUploadFailIndex(keyMessage.getHeaderRequest()) != null)){
			return(UtilityFunctions.createResponse(keyMessage.getSchemaVersion(),
					keyMessage.getSessionGuid(),
					"ok",
					keyMessage.getHeaderRequest().getXactionGuid(), "", ""));
		}
		else{
			// Only a server reply with no failed-upload entry reaches here, and the timestamp is
			// written before the local copies are deleted.
			lastAgentUpdate(true);
			for(String originalFilePath: originalLogFiles){
				if(originalFilePath == null){
					continue;
				}
				File originalFile = new File(originalFilePath);
				// The existence check skips files that are already gone, and the result of delete
				// is not checked.
				if(originalFile.exists()){
					originalFile.delete();
				}
			}
			return (XMLMessage)responseFromServer;
		}		
	}
	
	/**
	 * This method is to update the Last synchronized time.
	 * @param updateAgent
	 */
	public final void lastAgentUpdate(boolean updateAgent) {
		Date date = new Date();
		// Both branches use this same file, so the line written by the true branch is what the
		// false branch reads back.
		File file = new File(Utility.getConfigProperties().getProperty("currentPath")
				+ File.separator + "resource"+ File.separator + "Agentupdate");
		if(updateAgent) {
			FileWriter fw= null;
			BufferedWriter bw = null;
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm:ss");
				String agentDetails = "Last Agent update Date="+ sdf.format(date);
				// Formatting and then re-parsing drops the milliseconds, so AgentStatus holds
				// exactly what the file stores: 10:15:30.678 becomes 10:15:30.000, the same value
				// the false branch would parse later.
				AgentStatus.setLastUpdate(sdf.parse(sdf.format(date)));
				fw = new FileWriter(file.getAbsoluteFile());
				bw = new BufferedWriter(fw);
				bw.write(agentDetails);
			} catch(IOException e) {
				logger.error(e.getMessage());
			} catch (ParseException e) {
				logger.error(e.getMessage());
			} finally {
				try {
					if (bw != null) {
						bw.close();
					}
					if (fw != null) {
						fw.close();
					}
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		} else {
			// When the file is absent, AgentStatus is left untouched.
			if(file.exists()) {
				try {
					String agentdetails = FileUtils.readFileToString(file);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm:ss");
					// Keeps only the text after the last '=', which is the formatted date written
					// by the true branch; a read or parse failure is only logged.
					agentdetails = agentdetails.substring(agentdetails.lastIndexOf("=")+1);
					Date agentDate = sdf.parse(agentdetails);
					AgentStatus.setLastUpdate(agentDate);
				} catch (IOException e) {
					logger.error("Unable to get agent update file.");
				} catch (ParseException e) {
					logger.error("Unable to parse agent update file.");
				}
			}
		}
	}
}
