package com.dratelio.laptopagent.util.properties;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * Class StringProperties specify the string properties used in the application.
 *
 */

public class StringProperties {

	/**
	 * Each String field holds the property value exactly as read, or null when the key is missing.
	 * This class applies no defaults or checks. The setters are public, so any holder can replace
	 * a value after construction, and everyone sharing the same instance sees the change.
	 */
	private String session;
	private String reason;
	private String bad;
	private String ok;
	private String yes;
	private String opensession;
	private String createsession;
	private String closesession;
	private String logoff;
	private String login;
	private String postnotification;
	private String headers;
	private String deviceupdate;
	private String algorithem;
	private String characterSetName;
	private String serviceLogAlgorithm;
	private String guidType;
	private String password;
	private String protocol;
	private String connectionCheckURL;
	private String messageProcessorURL;
	private String logUploadURL;
	private String downloadEncryptAlgorithm;
	private String downloadEncryptMode;
	private String downloadEncryptPadding;
	private String downloadEncryptEncode;
	private String downloadEncryptPass;
	private String dateFormat;
	private String deviceNotFound;
	private String deviceInfoNotFound;
	private String sessionError;
	private String invalidSession;
	private String loginFailed;
	private String inboxIndex;
	private String outboxIndex;
	private String mailMessageStatus;
	private String unknown;
	private String deviceInfoFile;
	private String softwareList;
	private String hardwareList;
	private String documentList;
	private String jreLocation;
	private String gwagentUser;
	private String gwagentPass;
	private String changePassword;
	private SimpleDateFormat dateFormatMilliseconds;
	private String ventiltor;
	private String scd;
	private String emerald;
	private String forceTriad;
	private String coolTip;
	private String coolTipJapan;
	private String namedConfigMsgType;


	/**
	 * Reads the string values from the given properties to initialize the
	 * fields.
	 *
	 * @param props
	 *            the application properties
	 */

