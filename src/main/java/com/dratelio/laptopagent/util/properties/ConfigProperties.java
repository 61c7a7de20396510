/*
 * Holds the agent's configuration values, read from a java.util.Properties object, and builds the
 * network Proxy for outbound connections. The constructor copies each value unparsed into its own
 * String field through its setter, and get/set pairs expose them. A key missing from the
 * Properties leaves its field null, except the server connection type, which defaults to "ws".
 * getProxy picks a user credential, installs a JVM-wide Authenticator and the
 * http.proxyUser/http.proxyPassword system properties, and caches the resulting Proxy in static
 * fields until a credential is passed in. A static flag, read and written only through its
 * accessors, records whether proxy settings changed.
 */
package com.dratelio.laptopagent.util.properties;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.UserCredential;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Properties;

import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

/**
 * The configuration fields belong to each instance, but proxy, uc and isProxyChanged are static,
 * so every ConfigProperties object reads and overwrites the same proxy state.
 */
public class ConfigProperties {

	private String cacheDirectory;
	private String cacheIndexFile;
	private String tempIndexFile;
	/**
	 * Numeric settings such as expiry ages, sleep times, intervals and the port are kept as raw
	 * text, so callers must parse them and handle null or non-numeric values themselves.
	 */
	private String cacheExpiryDays;	
	private String serverAccessMethod;
	private String sessionIndexFile;
	private String loginInfoFile;
	private String failedUploadIndex;
	private String mailDirectory;
	private String mailDirectoryInboxFile;
	private String mailDirectoryOutboxFile;
	private String mailDirectoryFileExt;
	private String deviceInfo;
	private String agentApiXml;
	private String agentApiTemp;
	private String startResender;
	private String encryptedDir;
	private String postNotifyLogs;
	private String postNotifyExpiry;
	private String outboxIndexExpiryAge;
	private String sessionIndexExpiryAge;
	private String extractedFileExpiryAge;
	private String purgeFilesIndex;
	private String publicKeyMessageFile;
	private String resenderSleapTime;
	private String purgeSleepTime;
	private String connectionCheckSleepTime;
	private String connectionCheckSleepTimeOffline;
	private String downloadResumeIntervel;
	private String serverWebserviceUrl;
	private String agentPortNumber;
	private String agentHost;
	private String agentEnableMim;
	private String mimClassName;
	private String hwSwCatalogInterval;
	/**
	 * Read from the lowercase key "currentPath", unlike the upper-case dotted or underscored keys
	 * used for every other field.
	 */
	private String currentPath;
	/**
	 * Only the exact, case-sensitive value "https" makes getProxy build a real proxy; null or any
	 * other text yields Proxy.NO_PROXY.
	 */
	private String proxyType;
	/**
	 * Holds "ws" unless SERVER.CONNECTION.TYPE is present in the Properties.
	 */
	private String rssConnectionType;
	public final String getCurrentPath() {
		return currentPath;
	}

	public final void setCurrentPath(final String current) {
		this.currentPath = current;
	}

	/**
	 * Cached proxy shared by all instances; it stays null until the first getProxy call and is
	 * then never reset to null.
	 */
	private static	Proxy proxy;
	/**
	 * Credential behind the current cached proxy; it is set to null whenever getProxy falls back
	 * to a direct connection.
	 */
	private static UserCredential uc;
	/**
	 * This class only stores the flag and never changes it by itself.
	 */
	private static boolean isProxyChanged;

