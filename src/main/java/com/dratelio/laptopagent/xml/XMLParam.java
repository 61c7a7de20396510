/*
 * Carries the parameters of a request as optional strings plus one list of device types, each
 * bound by JAXB to its own child element through an annotated getter and a matching setter. A
 * value left null is simply not written. Two members do more than store a value: getTimestamp
 * replaces a missing or non-numeric timestamp with the current epoch seconds and keeps it, and
 * equals compares only the device URI, mailbox and country. toString reads the fields directly, so
 * it shows values as they were set, not as the getters would return them.
 */
package com.dratelio.laptopagent.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Request parameters, each bound to an XML element.
 */

public class XMLParam 
{

	private String mailbox;
	private String deviceuri;
	private String format;
	private String deviceType;
	private String componentChecksum;
	private String sessionID;
	private String notificationID;
	private String adminKey;

	private String username;
	private String password;
	private String prepstepEnabled;

	/**
	 * Marshalled as a device_types element that wraps one device_type element per entry; a null
	 * list writes no wrapper at all.
	 */
	private ArrayList<String> deviceTypes;
	
	private String notificationOid;
	private String username1;
	private String password1;
	private String dateTime;
	private String reason;
	private String logType;

	private String language;
	private String accountNumber;
	private String pertinentType;

	private String lastUpdate;
	private String jobStatus;
	private String agentStatus;
	private String serverStatus;
	private String country;
	/**
	 * Backs the cache_timeout element through getCacheTimeout and setCacheTimeout.
	 */
	private String caheTime;
	private String downloadTime;
	/**
	 * Backs the data_ready element through getData and setData.
	 */
	private String readyData;
	private String uploadTime;
	/**
	 * Backs the document_URL element through getDocument and setDocument.
	 */
	private String documentURL;
	private String newPassword;
	private String deviceFacility;
	private String deviceAddress;
	private String serverAvailable;
	private String indexVersion;
	private String url;
	/**
	 * Read through getTimestamp, which may overwrite it on access.
	 */
	private String timestamp;
	private String oldsn;
	private String newsn;
	private String clientGuid;
	private String appliedConfig;


	/**
	 * The getters carry the JAXB annotations, so each property is bound by its getter and, when
	 * unmarshalling, is written back through the setter of the same property.
	 */
	@XmlElement(name = "newpassword")
	public final String getNewPassword() {
		return newPassword;
	}
	public final void setNewPassword(String newPass) {
		this.newPassword = newPass;
	}


	@XmlElement(name = "mailbox")
	public final String getMailBox() {
		return mailbox;
	}

	@XmlElement(name = "componentChecksum")
	public final String getComponentChecksum() {
		return componentChecksum;
	}
	public final void setComponentChecksum(String componentChecksum) {
		this.componentChecksum = componentChecksum;
	}

	public final void setMailBox(String mail) {
		this.mailbox = mail;
	}

	@XmlElement(name = "device_uri")
	public final String getDeviceuri() {
		return deviceuri;
	}
	public final void setDeviceuri(String device) {
		this.deviceuri = device;
	}

	
	public final void setSessionID(String session) {
		this.sessionID = session;
	}
	@XmlElement(name = "sessionID")
	public final String getSessionID() {
		return sessionID;
	}

	
	public final void setNotificationID(String notification) {
		this.notificationID = notification;
	}
	@XmlElement(name = "notification_id")
	public final String getNotificationID() {
		return notificationID;
	}

	
	public final void setAdminKey(String admin) {
		this.adminKey = admin;
	}
	@XmlElement(name = "adminkey")
	public final String getAdminKey() {
		return adminKey;
	}

	
	public final void setUsername(String user) {
		this.username = user;
	}
	@XmlElement(name = "username")
	public final String getUsername() {
		return username;
	}

	public final void setPrepstepEnabled(String prepstep) {
		this.prepstepEnabled = prepstep;
	}
	@XmlElement(name = "prepstep_enabled")
	public final String getPrepstepEnabled() {
		return prepstepEnabled;
	}
	
	
	public final void setPassword(String pwd) {
		this.password = pwd;
	}
	@XmlElement(name = "password")
	public final String getPassword() {
		return password;
	}


	

	public final void setNotificationOid(String notOid) {
		this.notificationOid = notOid;
	}
	@XmlElement(name = "notification_oid")
	public final String getNotificationOid() {
		return notificationOid;
	}

	
	public final void setUsername1(String user) {
		this.username1 = user;
	}
	@XmlElement(name = "username1")
	public final String getUsername1() {
		return username1;
	}

	public final void setPassword1(String pwd1) {
		this.password1 = pwd1;
	}
	@XmlElement(name = "password1")
	public final String getPassword1() {
		return password1;
	}


	
	public final void setDateTime(String dateTimeIn) {
		this.dateTime = dateTimeIn;
	}
	@XmlElement(name = "datetime")
	public final String getDateTime() {
		return dateTime;
	}

	
	public final void setReason(String reasonIn) {
		this.reason = reasonIn;
	}
	@XmlElement(name = "reason")
	public final String getReason() {
		return reason;
	}

