package com.dratelio.laptopagent.xml.usersession;

import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is the class which is used to define the UserLogin as a root element.
 *
 *
 */
@XmlRootElement(name = "userLogin")
public class UserLogin {

    /**
     * Marshalled through XMLUserLoginAdapter as user_login items. Its unmarshal must return a
     * ConcurrentHashMap to match this property's type on read.
     */
    private ConcurrentHashMap<String, LoginInfo> logins;

    /**
     * This method getLogins returns all the logins present in a ConcurrentHashMap.
     * @return logins
     */
    @XmlJavaTypeAdapter(XMLUserLoginAdapter.class)
    public final ConcurrentHashMap<String, LoginInfo> getLogins() {
        return logins;

    }

    /**
     * This method setLogins sets logins as an variable for a class.
     * @param login
     */
    public final void setLogins(final ConcurrentHashMap<String, LoginInfo> login) {

        this.logins = login;
    }

}
