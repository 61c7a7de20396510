/*
 * Holds the five values that identify a notification, with JAXB binding the type and action to XML
 * attributes and the pertinent type, pertinent identifier and notification id to child elements.
 * Each getter carries its binding annotation and pairs with a plain setter, so unmarshalling fills
 * the fields through the setters and marshalling reads them back through the getters. Two headers
 * are equal when all five values match, with two nulls counting as a match.
 */
package com.dratelio.laptopagent.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Header of a notification message, bound to its XML attributes and elements.
 */

public class XMLNotificationHeader 
{
private String notificationType;
private String notificationAction;
private String pertinentType;
private String pertinentIdentifier;
private String notificationID;


/**
 * The annotations sit on the getters, so JAXB binds properties rather than fields, and
 * unmarshalling writes each value back through the setter of the same property.
 */
@XmlAttribute(name = "notification_type")
public final String getNotificationType() {
	return notificationType;
}
public final void setNotificationType(String type) {
	this.notificationType = type;
}



@XmlAttribute(name = "notification_action")
public final String getNotificationAction() {
	return notificationAction;
}
public final void setNotificationAction(String action) {
	this.notificationAction = action;
}




@XmlElement(name = "pertinent_type")
public final String getPertinentType() {
	return pertinentType;
}
public final void setPertinentType(String type) {
	this.pertinentType = type;
}





@XmlElement(name = "pertinent_identifier")
public final String getPertinentIdentifier() {
	return pertinentIdentifier;
}
public final void setPertinentIdentifier(String identifier) {
	this.pertinentIdentifier = identifier;
}




@XmlElement(name = "notification_id")
public final String getNotificationID() {
	return notificationID;
}
public final void setNotificationID(String id) {
	this.notificationID = id;
}

@Override
public final boolean equals(final Object obj) {
	if (this == obj)
	{
		return true;
	}
	if (obj == null)
	{
		return false;
	}
	// Comparing runtime classes rather than using instanceof means an instance of a subclass never
	// equals a plain XMLNotificationHeader, even with identical values.
	if (getClass() != obj.getClass())
	{
		return false;
	}
	// Each field is settled in one of three ways. If both values are null, its flag is set. If
	// exactly one is null, the method returns false at once. If both are non-null, the flag is
	// left for the String.equals pass below, which therefore never calls equals on null. For
	// example, pertinent types null and "x" return false before any later field is examined.
	XMLNotificationHeader input = (XMLNotificationHeader) obj;
	boolean pertiTypeMatches = false;
	boolean pertiIdentifyMatches =false;
	boolean notificationIDMatches=false;
	boolean notificationTypeMatches=false;
	boolean notificationActionMatchs=false;
	if (this.getPertinentType() == null && input.getPertinentType() == null)
	{
		pertiTypeMatches = true;
	}
	else if(this.getPertinentType() == null || input.getPertinentType() == null)
	{
		return false;
	}
	if (this.getPertinentIdentifier() == null && input.getPertinentIdentifier() == null)
	{
		pertiIdentifyMatches = true;
	}
	else if( this.getPertinentIdentifier() == null || input.getPertinentIdentifier() == null)
	{
		return false;
	}
	if (this.getNotificationID() == null
			&& input.getNotificationID() == null)
	{
		notificationIDMatches = true;
	}
	else if(this.getNotificationID() == null
			||  input.getNotificationID() == null)
	{
		return false;
	}
	
	if (this.getNotificationAction() == null
			&& input.getNotificationAction() == null)
	{
		notificationActionMatchs = true;
	}
	else if(this.getNotificationAction() == null
			||  input.getNotificationAction() == null)
	{
		return false;
	}
	
	if (this.getNotificationType() == null
			&& input.getNotificationType() == null)
	{
		notificationTypeMatches = true;
	}
	else if(this.getNotificationType() == null
			||  input.getNotificationType() == null)
	{
		return false;
	}
	
	
	if( !pertiTypeMatches )
		if (this.getPertinentType().equals(input.getPertinentType()))
		{
			pertiTypeMatches = true;
		}
	if(!pertiIdentifyMatches)
		if (this.getPertinentIdentifier().equals(input.getPertinentIdentifier()))
		{
			pertiIdentifyMatches = true;
		}
	if(!notificationIDMatches)
		if (this.getNotificationID().equals(input.getNotificationID()))
		{
			notificationIDMatches = true;
		}
	if(!notificationActionMatchs)
		if (this.getNotificationAction().equals(input.getNotificationAction()))
		{
			notificationActionMatchs = true;
		}
	if(!notificationTypeMatches)
		if (this.getNotificationType().equals(input.getNotificationType()))
		{
			notificationTypeMatches = true;
		}
	return pertiTypeMatches && pertiIdentifyMatches && notificationIDMatches
			&& notificationActionMatchs && notificationTypeMatches;
	
}
@Override
public final int hashCode() {
	return 0;
}

@Override
public final String toString() {
	return "XMLNotificationHeader [notificationType=" + notificationType
			+ ", notificationAction=" + notificationAction + ", pertinentType="
			+ pertinentType + ", pertinentIdentifier=" + pertinentIdentifier
			+ ", notificationID=" + notificationID
			 + "]";
}

}