	public StringProperties(final Properties props) {
		super();
		// props must not be null, or this first getProperty call throws NullPointerException. No
		// read depends on another, so the order of these calls does not matter. A missing key
		// gives null with no error here; the failure shows up later, wherever a caller uses the
		// value.
		setSession(props.getProperty("SESSION"));
		setReason(props.getProperty("REASON"));
		setBad(props.getProperty("BAD"));
		setOk(props.getProperty("OK"));
		setYes(props.getProperty("YES"));
		setOpensession(props.getProperty("OPENSESSION"));
		setCreatesession(props.getProperty("CREATESESSION"));
		setClosesession(props.getProperty("CLOSESESSION"));
		setLogoff(props.getProperty("LOGOFF"));
		setLogin(props.getProperty("LOGIN"));
		// This is a fixed literal, not read from props, so it is never null and the properties
		// file cannot override it. Its setter is private.
		setNamedConfigMsgType("namedconfig");
		setPostnotification(props.getProperty("POSTNOTIFICATION"));
		setHeaders(props.getProperty("HEADERS"));
		setDeviceupdate(props.getProperty("DEVICEUPDATE"));
		// The key is ALGORITHM, but the field and its accessors use the spelling algorithem.
		setAlgorithem(props.getProperty("ALGORITHM"));
		setCharacterSetName(props.getProperty("CHARACTER_SET_NAME"));
		setServiceLogAlgorithm(props.getProperty("SERVICELOG_ALGORITHM"));
		setGuidType(props.getProperty("GUID_TYPE"));
		setPassword(props.getProperty("PASSWORD"));
		setProtocol(props.getProperty("PROTOCOL"));
		setConnectionCheckURL(props.getProperty("SERVER_WEBSERVICE_URL_CONNECTTEST"));
		setMessageProcessorURL(props.getProperty("SERVER_WEBSERVICE_URL_SENDMESSAGE"));
		setLogUploadURL(props.getProperty("SERVER_WEBSERVICE_URL_UPLOADLOG"));
		setDownloadEncryptAlgorithm(props.getProperty("DOWNLOAD_FILE_ENCRYPT_ALGORITHM"));
		setDownloadEncryptMode(props.getProperty("DOWNLOAD_FILE_ENCRYPT_MODE"));
		setDownloadEncryptPadding(props.getProperty("DOWNLOAD_FILE_ENCRYPT_PADDING"));
		setDownloadEncryptEncode(props.getProperty("DOWNLOAD_FILE_ENCRYPT_ENCODE"));
		// The value of the DOWNLOAD_FILE_ENCRYPT_IV key is stored in downloadEncryptPass, and
		// getDownloadEncryptPass returns it.
		setDownloadEncryptPass(props.getProperty("DOWNLOAD_FILE_ENCRYPT_IV"));
		// The pattern is kept as a raw string and nothing here compiles it, so a malformed pattern
		// is not detected at construction. It is separate from dateFormatMilliseconds.
		setDateFormat(props.getProperty("DATE.FORMAT"));
		setDeviceInfoNotFound(props.getProperty("DEVICE_INFO_NOT_FOUND"));
		// Keys on this line through the _LOGIN_FAILED read, and _UNKNOWN below, begin with an
		// underscore, unlike DEVICE_INFO_NOT_FOUND above. Lookups match the whole key exactly and
		// are case-sensitive, so the properties file must use the same spelling.
		setDeviceNotFound(props.getProperty("_DEVICE_NOT_FOUND"));
		setSessionError(props.getProperty("_SESSION_REQUEST_ERROR"));
		setInvalidSession(props.getProperty("_INVALID_SESSION_ID_ERROR"));
		setLoginFailed(props.getProperty("_LOGIN_FAILED"));
		// The dots are part of the key text, not nesting, so the file must contain the full dotted
		// key.
		setInboxIndex(props.getProperty("XML.MAILBOX.ROOT.INBOX"));
		setOutboxIndex(props.getProperty("XML.MAILBOX.ROOT.OUTBOX"));
		setMailMessageStatus(props.getProperty("XML.MAILBOX.ROOT.MESSAGE.STATUS"));
		setUnknown(props.getProperty("_UNKNOWN"));
		setDeviceInfoFile(props.getProperty("DEVICE.DEVICEINFO.FILE"));
		setSoftwareList(props.getProperty("SOFTWARELIST"));
		setHardwareList(props.getProperty("HARDWARELIST"));
		setDocumentList(props.getProperty("DOCUMENTLIST"));
		setJreLocation(props.getProperty("JRE_LOCATION"));
		// These credentials, like PASSWORD and CHANGE.PASSWORD, are kept as plain Strings for the
		// life of this object, and the getters return the same reference.
		setGwagentUser(props.getProperty("AGENT.ADMIN.USERNAME"));
		setGwagentPass(props.getProperty("AGENT.ADMIN.PASSWORD"));
		setChangePassword(props.getProperty("CHANGE.PASSWORD"));
		// This formatter is built from a constant pattern and Locale.ENGLISH, not from props, so
		// day and month names stay English whatever the default locale is. The 'd' field is
		// unpadded, so day 5 prints as "5". SSS pads milliseconds to three digits, so 42 ms prints
		// as "042". The 'z' field uses the formatter's own time zone, which is the JVM default
		// unless a caller changes it.
		dateFormatMilliseconds = new SimpleDateFormat("EEE MMM d HH:mm:ss.SSS z yyyy", Locale.ENGLISH);
		// Only VENTILATOR, SCD and EMERALD are read here. forceTriad, coolTip and coolTipJapan get
		// no value from props.
		setVentiltor(props.getProperty("VENTILATOR"));
		setScd(props.getProperty("SCD"));
		setEmerald(props.getProperty("EMERALD"));
	}

	/*
	 * Type of named config message
	 */
	private void setNamedConfigMsgType(final String type) {
		// Only the constructor calls this, so the value cannot change after construction.
		namedConfigMsgType = type;
	}

	/**
	 * Method to return the Named Config type
	 *
	 * @return namedConfigMsgType
	 */
	public final String getNamedConfigMsgType() {
		return namedConfigMsgType;
	}

	/**
	 * Returns the Ventiltor Type.
	 *
	 * @return the ventiltor
	 */
	public final String getVentiltor() {
		// This holds the VENTILATOR value, or null if that key was missing.
		return ventiltor;
	}

