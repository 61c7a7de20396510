package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.download.Download;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.mailbox.InboxIndex;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.dratelio.laptopagent.xml.mailbox.OutboxIndex;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p> Class which is responsible for the get notification requests, looking up
 * the requested notification in the inbox and then in the outbox.</p>
 */
public class GetNotification{

    /**Create instance of notification*/
    private static Notification notification = null;
    /**Create instance of Download*/
    private static Download downFile = null;
    /**Create instance of Caching*/
    private static Caching caching = null;
    /**Creating Logger class Instance*/
    private static Logger logger = Utility.getLogger(GetNotification.class);

    static{
        notification = new Notification();
        downFile = new Download();
        caching = new Caching();
    }
    /**
     * <p>method used to get inbox or outbox messages from file system based on notification_oid (passed
     * in each get notification requests), if any errors found during file process then a response
     * is created with "bad" status. else the file is accessed and parsed.</p>
     * @param notificationMessage
     * @param needValidate boolean value check validation needed or not 
     * @return XMLMessage
     */
    public final XMLMessage getNotification(IXMLMessage notificationMessage, boolean needValidate){
        // Schema version and session GUID are echoed into every response; the transaction GUID
        // stays null when the request has no header.
        String schemaVersion = notificationMessage.getSchemaVersion();
        String sessionGuid = notificationMessage.getSessionGuid();
        String xactionGuid = null;
        if(notificationMessage.getHeaderRequest()!=null)
        	xactionGuid = notificationMessage.getHeaderRequest().getXactionGuid();
        XMLMessage responseMessage = null;
        // With validation off, a message lacking a request header fails at the getXmlParam call
        // below.
        if(needValidate){
        	boolean isValidRequest = notification.validateMessageFormat(notificationMessage,"getnotification");
            if(!isValidRequest){
                responseMessage = UtilityFunctions.createResponse(schemaVersion, sessionGuid,
        				EntityFactory.getStringProperties().getBad(), xactionGuid, EntityFactory.getStringProperties().getReason(),
        				"Request was not the correct type");
                return responseMessage;
            }
        }
        XMLParam params = notificationMessage.getHeaderRequest().getXmlParam();
        if(params!=null){
        	responseMessage =  getInboxMessage(params, schemaVersion, sessionGuid, xactionGuid);
        	// The outbox is searched only when the inbox lookup returned null; any non-null
        	// result, including a "bad" response, is final.
        	if(responseMessage == null)
        		responseMessage = getOutboxMessage(params, schemaVersion, sessionGuid, xactionGuid);
        }
        // Reached when the request carries no params, or when no index entry matched the oid.
        if(responseMessage ==null){
        responseMessage = UtilityFunctions.createResponse(schemaVersion, sessionGuid,
					EntityFactory.getStringProperties().getBad(), xactionGuid, EntityFactory.getStringProperties().getReason(), "No notification found");
            return responseMessage;
        }
        return responseMessage;
    }

	private XMLMessage getInboxMessage(XMLParam params, String schemaVersion, String sessionGuid, String xactionGuid) {
		XMLMessage responseMessage = null;
		String notificationOid = null;
		if(params!=null)
			notificationOid = params.getNotificationOid();
		if(notificationOid == null){
            responseMessage = UtilityFunctions.createResponse(schemaVersion, sessionGuid,
    				EntityFactory.getStringProperties().getBad(), xactionGuid, EntityFactory.getStringProperties().getReason(), "Bad notification_Oid");
            return responseMessage;
        }
        String filePath = getInboxFileLocation(notificationOid);
        // The index entry is the one whose file is named by the oid.
        if (filePath == null || !filePath.contains(notificationOid)){
            return null;
        }
        File file = new File(filePath);
        responseMessage = EntityFactory.getMessageProcesser().parseEncryptMessage(file);
        // The stored message is reused as the response: params are cleared, and the session and
        // transaction GUIDs are replaced with this request's.
        responseMessage.setSessionGuid(sessionGuid);
        responseMessage.getHeaderResponse().setParams(null);
        responseMessage.getHeaderResponse().setXactionGuid(xactionGuid);
        responseMessage = createNotifications(responseMessage, file, schemaVersion, sessionGuid, xactionGuid);
		return responseMessage;
	}

