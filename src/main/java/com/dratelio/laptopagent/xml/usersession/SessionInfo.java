package com.dratelio.laptopagent.xml.usersession;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

/**
 * The class SessionInfo is used to store the session datetime, ID status, user,
 * and type.
 *
 *
 */
public class SessionInfo {
	/**
	 * static int ONLINE.
	 */
	public static final int ONLINE = 1;
	/**
	 * static int OFFLINE.
	 */
	public static final int OFFLINE = 0;

	private String sessionID;
	/**
	 * Status is a free-form string; nothing in this class restricts its values.
	 */
	private String status;
	private String userLoggedIn;
	/**
	 * Reference count, kept at zero or above by setRefCount and decrimentRefCount.
	 */
	private int refCount = 0;
	private Date dateTime;
	/**
	 * Not tied to ONLINE or OFFLINE by this class; setType stores any int.
	 */
	private int type;
    private String onlineSessionID;
	private boolean isLocalSession;

	/**
	 * The function is to map the Java Class variable with the XMl Document
	 * attributes.
	 * 
	 * @return the datetime
	 */
	@XmlElement(name = "date_time")
	public final Date getDateTime() {
		return dateTime;
	}

	/**
	 * The function is to set the data to the field name of Java class variable
	 * which has to be mapped.
	 * 
	 * @param dateTimevalue
	 *            the dateTimevalue to set
	 */
	public final void setDateTime(final Date dateTimevalue) {
		this.dateTime = dateTimevalue;
	}

	/**
	 * This method getSessionID returns sessionID.
	 * @return sessionID
	 */
	@XmlElement(name = "sessionid")
	public final String getSessionID() {
		return sessionID;
	}

	/**
	 * this method setSessionID sets sessionID.
	 * @param session
	 */
	public final void setSessionID(final String session) {
		this.sessionID = session;
	}

	/**
	 * This method getStatus returns status.
	 * @return status
	 */
	@XmlElement(name = "status")
	public final String getStatus() {
		return status;
	}

	/**
	 * This method setStatus sets status.
	 * @param stat
	 */
	public final void setStatus(final String stat) {
		this.status = stat;
	}

	/**
	 * This method getRefCount returns ref count.
	 * @return refCount
	 */
	@XmlElement(name = "referenceCount")
	public final int getRefCount() {
		return refCount;
	}

	/**
	 * This method setRefcount sets RefCount.
	 * @param referencecount
	 */
	public final void setRefCount(final int referencecount) {
		// A negative argument is ignored and the current count kept. For example, with a count of
		// 3, setRefCount(-1) leaves it at 3.
		if (referencecount >= 0) {

			this.refCount = referencecount;
		}
	}

	/**
	 * This method incrimentRefCount increments ref count.
	 */
	public final void incrimentRefCount() {

		// There is no upper bound, so past Integer.MAX_VALUE the int wraps to a negative value.
		this.refCount++;
	}

	/**
	 * This method decrimentRefCount decrements ref count, not below zero.
	 */
	public final void decrimentRefCount() {

		// Clamps at zero: 2 becomes 1, 1 becomes 0, and 0 stays 0. A negative count is reset to 0
		// rather than decremented.
		if (refCount > 0) {
			this.refCount--;
		} else {
			this.refCount = 0;
		}
	}

	/**
	 * This method getuserLoggedIn returns userLoggedIn.
	 * @return userLoggedIn
	 */
	@XmlElement(name = "userLoggedIn")
	public final String getUserLoggedIn() {

		return userLoggedIn;
	}

	/**
	 * This method setUserLoggedIn sets UserLoggedIn.

	 * @param loggedInUser
	 */
	public final void setUserLoggedIn(final String loggedInUser) {
		this.userLoggedIn = loggedInUser;
	}

	/**
	 * The function is to map the Java Class variable with the XMl Document
	 * attributes. @return the type
	 */
	@XmlElement(name = "type")
	public final int getType() {

		return type;
	}

	/**
	 * This method setType sets type.
	 * @param sessionType
	 */
	public final void setType(final int sessionType) {
		this.type = sessionType;
	}


	@XmlElement(name = "online_session_id")
    public final String getOnlineSessionID() {
        return onlineSessionID;
    }

    public final void setOnlineSessionID(final String onlineSessionID) {
        this.onlineSessionID = onlineSessionID;
    }

    /**
     * JAXB pairs isLocalSession with setLocalSession as the property localSession. A missing
     * element leaves it false.
     */
    @XmlElement(name = "is_local_session")
    public final boolean isLocalSession() {
        return isLocalSession;
    }

    public final void setLocalSession(final boolean isLocalSession) {
        this.isLocalSession = isLocalSession;
    }

    /**
     * Lists every field, including userLoggedIn and both session IDs.
     */
    @Override
    public final String toString() {
        return "SessionInfo [sessionID=" + sessionID + ", status=" + status + ", userLoggedIn=" + userLoggedIn
                + ", refCount=" + refCount + ", dateTime=" + dateTime + ", type=" + type + ", onlineSessionID="
                + onlineSessionID + ", isLocalSession=" + isLocalSession + "]";
    }

}
