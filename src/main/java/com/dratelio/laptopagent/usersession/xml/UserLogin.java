package com.dratelio.laptopagent.usersession.xml;

import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * @ClassName: UserLogin
 * @Description: Set of default user name and password
 * 
 */

@XmlRootElement(name = "userLogin")
public class UserLogin {
	/**
	 * @Fields logins : Concurrent Hash Map of user name and password
	 */
	private ConcurrentHashMap<String, LoginInfo> logins;

	/**
	 * @Title: getLogins
	 * @Description:  Returns logins
	 * @return ConcurrentHashMap<String,LoginInfo>
	 * 			User details
	 */
	@XmlJavaTypeAdapter(XMLUserLoginAdapter.class)
	public final ConcurrentHashMap<String, LoginInfo> getLogins() {
		// The map is converted by XMLUserLoginAdapter, whose unmarshal always builds a
		// ConcurrentHashMap keyed by each item's key attribute.
		return this.logins;
	}

	/**
	 * @Title: setLogins
	 * @Description: Sets the user names and passwords
	 * @param
	 * 			login
	 * @return void
	 */
	public final void setLogins(final ConcurrentHashMap<String, LoginInfo> login) {
		this.logins = login;
	}
}
