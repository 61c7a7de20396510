package com.dratelio.laptopagent.xml.usersession;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * The class InfoList is used to specify the list of session entries.
 *
 *
 */
class InfoList {

    /**
     * Starts empty, so getList is never null unless setList is given null. Each entry is written
     * as a session element.
     */
    private List<XMLItem> entry = new ArrayList<XMLItem>();

    /**
     * The function is to set the data to the field name of Java class variable which has to be mapped.
     * @param other the entry to set
     */
    public void setList(final List<XMLItem> other) {
        this.entry = other;
    }

    /**
     * The function is to map the Java Class variable with the XML Document attributes.
     *  @return the entry
     */
    @XmlElement(name = "session")
    public List<XMLItem> getList() {
        return entry;
    }

}
