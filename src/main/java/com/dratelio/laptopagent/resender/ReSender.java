package com.dratelio.laptopagent.resender;

import com.dratelio.LaptopAgentNettySocket;
import com.dratelio.laptopagent.LoadProperties;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.usersession.UserLoginParser;
import com.dratelio.laptopagent.usersession.UserSessionMessageParser;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.utility.MessageGenerator;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.dratelio.laptopagent.xml.mailbox.OutboxIndex;
import com.dratelio.laptopagent.xml.usersession.LoginInfo;
import com.dratelio.laptopagent.xml.usersession.SessionInfo;
import com.dratelio.laptopagent.xml.usersession.SessionMessage;
import com.dratelio.laptopagent.xml.usersession.UserLogin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * <p>
 * A daemon process which resends the undelivered requests of the outbox index. It runs only when START.RESENDER is
 * enabled and the server is connected.
 * </p>
 */
public class ReSender implements Runnable {

	// private variable related to timing of the thread
	private static final long SLEEP_DEFAULT = 600000; // 10 mins

	private static long sleepInterval;

	// Get the Logger
	private static Logger logger = Utility.getLogger(ReSender.class);

	private static File outboxIndexFile = null;
	private static File sessionIndex = null;
	private static File localLoginFile = null;

	// Get the index files and the sleep interval
	static {
		try {
			outboxIndexFile = (new File(EntityFactory.getConfProperties().getMailDirectory() + File.separator
					+ EntityFactory.getConfProperties().getMailDirectoryOutboxFile()));
			sessionIndex = (new File(EntityFactory.getConfProperties().getCurrentPath() + File.separator
					+ EntityFactory.getConfProperties().getSessionIndexFile()));
			localLoginFile = (new File(EntityFactory.getConfProperties().getCurrentPath()
					+ EntityFactory.getConfProperties().getLoginInfoFile()));
			final long sleepTime = Long.parseLong(EntityFactory.getConfProperties().getResenderSleapTime());
			sleepInterval = sleepTime;
		} catch (final NumberFormatException ex) {
			sleepInterval = SLEEP_DEFAULT;
			logger.error("Unable to get the sleep time");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		Thread.currentThread().setName("ReSender");
		Properties runTimeProperties = null;
		String startReSender = null;
		while (true) {
			// Read Re-Sender param here.
			runTimeProperties = LoadProperties.loadEncryptedProperties("resource" + File.separator + "conf.properties");
			startReSender = runTimeProperties.getProperty("START.RESENDER");
			// A pass is skipped and retried after the sleep when the flag is missing, is not the
			// yes value (case ignored), or the server is not connected.
			if (startReSender == null || !startReSender.equalsIgnoreCase(EntityFactory.getStringProperties().getYes())
					|| !AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString())) {
				try {
					Thread.sleep(sleepInterval);
				} catch (final InterruptedException ex) {
					logger.error("Thread interuppted");
				}
				continue;
			}
			logger.info("ReSend Work Started");
			try {
				reSendUndeliveredRequests(true);
			} catch (Exception e) {
				logger.error(e);
			}
			logger.info("ReSend Work Completed\n\n");
			try {
				Thread.sleep(sleepInterval);
			} catch (final InterruptedException ex) {
				logger.error("Thread interuppted");
			}
		}
	}

