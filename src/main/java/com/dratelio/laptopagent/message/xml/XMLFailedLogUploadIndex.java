/*
 * Root "FailedLogUploads" element that lists XMLFailedLogUploadFile entries as LogFile elements
 * within a LogFilesList wrapper.
 */
package com.dratelio.laptopagent.message.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is used in the XMLs 
 * to unmarshall the list of upload messages
 * 
 */
@XmlRootElement(name = "FailedLogUploads")
public class XMLFailedLogUploadIndex
{
    /**
     * Unlike LogMessage's list, this one starts null, so a new instance returns null from
     * getLogFilesList until a list is set or unmarshalled.
     */
    private ArrayList<XMLFailedLogUploadFile> logFilesList;

    @XmlElementWrapper(name = "LogFilesList")
    @XmlElement(name = "LogFile")
    public final ArrayList<XMLFailedLogUploadFile> getLogFilesList()
    {
        return logFilesList;
    }

    public final void setLogFilesList(ArrayList<XMLFailedLogUploadFile> logFiles)
    {
        this.logFilesList = logFiles;
    }

}