	/**
	 * The Properties argument must be non-null, because every line calls getProperty on it. Each
	 * setter assignment is independent of the others, so their order does not matter.
	 */
	public ConfigProperties(final Properties probs){

		setCacheDirectory(probs.getProperty("CACHE.DIRECTORY"));
		setCacheIndexFile(probs.getProperty("CACHE.CONFIG.INDEXFILE"));
		setTempIndexFile(probs.getProperty("TEMP.CONFIG.INDEXFILE"));
		setCacheExpiryDays(probs.getProperty("CACHE.EXPIRY.DAYS"));
		setServerAccessMethod(probs.getProperty("SERVER.ACCESS.METHOD"));
		setSessionIndexFile(probs.getProperty("SESSION.CONFIG.INDEXFILE"));
		setLoginInfoFile(probs.getProperty("LOGIN_FILE_NAME"));
		setFailedUploadIndex(probs.getProperty("FAILED_UPLOAD_INDEX"));
		setMailDirectory(probs.getProperty("MAIL.DIRECTORY"));
		setMailDirectoryInboxFile(probs.getProperty("MAIL.DIRECTORY.INBOX.FILENAME"));
		setMailDirectoryOutboxFile(probs.getProperty("MAIL.DIRECTORY.OUTBOX.FILENAME"));
		setMailDirectoryFileExt(probs.getProperty("MAIL.DIRECTORY.INDEX.FILE.EXTENTION"));
		setDeviceInfo(probs.getProperty("DEVICE_INFO"));
		setAgentApiXml(probs.getProperty("AGENT.API.XML"));
		setAgentApiTemp(probs.getProperty("AGENT.API.TEMP.MSG"));
		setStartResender(probs.getProperty("START.RESENDER"));
		setEncryptedDir(probs.getProperty("ENCRYPTED_DIR"));
		setPostNotifyLogs(probs.getProperty("POST_NOTIFY_LOGS"));
		setPostNotifyExpiry(probs.getProperty("POSTNOTIFY_EXPIRY_AGE"));
		setOutboxIndexExpiryAge(probs.getProperty("OUTBOXINDEX_EXPIRY_AGE"));
		setSessionIndexExpiryAge(probs.getProperty("SESSIONINDEX_EXPIRY_AGE"));
		setExtractedFileExpiryAge(probs.getProperty("EXTRACTED_FILES_EXPIRY_AGE"));
		setPurgeFilesIndex(probs.getProperty("PURGE_FILES_INDEX"));
		setPublicKeyMessageFile(probs.getProperty("PUBLICKEY_MESSAGE_FILE"));
		setResenderSleapTime(probs.getProperty("RESENDER_SLEEP_TIME"));
		setPurgeSleepTime(probs.getProperty("PURGE_SLEEP_TIME"));
		setConnectionCheckSleepTime(probs.getProperty("CONNECTION_CHECK_SLEEP_TIME"));
		setConnectionCheckSleepTimeOffline(probs.getProperty("CONNECTION_CHECK_SLEEP_TIME_OFFLINE"));
		setDownloadResumeIntervel(probs.getProperty("DOWNLOAD_RESUME_INTERVEL"));
		setServerWebserviceUrl(probs.getProperty("SERVER.WEBSERVICE.URL"));
		setAgentPortNumber(probs.getProperty("AGENT.PORTNUMBER"));
		setAgentHost(probs.getProperty("AGENT.HOST"));
		setAgentEnableMim(probs.getProperty("AGENT.ENABLE.MIM"));
		setMimClassName(probs.getProperty("MIM.CLASS.NAME"));
		setHwSwCatalogInterval(probs.getProperty("HW.SW.CATALOG.INTERVAL"));
		setCurrentPath(probs.getProperty("currentPath"));
		setProxyType(probs.getProperty("PROXY.TYPE"));
		// The "ws" default applies only when the key is absent; a key present with an empty value
		// stays empty.
		setRssConnectionType(probs.getProperty("SERVER.CONNECTION.TYPE","ws"));
	}

	public final String getCacheDirectory() {
		return cacheDirectory;
	}

	public final void setCacheDirectory(final String setCacheDirectory) {
		this.cacheDirectory = setCacheDirectory;
	}

	public final String getCacheIndexFile() {
		return cacheIndexFile;
	}