	/**
	 * This method will iterate over all messages, group them by session, log in to the server with a new session and
	 * then resend all undelivered files
	 */
	public final void reSendUndeliveredRequests(boolean useNewSession) {
		// The outbox index lock is held for the whole pass, and the finally block releases it on
		// every early return as well.
		GlobalVariables.getOutboxIndexLock().lock();
		Scanner fileScanner = null;
		try {
			// If no new messages are there to sent ,return
			if (!outboxIndexFile.exists()) {
				return;
			}

			final OutboxIndex index = EntityFactory.getOutboxRW().readOutboxIndex(outboxIndexFile.getAbsolutePath());
			final ArrayList<IndexMessage> messageList = index.getMessage();
			if ((messageList == null) || (messageList.size() == 0)) {
				return;
			}
			// Sort the list before you send request for same session
			Collections.sort(messageList, new CustomComparator());
			// The second sort is stable, so messages of one session stay in date order.
			Collections.sort(messageList, new Comparator<IndexMessage>() {
				@Override
				public int compare(IndexMessage o1, IndexMessage o2) {
					return o1.getSessionID().compareTo(o2.getSessionID());
				}
			});
			// go through the messages grouped by session ID
			final ListIterator<IndexMessage> messListIterator = messageList.listIterator();
			XMLMessage messageToReSend = null;
			while (messListIterator.hasNext()) {
				final IndexMessage indexMessage = messListIterator.next();
				final String sessionIDToCompare = indexMessage.getSessionID();
				// Step back so the inner loop starts with this same message.
				messListIterator.previous();
				boolean sessionCreated = false;
				// one new session is created for all messages of the same session
				String newSessionID = null;

				while (messListIterator.hasNext()) {
					final IndexMessage indexMessageSameSession = messListIterator.next();
					if (!indexMessageSameSession.getSessionID().equals(sessionIDToCompare)) {
						// Step back so the outer loop starts the next group with this message.
						messListIterator.previous();
						break;
					}

					// filter out messages now based on the status
					// get those messages which are not delivered successfully
					if (indexMessageSameSession.getStatus().equals(MessageService.DeliveryStatus.UNDELIVERED.toString())
							&& indexMessageSameSession.getDeleteStatus().equals(
									MessageService.DeleteStatus.UNDELETED.toString())) {
						final File requestFile = new File(indexMessageSameSession.getFilePath());
						// A file listed in the index but missing on disk is marked delivered and
						// deleted, so it is never retried, and the index is saved at once.
						if (!requestFile.exists()) {
							logger.error("Request Message File exists in OutboxIndex File but not in the system. Will remove it.");
							indexMessageSameSession.setStatus(MessageService.DeliveryStatus.DELIVERED.toString());
							indexMessageSameSession.setDeleteStatus(MessageService.DeleteStatus.DELETED.toString());
							indexMessageSameSession.setLastDeliveryAttemptDate(EntityFactory.getStringProperties()
									.getDateFormatForMilliSeconds().format(new Date()));
							indexMessageSameSession.setDeliveryAttempts(indexMessageSameSession.getDeliveryAttempts() + 1);
							EntityFactory.getOutboxRW().writeOutboxIndex(index, outboxIndexFile.getAbsolutePath());
							continue;
						} else {
							GlobalVariables.setOutboxIndexMessage(indexMessageSameSession);
							fileScanner = new Scanner(new File(requestFile.getAbsolutePath()));
							String fileContent = CryptoFunctions.decrypt(fileScanner.useDelimiter("\\Z").next());
							fileScanner.close();

							messageToReSend = EntityFactory.getMessageProcesser().parseMessage(
									new ByteArrayInputStream(fileContent.getBytes(StandardCharsets.UTF_8)));

							if (useNewSession) {
								// create a new session and log in to the server again
								if (!sessionCreated) {
									// The session is created at most once per group. While
									// creation keeps failing, every later message in the group
									// tries again, and each message that gets no session is
									// skipped.
									if (newSessionID == null) {
										newSessionID = startNewSession(messageToReSend);
									}
								}
								if (newSessionID == null) {
									sessionCreated = false;
									continue;
								}

								sessionCreated = true;
								messageToReSend.setSessionGuid(newSessionID);
							}

							LaptopAgentNettySocket.processMessage(messageToReSend);
							// The index is saved after every send, so status changes already made
							// survive a failure on a later message.
							EntityFactory.getOutboxRW().writeOutboxIndex(index, outboxIndexFile.getAbsolutePath());
							// other threads are waiting on the lock
							if (GlobalVariables.getOutboxIndexLock().hasQueuedThreads()) {
								if (useNewSession)
									// close the current session before leaving
									logOffCloseSession(messageToReSend, true);
								return;
							}
						}

					}// end of first if block to check delivery status

				} // end of inner while loop for same session id
				// messageToReSend is the last message processed, and its session GUID has been
				// replaced by the new session ID.
				if (useNewSession)
					// close the current session with respect to the last message
					// in the session when done
					if (messageToReSend != null && sessionCreated)
						logOffCloseSession(messageToReSend, true);
			}// end of outer while loop for resending

		} catch (Exception ex) {
			logger.error(ex.getMessage());
			logger.debug("ReSend Undelivered Requests error");
		} finally {
			if (fileScanner != null) {
				fileScanner.close();
			}
			GlobalVariables.getOutboxIndexLock().unlock();
		}
	}