	/**
	 * Method to Set the Ventiltor Type.
	 *
	 * @param deviceVentiltor
	 *            Device Ventiltor Type
	 */
	public final void setVentiltor(final String deviceVentiltor) {
		ventiltor = deviceVentiltor;
	}

	/**
	 * Returns the SCD Type.
	 *
	 * @return the scd
	 */
	public final String getScd() {
		return scd;
	}

	/**
	 * Method to Set the SCD Type.
	 *
	 * @param deviceSCD
	 *            Device SCD Type
	 */
	public final void setScd(final String deviceSCD) {
		scd = deviceSCD;
	}

	/**
	 * Returns the Emerald Type.
	 *
	 * @return the emerald
	 */
	public final String getEmerald() {
		return emerald;
	}

	/**
	 * Method to Set the Emerald Type.
	 *
	 * @param deviceEmerald
	 *            Device Emerald Type
	 */
	public final void setEmerald(final String deviceEmerald) {
		emerald = deviceEmerald;
	}

	/**
	 * Returns the ForceTriad Type.
	 *
	 * @return the forceTriad
	 */
	public final String getForceTriad() {
		// The constructor never sets this, so it returns null until setForceTriad is called.
		return forceTriad;
	}

	/**
	 * Method to Set the forceTriad Type.
	 *
	 * @param deviceForceTriad
	 *            Device forceTriad Type
	 */
	public final void setForceTriad(final String deviceForceTriad) {
		forceTriad = deviceForceTriad;
	}

	/**
	 * Returns the CoolTip Type.
	 *
	 * @return the coolTip
	 */
	public final String getCoolTip() {
		// The constructor never sets this, so it returns null until setCoolTip is called.
		return coolTip;
	}

	/**
	 * Method to Set the coolTip Type.
	 *
	 * @param deviceCoolTip
	 *            Device coolTip Type
	 */
	public final void setCoolTip(final String deviceCoolTip) {
		coolTip = deviceCoolTip;
	}

	/**
	 * Returns the CoolTipJapan Type.
	 *
	 * @return the coolTipJapan
	 */
	public final String getCoolTipJapan() {
		// The constructor never sets this, so it returns null until setCoolTipJapan is called.
		return coolTipJapan;
	}

	/**
	 * Method to Set the coolTipJapan Type.
	 *
	 * @param theDeviceCoolTipJapan
	 *            Device coolTipJapan Type
	 */
	public final void setCoolTipJapan(final String theDeviceCoolTipJapan) {
		coolTipJapan = theDeviceCoolTipJapan;
	}

	/**
	 * @return the changePassword
	 */
	public final String getChangePassword() {
		return changePassword;
	}

	/**
	 * @param changePass the changePassword to set
	 */
	public final void setChangePassword(final String changePass) {
		this.changePassword = changePass;
	}

	/**
	 * Returns the date formatter for the pattern EEE MMM d HH:mm:ss.SSS z yyyy
	 *
	 * @return the date formatter.
	 */
	public final SimpleDateFormat getDateFormatForMilliSeconds() {
		// This returns the shared instance held by this object. SimpleDateFormat is not
		// synchronized, so threads that share it must synchronize or clone it. A caller that
		// changes its time zone or pattern changes it for every other caller.
		return dateFormatMilliseconds;
	}

	/**
	 * @return the session
	 */
	public final String getSession() {
		return session;
	}

	/**
	 * @param sessionValue the session to set
	 */
	public final void setSession(final String sessionValue) {
		this.session = sessionValue;
	}

	/**
	 * @return the reason
	 */
	public final String getReason() {
		return reason;
	}

	/**
	 * @param reasons the reason to set
	 */
	public final void setReason(final String reasons) {
		this.reason = reasons;
	}

	/**
	 * @return the bad
	 */
	public final String getBad() {
		return bad;
	}

	/**
	 * @param badValue the bad to set
	 */
	public final void setBad(final String badValue) {
		this.bad = badValue;
	}

	/**
	 * @return the ok
	 */
	public final String getOk() {
		return ok;
	}

	/**
	 * @param okValue the ok to set
	 */
	public final void setOk(final String okValue) {
		this.ok = okValue;
	}

	/**
	 * @return the yes
	 */
	public final String getYes() {
		return yes;
	}

