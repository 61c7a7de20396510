package com.dratelio.laptopagent.xml.purgeprocess;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents the XML purge index file with its list of files.
 *
 */
@XmlRootElement(name = "Purge")
public class XMLPurgeIndexFile {

    /**
     * Bound through the annotated getter, not the field. It stays null until set or read from a
     * ListOfFiles wrapper holding file elements; there is no empty default.
     */
    private ArrayList<XMLPurgeIndexMessage> filesList;

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     *  @return the filesList
     */
    @XmlElementWrapper(name = "ListOfFiles")
    @XmlElement(name = "file")
    public final ArrayList<XMLPurgeIndexMessage> getFilesList() {
        return filesList;
    }

    /**
     * The function is to set the data to the field name of Java class variable which has to be mapped.
     *  @param files the filesList to set
     */
    public final void setFilesList(final ArrayList<XMLPurgeIndexMessage> files) {
        this.filesList = files;
    }


}