	public final void setCacheIndexFile(final String setCacheIndexFile) {
		this.cacheIndexFile = setCacheIndexFile;
	}

	public final String getTempIndexFile() {
		return tempIndexFile;
	}

	public final void setTempIndexFile(final String setTempIndexFile) {
		this.tempIndexFile = setTempIndexFile;
	}

	public final String getCacheExpiryDays() {
		return cacheExpiryDays;
	}

	public final void setCacheExpiryDays(final String setCacheExpiryDays) {
		this.cacheExpiryDays = setCacheExpiryDays;
	}


	public final String getServerAccessMethod() {
		return serverAccessMethod;
	}

	public final void setServerAccessMethod(final String serverAccess) {
		this.serverAccessMethod = serverAccess;
	}

	public final String getSessionIndexFile() {
		return sessionIndexFile;
	}

	public final void setSessionIndexFile(final String setSessionIndexFile) {
		this.sessionIndexFile = setSessionIndexFile;
	}

	
	public final String getLoginInfoFile() {
		return loginInfoFile;
	}

	public final void setLoginInfoFile(final String loginInfo) {
		this.loginInfoFile = loginInfo;
	}

	public final String getFailedUploadIndex() {
		return failedUploadIndex;
	}

	public final void setFailedUploadIndex(final String failedUpload) {
		this.failedUploadIndex = failedUpload;
	}

	
	
	public final String getMailDirectory() {
		return mailDirectory;
	}

	public final void setMailDirectory(final String setMailDirectory) {
		this.mailDirectory = setMailDirectory;
	}

	public final String getMailDirectoryInboxFile() {
		return mailDirectoryInboxFile;
	}

	public final void setMailDirectoryInboxFile(final String setMailDirectoryInboxFile) {
		this.mailDirectoryInboxFile = setMailDirectoryInboxFile;
	}

	public final String getMailDirectoryOutboxFile() {
		return mailDirectoryOutboxFile;
	}

	public final void setMailDirectoryOutboxFile(final String setMailDirectoryOutboxFile) {
		this.mailDirectoryOutboxFile = setMailDirectoryOutboxFile;
	}

	public final String getMailDirectoryFileExt() {
		return mailDirectoryFileExt;
	}

	public final void setMailDirectoryFileExt(final String mailDirectoryFile) {
		this.mailDirectoryFileExt = mailDirectoryFile;
	}

	public final String getDeviceInfo() {
		return deviceInfo;
	}

	public final void setDeviceInfo(final String setDeviceInfo) {
		this.deviceInfo = setDeviceInfo;
	}

	public final String getAgentApiXml() {
		return agentApiXml;
	}

	public final void setAgentApiXml(final String setAgentApiXml) {
		this.agentApiXml = setAgentApiXml;
	}

	public final String getAgentApiTemp() {
		return agentApiTemp;
	}

	public final void setAgentApiTemp(final String setAgentApiTemp) {
		this.agentApiTemp = setAgentApiTemp;
	}

	public final String getStartResender() {
		return startResender;
	}

	public final void setStartResender(final String setStartResender) {
		this.startResender = setStartResender;
	}

	
	public final String getEncryptedDir() {
		return encryptedDir;
	}

	public final void setEncryptedDir(final String setEncryptedDir) {
		this.encryptedDir = setEncryptedDir;
	}

	public final String getPostNotifyLogs() {
		return postNotifyLogs;
	}

	public final void setPostNotifyLogs(final String setPostNotifyLogs) {
		this.postNotifyLogs = setPostNotifyLogs;
	}

	public final String getPostNotifyExpiry() {
		return postNotifyExpiry;
	}

	public final void setPostNotifyExpiry(final String setPostNotifyExpiry) {
		this.postNotifyExpiry = setPostNotifyExpiry;
	}

	
	public final String getOutboxIndexExpiryAge() {
		return outboxIndexExpiryAge;
	}

