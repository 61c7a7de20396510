/*
 * Keeps the agent's client sessions and cached user logins in memory and persists each to an
 * encrypted file on disk. The constructor loads the session index and the login file, or writes
 * empty ones when a file is missing or empty. Every session state change rewrites the whole index
 * under the shared session-index write lock, and login-file writes go through a class-wide
 * read/write lock. Create-session and login requests go first to the message service; when it
 * gives nothing back (or, for create-session, anything but ok), the agent answers itself, creating
 * local session IDs and checking credentials against a login map keyed by a hex digest of the
 * username. Status requests are answered from cache index dates, the outbox, download counters and
 * agent status.
 */
package com.dratelio.laptopagent.usersession;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.connection.ProxyManager;
import com.dratelio.laptopagent.connection.RssConnection;
import com.dratelio.laptopagent.connection.RssConnectionFactory;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.service.UserCredential;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.util.HwSwConfig;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLMessageResponse;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLUserLoginValue;
import com.dratelio.laptopagent.xml.download.XMLCacheFile;
import com.dratelio.laptopagent.xml.download.XMLCacheMessage;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.dratelio.laptopagent.xml.mailbox.OutboxIndex;
import com.dratelio.laptopagent.xml.usersession.LoginInfo;
import com.dratelio.laptopagent.xml.usersession.SessionInfo;
import com.dratelio.laptopagent.xml.usersession.SessionMessage;
import com.dratelio.laptopagent.xml.usersession.UserLogin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Static code such as clearSession and prepstepSoftwares reaches session data through the instance
 * returned by EntityFactory.getSession(), not through the object it is called on.
 */
public class UserSession {
	private static Logger logger = Utility.getLogger(UserSession.class);
	/**
	 * Used as the response type of every status message built by getStatus.
	 */
	private static String paramType = "param";
	/**
	 * Read by prepstepSoftwares to look up the admin username and the OK response type.
	 */
	private static Properties stringProperties = Utility.getStringProperties();
	
	/**
	 * Each state is stored in SessionInfo as its name string and turned back with valueOf.
	 * Renaming a constant makes index files already on disk throw IllegalArgumentException when
	 * they are parsed.
	 */
	public enum SessionState {
		unknown, // start State
		close, open, login, logoff
	}

	/**
	 * One lock shared by all instances and guarding the login file. Callers poll tryLock with a
	 * sleep instead of blocking on lock().
	 */
	private static ReentrantReadWriteLock userRWLock = new ReentrantReadWriteLock ();
	private SessionMessage sessionMessage;
	private UserLogin userLogin;
	private MessageService messageService = null;
	/**
	 * Defaults to 1 until the static block replaces it with the configured value.
	 */
	private static int cacheExpiryDays = 1;
	/**
	 * Milliseconds in a day (24 * 60 * 60 * 1000). getStatus uses it to turn a millisecond
	 * difference into whole days by integer division.
	 */
	private static final int NUMBEROFDAY = 86400000;

	/**
	 * The session index path is the current path, a separator and the configured file name.
	 */
	private static final String SESSION_INDEX = EntityFactory
			.getConfProperties().getCurrentPath()
			+ File.separator
			+ EntityFactory.getConfProperties().getSessionIndexFile();
	static {
		// Integer.valueOf throws NumberFormatException if the configured value is not numeric, and
		// that makes class initialisation fail.
		cacheExpiryDays = Integer.valueOf(EntityFactory.getConfProperties()
				.getCacheExpiryDays());
	}

	/**
	 * checkOutbox reads this file to decide whether undelivered data is waiting.
	 */
	private static File outboxIndexFile = new File(EntityFactory
			.getConfProperties().getMailDirectory()
			+ File.separator
			+ EntityFactory.getConfProperties().getMailDirectoryOutboxFile());

	/**
	 * messageService has to exist before the two loaders run. Both loaders log I/O failures
	 * instead of throwing, so sessionMessage or userLogin can stay null after construction.
	 */
	public UserSession() {

		messageService = new MessageService();
		initSession();
		initUserLogin();
	}

	private void initSession() {
		File sessionIndex = new File(SESSION_INDEX);
		// File.length() returns 0 both for a missing file and for an empty one, so either case
		// takes the create branch below.
		if (sessionIndex.length() > 0) {

			try {
				// Polls the session-index read lock, sleeping LOCK_TRY_TIME between attempts,
				// until it gets the lock.
				while (!GlobalVariables.getSessionIndexReadLock().tryLock())
					Thread.sleep(GlobalVariables.LOCK_TRY_TIME);
				
				sessionMessage = UserSessionMessageParser
						.unmarshall(sessionIndex);
			} catch (InterruptedException e) {
				logger.error("Unable the hold the lock " + e.getMessage());
			} finally {
				GlobalVariables.getSessionIndexReadLock().unlock();
			}
		} else {
			try {
				// The write lock is taken only if this thread does not already hold it, so callers
				// already inside the lock do not lock it a second time.
				if(!GlobalVariables.getSessionIndexWriteLock().isHeldByCurrentThread())
					GlobalVariables.getSessionIndexWriteLock().lock();
				
				// createNewFile returns false without an error when the file already exists but is
				// empty. The write that follows then overwrites it.
				sessionIndex.createNewFile();
				sessionMessage = new SessionMessage();
				ConcurrentHashMap<String, SessionInfo> infoMap = new ConcurrentHashMap<String, SessionInfo>();
				sessionMessage.setSessions(infoMap);
				// Writing an empty map now means the next start finds a non-empty file and takes
				// the unmarshall branch.
				UserSessionMessageParser.writeUserSessionEncrypted(sessionIndex, sessionMessage);
			} catch (IOException e) {
				logger.error("Error in user session, session init : "
						+ e.getMessage());
			} finally {
				if(GlobalVariables.getSessionIndexWriteLock().isHeldByCurrentThread())
					GlobalVariables.getSessionIndexWriteLock().unlock();
			}
		}
	}

