package com.dratelio.laptopagent.usersession.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * @ClassName: InfoList
 * @Description: JAXB XmlElement Wrapper for Session List
 * 
 */
class InfoList {
	/** 
	* @Fields entry : Holds the session info entries
	*/
	private List<XMLItem> entry = new ArrayList<XMLItem>();

	/** 
	* @Title: setList 
	* @Description: Calls the set method for setting the session information list
	* @param xmlItem
	* 					XMLItem format list to store
	* @return void
	*/
	public void setList(final List<XMLItem> xmlItem) {
		// Keeps the caller's list itself, not a copy, so later changes by the caller show through.
		this.entry = xmlItem;
	}

	/** 
	* @Title: getList 
	* @Description: Calls the get Method for getting the session information List
	* @return List<XMLItem>
	* 					Returns List of Type XMLItem
	*/

	@XmlElement(name = "session")
	public List<XMLItem> getList() {
		// Each entry is written as a session element.
		return entry;
	}
}
