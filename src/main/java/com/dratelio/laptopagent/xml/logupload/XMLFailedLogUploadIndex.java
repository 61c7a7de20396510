package com.dratelio.laptopagent.xml.logupload;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * XML Object containing information for the failed log uploads.
 * 
 * Example:
 * 
 * <FailedLogUploads>
 * 		<LogFilesList>
 * 			<LogFile>
 * 			<LogFile>
 * 			...
 * 		</LogFilesList>
 * </FailedLogUploads>
 * 
 * *NOTE:
 * * 		Each LogFile associated to a single log file upload.
 * *		@see XMLFailedLogUploadFile.
 * * 
 */
@XmlRootElement(name="FailedLogUploads")
public class XMLFailedLogUploadIndex 
{
	/**
	 * There is no initializer, so the list stays null until it is set or read from a file that has
	 * a <LogFilesList> element. Check for null before adding.
	 */
	private ArrayList<XMLFailedLogUploadFile> logFilesList;

	@XmlElementWrapper(name="LogFilesList")
	@XmlElement(name="LogFile")
	public final ArrayList<XMLFailedLogUploadFile> getLogFilesList() 
	{
		return logFilesList;
	}
	
	public final void setLogFilesList(ArrayList<XMLFailedLogUploadFile> logFiles) 
	{
		this.logFilesList = logFiles;
	}
}
