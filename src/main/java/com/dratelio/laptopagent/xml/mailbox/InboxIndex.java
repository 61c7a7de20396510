package com.dratelio.laptopagent.xml.mailbox;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Used to read and write the inbox index file.
 * 
 * Example:
 * 
 * <inbox>
 * 		<messages>
 * 			<message>
 * 			<message>
 * 			...
 * 		</messages>
 * </inbox>
 * 
 * *NOTE: 
 * * 		@see IndexMessage
 * 
 */
@XmlRootElement(name="inbox")
public class InboxIndex 
{
	/**
	 * The list is null until set or unmarshalled. Each <message> inside <messages> maps to one
	 * IndexMessage.
	 */
	private ArrayList<IndexMessage> message;

	@XmlElementWrapper(name="messages")
	@XmlElement(name="message")
	public final ArrayList<IndexMessage> getMessage() 
	{
		return message;
	}
	
	public final void setMessage(ArrayList<IndexMessage> msg) 
	{
		this.message = msg;
	}
}
