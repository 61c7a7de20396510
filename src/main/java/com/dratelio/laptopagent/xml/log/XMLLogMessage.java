/*
 * Holds one log entry as ten string values that JAXB reads and writes through annotated getters,
 * each paired with a setter. It has no root element annotation, so it is bound as a nested element
 * inside a container rather than as a document of its own. All values are kept as text, including
 * the date and level, with no parsing or checks.
 */
package com.dratelio.laptopagent.xml.log;

import javax.xml.bind.annotation.XmlElement;

/**
 * Log Message Schema. Contains information about the person, device or generic messages logged.
 *
 */
public class XMLLogMessage 
{
     private String senderID;
     private String moduleID;
     private String sessionID;
     private String deviceID;
     private String userID;
     private String actionID;
     private String dateValue;
     private String messageLevel;
     private String messageType;
     private String cdata;
     
     @XmlElement(name="senderID")
     public final String getSenderID() 
     { 
    	 return senderID;	
     }
     
     public final void setSenderID(String paramValue) 
     { 
    	 senderID = paramValue;	
     }
     
     @XmlElement(name="moduleID")
     public final String getModuleID() 
     { 
    	 return moduleID;	
     }
     
     public final void setModuleID(String paramValue) 
     { 
    	 moduleID = paramValue;	
     }     
	
     @XmlElement(name="sessionID")
     public final String getSessionID() 
     { 
    	 return sessionID;	
     }

     public final void setSessionID(String paramValue) 
     { 
    	 sessionID = paramValue;
     }
     
     @XmlElement(name="deviceID")
     public final String getDeviceID()
     {
    	 return deviceID;
     }
     
     public final void setDeviceID(String paramValue) 
     {
    	 deviceID = paramValue;
     }     
      
     @XmlElement(name="userID")
     public final String getUserID() 
     { 
    	 return userID;	
     }
     
     public final void setUserID(String paramValue) 
     { 
    	 userID = paramValue;	
     }
     
     @XmlElement(name="actionID")
     public final String getActionID() 
     { 
    	 return actionID;	
     }
     
     public final void setActionID(String paramValue) 
     { 
    	 actionID = paramValue;	
     }     
     
     /**
      * The XML element is named date, not dateValue, so documents must use <date>.
      */
     @XmlElement(name="date")
     public final String getDateValue() 
     { 
    	 return dateValue;
     }
     
     public final void setDateValue(String paramValue) 
     {
    	 dateValue = paramValue;	
     }     
     
     /**
      * The getter keeps the spelling getMessageLevele, but the element name stays messageLevel, so
      * the XML does not depend on the method name.
      */
     @XmlElement(name="messageLevel")
     public final String getMessageLevele() 
     { 
    	 return messageLevel;
     }
     
     public final void setMessageLevel(String paramValue) 
     {
    	 messageLevel = paramValue;	
     }     
     
     @SuppressWarnings("unused")
     private void setMessageLevele(String paramValue) 
     {
    	 setMessageLevel(paramValue);
     }     
     
     @XmlElement(name="messageType")
     public final String getMessageType() 
     { 
    	 return messageType;
     }
     
     public final void setMessageType(String paramValue) 
     {
    	 messageType = paramValue;	
     }     
     
     /**
      * Stored and bound as an ordinary element named cdata; nothing here wraps the text in a CDATA
      * section.
      */
     @XmlElement(name="cdata")
     public final String getCDATA() 
     { 
    	 return cdata;
     }
     
     public final void setCDATA(String paramValue) 
     {
    	 cdata = paramValue;	
     }
}
