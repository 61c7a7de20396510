package com.dratelio.laptopagent.usersession.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * @ClassName: LoginInfoList
 * @Description: JAXB XmlElement Wrapper for LoginInfoList
 * 
 */
class LoginInfoList {
	
	/** 
	* @Fields entry : list of login info entries
	*/
	private List<XMLLoginItem> entry = new ArrayList<XMLLoginItem>();

	/** 
	* @Title: setList 
	* @Description: Sets the list of entries
	* @param xmlItem
	* 			XMLLoginItem list
	* @return void
	*/
	public void setList(final List<XMLLoginItem> xmlItem) {
		// Keeps the caller's list reference rather than copying it.
		this.entry = xmlItem;
	}

	/** 
	* @Title: getList 
	* @Description: Returns List of XMLLoginItem
	* @return List<XMLLoginItem>
	* 			login information entries
	*/
	@XmlElement(name = "user_login")
	public final List<XMLLoginItem> getList() {
		// Each entry appears as a user_login element.
		return entry;
	}
}
