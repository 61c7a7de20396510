package com.dratelio.laptopagent.usersession.xml;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

/**
 * @ClassName: SessionInfo
 * @Description: Stores the session information for user
 * 
 */

@SuppressWarnings("PMD.ForLoopsMustUseBraces")
public class SessionInfo {
	/** 
	* @Fields sessionID : session id
	*/
	private String sessionID;
	/** 
	* @Fields dateTime : Time
	*/
	private Date dateTime;
	/** 
	* @Fields userLoggedIn : User Details
	*/
	private String userLoggedIn;
	/** 
	* @Fields status : Status
	*/
	private String status;
	/** 
	* @Fields refCount : Count
	*/
	private int refCount = 0;

	/** 
	* @Title: getDateTime 
	* @Description: Returns time
	* @return Date
	* 			Returns date and time at which the session is started
	*/
	@XmlElement(name = "date_time")
	public final Date getDateTime() {
		// XML names differ from field names: date_time, sessionid, status, referenceCount,
		// userLoggedIn.
		return dateTime;
	}

	/** 
	* @Title: setDateTime 
	* @Description: Sets the time at which the session is started
	* @param dateTimevalue
	* @return void
	*/
	public final void setDateTime(final Date dateTimevalue) {
		// Stores the caller's Date reference itself, so later changes to that Date alter this
		// session.
		this.dateTime = dateTimevalue;
	}

	/** 
	* @Title: getSessionID 
	* @Description: Returns the SessionId created
	* @return String
	* 			SessionId
	*/
	@XmlElement(name = "sessionid")
	public final String getSessionID() {
		return sessionID;
	}

	/** 
	* @Title: setSessionID 
	* @Description: sets the new session id
	* @param session
	* @return void
	*/
	public final void setSessionID(final String session) {
		this.sessionID = session;
	}

	/** 
	* @Title: getStatus 
	* @Description: Returns the status of the session
	* @return String
	* 			status of the session
	*/
	@XmlElement(name = "status")
	public final String getStatus() {
		return status;
	}

	/** 
	* @Title: setStatus 
	* @Description: Sets the status of the session
	* @param stat
	* @return void
	*/
	public final void setStatus(final String stat) {
		this.status = stat;
	}

	/** 
	* @Title: getRefCount 
	* @Description: Returns the reference count for current user 
	* @return int Reference count of current user
	*/
	@XmlElement(name = "referenceCount")
	public final int getRefCount() {
		// Starts at 0 and is written as the referenceCount element.
		return refCount;
	}

	/** 
	* @Title: setRefCount 
	* @Description: Sets reference count of the current session
	* @param referencecount
	* @return void
	*/
	public final void setRefCount(final int referencecount) {
		if (referencecount >= 0) {
			this.refCount = referencecount;
		}
	}

	/** 
	* @Title: incrimentRefCount 
	* @Description: Increments reference count
	* @return void
	*/
	public final void incrimentRefCount() {
		// No upper bound is applied; past Integer.MAX_VALUE the count wraps to a negative number.
		this.refCount++;
	}

	/** 
	* @Title: decrimentRefCount 
	* @Description: decrements reference count, never below zero
	* @return void	
	*/
	public final void decrimentRefCount() {
		// A count that is already negative is reset to 0 rather than lowered. For example, -3
		// becomes 0 and 2 becomes 1.
		if (this.refCount > 0) {
			this.refCount--;
		} else {
			this.refCount = 0;
		}
	}

	/** 
	* @Title: getUserLoggedIn 
	* @Description: Returns the user details for the current session
	* @return String
	* 			userLoggedIn which is currently logged in
	*/

	@XmlElement(name = "userLoggedIn")
	public final String getUserLoggedIn() {
		return userLoggedIn;
	}

	/** 
	* @Title: setUserLoggedIn 
	* @Description: Sets the logged in user of the session
	* @param loggedInUser
	* 			Logged in user
	* @return void
	*/
	public final void setUserLoggedIn(final String loggedInUser) {
		this.userLoggedIn = loggedInUser;
	}

}