	private void initUserLogin() {

		// The path is a plain concatenation of current path and file name. removeUserDetails and
		// saveLoginFile build the same string and must stay in step with it.
		File xmlLoginFile = new File(EntityFactory.getConfProperties()
				.getCurrentPath()
				+ EntityFactory.getConfProperties().getLoginInfoFile());
		// The same length rule as the session index applies: a missing or empty login file gets a
		// fresh empty map written.
		if (xmlLoginFile.length() > 0) {
			try {
				while (!userRWLock.readLock().tryLock())
					Thread.sleep(GlobalVariables.LOCK_TRY_TIME);
				userLogin = UserLoginParser.unmarshall(xmlLoginFile);
			} catch (InterruptedException e) {
				logger.error("Unable the hold the lock " + e.getMessage());
			} finally {
				userRWLock.readLock().unlock();
			}
		} else {
			try {
				while (!userRWLock.writeLock().tryLock())
					Thread.sleep(GlobalVariables.LOCK_TRY_TIME);
				xmlLoginFile.createNewFile();
				userLogin = new UserLogin();
				ConcurrentHashMap<String, LoginInfo> loginMap = new ConcurrentHashMap<String, LoginInfo>();
				userLogin.setLogins(loginMap);
				UserLoginParser.writeUserLoginEncrypted(xmlLoginFile, userLogin);
			} catch (IOException e) {
				logger.error("Error in user session, user Login init : "
						+ e.getMessage());
			} catch (InterruptedException e) {
				logger.error("Unable the hold the lock " + e.getMessage());
			} finally {
				userRWLock.writeLock().unlock();
			}
		}
	}

	public final UserLogin getUserLogin() {
		return userLogin;
	}

	public final void setUserLogin(UserLogin userLoginValue) {
		userLogin = userLoginValue;
	}

	public final SessionMessage getSessionMessage() {
		return sessionMessage;
	}

	public final void setSessionMessage(SessionMessage sessionmessage) {
		this.sessionMessage = sessionmessage;
	}

	/**
	 * Creates a random UUID and registers it as an offline local session. Like any new entry, it
	 * starts with status close and reference count 0, so a later open is needed before offline
	 * login.
	 */
	private String createSessionID() throws FileNotFoundException {
		String sessionGuid = UUID.randomUUID().toString();
		updateSessionIndex(sessionGuid, false, true);
		return sessionGuid;
	}

	/**
	 * Returns null for a GUID that has no entry.
	 */
	public final SessionInfo getSessionInfo(final String sessionGuid) {
		ConcurrentHashMap<String, SessionInfo> infoMap = sessionMessage
				.getSessions();
		return infoMap.get(sessionGuid);
	}

	/**
	 * Creates the entry if needed and then sets only its online type and local flag. The status
	 * and reference count of an existing entry are left as they are.
	 */
	public final void updateSessionIndex(final String sessionGuid,
			boolean isOnline, boolean isLocal) throws FileNotFoundException {
		ConcurrentHashMap<String, SessionInfo> infoMap = sessionMessage
				.getSessions();
		SessionInfo session = infoMap.get(sessionGuid);
		if (session == null) {
			session = new SessionInfo();
			session.setSessionID(sessionGuid);
			session.setStatus(SessionState.close.toString());
			session.setRefCount(0);
			session.setDateTime(new Date(System.currentTimeMillis()));
			// putIfAbsent leaves an entry in place if another thread inserted the same GUID first.
			infoMap.putIfAbsent(sessionGuid, session);
		}
		// type 0 = offline, 1 = online
		session.setType(SessionInfo.OFFLINE);
		if (isOnline)
			session.setType(SessionInfo.ONLINE);
		session.setLocalSession(false);
		if (isLocal)
			session.setLocalSession(true);
		// The whole index, not just this entry, is serialised on every call.
		try {
			if(!GlobalVariables.getSessionIndexWriteLock().isHeldByCurrentThread())
				GlobalVariables.getSessionIndexWriteLock().lock();
			File sessionIndex = new File(SESSION_INDEX);
			UserSessionMessageParser.writeUserSessionEncrypted(sessionIndex, sessionMessage);
		} finally {
			if(GlobalVariables.getSessionIndexWriteLock().isHeldByCurrentThread())
				GlobalVariables.getSessionIndexWriteLock().unlock();
		}
		
	}

	/**
	 * Moves a session through its states. Example: on a closed session with count 0, open sets the
	 * count to 1 and the status to open; a second open makes the count 2 and leaves the status
	 * open; one close then makes the count 1 and sets the status to close.
	 */
	public final void updateSessionIndex(final String sessionGuid,
			SessionState nextState, final String userName)
			throws FileNotFoundException {
		ConcurrentHashMap<String, SessionInfo> infoMap = sessionMessage
				.getSessions();
		SessionInfo session = infoMap.get(sessionGuid);
		if (session == null) {
			session = new SessionInfo();
			session.setSessionID(sessionGuid);
			session.setStatus(SessionState.close.toString());
			session.setRefCount(0);
			session.setDateTime(new Date(System.currentTimeMillis()));
			infoMap.putIfAbsent(sessionGuid, session);
		}
		IndexMessage indexMessage = null;
		// Locking the SessionInfo makes concurrent transitions on one session update the count and
		// status together. The file write below happens after the lock is released.
		synchronized (session) {
			switch (nextState) {
			case open:
				session.incrimentRefCount();
				// valueOf throws if the stored status is not the name of a constant.
				SessionState currentState = SessionState.valueOf(session
						.getStatus());
				// Only a closed session moves to open. Sessions in login or logoff keep their
				// status and just gain a reference.
				if (currentState == SessionState.close) {
					session.setStatus(nextState.toString());
				}
				break;
			case close:
				session.decrimentRefCount();
				if (indexMessage == null)
					session.setStatus(nextState.toString());
				break;
			case login:
				session.setStatus(nextState.toString());
				// Records the username as given, not its digest. getUser later returns this value.
				session.setUserLoggedIn(userName);
				break;
			case logoff:
				// Logoff changes only the status; the reference count and the recorded user stay.
				session.setStatus(nextState.toString());
				break;

			default:
				break;
			}
		}
			
			try {
				if(!GlobalVariables.getSessionIndexWriteLock().isHeldByCurrentThread())
					GlobalVariables.getSessionIndexWriteLock().lock();
				File sessionIndex = new File(SESSION_INDEX);
				UserSessionMessageParser.writeUserSessionEncrypted(sessionIndex, sessionMessage);
		} finally {
			if(GlobalVariables.getSessionIndexWriteLock().isHeldByCurrentThread())
			GlobalVariables.getSessionIndexWriteLock().unlock();
		}
		
	}