	public final void setOutboxIndexExpiryAge(final String setOutboxIndexExpiryAge) {
		this.outboxIndexExpiryAge = setOutboxIndexExpiryAge;
	}

	public final String getSessionIndexExpiryAge() {
		return sessionIndexExpiryAge;
	}

	public final void setSessionIndexExpiryAge(final String setSessionIndexExpiryAge) {
		this.sessionIndexExpiryAge = setSessionIndexExpiryAge;
	}

	
	
	public final String getExtractedFileExpiryAge() {
		return extractedFileExpiryAge;
	}

	public final void setExtractedFileExpiryAge(final String setExtractedFileExpiryAge) {
		this.extractedFileExpiryAge = setExtractedFileExpiryAge;
	}

	

	public final String getPurgeFilesIndex() {
		return purgeFilesIndex;
	}

	public final void setPurgeFilesIndex(final String purgeFiles) {
		this.purgeFilesIndex = purgeFiles;
	}



	public final String getPublicKeyMessageFile() {
		return publicKeyMessageFile;
	}

	public final void setPublicKeyMessageFile(final String publicKeyMessage) {
		this.publicKeyMessageFile = publicKeyMessage;
	}
	
	
	
	
	public final String getResenderSleapTime() {
		return resenderSleapTime;
	}

	public final void setResenderSleapTime(final String resenderSleepTime) {
		this.resenderSleapTime = resenderSleepTime;
	}

	
	
	
	public final String getPurgeSleepTime() {
		return purgeSleepTime;
	}

	public final void setPurgeSleepTime(final String purgeSleep) {
		this.purgeSleepTime = purgeSleep;
	}

	
	
	
	public final String getConnectionCheckSleepTime() {
		return connectionCheckSleepTime;
	}

	public final void setConnectionCheckSleepTime(final String connectionCheckSleep) {
		this.connectionCheckSleepTime = connectionCheckSleep;
	}

	
	
	
	
	public final String getConnectionCheckSleepTimeOffline() {
		return connectionCheckSleepTimeOffline;
	}

	public final void setConnectionCheckSleepTimeOffline(final String connectionCheckSleepOffline) {
		this.connectionCheckSleepTimeOffline = connectionCheckSleepOffline;
	}

	
	
	
	public final String getDownloadResumeIntervel() {
		return downloadResumeIntervel;
	}

	public final void setDownloadResumeIntervel(final String downloadResume) {
		this.downloadResumeIntervel = downloadResume;
	}

	
	
	
	
	public final String getServerWebserviceUrl() {
		return serverWebserviceUrl;
	}

	public final void setServerWebserviceUrl(final String serverWebservice) {
		this.serverWebserviceUrl = serverWebservice;
	}

	
	
	
	public final String getAgentPortNumber() {
		return agentPortNumber;
	}

	public final void setAgentPortNumber(final String agentPort) {
		this.agentPortNumber = agentPort;
	}

	
	
	
	
	public final String getAgentHost() {
		return agentHost;
	}

	public final void setAgentHost(final String agentHostNumber) {
		this.agentHost = agentHostNumber;
	}

	
	
	public final String getAgentEnableMim() {
		return agentEnableMim;
	}

	public final void setAgentEnableMim(final String agentEnable) {
		this.agentEnableMim = agentEnable;
	}

	
	
	public final String getMimClassName() {
		return mimClassName;
	}

	public final void setMimClassName(final String mimClass) {
		this.mimClassName = mimClass;
	}

	
	public final String getHwSwCatalogInterval() {
		return hwSwCatalogInterval;
	}

	public final void setHwSwCatalogInterval(final String hwSwCatalog) {
		this.hwSwCatalogInterval = hwSwCatalog;
	}

	public final String getProxyType() {
		return proxyType;
	}

	public final void setProxyType(final String type) {
		this.proxyType = type;
	}

	
	/**
	 * Passing null reuses the cached proxy when one exists, and otherwise resolves the preferred
	 * credential.
	 */
	public final Proxy getProxy(){
		return getProxy(null);
	}
	