	/**
	 * This method will create a session again and log in with the stored credentials of the message's session.
	 * 
	 * @param messageToSend XML Message to be resend
	 * @return the new session ID, or null if it could not be created or the login failed
	 */
	public final String startNewSession(XMLMessage messageToSend) {
		// Get User Name and Password
		XMLMessage response;
		try {

			if (messageToSend == null)
				return null;
			UserCreds userCred = new UserCreds();

			// Credentials are looked up under the message's original session GUID, before it is
			// replaced by the new one.
			if (!getUserPassword(messageToSend.getSessionGuid(), userCred))
				return null;

			if ((userCred.getUserName() == null) || (userCred.getPassword() == null))
				return null;

			// Create command to initiate session
			String newSessionID = null;
			XMLMessage createSessionMessage, loginSessionMessage;
			createSessionMessage = MessageGenerator.createSessionMessage(messageToSend);
			loginSessionMessage = MessageGenerator.loginMessageRequest(messageToSend);

			// There are two steps: create a session, then log in under the new ID. Any response
			// without type "ok" gives null.
			response = (XMLMessage) LaptopAgentNettySocket.processMessage(createSessionMessage);
			// check the response for a new session ID
			if ((response == null) || (response.getHeaderResponse() == null)
					|| (response.getHeaderResponse().getType() == null)
					|| !response.getHeaderResponse().getType().equals("ok"))
				return null;
			else if ((response.getHeaderResponse().getParams() == null)
					|| (response.getHeaderResponse().getParams().getSessionID() == null))
				return null;
			else
				newSessionID = response.getHeaderResponse().getParams().getSessionID();
			loginSessionMessage.setSessionGuid(newSessionID);
			loginSessionMessage.getHeaderRequest().getXmlParam().setUsername(userCred.getUserName());
			loginSessionMessage.getHeaderRequest().getXmlParam().setPassword(userCred.getPassword());
			response = EntityFactory.getSession().createLoginMessage(loginSessionMessage);
			if ((response == null) || (!"ok".equals(response.getHeaderResponse().getType())))
				return null;
			return newSessionID;
		} catch (Exception e) {
			logger.error(e);
			logger.debug("", e);
			return null;
		}
	}

	/**
	 * This method will create a session again without logging in.
	 * 
	 * @param messageToSend XML Message to be resend
	 * @return the new session ID, or null if it could not be created
	 */
	public final String startNewSessionWithoutLogin(XMLMessage messageToSend) {
		XMLMessage response;
		try {

			if (messageToSend == null)
				return null;
			// Create command to initiate session
			String newSessionID = null;
			XMLMessage createSessionMessage;
			createSessionMessage = MessageGenerator.createSessionMessage(messageToSend);
			// This sends the same create-session request as startNewSession but does no login.
			response = (XMLMessage) LaptopAgentNettySocket.processMessage(createSessionMessage);
			// check the response for a new session ID
			if ((response == null) || (response.getHeaderResponse() == null)
					|| (response.getHeaderResponse().getType() == null)
					|| !response.getHeaderResponse().getType().equals("ok"))
				return null;
			else if ((response.getHeaderResponse().getParams() == null)
					|| (response.getHeaderResponse().getParams().getSessionID() == null))
				return null;
			else
				newSessionID = response.getHeaderResponse().getParams().getSessionID();

			return newSessionID;
		} catch (Exception e) {
			logger.error(e);
			logger.debug("", e);
			return null;
		}
	}