	/**
	 * This method will check whether request type is create session or not.
	 * 
	 * @param message
	 *            Request Message
	 * @return true request is for create session else false
	 */
	private boolean getCreateSessionCall(final IXMLMessage message) {
		// A null request type compares unequal to the configured create-session string, so it
		// yields false.
		String requestType = message.getHeaderRequest().getType();
		if (!EntityFactory.getStringProperties().getCreatesession()
				.equals(requestType)) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * This method will return the create session response from laptop agent or web service
	 * 
	 * @param message
	 *            create session request message from client
	 * @return create session response message from laptop agent or web service
	 * @throws IOException 
	 */
	public final XMLMessage createSessionResponseMessage(final IXMLMessage message) throws IOException {
		// Server path: an ok reply has its session ID recorded as an online, non-local session.
		// The type is compared to the literal "ok" case-sensitively, unlike the configured,
		// case-insensitive check in createLoginMessage.
		IXMLMessage responseFromServer = messageService.storeMessage(message);
		if (responseFromServer != null
				&& responseFromServer.getHeaderResponse().getType()
						.equals("ok")) {
			try {
				updateSessionIndex(responseFromServer.getHeaderResponse()
						.getParams().getSessionID(), true, false);
			} catch (NullPointerException e) {
				logger.error(e);
			}
			return (XMLMessage) responseFromServer;
		} else {

			String sessionGuid = message.getSessionGuid();
			String schemaVersion = message.getSchemaVersion();
			XMLMessageRequest request = message.getHeaderRequest();
			String xActionGuid = request.getXactionGuid();
			// Only create-session requests get a locally generated session ID. Any other request
			// in this path is answered bad with the session-error reason.
			if (getCreateSessionCall(message)) {
				sessionGuid = createSessionID();

				return UtilityFunctions.createResponse(schemaVersion,
						sessionGuid, EntityFactory.getStringProperties()
								.getOk(), xActionGuid, EntityFactory
								.getStringProperties().getSession(),
						sessionGuid);

			} else {

				return UtilityFunctions.createResponse(schemaVersion,
						sessionGuid, EntityFactory.getStringProperties()
								.getBad(), xActionGuid, EntityFactory
								.getStringProperties().getReason(),
						EntityFactory.getStringProperties().getSessionError());
			}
		}

	}

	/**
	 * Checks credentials offline. A known session that is closed or has count 0 is refused at
	 * once, while a GUID with no entry skips that check. The username is looked up by its digest.
	 * The plain request password is compared with the decrypted cached one, and a match moves the
	 * session to login.
	 */
	private LoginInfo getLoginMessage(IXMLMessage loginMessageXML)
			throws NoSuchAlgorithmException, UnsupportedEncodingException,
			FileNotFoundException {
		ConcurrentHashMap<String, SessionInfo> infoMap = sessionMessage
				.getSessions();
		final SessionInfo session = infoMap.get(loginMessageXML.getSessionGuid());
		if (session != null) {
			synchronized (session) {
				final SessionState currentState = SessionState.valueOf(session.getStatus());
				if (currentState == SessionState.close
						|| session.getRefCount() == 0) {
					return null;
				}
			}
		}

		String requestUsername = null;
		String requestPassword = null;

		XMLParam params = loginMessageXML.getHeaderRequest().getXmlParam();
		if (params.getUsername() != null) {
			requestUsername = encryptMD5(params.getUsername());
		}
		if (params.getPassword() != null) {
			requestPassword = params.getPassword();
		}

		ConcurrentHashMap<String, LoginInfo> loginMap = userLogin.getLogins();
		boolean isLoginOkay = false;
		LoginInfo login = loginMap.get(requestUsername);

		if (login != null) {
			synchronized (login) {
				// Takes the LoginInfo's own lock so the password is not read while another thread
				// changes it.
				if (login.getUsername().equals(requestUsername)
						&& CryptoFunctions.decrypt(login.getPassword()).equals(
								requestPassword)) {
					isLoginOkay = true;
				}
			}
		}
		if (isLoginOkay) {
			updateSessionIndex(loginMessageXML.getSessionGuid(),
					SessionState.login, params.getUsername());
			return login;
		}

		return null;
	}
	
	/**
	 * Decides whether login may go ahead under the current proxy. Direct connections, a missing or
	 * machine credential, the fixed service account and a username matching the current proxy user
	 * all pass. Otherwise the first stored credential with a matching proxy username is made the
	 * active proxy, and the check passes only if the resulting proxy is not NO_PROXY.
	 */
	private boolean checkProxy(final IXMLMessage message)
	{
		if("direct".equalsIgnoreCase(EntityFactory.getConfProperties().getProxyType())){
			return true;
		}
		
		UserCredential uc = EntityFactory.getConfProperties().getUc();
		if(uc == null || uc.isMachine())
		{
			return true;
		}
		logger.debug("current Proxy: " + uc.getProxyHost() + " -- " + uc.getProxyUsername() + " -- " + uc.isMachine());
		String username = message.getHeaderRequest().getXmlParam().getUsername();
		// A fixed service account always passes without changing the proxy.
		if(username.equalsIgnoreCase("svc.account@example.com"))
		{
			return true;
		}
		if(uc.getProxyUsername().equalsIgnoreCase(username))
		{
			return true;
		}
		
		// Returns false when there are no stored credentials to switch to.
		List<UserCredential> list = Utility.readStoredUserCredential();
		if(list == null || list.isEmpty())
		{
			return false;
		}

		UserCredential bingo = null;
		for(UserCredential temp : list)
		{
			if(temp.getProxyUsername().equalsIgnoreCase(username))
			{
				bingo = temp;
				break;
			}
		}
		
		if(bingo == null)
		{
			return false;
		}
		
		Proxy proxy = EntityFactory.getConfProperties().getProxy(bingo);
		// Changes the proxy on the ProxyManager singleton, so every later connection uses it, not
		// just this login.
		ProxyManager.getInstance().setProxy(proxy);
		// Read again after the switch only to log whether the configured credential followed the
		// new proxy.
		UserCredential tuc = EntityFactory.getConfProperties().getUc();
		if(tuc != null)
		{
			logger.debug("after change Proxy: " + tuc.getProxyHost() + " -- " + tuc.getProxyUsername() + " -- " + tuc.isMachine());
		}else
		{
			logger.debug("after change Proxy: null");
		}
		
		if(proxy != Proxy.NO_PROXY)
		{
			return true;
		}
			
		return false;
	}
	

	/**
	 * Login flow: proxy check first, then the message service, and only if the service returns
	 * null the offline check against the login cache.
	 */
	public final XMLMessage createLoginMessage(final IXMLMessage message)
			throws NoSuchAlgorithmException, IOException {
		// On a proxy failure the message service is never called, and the client gets a bad
		// response with the reason "change proxy failed.".
		boolean flag = checkProxy(message);
		if(!flag)
		{
			String schemaVersion = message.getSchemaVersion();
			String sessionID = message.getSessionGuid();
			String responseType = EntityFactory.getStringProperties().getBad();
			String xactionGuid = message.getHeaderRequest().getXactionGuid();
			String paramName = EntityFactory.getStringProperties().getReason();
			
			XMLMessage proxyResponse = UtilityFunctions
					.createResponse(schemaVersion, sessionID, responseType,
							xactionGuid, paramName, "change proxy failed.");
			return proxyResponse; 
		}
		
		
		IXMLMessage responseFromServer = messageService.storeMessage(message);
		if (null != responseFromServer) {
			String type = responseFromServer.getHeaderResponse().getType();
			String okay = EntityFactory.getStringProperties().getOk();
			
			// On a server ok, credentials and profile data are cached before the session is marked
			// as login, so a later offline login can use them.
			if(type.equalsIgnoreCase(okay)){
				XMLParam param = new XMLParam();
				param = message.getHeaderRequest().getXmlParam();			
				updateLoginCredential(param ,responseFromServer);
				updateSessionIndex(message.getSessionGuid(),
						SessionState.login, message.getHeaderRequest()
						.getXmlParam().getUsername());
				
				return (XMLMessage) responseFromServer;
			}else
			{
				// Any other server reply closes the session, which also lowers its reference
				// count.
				updateSessionIndex(message.getSessionGuid(),
						SessionState.close, null);
				if((responseFromServer.getHeaderResponse().getParams() != null) &&
						(responseFromServer.getHeaderResponse().getParams().getReason() != null) && 
						(responseFromServer.getHeaderResponse().getParams().getReason().equalsIgnoreCase("User Disabled"))
					)
				{
					// For a "User Disabled" reason (case-insensitive) the cached login is removed,
					// so the offline path can no longer accept this user.
					removeUserDetails((XMLMessage)message);
				}
				
				return (XMLMessage) responseFromServer;
			}
			
			
			
		}

		// Reached only when the message service returned null. The defaults describe a failed
		// login until a cached match replaces them.
		String responseType = EntityFactory.getStringProperties().getBad();
		String paramName = EntityFactory.getStringProperties().getReason();
		String paramValue = EntityFactory.getStringProperties()
				.getLoginFailed();
		LoginInfo login = getLoginMessage(message);
		if (login != null) {
			responseType = EntityFactory.getStringProperties().getOk();
			paramName = null;
			paramValue = null;
		}else{
			// A failed offline check also closes the session.
			updateSessionIndex(message.getSessionGuid(),
					SessionState.close, null);
		}

                
		// Both dates use the pattern yyyy-MM-dd HH:mm:ss. For example, an expiry one second before
		// now compares below zero and turns the login into a bad reply. A ParseException is only
		// logged, and the login stands.
		if(login != null && login.getPassExpiration() != null){
		DateFormat databaseDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try{
			// The current time is formatted and parsed again, which drops its milliseconds so both
			// sides compare at whole-second precision.
			if(databaseDateFormat.parse(login.getPassExpiration()).compareTo(databaseDateFormat.parse(databaseDateFormat.format(new Date()))) < 0){
				responseType = EntityFactory.getStringProperties().getBad();
				paramName = "reason";
				paramValue = "Login Failed - password expired";
				// Clearing login keeps the cached profile data out of the reply.
				login = null;
			}
		}catch(ParseException e){
                        logger.debug(e.getMessage());
			}
		}else if(login == null){					// offline login
				responseType = EntityFactory.getStringProperties().getBad();
				paramName = "reason";
				paramValue = "Login Failed - User is not found in cache.";
		}
	
		
		String sessionID = message.getSessionGuid();
		String schemaVersion = message.getSchemaVersion();
		String xactionGuid = message.getHeaderRequest().getXactionGuid();
		XMLMessage offlineResponse = UtilityFunctions
				.createResponse(schemaVersion, sessionID, responseType,
						xactionGuid, paramName, paramValue);
		// A successful offline login carries the cached country, training, permissions and user
		// type, as a server reply would.
		if(login != null){
			XMLUserLoginValue offlineUserData = new XMLUserLoginValue();
			offlineUserData.setCountry(login.getCountry());
			offlineUserData.setusertraining(login.getusertraining());
			offlineUserData.setXMLUserPermission(login.getXMLUserPermission());
			offlineUserData.setcovidienuser(login.getcovidienuser());
			offlineResponse.getHeaderResponse().setxmlUserLoginValue(offlineUserData);
		}
			
			return offlineResponse;
		
	}

	/**
	 * This method will remove the user's cached login details
	 */
	
	public final void removeUserDetails(XMLMessage message){
		
			String requestUsername = null;
			XMLParam params = message.getHeaderRequest().getXmlParam();
			if(params != null && params.getUsername() != null)
			{
				requestUsername = encryptMD5(params.getUsername());
			}
			if(requestUsername!=null){
				// The entry leaves the in-memory map before the file lock is taken. The whole map
				// is then written back to disk.
				userLogin.getLogins().remove(requestUsername);
				
				try{
					while(!userRWLock.writeLock().tryLock())
						Thread.sleep(GlobalVariables.LOCK_TRY_TIME);

					File xmlLoginFile = new File(EntityFactory.getConfProperties().getCurrentPath() + EntityFactory.getConfProperties().getLoginInfoFile());
						
					UserLoginParser.writeUserLoginEncrypted(xmlLoginFile, userLogin);
					
				} catch (InterruptedException e) {
					logger.error("Unable the hold the lock " + e.getMessage());
				} finally {
					userRWLock.writeLock().unlock();
				}
			}
	}
	
	
	
	/**
	 * Links a user login to the stored user proxy credential it logged in through. Nothing happens
	 * for the service account, when no proxy is set, or when the current credential is missing, a
	 * machine credential or already linked.
	 */
	public final void updateProxyIndex(String account, String accountPss)
	{
		if(account.equalsIgnoreCase("svc.account@example.com"))
		{
			return;
		}

		
		// NO_PROXY is compared by reference, the shared constant from java.net.Proxy.
		if(EntityFactory.getConfProperties().getProxy() == java.net.Proxy.NO_PROXY)
		{
			return;
		}
		
		UserCredential current = EntityFactory.getConfProperties().getUc();
		
		if(current == null || current.isMachine() || !current.getAssociateAccount().isEmpty())
		{
			return;
		}
		
		List<UserCredential> list = Utility.readStoredUserCredential();
		List<UserCredential> storeList = new ArrayList<UserCredential>();
		if(list == null || list.isEmpty())
		{
			// With no stored list, the current credential is saved on its own, without being given
			// the account and password.
			storeList.add(current);
		}else{
			boolean found = false;
			for(UserCredential uc : list)
			{
				// Only the first unlinked user credential whose proxy username matches the account
				// (case-insensitive) gets the account, the password and the access time. If none
				// matches, nothing is written.
				if((!uc.isMachine()) && uc.getAssociateAccount().isEmpty() && uc.getProxyUsername().equalsIgnoreCase(account))
				{
					uc.setAssociateAccount(account);
					uc.setAssociatePass(accountPss);
					uc.setLastAccessTime(System.currentTimeMillis());
					found = true;
					break;
				}
			}
			if(found)
			{
				storeList = list;
			}else
			{
				return;
			}
		}
		
		if(storeList.isEmpty())
		{
			return;
		}
		
		Utility.writeUserCredential(storeList);
	}
	
	/**
	 * Caches or refreshes a login after a server ok. It needs both a username and a password. A
	 * candidate entry is built with an encrypted password, and the file is written only when an
	 * entry is added, changed or the admin entry is removed.
	 */
	public final void updateLoginCredential(XMLParam params ,IXMLMessage response)
			throws NoSuchAlgorithmException, IOException {
		String requestUsername = null;
		
		if(params != null && params.getUsername() != null)
		{
			requestUsername = encryptMD5(params.getUsername());
		}

		String requestPassword = null;
		if(params != null && params.getPassword() != null)
		{
			requestPassword = params.getPassword();
		}

		if(requestUsername == null || requestPassword == null)
		{
			return;
		}
                
                // The plain username goes to the proxy index, while the login map uses its digest.
                updateProxyIndex(params.getUsername(), requestPassword);
                
		LoginInfo login = new LoginInfo();
		login.setCreateDate(new Date(System.currentTimeMillis()));
		login.setUsername(requestUsername);
		login.setPrepstepsEnabled(params.getPrepstepEnabled());
		// Profile fields come from the server reply's login value. If the reply or its header is
		// null, the candidate keeps them unset.
		if (response != null && response.getHeaderResponse() != null) {
			XMLUserLoginValue loginValue = response.getHeaderResponse()
					.getxmlUserLoginValue();
				loginValue = response.getHeaderResponse().getxmlUserLoginValue();
				login.setCountry(loginValue.getCountry());
				login.setcovidienuser(loginValue.getcovidienuser());
				login.setPassExpiration(loginValue.getPassExpiration());
				login.setusertraining(loginValue.getusertraining());
				login.setXMLUserPermission(loginValue.getXMLUserPermission());
		}
		login.setPassword(CryptoFunctions.encrypt(requestPassword));

		boolean writeRequired = false;
		// The entry keyed by the digest of "admin" is removed whenever any user is cached, and
		// that removal alone forces a write.
		String anonymous = encryptMD5("admin");
		if (userLogin.getLogins().containsKey(anonymous)) {
			userLogin.getLogins().remove(anonymous);
			writeRequired = true;
		}
		// putIfAbsent returns the existing entry, or null when the candidate was just inserted,
		// which needs a write.
		LoginInfo loginInfo = userLogin.getLogins().putIfAbsent(requestUsername, login);
		if (loginInfo != null) {
			// Locks this UserSession, not the LoginInfo that getLoginMessage locks.
			synchronized (this) {
				// Password, country, user type and expiry are compared, with case ignored for the
				// strings, and a null against a value counts as a change. For example, stored "US"
				// against new "us" is equal and forces no write. Any change replaces all four
				// fields and the create date.
				if (!CryptoFunctions.decrypt(loginInfo.getPassword()).equals(
						requestPassword)
						|| (loginInfo.getCountry() == null && login.getCountry() != null)
						|| (loginInfo.getCountry() != null && !loginInfo
								.getCountry().equalsIgnoreCase(
										login.getCountry()))
						|| (loginInfo.getcovidienuser() == null && login
								.getcovidienuser() != null)
						|| (loginInfo.getcovidienuser() != null && !loginInfo
								.getcovidienuser().equalsIgnoreCase(
										login.getcovidienuser()))
						|| (loginInfo.getPassExpiration() == null && login
								.getPassExpiration() != null)
						|| (loginInfo.getPassExpiration() != null && !loginInfo
								.getPassExpiration().equalsIgnoreCase(
										login.getPassExpiration()))) {
					loginInfo
							.setPassword(CryptoFunctions
									.encrypt(requestPassword));
					loginInfo.setCountry(login.getCountry());
					loginInfo.setPassExpiration(login.getPassExpiration());
					loginInfo.setcovidienuser(login.getcovidienuser());
					loginInfo.setCreateDate(new Date(System.currentTimeMillis()));
					writeRequired = true;
				}
				// Training is replaced when either side has a null device-type list, when the new
				// training is null, or when the list sizes differ. Otherwise the lists are
				// compared by index, and the first mismatch swaps in the new list.
				if ((loginInfo.getusertraining() != null && loginInfo
						.getusertraining().getDevicetype() == null)
						|| (login.getusertraining() != null && login
								.getusertraining().getDevicetype() == null)) {
					loginInfo.setusertraining(login.getusertraining());
					writeRequired = true;
				} else if (loginInfo.getusertraining() != null
						&& (login.getusertraining() == null || loginInfo.getusertraining().getDevicetype().size() != login
								.getusertraining().getDevicetype().size())) {
					loginInfo.setusertraining(login.getusertraining());
					writeRequired = true;
				} else if (login.getusertraining() != null
						&& login.getusertraining().getDevicetype() != null) {
					for (int i = 0; i < login.getusertraining()
							.getDevicetype().size(); i++) {
						if (loginInfo.getusertraining() != null
								&& !(loginInfo.getusertraining()
										.getDevicetype()
										.get(i)
										.equals(login.getusertraining()
												.getDevicetype().get(i)))) {
							loginInfo.getusertraining().setDevicetype(
									login.getusertraining().getDevicetype());
							writeRequired = true;
							break;
						}
					}
				}
				// Permissions are replaced when the new list is null or the sizes differ.
				// Otherwise each index is compared, and any mismatch sets the new list.
				if (loginInfo.getXMLUserPermission() != null
						&& (login.getXMLUserPermission() == null || loginInfo.getXMLUserPermission().size() != login
								.getXMLUserPermission().size())) {
					loginInfo.setXMLUserPermission(login
							.getXMLUserPermission());
					writeRequired = true;
				} else if (loginInfo.getXMLUserPermission() != null) {
					for (int i = 0; i < loginInfo.getXMLUserPermission()
							.size(); i++) {
						if (!(loginInfo.getXMLUserPermission().get(i)
								.equals(login.getXMLUserPermission().get(i)))) {
							loginInfo
									.setXMLUserPermission(login
											.getXMLUserPermission());
							writeRequired = true;
						}
					}
				}
			}
		} else {
			writeRequired = true;
		}
		// One write covers however many fields changed.
		if (writeRequired) {
			saveLoginFile();
		}

	}

	/**
	 * True for any known GUID, whatever its state.
	 */
	public final boolean checkSessionID(final String sessionGuid) {
		ConcurrentHashMap<String, SessionInfo> infoMap = sessionMessage
				.getSessions();
		return infoMap.containsKey(sessionGuid);

	}

	/**
	 * True only when the session exists and its status is exactly login. A null GUID gives false.
	 */
	public final boolean checkSession(final IXMLMessage message) {
		String sessionGuid = message.getSessionGuid();
		ConcurrentHashMap<String, SessionInfo> infoMap = sessionMessage.getSessions();
		SessionInfo session = null;
		if(sessionGuid != null){
			session = infoMap.get(sessionGuid); 
		}
		
		boolean found = false;
		if(session != null){
			synchronized (session) {
				if(session.getStatus().equals(SessionState.login.toString())){
					found = true;
				}
			}
		}
		if(!found){
			if(logger.isDebugEnabled())
				logger.debug("Check Session failed. session_status for " + sessionGuid);
		}
		return(found);
	}

	/**
	 * Builds a status reply from the cache index, the outbox, the download counters, AgentStatus
	 * and the current server connection.
	 */
	public final XMLMessage getStatus(final IXMLMessage message) {

		String sessionID = message.getSessionGuid();
		String schemaVersion = message.getSchemaVersion();
		String xactionGuid = message.getHeaderRequest().getXactionGuid();

		XMLMessage status = new XMLMessage();
		status.setSchemaVersion(schemaVersion);
		status.setSessionGuid(sessionID);

		XMLMessageResponse response = new XMLMessageResponse();
		XMLParam param = new XMLParam();
		String timeout = null;
		response.setXactionGuid(xactionGuid);
		response.setType(paramType);
		XMLCacheMessage msg = EntityFactory.getCacheIndexRW().readXMLCache();
		// Parses dates in the default Date.toString() layout, with English names.
		DateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy",
				Locale.ENGLISH);

		SimpleDateFormat print = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		Date currentDate = new Date();
		long time = 0;
		if (msg.getXmlCacheFile() != null) {
			// Each named cache file is eligible if its age in whole days is within cacheExpiryDays
			// of cacheExpiryDays, that is 0 to 2 x cacheExpiryDays. Among eligible files the one
			// furthest from now wins, and its date plus cacheExpiryDays becomes the timeout.
			// Example with expiry 1: a file 30 hours old gives days = 1, |1 - 1| = 0 <= 1, so its
			// timeout is its date plus one day. A file 3 days old gives |3 - 1| = 2 and is
			// skipped.
			for (XMLCacheFile file : msg.getXmlCacheFile()) {
				try {
					if (file.getName() != null) {
						long lastAccessed = sdf.parse(file.getDate()).getTime();
						long diffInDays = (currentDate.getTime() - lastAccessed)
								/ NUMBEROFDAY;
						long timeDiff = Math.abs(currentDate.getTime() - lastAccessed);
						if (Math.abs((diffInDays - cacheExpiryDays)) <= cacheExpiryDays
								&& time < timeDiff) {
							time = timeDiff;
							Calendar calender = Calendar.getInstance();
							calender.setTime(sdf.parse(file.getDate()));
							calender.add(Calendar.DAY_OF_YEAR, cacheExpiryDays);
							timeout = print.format(calender.getTime());
						}
					}
				} catch (ParseException e) {
					logger.error("Error in parsing xml file" + e.getMessage());
					if(logger.isDebugEnabled())
						logger.debug("", e);
				}
			}
		}

		// Stays null when no file qualifies.
		param.setCacheTimeout(timeout);
		boolean dataready = checkOutbox();
		param.setData(String.valueOf(dataready));

		String tmpFile = EntityFactory.getConfProperties()
				.getTempIndexFile();
		File f = new File(tmpFile);

		// With no temp index file there is no download in progress, so the time is 0 and both size
		// counters are reset under the temp-index lock.
		if (!f.exists()) {
			param.setDownloadTime("0");

			GlobalVariables.getTempindexLock().lock();
			GlobalVariables.setTotalSize(0.0);
			GlobalVariables.setDownloadSize(0.0);
			GlobalVariables.getTempindexLock().unlock();
		} else {
			// A known total with nothing downloaded yet gives no rate to work from, so
			// Double.MAX_VALUE is reported.
			if ((GlobalVariables.getTotalSize() > 0)
					&& (GlobalVariables.getDownloadSize() == 0)) {
				param.setDownloadTime(String.valueOf(Double.MAX_VALUE));
			} else if (GlobalVariables.getTotalSize() > 0) {
				// Estimate is floor(total / downloaded x downloadTime / 1000). Example: total 100,
				// downloaded 25, downloadTime 4000 gives 4 x 4000 / 1000 = "16.0".
				param.setDownloadTime(String.valueOf(Math.floor(GlobalVariables
						.getTotalSize()
						/ GlobalVariables.getDownloadSize()
						* GlobalVariables.getDownloadTime() / 1000)));
			} else {
				param.setDownloadTime(String.valueOf(0));
			}
		}

		// The same last-update time is formatted into both dateTime and lastUpdate.
		param.setDateTime(print.format(AgentStatus.getLastUpdate()));
		param.setJobStatus(AgentStatus.getJobStatus());

		param.setAgentStatus(AgentStatus.getAgentStatus());

		param.setServerStatus(AgentStatus.getServerStatus());
		param.setUploadTime(String.valueOf(AgentStatus.getUploadTime()));
		param.setLastUpdate(String.valueOf(print.format(AgentStatus
				.getLastUpdate())));
		RssConnection con = RssConnectionFactory.getCurrentConnection();
		if (con.isConnected()) {
			param.setServerAvailable("true");
		} else {
			param.setServerAvailable("false");
		}

		response.setParams(param);

		status.setHeaderResponse(response);
		return status;
	}

