package com.dratelio.laptopagent.usersession.xml;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

/**
 * @ClassName: LoginInfo
 * @Description: Object class for Default UserName and Password entries
 * 
 */
public class LoginInfo {
	/** 
	* @Fields createDate : Creation date of the entry
	*/
	private Date createDate;
	/** 
	* @Fields userName : UserName for authentication
	*/
	private String username;
	/** 
	* @Fields password : Password for Authentication
	*/
	private String password;

	/** 
	* @Title: getCreateDate 
	* @Description: Returns date details
	* @return Date
	* 			Date when the entry is created
	*/
	@XmlElement(name = "create_date")
	public final Date getCreateDate() {
		// Written as create_date rather than under the field name.
		return createDate;
	}

	/** 
	* @Title: setCreateDate 
	* @Description: Sets the date
	* @param createDatevalue date information
	* @return void
	*/
	public final void setCreateDate(final Date createDatevalue) {
		// Stores the caller's Date reference itself; no copy is made.
		this.createDate = createDatevalue;
	}

	/** 
	* @Title: getUsername 
	* @Description: Returns the userName for login
	* @return String
	* 			user name string
	*/

	@XmlElement(name = "username")
	public final String getUsername() {
		// Written as a username element, beside password and create_date in the same entry.
		return username;
	}

	/** 
	* @Title: setUsername 
	* @Description: Sets the User name
	* @param 
	*			user
	* 			which is required for the login
	* @return void
	*/
	public final void setUsername(final String user) {
		this.username = user;
	}

	/** 
	* @Title: getPassword 
	* @Description: Returns the Password For Login Authentication
	* @return String
	* 			Password String
	*/
	@XmlElement(name = "password")
	public final String getPassword() {
		// The password is written as a plain password element, exactly as held in this field.
		return password;
	}

	/** 
	* @Title: setPassword 
	* @Description: Sets password required for login authentication
	* @param 
	* 			passwordvalue
	* 	 		which is required for the login		
	* @return void
	*/
	public final void setPassword(final String passwordvalue) {
		this.password = passwordvalue;
	}

}
