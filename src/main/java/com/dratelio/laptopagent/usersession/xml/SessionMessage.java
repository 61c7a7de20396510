package com.dratelio.laptopagent.usersession.xml;

import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * @ClassName: SessionMessage
 * @Description: Stores multiple sessions with the Session Details
 * 
 */
@XmlRootElement(name = "sessionmessage")
public class SessionMessage {

	/**
	 * @Fields sessions : Concurrent HashMap for multiple sessions
	 */
	private ConcurrentHashMap<String, SessionInfo> sessions;

	/**
	 * @Title: getSessions
	 * @Description: Returns sessions
	 * @return ConcurrentHashMap<String,SessionInfo>
	 * 			session information, adapted by XMLSessionAdapter
	 */
	@XmlJavaTypeAdapter(XMLSessionAdapter.class)
	public final ConcurrentHashMap<String, SessionInfo> getSessions() {
		// The map is converted by XMLSessionAdapter, whose unmarshal always builds a
		// ConcurrentHashMap, matching this field type.
		return this.sessions;
	}

	/**
	 * @Title: setSessions
	 * @Description: Sets sessions for storing the session information
	 * @param session
	 * 			sessions
	 * @return void
	 */
	public final void setSessions(final ConcurrentHashMap<String, SessionInfo> session) {
		// Keeps the caller's map itself; no copy is made.
		this.sessions = session;
	}
}
