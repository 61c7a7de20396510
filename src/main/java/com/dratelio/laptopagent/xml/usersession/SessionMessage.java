package com.dratelio.laptopagent.xml.usersession;

import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is the class which is used to define the sessionmessage as a root
 * element.
 *
 *
 */
@XmlRootElement(name = "sessionmessage")
public class SessionMessage {

	/**
	 * Marshalled through XMLSessionAdapter as a list of session items. The setter takes a
	 * ConcurrentHashMap, so the adapter's unmarshal must keep returning one.
	 */
	private ConcurrentHashMap<String, SessionInfo> sessions;

	/**
	 * This method getSessions returns all the sessions present in a
	 * ConcurrentHashMap.
	 * 
	 * @return sessions
	 */
	@XmlJavaTypeAdapter(XMLSessionAdapter.class)
	public final ConcurrentHashMap<String, SessionInfo> getSessions() {
		return sessions;
	}

	/**
	 * This method setSessions sets sessions as an variable for a class.
	 * 
	 * @param session
	 */
	public final void setSessions(
			final ConcurrentHashMap<String, SessionInfo> session) {
		this.sessions = session;
	}

}
