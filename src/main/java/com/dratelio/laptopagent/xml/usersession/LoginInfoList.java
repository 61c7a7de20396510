package com.dratelio.laptopagent.xml.usersession;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * The class LoginInfoList is used to specify the list of user login entries.
 *
 *
 */
class LoginInfoList {

    /**
     * Starts empty, so getList is never null unless setList is given null. Each entry is written
     * as a user_login element.
     */
    private List<XMLLoginItem> entry = new ArrayList<XMLLoginItem>();

    /**
     * The function is to set the data to the field name of Java class variable which has to be mapped.
     *
     * @param other the entry to set
     */
    public void setList(final List<XMLLoginItem> other) {
        this.entry = other;
    }

    /**
     * The function is to map the Java Class variable with the XMl Document attributes.
     *  @return the entry
     */
    @XmlElement(name = "user_login")
    public final List<XMLLoginItem> getList() {

        return entry;
    }

}
