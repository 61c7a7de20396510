package com.dratelio.laptopagent.xml.logupload;

import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLParamLog;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * 
 * XML object containing information for a failed log upload.
 * 
 * Example:
 * 
 * <LogFile>
 *	<request>
 * 		...
 *	</request>
 *	<UploadedFiles>
 *		...
 *	</UploadedFiles>
 *	<MoreFilesToUpload>
 *		...
 *	</MoreFilesToUpload>
 * </LogFile>
 * * 
 * *NOTE:
 * * 		request - @see XMLMessageRequest
 *			Log files that need to be uploaded - @see XMLParamLog
 * 
 */
public class XMLFailedLogUploadFile 
{
	/**
	 * Written as one <LogFile> entry inside XMLFailedLogUploadIndex. This class has no root
	 * element of its own.
	 */
	private XMLMessageRequest postNotifyRequest;
 	private List<XMLParamLog> uploadedFiles;
 	private String moreFilesToUpload;
 	
 	@XmlElement(name="request")
	public final XMLMessageRequest getPostNotifyRequest()
	{
		return postNotifyRequest;
	}
	
	public final void setPostNotifyRequest(XMLMessageRequest postNotificationRequest)
	{
		this.postNotifyRequest = postNotificationRequest;
	}

	/**
	 * A null list leaves out the <UploadedFiles> wrapper entirely. An empty list writes an empty
	 * wrapper.
	 */
	@XmlElementWrapper(name="UploadedFiles")
	@XmlElement(name="File")
	public final List<XMLParamLog> getUploadedFiles() 
	{
		return uploadedFiles;
	}

	public final void setUploadedFiles(List<XMLParamLog> uploadedFiles) 
	{
		this.uploadedFiles = uploadedFiles;
	}
	
	/**
	 * Kept as a String, so whatever text the file holds comes back unchanged.
	 */
	@XmlElement(name="MoreFilesToUpload")
	public final String getMoreFilesToUpload()
	{
		return moreFilesToUpload;
	}
	
	public final void setMoreFilesToUpload(String moreFilesToUploaded)
	{
		this.moreFilesToUpload = moreFilesToUploaded;
	}
}
