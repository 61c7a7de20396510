/*
 * Uploads the log files named in a notification message to the server one at a time, resuming from
 * an index of the files already sent for the same request. sendLog loads or creates that index and
 * skips missing or already-uploaded files. Before each upload it narrows the message body to the
 * current file, and it records each file whose reply is ok, saving the index under a shared lock.
 * It also feeds agent status: job and transmission state at the start, a size-scaled time estimate
 * before each file and the elapsed seconds at the end. getMessage builds the local replies
 * returned when nothing was uploaded.
 */
package com.dratelio.laptopagent.message;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.connection.RssConnection;
import com.dratelio.laptopagent.connection.RssConnectionFactory;
import com.dratelio.laptopagent.message.xml.FailedUploadIndexCRUD;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageResponse;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamLog;
import com.dratelio.laptopagent.xml.logupload.XMLFailedLogUploadFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LogFileParsing {

	private static Logger logger = Utility.getLogger(LogFileParsing.class);
	/**
	 * Returns the last upload's encrypted server reply unchanged, which is null if that upload got
	 * no response. It returns an encrypted local reply instead when every listed file is missing
	 * (also for an empty list, since 0 equals 0) or when no upload was attempted. Each return
	 * leaves the body's full file list in place.
	 */
	public final String sendLog(XMLMessage xmlMessage){

		int nonExistFileCount=0;
		XMLMessage xmlResponse=null;
		RssConnection con = RssConnectionFactory.getCurrentConnection();
		long startTime = System.currentTimeMillis();
		
		AgentStatus.setJobStatus(AgentStatus.Job.running);
		AgentStatus.setAgentStatus(AgentStatus.Agent.transmitting);
		
		String encryptedResponse = null;
		boolean noResponse = false;
		
		//get previous failed upload info
		XMLFailedLogUploadFile failedIndexData = FailedUploadIndexCRUD.selectFromUploadFailIndex(xmlMessage.getHeaderRequest());
		// No stored index means nothing for this request has been uploaded yet, so the index
		// starts with an empty uploaded list.
		if (failedIndexData == null){
			failedIndexData = new XMLFailedLogUploadFile();
			failedIndexData.setPostNotifyRequest(xmlMessage.getHeaderRequest());
			failedIndexData.setUploadedFiles(new ArrayList<XMLParamLog>());
			failedIndexData.setMoreFilesToUpload(EntityFactory.getStringProperties().getYes());
		}
		
		List<XMLParamLog> logFiles = xmlMessage.getHeaderRequest().getXmlNotification().getBody().getXMLParamLogList();
		for (XMLParamLog log : logFiles){
			File fileToEncrypt = new File(log.getUriInc());
			
			//skip log files that do not exist and count them
			if (!fileToEncrypt.isFile()) {
				logger.error("Log file to upload '" + log.getUriInc() + "' does not exist");
				nonExistFileCount++;
				continue;
			}
			
			//check if the upload file has been uploaded before
			if (!failedIndexData.getUploadedFiles().isEmpty()){
				boolean successfullyUploaded = false;
				for (XMLParamLog successUploadLog : failedIndexData.getUploadedFiles()) {
					// Matching relies on XMLParamLog.equals.
					if (log.equals(successUploadLog)) {
						successfullyUploaded = true;
						break;
					}
				}
				if (successfullyUploaded){
					continue;
				}
			}
			
			File logFile = new File(log.getUriInc());
			
			// Publishes an estimate from this file's size before it is sent.
			calculateUploadLogFiletime(logFile.length());
			
			//upload 1 file at a time
			List<XMLParamLog> newLogFiles = new ArrayList<XMLParamLog>();
			newLogFiles.add(log);
			// The upload message must describe only this file; logFiles keeps the full list so it
			// can be put back.
			xmlMessage.getHeaderRequest().getXmlNotification().getBody().setXMLParamLogList(newLogFiles);
			
			encryptedResponse = con.uploadLogFiles(xmlMessage, logFile);
			
			//no response from the server, skip this file for now
			if (encryptedResponse == null){
			  // Remembered so that the end of the method can tell a lost response apart from no
			  // upload at all.
			  noResponse = true;
			  xmlMessage.getHeaderRequest().getXmlNotification().getBody().setXMLParamLogList(logFiles);
			  continue;
			}
			
			// parse the response from upload
			String encryptedResponseTemp = new String(encryptedResponse);
			String responseTemp = CryptoFunctions.decrypt(encryptedResponseTemp); 
			// getBytes uses the platform default charset.
			XMLMessage xmlResponseTemp = EntityFactory.getMessageProcesser().parseMessage(new ByteArrayInputStream(responseTemp.getBytes()));
			
			//upload failed scenario
			if (xmlResponseTemp == null || !xmlResponseTemp.getHeaderResponse().getType().equals(EntityFactory.getStringProperties().getOk())) {
				// A rejected or unparseable reply leaves the file out of the index, so a later
				// call retries it.
				continue;
			}
			
			//upload success
			List<XMLParamLog> successFilesList = failedIndexData.getUploadedFiles();
			successFilesList.add(log);
			failedIndexData.setMoreFilesToUpload(EntityFactory.getStringProperties().getYes());
			
			//updating the failed upload index
			GlobalVariables.getUploadFailureIndexLock().lock();
			try{
				xmlMessage.getHeaderRequest().getXmlNotification().getBody().setXMLParamLogList(logFiles);
				FailedUploadIndexCRUD.updateUploadFailureIndex(failedIndexData);
			}finally{
				GlobalVariables.getUploadFailureIndexLock().unlock();
			}
		}
		
		//end uploading files
		
		long endTime = System.currentTimeMillis();
		long difference = endTime - startTime;
		// Integer division truncates, so 2999 ms becomes 2 s; calculateUploadLogFiletime scales
		// this stored time in later estimates.
		difference = difference / 1000;
		GlobalVariables.setRemainingUploadTime(difference);
		AgentStatus.setUploadTime(GlobalVariables.getRemainingUploadTime());
		
		if (logFiles.size() == nonExistFileCount) {
			xmlResponse = getMessage(xmlMessage, "bad", "File is not found");
			return CryptoFunctions.encrypt(EntityFactory.getMessageProcesser().marshallToString(xmlResponse));
		}
		
		//every file was uploaded on an earlier attempt: nothing is left to send
		if (encryptedResponse == null && !noResponse) {
			// Also reached when some listed files are missing and all the rest were already
			// uploaded.
			xmlResponse = getMessage(xmlMessage, EntityFactory.getStringProperties().getOk(), null);
			return CryptoFunctions.encrypt(EntityFactory.getMessageProcesser().marshallToString(xmlResponse));
		}
		
	  xmlMessage.getHeaderRequest().getXmlNotification().getBody().setXMLParamLogList(logFiles);
	  return encryptedResponse;
	}
	
	/**
	 * Scales the stored time by the ratio of this file's size to the stored reference size. For
	 * example, with 1000 bytes, 20 s and a 2500-byte file the estimate is 2.5 × 20 = 50 s.
	 */
	private void calculateUploadLogFiletime(long logFileSize) {
	  // If either stored value is zero there is no basis yet, so this file's size becomes the
	  // reference size and no estimate is published.
	  if (GlobalVariables.getRemainingUploadTime() == 0 ||
	      GlobalVariables.getUploadFileTotalSize() == 0) {
	    GlobalVariables.setUploadFileTotalSize(logFileSize);
      return;
	  }
	  double remainingTime = 0.0;
    if (GlobalVariables.getUploadFileTotalSize() < logFileSize) {
      remainingTime = (((double)logFileSize / GlobalVariables.getUploadFileTotalSize()) 
                               * GlobalVariables.getRemainingUploadTime());
    } 
    else {
      remainingTime = (((double)logFileSize / GlobalVariables.getUploadFileTotalSize())
                                    * GlobalVariables.getRemainingUploadTime());
    }  
    // Floor drops the fraction, so 12.8 becomes 12.
    AgentStatus.setUploadTime(Math.floor(remainingTime));
	}

	/* set xml message response obj
	 * reason can be null if none exist
	 * otherwise provide reason
	 */
	private XMLMessage getMessage(XMLMessage xmlMessage, String type, String reason){
		XMLMessageResponse response = new XMLMessageResponse();
		response.setXactionGuid(xmlMessage.getHeaderRequest().getXactionGuid());
		response.setType(type);
		XMLParam param=null;
		// The device URI is echoed only when the request carried params.
		if(xmlMessage.getHeaderRequest().getXmlParam()!=null){
			param=new XMLParam();
			param.setDeviceuri(xmlMessage.getHeaderRequest().getXmlParam().getDeviceuri());
			response.setParams(param);
		}
		
		if(reason != null){
			// A reason needs a params element even when the request had none.
			if(param==null){
				param=new XMLParam();
				response.setParams(param);
			}			
			param.setReason(reason);
		}
		XMLMessage msg = new XMLMessage();
		// Schema version and session GUID are copied so the reply belongs to the request's
		// session.
		msg.setSchemaVersion(xmlMessage.getSchemaVersion());
		msg.setSessionGuid(xmlMessage.getSessionGuid());
		msg.setHeaderResponse(response);
		return msg;
	}

}