	public final void setOldSN(String sn) {
		this.oldsn = sn;
	}
	@XmlElement(name = "oldsn")
	public final String getOldSN() {
		return oldsn;
	}

	public final void setNewSN(String sn) {
		this.newsn = sn;
	}
	@XmlElement(name = "newsn")
	public final String getNewSN() {
		return newsn;
	}

	public final void setLogType(String type) {
		this.logType = type;
	}
	@XmlElement(name = "logtype")
	public final String getLogType() {
		return logType;
	}
	
	@XmlElement(name = "language")
	public final String getLanguage() {
		return language;
	}
	public final void setLanguage(String lang) {
		this.language = lang;
	}
	
	
	@XmlElement(name = "account_number")
	public final String getAccountNumber() {
		return accountNumber;
	}
	public final void setAccountNumber(String account) {
		this.accountNumber = account;
	}
	

	@XmlElement(name = "pertinent_type")
	public final String getPertinentType() {
		return pertinentType;
	}
	public final void setPertinentType(String otherPertinentType) {
		this.pertinentType = otherPertinentType;
	}

	@XmlElement(name = "last_update")
	public final String getLastUpdate() {
		return lastUpdate;
	}
	public final void setLastUpdate(String lastUpdatevalue) {
		this.lastUpdate = lastUpdatevalue;
	}
	
	
	public final void setJobStatus(String status) {
		this.jobStatus = status;
	}
	@XmlElement(name = "job_status")
	public final String getJobStatus() {
		return jobStatus;
	}
	
	
	@XmlElement(name = "agent_status")
	public final String getAgentStatus() {
		return agentStatus;
	}
	public final void setAgentStatus(String agentStatusvalue) {
		this.agentStatus = agentStatusvalue;
	}
	
	
	

	@XmlElement(name = "server_status")
	public final String getServerStatus() {
		return serverStatus;
	}
	public final void setServerStatus(String serverStatusvalue) {
		this.serverStatus = serverStatusvalue;
	}
	
	
	
	public final void setCountry(String countryName) {
		this.country = countryName;
	}
	@XmlElement(name = "country")
	public final String getCountry() {
		return country;
	}
	
	@XmlElement(name = "download_time")
	public final String getdownloadTime() {
		return downloadTime;
	}
	public final void setDownloadTime(String time) {
		this.downloadTime = time;
	}

	
	public final void setCacheTimeout(String date) {
		this.caheTime = date;
	}
	@XmlElement(name = "cache_timeout")
	public final String getCacheTimeout() {
		return caheTime;
	}
	
	
	public final void setData(String data) {
		this.readyData = data;
	}
	@XmlElement(name = "data_ready")
	public final String getData() {
		return readyData;
	}

	
	public final void setUploadTime(String upload) {
		this.uploadTime = upload;
	}
	@XmlElement(name = "upload_time")
	public final String getUploadTime() {
		return uploadTime;
	}

	
	public final void setDocument(String document) {
		this.documentURL = document;
	}
	@XmlElement(name = "document_URL")
	public final String getDocument() {
		return documentURL;
	}
	@XmlElement(name = "facility")
	public final String getDeviceFacility() {
		return deviceFacility;
	}
	public final void setDeviceFacility(String facility) {
		this.deviceFacility = facility;
	}
	@XmlElement(name = "address")
	public final String getDeviceAddress() {
		return deviceAddress;
	}
	@XmlElement(name = "server_available")
	public final String getServerAvailable() {
		return serverAvailable;
	}
	public final void setServerAvailable(String serverAvailableTemp) {
		this.serverAvailable = serverAvailableTemp;
	}
	public final void setDeviceAddress(String address) {
		this.deviceAddress = address;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing runtime classes rather than using instanceof means a subclass instance never
		// equals an XMLParam.
		if (getClass() != obj.getClass())
			return false;
		// Only deviceuri, mailbox and country take part, so two params that differ in any other
		// value, such as username or timestamp, still count as equal. For each of the three
		// fields, both null is a match and exactly one null returns false immediately. When both
		// are non-null, String.equals below decides, and it is never reached with a null receiver.
		XMLParam input = (XMLParam) obj;
		boolean devUriMatches = false;
		boolean mailboxMatches = false;
		boolean countryMatches = false;
		if (this.getDeviceuri() == null && input.getDeviceuri() == null)
			devUriMatches = true;
		else if(this.getDeviceuri() == null || input.getDeviceuri() == null)
			return false;
		if (this.getMailBox() == null && input.getMailBox() == null)
			mailboxMatches = true;
		else if(this.getMailBox() == null || input.getMailBox() == null)
			return false;
		if (this.getCountry() == null
				&& input.getCountry() == null)
			countryMatches = true;
		else if(this.getCountry() == null
				|| input.getCountry() == null)
			return false;
		if( !devUriMatches )
			if (this.getDeviceuri().equals(input.getDeviceuri()))
				devUriMatches = true;
		if( !mailboxMatches )
			if (this.getMailBox().equals(input.getMailBox()))
				mailboxMatches = true;
		if( !countryMatches )
			if (this.getCountry().equals(input.getCountry()))
				countryMatches = true;
		return devUriMatches && mailboxMatches && countryMatches;

	}
	@Override
	public final int hashCode() {
		return 0;
	}
	
	
	@XmlElement(name = "device_type")
	public final String getDeviceType() {
		return deviceType;
	}
	public final void setDeviceType(String type) {
		this.deviceType = type;
	}