	/**
	 * True as soon as one indexed message whose request file still exists is both undelivered and
	 * undeleted. Entries whose file is gone are skipped.
	 */
	private boolean checkOutbox() {
		if (!outboxIndexFile.exists()) {
			return false;
		}
		OutboxIndex index = EntityFactory.getOutboxRW().readOutboxIndex(
				outboxIndexFile.getAbsolutePath());
		ArrayList<IndexMessage> messageList = index == null ? null : index.getMessage();
		if (messageList == null || messageList.size() == 0) {
			return false;
		}

		ListIterator<IndexMessage> messListIterator = messageList.listIterator();
		while (messListIterator.hasNext()) {
			IndexMessage indexMessageSameSession = messListIterator.next();

			File requestFile = new File(indexMessageSameSession.getFilePath());
			if (!requestFile.exists()) {
				continue;
			}
			if (indexMessageSameSession.getStatus().equals(
					MessageService.DeliveryStatus.UNDELIVERED.toString())
					&& indexMessageSameSession.getDeleteStatus().equals(
							MessageService.DeleteStatus.UNDELETED.toString())) {
				return true;
			}
		}

		return false;
	}

	

	/**
	 * Writes two lowercase hex digits per byte, so {0x0f, 0xa0} becomes "0fa0". A null array gives
	 * null.
	 */
	private static String convertToHex(final byte[] data) {
		if (data == null) {
			return null;
		}
		int doubleByte = 2;
		StringBuffer buf = new StringBuffer(data.length * doubleByte);
		Formatter formatter = new Formatter(buf);
		for (byte b : data) {
			formatter.format("%02x", b);
		}
		formatter.close();
		return buf.toString();
	}

