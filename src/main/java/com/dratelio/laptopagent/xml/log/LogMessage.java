package com.dratelio.laptopagent.xml.log;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Container for log messages.
 * 
 * Example:
 * 
 *  <logs>
 *    <log>
 *      ...
 *    </log>
 *    <log>
 *      ...
 *	  </log>
 *    <log>
 *      ...
 *    </log>
 *  </logs>
 *  
 * NOTE: Actual log messages are contained in the following class:
 * 			@see XMLLogMessage
 * 
 */
@XmlRootElement(name="message")
public class LogMessage {

	private ArrayList<XMLLogMessage> messages;

	/**
	 * The list starts empty, so a fresh instance never returns null from getMessages. setMessages
	 * can still replace it with null.
	 */
	public LogMessage() {
		this.messages = new ArrayList<XMLLogMessage>();
	}

	/**
	 * The root element is <message>, and entries sit inside it as
	 * <message><logs><log>...</log></logs></message>.
	 */
	@XmlElementWrapper(name="logs")
	@XmlElement(name="log")
	public final ArrayList<XMLLogMessage> getMessages() 
	{
		return messages;
	}

	public final void setMessages(ArrayList<XMLLogMessage> message) {
		this.messages = message;
	}


}