	/**
	 * @param setYes the yes to set
	 */
	public final void setYes(final String setYes) {
		this.yes = setYes;
	}

	/**
	 * @return the opensession
	 */
	public final String getOpensession() {
		return opensession;
	}

	/**
	 * @param setOpensession the opensession to set
	 */
	public final void setOpensession(final String setOpensession) {
		this.opensession = setOpensession;
	}

	/**
	 * @return the createsession
	 */
	public final String getCreatesession() {
		return createsession;
	}

	/**
	 * @param setCreatesession the createsession to set
	 */
	public final void setCreatesession(final String setCreatesession) {
		this.createsession = setCreatesession;
	}

	/**
	 * @return the closesession
	 */
	public final String getClosesession() {
		return closesession;
	}

	/**
	 * @param setClosesession the closesession to set
	 */
	public final void setClosesession(final String setClosesession) {
		this.closesession = setClosesession;
	}

	/**
	 * @return the logoff
	 */
	public final String getLogoff() {
		return logoff;
	}

	/**
	 * @param setLogoff the logoff to set
	 */
	public final void setLogoff(final String setLogoff) {
		this.logoff = setLogoff;
	}

	/**
	 * @return the login
	 */
	public final String getLogin() {
		return login;
	}

	/**
	 * @param setLogin the login to set
	 */
	public final void setLogin(final String setLogin) {
		this.login = setLogin;
	}

	/**
	 * @return the postnotification
	 */
	public final String getPostnotification() {
		return postnotification;
	}

	/**
	 * @param setPostnotification the postnotification to set
	 */
	public final void setPostnotification(final String setPostnotification) {
		this.postnotification = setPostnotification;
	}

	/**
	 * @return the headers
	 */
	public final String getHeaders() {
		return headers;
	}

	/**
	 * @param setheaders the headers to set
	 */
	public final void setHeaders(final String setheaders) {
		this.headers = setheaders;
	}

	/**
	 * @return the deviceupdate
	 */
	public final String getDeviceupdate() {
		return deviceupdate;
	}

	/**
	 * @param setDeviceupdate the deviceupdate to set
	 */
	public final void setDeviceupdate(final String setDeviceupdate) {
		this.deviceupdate = setDeviceupdate;
	}

	/**
	 * @return the algorithem
	 */
	public final String getAlgorithem() {
		return algorithem;
	}

	/**
	 * @param setAlgorithem the algorithem to set
	 */
	public final void setAlgorithem(final String setAlgorithem) {
		this.algorithem = setAlgorithem;
	}

	/**
	 * @return the characterSetName
	 */
	public final String getCharacterSetName() {
		return characterSetName;
	}

	/**
	 * @param setCharacterSetName the characterSetName to set
	 */
	public final void setCharacterSetName(final String setCharacterSetName) {
		this.characterSetName = setCharacterSetName;
	}

	/**
	 * @return the serviceLogAlgorithm
	 */
	public final String getServiceLogAlgorithm() {
		return serviceLogAlgorithm;
	}

	/**
	 * @param setServiceLogAlgorithm the serviceLogAlgorithm to set
	 */
	public final void setServiceLogAlgorithm(final String setServiceLogAlgorithm) {
		this.serviceLogAlgorithm = setServiceLogAlgorithm;
	}

	/**
	 * @return the guidType
	 */
	public final String getGuidType() {
		return guidType;
	}

	/**
	 * @param setGuidType the guidType to set
	 */
	public final void setGuidType(final String setGuidType) {
		this.guidType = setGuidType;
	}

	/**
	 * @return the password
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * @param setPassword the password to set
	 */
	public final void setPassword(final String setPassword) {
		this.password = setPassword;
	}

	/**
	 * @return the downloadEncryptAlgorithm
	 */
	public final String getDownloadEncryptAlgorithm() {
		return downloadEncryptAlgorithm;
	}

	/**
	 * @param setDownloadEncryptAlgorithm the downloadEncryptAlgorithm to set
	 */
	public final void setDownloadEncryptAlgorithm(final String setDownloadEncryptAlgorithm) {
		this.downloadEncryptAlgorithm = setDownloadEncryptAlgorithm;
	}