	/**
	 * Rebuilds the proxy only when nothing is cached yet or a credential is given. For example, a
	 * first call with null, proxyType "https" and a preferred credential builds an HTTP proxy to
	 * that credential's host and port. A second call with null returns the same object and leaves
	 * the Authenticator and system properties untouched.
	 */
	public final Proxy getProxy(final UserCredential current) {
		if (proxy == null || current != null){
			// Replaces the JDK HTTP handler's authentication cache with a fresh empty one, so
			// credentials negotiated for the previous proxy are not replayed against the new one.
			AuthCacheValue.setAuthCache(new AuthCacheImpl());
			// Clears any earlier authenticator before choosing new settings, so a failed branch
			// never leaves old credentials installed.
			Authenticator.setDefault(null);
			// The "https" setting still creates a Proxy.Type.HTTP proxy, which java.net uses for
			// both plain HTTP and CONNECT-tunnelled HTTPS traffic.
			if ("https".equals(proxyType)){
				if(current == null) {
					// The preferred credential may be null, and that case falls through to the
					// direct-connection reset below.
					uc = Utility.getPreferredUserCredential();
				}else {
					uc = current;
				}
				if (uc != null){
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(uc.getProxyHost(), uc.getProxyPort()));
					// The username must be non-null here; an empty username means the proxy is
					// used without authentication.
					if (!uc.getProxyUsername().isEmpty()){
						// The password and username are copied into final locals so the anonymous
						// Authenticator captures fixed values rather than the static uc, which
						// later calls may replace.
						final String authPassword = uc.getProxyPassword();
						final String authUsername = uc.getProxyUsername();
						// The default Authenticator is JVM-wide, so it answers every
						// authentication challenge in the process, not only the challenges from
						// this proxy.
						Authenticator.setDefault(new Authenticator(){					
							@Override
							public PasswordAuthentication getPasswordAuthentication() {
								return (new PasswordAuthentication(authUsername,authPassword.toCharArray()));
							}			
						});
						// The same credentials are also published as JVM-wide system properties,
						// for consumers that read them there instead of from the Authenticator.
						System.setProperty("http.proxyUser", uc.getProxyUsername());
						System.setProperty("http.proxyPassword", authPassword);
					}else{
						// Clears credentials that an earlier authenticated proxy may have left in
						// the system properties.
						System.setProperty("http.proxyUser", "");
						System.setProperty("http.proxyPassword", "");			
						Authenticator.setDefault(null);
					}
					// Returning here skips the direct-connection reset below.
					return proxy;
				}
			}
			// Reached when proxyType is not "https" or no credential was found. Because proxy is
			// now non-null, later calls to getProxy() return this NO_PROXY until a credential is
			// passed in.
			proxy = Proxy.NO_PROXY;
			uc = null;
			// Blanks the proxy credentials and the authenticator so direct connections carry none
			// of the previous proxy's login.
			System.setProperty("http.proxyUser", "");
			System.setProperty("http.proxyPassword", "");			
			Authenticator.setDefault(null);		
		}
		return proxy;
	}

	/**
	 * Returns the credential from the last successful proxy build, or null after a fallback or
	 * before any build.
	 */
	public final UserCredential getUc() {
		return uc;
	}

	public final boolean isProxyChanged() {
		return isProxyChanged;
	}

	/**
	 * Writes the static field, so the change is seen through every instance.
	 */
	public final void setProxyChanged(final boolean proxyChanged) {
		ConfigProperties.isProxyChanged = proxyChanged;
	}

	
	
	/**
	 * Overrides the value or the "ws" default set by the constructor; null is accepted as is.
	 */
	public final void setRssConnectionType(final String type) {
		this.rssConnectionType = type;
	}

	public final String getRssConnectionType() {
		return rssConnectionType;
	}


}
