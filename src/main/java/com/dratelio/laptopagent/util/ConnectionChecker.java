/*
 * Runs a long-lived loop that checks the server connection and does the work that needs it,
 * sleeping a longer interval while connected and a shorter one while not. On the first connected
 * pass it reports a pending agent upgrade recorded in a resource file. On each connected pass it
 * interrupts the resender thread when the status before the check was disconnected, and refreshes
 * the hardware/software configuration when due. The sleep intervals, HwSwConfig and the resender
 * thread are static and set up when the class loads.
 */
package com.dratelio.laptopagent.util;

import com.dratelio.AgentRunnable;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.agent.AgentUpdate;
import com.dratelio.laptopagent.connection.RssConnection;
import com.dratelio.laptopagent.connection.RssConnectionFactory;
import com.dratelio.laptopagent.files.FileIO;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.resender.ReSender;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.utility.MessageGenerator;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks the connection of the server.
 * 
 */
public class ConnectionChecker implements Runnable {
	/**
	 * Sleep Time.
	 */
	private static final long SLEEP_DEFAULT = 180000l;
	
	private static final long OFFLINE_SLEEP_DEFAULT = 5000l;

	/**
	 * Sleep Interval.
	 */
	private static long sleepInterval;
	
	private static long sleepIntervalOffline;
	
	/**
	 * Constant 86400000l.
	 */
	private static final long TIME_IN_DAYS = 86400000l;

	/**
	 * HwSw configuration object.
	 */
	private static HwSwConfig hwswCofig;

	/**
	 * Logger Object.
	 */
	private static Logger logger = Utility
			.getLogger(ConnectionChecker.class);

	/**
	 * Boolean value for checking the hwsw config status.
	 */
	private static boolean hwswConfigStatus = false;
	
	/**
	 * Flag passed to the hwsw configuration download.
	 */
	private static boolean hwSwDownloading = false;
	
	
	private static Thread resender = null;
	
	private static boolean agentUpdate = false;

	/**
	 * Static Block.
	 */
	static {
		try {
			// Both intervals come from configuration in milliseconds; if either fails to parse,
			// both fall back to the defaults of 180000 ms and 5000 ms.
			sleepInterval = Long
					.parseLong(EntityFactory
							.getConfProperties()
							.getConnectionCheckSleepTime());
			sleepIntervalOffline = Long
			.parseLong(EntityFactory
					.getConfProperties().getConnectionCheckSleepTimeOffline());
		} catch (NumberFormatException e) {
			sleepInterval = SLEEP_DEFAULT;
			sleepIntervalOffline = OFFLINE_SLEEP_DEFAULT;
			logger.warn("Unable to get the sleep time, use the default sleep interval:"
					+ sleepInterval);
		}
		hwswCofig = new HwSwConfig();
		// The resender thread is only created here; getReSender hands it out, and this class only
		// interrupts it.
		resender = new Thread(new ReSender());

	}
	
	public static Runnable getReSender() {
		return resender;
	}
	
	