	/**
	 * Resolves each software component to a local file, then decrypts and unzips it, saving the
	 * message after each change. Returns a "bad" response at the first component that fails.
	 */
	private XMLMessage createNotifications(XMLMessage responseMessage, File file, String schemaVersion, String sessionGuid, String xactionGuid) {
		String newFile = null;
		File decryptedFile = null;
		for(XMLNotification notificationMessage : responseMessage.getHeaderResponse().getXmlNotification()){
        	if(notificationMessage!=null && notificationMessage.getBody()!=null && notificationMessage.getBody().getXMLParamSoftwareList()!=null){
        		for(XMLParamComponent component : notificationMessage.getBody().getXMLParamSoftwareList()){
        			// Components with no local path, or typed "document" (any case), are left
        			// untouched.
        			if(component!=null && component.getLocalPath()!=null && (component.getComponentType()==null || !component.getComponentType().equalsIgnoreCase("document"))){
        				String encryptedFilePath = component.getLocalPath();
        				File encryptedFile = new File(encryptedFilePath);
        				File fileToExtract = null;
        				// Only a path containing "Cipher" or a file that no longer exists is
        				// resolved through the cache; an existing plain file is kept as is.
        				if(encryptedFilePath.contains("Cipher") || !encryptedFile.exists())
 						    newFile = caching.getCachedFilePath(component.getUri(), true);
        				else
        				    continue;
        				if(newFile!=null){
            				fileToExtract= new File(newFile);
            				component.setLocalPath(fileToExtract.getAbsolutePath());
            				// A path to the cached file keeps the server's digest and size for the check
            				// below. An extracted file that is gone took them over at its extraction, so
            				// the check then gets those of the cached file.
            				if(!encryptedFilePath.contains("Cipher")){
            					component.setMd5(downFile.createSHA1Sum(component.getLocalPath()));
            					component.setFilesize(String.valueOf(new File(component.getLocalPath()).length()));
            				}
        				}
        				// Saved even when the cache had no file, so earlier component updates
        				// persist before the "Software not found" return below.
        				EntityFactory.getInboxMessageService().writeInboxMessage(responseMessage, file);
        				if(fileToExtract != null && fileToExtract.exists()){
         					StringBuffer decryptedFilePath = new StringBuffer();
        					decryptedFilePath = EntityFactory.getSoftwareAck().fileSplit(newFile);
         					// A true result means the check failed, which aborts the whole
         					// response.
         					if(checkshalValue(component, fileToExtract)){
        						return UtilityFunctions.createResponse(schemaVersion, sessionGuid,
            							EntityFactory.getStringProperties().getBad(), xactionGuid, EntityFactory.getStringProperties().getReason(), "Downloaded file md5 not matched");
        					}
        					try {
        					decryptedFile = CryptoFunctions.decryptDownloadFile(fileToExtract, decryptedFilePath.toString());
        					Compression comp = new Compression();
        					File unZipedFile = comp.unZipIt(decryptedFile);
        					if(unZipedFile!=null && unZipedFile.isFile()){
        						component.setLocalPath(unZipedFile.getAbsolutePath());
        						component.setMd5(downFile.createSHA1Sum(component.getLocalPath()));
        						component.setFilesize(String.valueOf(unZipedFile.length()));
        						EntityFactory.getInboxMessageService().writeInboxMessage(responseMessage, file);
        					}
   					          }catch (IOException e) {
        						logger.error("Unable to decrypt the file : " + e);
        						return UtilityFunctions.createResponse(schemaVersion, sessionGuid,
            							EntityFactory.getStringProperties().getBad(), xactionGuid, EntityFactory.getStringProperties().getReason(), "Unable to decrypt the file");
        					}

        				}else{
        					// One unresolved component fails the whole request, although
        					// components already updated stay written to the inbox file.
        					return UtilityFunctions.createResponse(schemaVersion, sessionGuid,
                					EntityFactory.getStringProperties().getBad(), xactionGuid, EntityFactory.getStringProperties().getReason(), "Software not found");
        				}
        			}
        		}
        	}
        }
		return responseMessage;
	}
    /**
     * Get file path based on notification oid received in get notification request.
     * @param notificationOid
     * @return String
     */
    public final String getInboxFileLocation(String notificationOid){
        // Returns null when the index, its list or a match is missing; otherwise the path of the
        // file named by the oid.
        String messagePath = null;
        InboxIndex inboxIndex = EntityFactory.getInboxRW().readInboxIndex();
        if(inboxIndex==null || inboxIndex.getMessage()==null){
            return messagePath;
        }
        List<IndexMessage> indexMessageInboxList = inboxIndex.getMessage();
        for (IndexMessage indexMsg : indexMessageInboxList) {
            String filePath = indexMsg.getFilePath();
            if(filePath != null && new File(filePath).getName().replace(".xml", "").equals(notificationOid)){
                messagePath =  filePath;
                break;
            }
        }
        return messagePath;
    }
    /**
     * check the md5 value with file data.
     * @param component
     * @param fileToExtract
     * @return true when the file is not an existing cipher file, has no size or md5,
     * or does not match them
     */
	private boolean checkshalValue(XMLParamComponent component, File fileToExtract) {
		// Returns false only when the path contains "Cipher", exists, has both size and digest,
		// and validate accepts the file. A non-numeric filesize throws NumberFormatException,
		// which is not caught here.
		if(component.getLocalPath().contains("Cipher") && new File(component.getLocalPath()).exists()){
			if(component.getFilesize()!=null && component.getMd5()!=null)
				return !downFile.validate(fileToExtract.getAbsolutePath(), Long.parseLong(component.getFilesize()), component.getMd5());
		}
		return true;
	}