	/**
	 * The digest algorithm and charset come from configuration. Its output keys the login map, so
	 * changing either leaves existing cached logins unreachable. After a caught exception md5hash
	 * is null, and so is the result.
	 */
	public final String encryptMD5(final String text) {
		byte[] md5hash = null;
		int hashLength = 32;
		try {
			MessageDigest md = MessageDigest.getInstance(EntityFactory
					.getStringProperties().getAlgorithem());
			md5hash = new byte[hashLength];
			md.update(text.getBytes(EntityFactory.getStringProperties()
					.getCharacterSetName()), 0, text.length());
			md5hash = md.digest();

		} catch (NoSuchAlgorithmException e) {
			logger.error("Unable to encrypt the text to md5 : " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			logger.error("Unable to encrypt the text to md5 : " + e.getMessage());
		}
		return convertToHex(md5hash);
	}

	/**
	 * Returns the plain username stored at login, or null if the session or its user is missing.
	 */
	public final String getUser(final String sessionID) {
		SessionInfo sessionInfo = sessionMessage.getSessions().get(sessionID);
		if ((sessionInfo != null) && (sessionInfo.getUserLoggedIn() != null)) {
			return sessionInfo.getUserLoggedIn();
		}
		logger.error("Session is not valid");
		return null;
	}

	/**
	 * Hashes the name the same way as the login map keys. Returns null when it is not cached.
	 */
	public final LoginInfo getLoginInfo(final String userName) {
		String encryptedName = encryptMD5(userName);
		ConcurrentHashMap<String, LoginInfo> logins = userLogin.getLogins();
		if (logins.keySet().contains(encryptedName)) {
			return logins.get(encryptedName);
		}
		return null;
	}

	/**
	 * Updates device types only for a cached user whose prepsteps flag is "true" and only with a
	 * non-null list. The result is whether the login file was written.
	 */
	public final boolean updateUserPrepstepsDeviceTypes(final String userName,
			final ArrayList<String> deviceTypes) {
		LoginInfo loginInfo = getLoginInfo(userName);
		if ((loginInfo != null) && "true".equals(loginInfo.getPrepstepsEnabled())
				&& (null != deviceTypes)) {
			loginInfo.setPrepstepsDevicetypes(deviceTypes);

			return saveLoginFile();
		} else {
			return false;
		}
	}

	/**
	 * Looks the user up by digest. Returns null and logs when the user is not cached.
	 */
	public final String getUserType(final String userName) {
		LoginInfo login = userLogin.getLogins().get(encryptMD5(userName));
		if (login == null) {
			logger.error("User is not valid");
			return null;
		}
		return (login.getcovidienuser());
	}

	/**
	 * Same lookup as getUserType, returning the cached country.
	 */
	public final String getUserCountry(final String userName) {
		LoginInfo login = userLogin.getLogins().get(encryptMD5(userName));
		if (login == null) {
			logger.error("User is not valid");
			return null;
		}
		return (login.getCountry());
	}

	
	/**
	 * For checking the any session which is open or login
	 */
	
	public final boolean anySessionOpen() {
		// The status is compared ignoring case, and the first open or login session ends the scan.
		Set<String> sessionKeys = sessionMessage.getSessions().keySet();
		boolean isSessionOpen = false;
		for (String sessionKey : sessionKeys) {
			SessionInfo session = sessionMessage.getSessions().get(sessionKey);
			if (session.getStatus().equalsIgnoreCase(
					SessionState.open.toString())
					|| session.getStatus().equalsIgnoreCase(
							SessionState.login.toString())) {
				isSessionOpen = true;
				break;
			}
		}
		logger.debug("isSessionOpen = " + isSessionOpen);
		return isSessionOpen;

	}

	
	/**
	 * Marks every stored session as closed and writes the session index.
	 */
	public final static void clearSession() {

		final File sessionIndex = new File(SESSION_INDEX);
		// Does nothing when the index file does not exist. Reference counts are left unchanged,
		// and only the status is set.
		if (sessionIndex.exists()) {
			final SessionMessage sessionMessage = EntityFactory.getSession()
					.getSessionMessage();
			if ((sessionMessage != null)
					&& (sessionMessage.getSessions() != null)) {
				Set<String> sessionKeySet = sessionMessage.getSessions()
						.keySet();
				for (String key : sessionKeySet) {
					SessionInfo sessionInfo = sessionMessage.getSessions().get(
							key);
					sessionInfo.setStatus(SessionState.close.toString());
				}
			}

			UserSessionMessageParser.writeUserSessionEncrypted(sessionIndex,
					sessionMessage);
		}
	}

	/**
	 * After a successful login while the server is connected, for users other than the agent
	 * admin, this may start hardware/software collection. A request flag that is missing or not
	 * "true"/"false" is taken from the cached login of the session's user, and collection starts
	 * unless the flag ends up "true".
	 */
	public final void prepstepSoftwares(final IXMLMessage message, final IXMLMessage response) {
		if (AgentStatus.getServerStatus().equals(
				AgentStatus.Server.connected.toString())
				&& message != null
				&& message.getHeaderRequest() != null
				&& message.getHeaderRequest().getXmlParam() != null
				&& message.getHeaderRequest().getXmlParam().getUsername() != null
				&& !message
						.getHeaderRequest()
						.getXmlParam()
						.getUsername()
						.equals(stringProperties.getProperty("AGENT.ADMIN.USERNAME"))
				&& response != null
				&& response.getHeaderResponse() != null
				&& response.getHeaderResponse().getType()
						.equals(stringProperties.getProperty("OK"))) {

			String prepstepEnb = message.getHeaderRequest().getXmlParam()
					.getPrepstepEnabled();
			if ((prepstepEnb == null)
					|| (!"false".equals(prepstepEnb) && !"true"
							.equals(prepstepEnb))) {
				UserSession userSession = EntityFactory.getSession();
				String userName = userSession.getUser(message.getSessionGuid());
				LoginInfo info = userSession.getLoginInfo(userName);
				prepstepEnb = info.getPrepstepsEnabled();
			}
			if (!"true".equals(prepstepEnb)) {
				// collect the hardware/software configuration in the background
				Thread thread = new Thread(new Runnable() {
					
                                        @Override
					public void run() {
						HwSwConfig hwswConfig = new HwSwConfig();
						hwswConfig.getHwSwConfig(false);
					}
				});
				// The thread name identifies the collector in thread dumps and logs.
				thread.setName("HwSwConfigForLogin");
				thread.start();
			}
		}
	}

	/**
	 * Writes the whole login map under the class-wide write lock. It returns true once written and
	 * false if interrupted while waiting for the lock.
	 */
	private boolean saveLoginFile() {
		try {
			while (!userRWLock.writeLock().tryLock())
				Thread.sleep(GlobalVariables.LOCK_TRY_TIME);

			File xmlLoginFile = new File(EntityFactory.getConfProperties().getCurrentPath() + EntityFactory.getConfProperties().getLoginInfoFile());
			UserLoginParser
					.writeUserLoginEncrypted(xmlLoginFile, userLogin);
			return true;
		} catch (InterruptedException e) {
			logger.error("Unable the hold the lock " + e.getMessage());
			return false;
		} finally {
			userRWLock.writeLock().unlock();
		}
	}
}