	@XmlElement(name = "format")
	public final String getFormat() {
		return format;
	}
	public final void setFormat(String messageFormat) {
		this.format = messageFormat;
	}
	
	
	/**
	 * The single deviceType property also uses the element name device_type, but the list entries
	 * do not collide with it because they sit inside the device_types wrapper.
	 */
	@XmlElementWrapper(name = "device_types")
	@XmlElement(name = "device_type")
	public final ArrayList<String> getDeviceTypes() {
		return deviceTypes;
	}
	/**
	 * Stores the caller's list itself rather than a copy, so later changes to that list, or to the
	 * list returned by the getter, show up when this object is marshalled.
	 */
	public final void setDeviceTypes(ArrayList<String> deviceTypes) {
		this.deviceTypes = deviceTypes;
	}
	
	
	
	@XmlElement(name = "url")
	public final String getUrl() {
		return url;
	}
	public final void setUrl(String url) {
		this.url = url;
	}
	
	
	
	@XmlElement(name = "index_version")
	public final String getIndexVersion() {
		return indexVersion;
	}
	public final void setIndexVersion(String indexVersionValue) {
		this.indexVersion = indexVersionValue;
	}

	/** Falls back to the current time in seconds when the value is missing or not numeric. */
	@XmlElement(name = "timestamp")
	public final String getTimestamp() {
		// Reading the property also writes it. A null or empty value is replaced with whole
		// seconds since the epoch: for example, 5000123 ms becomes "5000". The stored result makes
		// later calls return the same string, and because JAXB marshals through this getter,
		// marshalling always emits a timestamp element.
		if (null == timestamp || "".equals(timestamp)) {
			timestamp = new Long(System.currentTimeMillis() / 1000).toString(); 
		}
		else {
			try {
				// Parsing serves only as a check: the parsed number is discarded and the original
				// string kept. Values such as "12a" or " 5" throw and are replaced, while "-5" or
				// "+5" parse and are kept as written. Digit strings beyond the long range also
				// throw and are replaced.
				Long.parseLong(timestamp);
			} catch (NumberFormatException nfe) {
				timestamp = new Long(System.currentTimeMillis() / 1000).toString();
			}
		}
		return timestamp;
	}
	
	public final void setTimestamp(String value) {
		this.timestamp = value;
	}

	@XmlElement(name = "client_guid")
	public String getClientGuid() {
		return clientGuid;
	}
	public void setClientGuid(String clientGuid) {
		this.clientGuid = clientGuid;
	}
	
	@XmlElement(name = "applied_config")
	public String getAppliedConfig() {
		return appliedConfig;
	}
	public void setAppliedConfig(String appliedConfig) {
		this.appliedConfig = appliedConfig;
	}
	@Override
	public final String toString() {
		// Fields are read directly, so timestamp shows null or the raw value set unless
		// getTimestamp has already run. The output includes the password, password1 and adminKey
		// values as set. The deviceTypes list, url, indexVersion, oldsn, newsn and appliedConfig
		// do not appear.
		return "XMLParam [mailbox=" + mailbox + ", deviceuri=" + deviceuri
				+ ", format=" + format + ", deviceType=" + deviceType
				+", componentChecksum=" + componentChecksum 
				+ ", sessionID=" + sessionID + ", notificationID=" + notificationID
				+ ", adminKey=" + adminKey + ", username=" + username
				+ ", password=" + password + ", notificationOid=" + notificationOid
				+ ", username1=" + username1 + ", password1=" + password1
				+ ", dateTime=" + dateTime + ", reason=" + reason 
				+ ", logType=" + logType + ", language=" + language 
				+ ", accountNumber=" + accountNumber + ", pertinentType=" + pertinentType 
				+ ", lastUpdate=" + lastUpdate + ", jobStatus=" + jobStatus 
				+ ", agentStatus=" + agentStatus + ", serverStatus=" + serverStatus 
				+ ", country=" + country + ", caheTime=" + caheTime
				+ ", downloadTime=" + downloadTime + ", readyData=" + readyData
				+ ", uploadTime=" + uploadTime + ", documentURL=" + documentURL
				+ ", newPassword=" + newPassword + ", deviceFacility=" + deviceFacility
				+ ", deviceAddress=" + deviceAddress + ", serverAvailable=" + serverAvailable
				+ ", timestamp=" + timestamp + ", prepstepEnabled=" + prepstepEnabled + 
				", clientGuid=" + clientGuid + "]";
	}

}