    /**
     * method used to retrieve the messages from Outbox directory, for the given
     * notification_oid.
     * @param params
     * @param schemaVersion
     * @param sessionGuid
     * @param xactionGuid
     * @return
     */
    public final XMLMessage getOutboxMessage(XMLParam params, String schemaVersion, String sessionGuid, String xactionGuid) {
        XMLMessage responseMessage = null;
        String mailboxFile = new String(EntityFactory.getConfProperties().getMailDirectory()
                + File.separator + EntityFactory.getConfProperties().getMailDirectoryOutboxFile());
        // The outbox index file is the configured mail directory joined with the configured outbox
        // file name.
        OutboxIndex outboxIndex = EntityFactory.getOutboxRW().readOutboxIndex(mailboxFile);
        if(outboxIndex==null || outboxIndex.getMessage()==null){
            responseMessage =  UtilityFunctions.createResponse(schemaVersion, sessionGuid,
    				EntityFactory.getStringProperties().getBad(), xactionGuid, EntityFactory.getStringProperties().getReason(), "No message in outbox");
            return responseMessage;
        }
        String notificationOid= null;
        if(params!=null)
        	notificationOid=params.getNotificationOid();
        // With an oid but no matching path, null is returned and the caller answers "No
        // notification found".
        if (notificationOid != null){
	        List<IndexMessage> indexMessageOutboxList = outboxIndex.getMessage();
	        for (IndexMessage indexMsg : indexMessageOutboxList) {
	            String filePath = indexMsg.getFilePath();
	            if(new File(filePath).getName().replace(".xml", "").equals(notificationOid)){
	                File file =  new File(indexMsg.getFilePath());
	                XMLMessage inboxMessage = EntityFactory.getMessageProcesser().parseEncryptMessage(file);
	                inboxMessage.setSessionGuid(sessionGuid);
	                inboxMessage.getHeaderRequest().setXactionGuid(xactionGuid);
	                // Outbox messages are requests, so the transaction GUID goes into the request
	                // header before agent-only data is removed.
	                responseMessage = stripAgentOnlyData(inboxMessage);
	                break;
	            }
	        }
        }
        else{
            responseMessage = UtilityFunctions.createResponse(schemaVersion, sessionGuid,
    				EntityFactory.getStringProperties().getBad(), xactionGuid, EntityFactory.getStringProperties().getReason(), "Bad notification_Oid");
            return responseMessage;
        }
        return responseMessage;
    }
    /**
     * Method removes the notification ids, the param notification id and the uri of each
     * XMLParamComponent object and returns the modified XMLMessage object
     * @param message
     * @return XMLMessage
     */
    public final XMLMessage stripAgentOnlyData(XMLMessage message) {
        XMLParam param = null;
        // A request header takes precedence; the response branch runs only when there is none.
        if(message != null && message.getHeaderRequest()!=null){
            param = message.getHeaderRequest().getXmlParam();
            XMLNotification n = message.getHeaderRequest().getXmlNotification();
            if (n != null){
            	n.getHeader().setNotificationID(null);
            }
        }else if(message != null && message.getHeaderResponse()!=null){
				param = message.getHeaderResponse().getParams();
				List<XMLNotification> xmlNotifications = message.getHeaderResponse().getXmlNotification();
				if(xmlNotifications!=null){
					for(XMLNotification n:xmlNotifications){
						if(n.getHeader()!=null){
							n.getHeader().setNotificationID(null);
						}
						if(n.getBody()!=null) {
							List<XMLParamComponent> psList = n.getBody().getXMLParamSoftwareList();
							for(XMLParamComponent pSoftware : psList){
								pSoftware.setUri(null);
							}
						}
					}
				}
        }
        // The param-level notification id is cleared in either branch.
        if(param!=null)
        	param.setNotificationID(null);
        return message;
    }
}
