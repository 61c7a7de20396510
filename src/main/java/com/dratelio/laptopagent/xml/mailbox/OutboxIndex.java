package com.dratelio.laptopagent.xml.mailbox;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Used to read and write the outbox index file.
 * 
 * Example:
 * 		<outbox>
 * 			<messages>
 * 			<message>
 * 			<message>
 * 			...
 *			</messages>
 * 		</outbox>
 * 
 * NOTE: 
 * 		@see IndexMessage
 *
 */

@XmlRootElement(name="outbox")
public class OutboxIndex 
{
	/**
	 * Same layout as InboxIndex. Only the root element name <outbox> tells the two index files
	 * apart.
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