	/**
	 * 
	 * This method would just get the password after a provided sessionID. Basically matches sessionID and their
	 * respective user ,password.
	 * 
	 * @param sessionID
	 * @param userCred receives the user name and password
	 * @return true if the user name and password were found
	 */
	public final boolean getUserPassword(String sessionID, UserCreds userCred) {
		if (sessionID == null)
			return false;

		boolean isError = false;

		SessionMessage sessionMessage = null;
		try {
			// This spins on tryLock and sleeps LOCK_TRY_TIME between tries. The finally block
			// releases the lock on the early returns too.
			while (!GlobalVariables.getSessionIndexReadLock().tryLock())
				Thread.sleep(GlobalVariables.LOCK_TRY_TIME);
			sessionMessage = UserSessionMessageParser.unmarshall(sessionIndex);
			ConcurrentHashMap<String, SessionInfo> infoMap = sessionMessage.getSessions();
			// A session missing from the session index means no credentials.
			SessionInfo sessionInfo = infoMap.get(sessionID);

			if (sessionInfo == null)
				return false;

			userCred.setUserName(sessionInfo.getUserLoggedIn());

			UserLogin userLogin = UserLoginParser.unmarshall(localLoginFile);
			ConcurrentHashMap<String, LoginInfo> loginMap = userLogin.getLogins();
			// The login file is keyed by the encryptMD5 value of the user name, not the plain
			// name.
			String hashedUserName = EntityFactory.getSession().encryptMD5(userCred.getUserName());
			if ((loginMap != null) && loginMap.containsKey(hashedUserName)) {
				LoginInfo loginInfo = loginMap.get(hashedUserName);
				if (loginInfo.getPassword() == null)
					return false;

				userCred.setPassword(CryptoFunctions.decrypt(loginInfo.getPassword()));
				if (userCred.getPassword() == null)
					return false;
			} else
				return false;
		} catch (Exception ex) {
			logger.error(ex);
			logger.debug("", ex);
			isError = true;
		} finally {
			GlobalVariables.getSessionIndexReadLock().unlock();
		}
		// Returns true only when no exception occurred and both the name and the decrypted
		// password were found.
		return isError ? false : true;
	}

	/**
	 * This method uses the session of the given message to log off the user and close the session.
	 * 
	 * @param messageToSend XMLMessage which required to retrieve the relevant session, credentials related objects.
	 * @param internalCall
	 * @return true if logoff and close session succeeded, false if any error occurs related to logoff or close session
	 */
	public final boolean logOffCloseSession(XMLMessage messageToSend, boolean internalCall) {

		if (messageToSend == null)
			return false;

		XMLMessage response;
		UserCreds userCred = new UserCreds();

		// Logoff needs the user name stored for this session, so a session missing from the
		// session index fails here.
		if (!getUserPassword(messageToSend.getSessionGuid(), userCred))
			return false;
		else if (userCred.getUserName() == null)
			return false;

		XMLMessage logoffSessionMessage, closeSessionMessage;
		logoffSessionMessage = MessageGenerator.logoffMessageRequest(messageToSend);
		closeSessionMessage = MessageGenerator.closeSessionMessage(messageToSend);
		logoffSessionMessage.setSessionGuid(messageToSend.getSessionGuid());
		logoffSessionMessage.getHeaderRequest().getXmlParam().setUsername(userCred.getUserName());

		closeSessionMessage.setSessionGuid(messageToSend.getSessionGuid());
		try {
			response = EntityFactory.getUserSessionMessage().getLogOffMessage(logoffSessionMessage, internalCall);
			if ((response == null) || (!"ok".equals(response.getHeaderResponse().getType()))) {
				return false;
			}
			// The session is closed only after the logoff came back "ok".
			response = EntityFactory.getUserSessionMessage().closeSessionResponseMessage(closeSessionMessage);
			if ((response == null) || (!response.getHeaderResponse().getType().equals("ok"))) {
				return false;
			}
		} catch (Exception ex) {
			logger.debug("", ex);
			return false;
		}
		return true;
	}

	// Orders index messages by their accessed date
	public class CustomComparator implements Comparator<IndexMessage> {
		@Override
		public final int compare(IndexMessage o1, IndexMessage o2) {

			// The pattern uses English day and month names, so accessed dates must be written in
			// that form. A new formatter is made on each compare.
			DateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss.SSS z yyyy", Locale.ENGLISH);
			Date date1 = null, date2 = null;
			try {
				date1 = sdf.parse(o1.getAccessedDate());
				date2 = sdf.parse(o2.getAccessedDate());
			} catch (ParseException excep) {
				logger.error("Date parsing error." + excep.getMessage());
			}

			return date1.compareTo(date2);
		}
	}

	/**
	 * Inner class used to hold the credentials.
	 */
	private class UserCreds {
		/**
		 * Both fields stay null until getUserPassword fills them, and callers treat null as
		 * missing credentials.
		 */
		private String userName = null;
		private String password = null;

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

	}
}