	/**
	 * @return the downloadEncryptMode
	 */
	public final String getDownloadEncryptMode() {
		return downloadEncryptMode;
	}

	/**
	 * @param setDownloadEncryptMode the downloadEncryptMode to set
	 */
	public final void setDownloadEncryptMode(final String setDownloadEncryptMode) {
		this.downloadEncryptMode = setDownloadEncryptMode;
	}

	/**
	 * @return the downloadEncryptPadding
	 */
	public final String getDownloadEncryptPadding() {
		return downloadEncryptPadding;
	}

	/**
	 * @param setDownloadEncryptPadding the downloadEncryptPadding to set
	 */
	public final void setDownloadEncryptPadding(final String setDownloadEncryptPadding) {
		this.downloadEncryptPadding = setDownloadEncryptPadding;
	}

	/**
	 * @return the downloadEncryptEncode
	 */
	public final String getDownloadEncryptEncode() {
		return downloadEncryptEncode;
	}

	/**
	 * @param setDownloadEncryptEncode the downloadEncryptEncode to set
	 */
	public final void setDownloadEncryptEncode(final String setDownloadEncryptEncode) {
		this.downloadEncryptEncode = setDownloadEncryptEncode;
	}

	/**
	 * @return the downloadEncryptPass
	 */
	public final String getDownloadEncryptPass() {
		// This returns the value read from the DOWNLOAD_FILE_ENCRYPT_IV key.
		return downloadEncryptPass;
	}

	/**
	 * @param setDownloadEncryptPass the downloadEncryptPass to set
	 */
	public final void setDownloadEncryptPass(final String setDownloadEncryptPass) {
		this.downloadEncryptPass = setDownloadEncryptPass;
	}

	/**
	 * @return the dateFormat
	 */
	public final String getDateFormat() {
		return dateFormat;
	}

	/**
	 * @param setDateFormat the dateFormat to set
	 */
	public final void setDateFormat(final String setDateFormat) {
		this.dateFormat = setDateFormat;
	}

	/**
	 * @return the deviceNotFound
	 */
	public final String getDeviceNotFound() {
		return deviceNotFound;
	}

	/**
	 * @param deviceFound the deviceNotFound to set
	 */
	public final void setDeviceNotFound(final String deviceFound) {
		// This stores the value read from the _DEVICE_NOT_FOUND key.
		this.deviceNotFound = deviceFound;
	}

	/**
	 * @return the deviceInfoNotFound
	 */
	public final String getDeviceInfoNotFound() {
		return deviceInfoNotFound;
	}

	/**
	 * @param setDeviceNotFound the deviceInfoNotFound to set
	 */
	public final void setDeviceInfoNotFound(final String setDeviceNotFound) {
		// This stores the value read from DEVICE_INFO_NOT_FOUND, which is separate from the
		// deviceNotFound field.
		this.deviceInfoNotFound = setDeviceNotFound;
	}

	/**
	 * @return the sessionError
	 */
	public final String getSessionError() {
		return sessionError;
	}

	/**
	 * @param setSessionError the sessionError to set
	 */
	public final void setSessionError(final String setSessionError) {
		this.sessionError = setSessionError;
	}

	/**
	 * @return the invalidSession
	 */
	public final String getInvalidSession() {
		return invalidSession;
	}

	/**
	 * @param setInvalidSession the invalidSession to set
	 */
	public final void setInvalidSession(final String setInvalidSession) {
		this.invalidSession = setInvalidSession;
	}

	/**
	 * @return the loginFailed
	 */
	public final String getLoginFailed() {
		return loginFailed;
	}

	/**
	 * @param setLoginFailed the loginFailed to set
	 */
	public final void setLoginFailed(final String setLoginFailed) {
		this.loginFailed = setLoginFailed;
	}

	/**
	 * @return the inboxIndex
	 */
	public final String getInboxIndex() {
		return inboxIndex;
	}

	/**
	 * @param setInboxIndex the inboxIndex to set
	 */
	public final void setInboxIndex(final String setInboxIndex) {
		this.inboxIndex = setInboxIndex;
	}

	/**
	 * @return the outboxIndex
	 */
	public final String getOutboxIndex() {
		return outboxIndex;
	}

