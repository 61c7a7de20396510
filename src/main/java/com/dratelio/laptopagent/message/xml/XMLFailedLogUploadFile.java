/*
 * Describes one failed log upload: the request that was sent, the files uploaded with it and a
 * flag for more pending files. It is marshalled as a LogFile item of XMLFailedLogUploadIndex. The
 * uploaded files appear as File elements inside an UploadedFiles wrapper.
 */
package com.dratelio.laptopagent.message.xml;

import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLParamLog;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * When the files are uploaded. This will form the object from which the 
 * XML file will be written.
 */
public class XMLFailedLogUploadFile
{
    private XMLMessageRequest postNotifyRequest;
    private List<XMLParamLog> uploadedFiles;
    /**
     * Kept as a string rather than a boolean, so whatever text was set is written back unchanged
     * in MoreFilesToUpload.
     */
    private String moreFilesToUpload;

    @XmlElement(name = "request")
    public final XMLMessageRequest getPostNotifyRequest()
    {
        return postNotifyRequest;
    }

    public final void setPostNotifyRequest(
            XMLMessageRequest postNotificationRequest)
    {
        this.postNotifyRequest = postNotificationRequest;
    }

    @XmlElementWrapper(name = "UploadedFiles")
    @XmlElement(name = "File")
    public final List<XMLParamLog> getUploadedFiles()
    {
        return uploadedFiles;
    }

    public final void setUploadedFiles(List<XMLParamLog> uploadedFilesList)
    {
        this.uploadedFiles = uploadedFilesList;
    }

    @XmlElement(name = "MoreFilesToUpload")
    public final String getMoreFilesToUpload()
    {
        return moreFilesToUpload;
    }

    public final void setMoreFilesToUpload(String moreFilesToUploaded)
    {
        this.moreFilesToUpload = moreFilesToUploaded;
    }

}