	/**
	 * Periodically checks the server connection and runs the
	 * connected-mode tasks while the server is reachable.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		
		// Makes the upgrade check below run on the first connected pass only, even when the file
		// is empty or already reported.
		boolean upgradeAudit = false;
		// Setting the name of the thread
		Thread.currentThread().setName("ConnectionChecker");
		try {
			while (true) {
				logger.info("Checking Server Connection ..");
				// Captured before the connection check so a switch from disconnected to connected
				// can be detected below.
				String lastStatus = AgentStatus.getServerStatus().toString();
				RssConnection con = RssConnectionFactory.getCurrentConnection();
				if (con.isConnected()){
					if(!upgradeAudit){
						upgradeAudit = true;
						
						// The file is expected to hold name:revision:flag, e.g. agent:2:false; a
						// false flag means the upgrade has not been reported yet.
						String str = FileIO.readFile(EntityFactory.getConfProperties().getCurrentPath() + File.separator + "resource" + File.separator + "AgentUpgraded");
						if(str!=null && !"".equals(str)){
							String[] agentUpgraded = str.split(":");
							if("false".equals(agentUpgraded[2])){
								XMLParamComponent latestAgentSoftware = new XMLParamComponent();
								latestAgentSoftware.setComponentName(agentUpgraded[0]);
								latestAgentSoftware.setComponentType("software");
								latestAgentSoftware.setSoftwareRevision(agentUpgraded[1]);
								
								List<XMLParamComponent> list = new ArrayList<XMLParamComponent>();
								list.add(latestAgentSoftware);
								upgradeAuditLog(list);
								
								agentUpgraded[2] = "true";
								// Rewriting the file with a true flag keeps the same upgrade from
								// being reported again on later runs.
								FileIO.writeFile(latestAgentSoftware.getComponentName() + ":" + latestAgentSoftware.getSoftwareRevision() + ":true", EntityFactory.getConfProperties().getCurrentPath() + File.separator + "resource" + File.separator + "AgentUpgraded");
								
							}
						}					
					}
					if (AgentStatus.Server.disconnected.toString().equals(lastStatus)){
						resender.interrupt();
					}
					downloadMissingSoftwares();
				}
				else logger.info("Agent is running in offline mode!");
									
				// Runs the agent update check only once, since the static agentUpdate flag stays
				// true afterwards.
				if(AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString()) && !agentUpdate){
						AgentUpdate.checkAgentUpdate();
						agentUpdate = true;
				}		
				// The sleep length follows the status after this pass, so a fresh connection
				// switches to the longer interval at once.
				if(AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString())){
					Thread.sleep(sleepInterval);
				}
				else {
					Thread.sleep(sleepIntervalOffline);
				}
			}	
		} catch (InterruptedException e) {
			// An interrupt during sleep or a check ends the loop and with it the thread's run.
			logger.warn("Thread interuppted");
		}
	}

	/**
	 * This method downloads the missing softwares from CatalogList.
	 */
	private void downloadMissingSoftwares() {
		// Dates are formatted and parsed back at whole-second precision, then divided by
		// milliseconds per day, so diff counts UTC day boundaries crossed since the agent start
		// date, not full 24-hour spans; e.g. 23:59 one day to 00:01 the next gives 1.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date currentD = new Date();
		String currentDate = sdf.format(currentD);
		String startDate = sdf.format(AgentRunnable.getAgentStartDate());
		Date d1 = null;
		Date d2 = null;
		try {
			d1 = sdf.parse(startDate);
			d2 = sdf.parse(currentDate);
		} catch (ParseException e) {
			logger.debug(e.getMessage());
		}
		// calculating the number of days in startDate and currentDate
		long diff = (d2.getTime() / TIME_IN_DAYS)
				- (d1.getTime() / TIME_IN_DAYS);

		// The first call always fetches, since hwswConfigStatus starts false; after that a fetch
		// happens only once diff reaches the configured catalog interval. Resetting the start date
		// to now measures the next interval from this fetch, and hwSwDownloading stays false
		// because nothing in this class sets it.
		if (!hwswConfigStatus
				|| diff >= Long.parseLong(EntityFactory
						.getConfProperties().getHwSwCatalogInterval())) {
			hwswConfigStatus = true;
			AgentRunnable.setAgentStartDate(currentD);
			hwswCofig.getHwSwConfig(hwSwDownloading);

		}
	}
	
	
	
	
	/**
	 * Reports a client upgrade as an audit log under a new session, then logs off and closes that
	 * session through the UserSessionMessages handlers; without a new session it sends nothing.
	 */
	private static void upgradeAuditLog(List<XMLParamComponent> componentList){
		
		logger.debug("Agent Update Check");
		
		// generating a request message
		XMLMessage agentUpdateRequest = MessageGenerator.generatedRequest();
				
		String sessionID = MessageGenerator.createNewSession();
		if (sessionID == null) {
			return;
		}
		XMLParam param = new XMLParam();

		// The device URI takes the form {administrative-agent GUID}/{ADMINISTRATIVE_AGENT}.
		StringBuilder adminURI = new StringBuilder();
		adminURI.append("{");
		adminURI.append(ComGUID.getGUID(ComGUID.ComGuidId.ADMINISTRATIVE_AGENT));
		adminURI.append("}");
		adminURI.append("/");
		adminURI.append("{");
		adminURI.append("ADMINISTRATIVE_AGENT");
		adminURI.append("}");
		String deviceURI = adminURI.toString();

		param.setDeviceuri(deviceURI);
		param.setLogType("clientupgrade");
		MessageService messageService = new MessageService();
		//generate request for auditLog
		XMLMessage auditLogMessage = MessageGenerator.generateRequest("clientupgrade", null, deviceURI,null, componentList, "upgraded");

		auditLogMessage.setSessionGuid(sessionID);
				
		// The audit log goes to storeMessage under the new session's GUID; its reply is not
		// checked.
		messageService.storeMessage(auditLogMessage);
		
		XMLMessage logMessage = MessageGenerator.logoffMessageRequest(agentUpdateRequest);

		XMLMessage closeMessage = MessageGenerator
				.closeSessionMessage(agentUpdateRequest);

		// Both messages are bound to the same session, and the logoff also carries the user the
		// index holds for it; logoff is then sent ahead of close.
		logMessage.setSessionGuid(sessionID);
		logMessage.getHeaderRequest().getXmlParam().setUsername(EntityFactory.getSession().getUser(sessionID));
		closeMessage.setSessionGuid(sessionID);

		// Checked exceptions from the handlers are logged at debug level and otherwise dropped, so
		// the run loop carries on.
		try {
			EntityFactory.getUserSessionMessage().getLogOffMessage(
					logMessage, true);
			EntityFactory.getUserSessionMessage()
					.closeSessionResponseMessage(
							closeMessage);
		} catch (NoSuchAlgorithmException e1) {
			logger.debug(e1.getMessage());
		} catch (UnsupportedEncodingException e1) {
			logger.debug(e1.getMessage());
		} catch (FileNotFoundException e1) {
			logger.debug(e1.getMessage());
		}
	}
	

}