	/**
	 * @param setOutboxIndex the outboxIndex to set
	 */
	public final void setOutboxIndex(final String setOutboxIndex) {
		this.outboxIndex = setOutboxIndex;
	}

	/**
	 * @return the mailMessageStatus
	 */
	public final String getMailMessageStatus() {
		return mailMessageStatus;
	}

	/**
	 * @param setMailMessageStatus the mailMessageStatus to set
	 */
	public final void setMailMessageStatus(final String setMailMessageStatus) {
		this.mailMessageStatus = setMailMessageStatus;
	}

	/**
	 * @return the unknown
	 */
	public final String getUnknown() {
		return unknown;
	}

	/**
	 * @param setUnknown the unknown to set
	 */
	public final void setUnknown(final String setUnknown) {
		this.unknown = setUnknown;
	}

	/**
	 * @return the deviceInfoFile
	 */
	public final String getDeviceInfoFile() {
		return deviceInfoFile;
	}

	/**
	 * @param setDeviceInfoFile the deviceInfoFile to set
	 */
	public final void setDeviceInfoFile(final String setDeviceInfoFile) {
		this.deviceInfoFile = setDeviceInfoFile;
	}

	/**
	 * @return the softwareList
	 */
	public final String getSoftwareList() {
		return softwareList;
	}

	/**
	 * @param setSoftwareList the softwareList to set
	 */
	public final void setSoftwareList(final String setSoftwareList) {
		this.softwareList = setSoftwareList;
	}

	/**
	 * @return the hardwareList
	 */
	public final String getHardwareList() {
		return hardwareList;
	}

	/**
	 * @param setHardwareList the hardwareList to set
	 */
	public final void setHardwareList(final String setHardwareList) {
		this.hardwareList = setHardwareList;
	}

	/**
	 * @return the documentList
	 */
	public final String getDocumentList() {
		return documentList;
	}

	/**
	 * @param setDocumentList the documentList to set
	 */
	public final void setDocumentList(final String setDocumentList) {
		this.documentList = setDocumentList;
	}

	/**
	 * @return the jreLocation
	 */
	public final String getJreLocation() {
		return jreLocation;
	}

	/**
	 * @param setJreLocation the jreLocation to set
	 */
	public final void setJreLocation(final String setJreLocation) {
		this.jreLocation = setJreLocation;
	}

	/**
	 * @return the protocol
	 */
	public final String getProtocol() {
		return protocol;
	}

	/**
	 * @param setProtocol the protocol to set
	 */
	public final void setProtocol(final String setProtocol) {
		this.protocol = setProtocol;
	}

	/**
	 * @return the connectionCheckURL
	 */
	public final String getConnectionCheckURL() {
		return connectionCheckURL;
	}

	/**
	 * @param setConnectionCheckURL the connectionCheckURL to set
	 */
	public final void setConnectionCheckURL(final String setConnectionCheckURL) {
		this.connectionCheckURL = setConnectionCheckURL;
	}

	/**
	 * @return the messageProcessorURL
	 */
	public final String getMessageProcessorURL() {
		return messageProcessorURL;
	}

	/**
	 * @param msgProcessorURL the messageProcessorURL to set
	 */
	public final void setMessageProcessorURL(final String msgProcessorURL) {
		this.messageProcessorURL = msgProcessorURL;
	}

	/**
	 * @return the logUploadURL
	 */
	public final String getLogUploadURL() {
		return logUploadURL;
	}

	/**
	 * @param setLogUploadURL the logUploadURL to set
	 */
	public final void setLogUploadURL(final String setLogUploadURL) {
		this.logUploadURL = setLogUploadURL;
	}

	/**
	 * @return the gwagentUser
	 */
	public final String getGwagentUser() {
		return gwagentUser;
	}

	/**
	 * @param agentUser the gwagentUser to set
	 */
	public final void setGwagentUser(final String agentUser) {
		this.gwagentUser = agentUser;
	}

	/**
	 * @return the gwagentPass
	 */
	public final String getGwagentPass() {
		return gwagentPass;
	}

	/**
	 * @param agentPass the gwagentPass to set
	 */
	public final void setGwagentPass(final String agentPass) {
		this.gwagentPass = agentPass;
	}
}
