package com.dratelio.laptopagent.agent;

import com.dratelio.laptopagent.LoadProperties;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.device.DeviceEmbargo;
import com.dratelio.laptopagent.device.PrepStep;
import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.mim.IManInMiddle;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.utility.MessageGenerator;
import com.dratelio.laptopagent.utility.MessageValidator;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLNotificationBody;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Consists static functions used to handle the agent updates and agent rules &
 * information.
 * 
 * 
 */
public final class AgentUpdate {
	/**
	 * Constructor.
	 */
	private AgentUpdate() {

	}

	/** logger. */
	private static Logger logger = Utility.getLogger(AgentUpdate.class);

	/** the path to the agent jar file jarFilePath. */
	private static String jarFilePath = LoadProperties.currentPath()
			+ File.separator + "la.jar";

	/** config properties. */
	private static Properties confProperties = Utility
			.getConfigProperties();

	/** private long INTERVAL = 100000. */
	private static final long INTERVAL = 100000;

	
	/**
	 * Method to return the current rules, embargo rules and prep step rules
	 * versions.
	 * 
	 * @return current rules versions
	 */
	public static List<XMLParamComponent> getAgentRulesVersion() {
		// Create a new list of ParamComponents for agentRules to be stored to
		List<XMLParamComponent> agentRules = new ArrayList<XMLParamComponent>();

		// Create file for rules
		String rulesDir = EntityFactory.getConfProperties().getCurrentPath()
				+ File.separator + "resource" + File.separator + "rules";
		logger.debug("RulesDir" + rulesDir);
		File rulesDirectory = new File(rulesDir);
		File rulesIndex = new File(rulesDir + File.separator
				+ "rulesindex.xml");
		// Check whether rulesFiles exists or not.
		if (rulesDirectory.exists() && rulesIndex.exists()) {
			// Process rulesIndex Xml File.
			XMLMessage rulesIndexXML = EntityFactory
					.getMessageProcesser().parseEncryptMessage(rulesIndex);

			// Check that the index has a notification container.
			if (rulesIndexXML != null
					&& rulesIndexXML.getHeaderRequest() != null
					&& rulesIndexXML.getHeaderRequest().getXmlNotification() != null) {
				List<XMLParamComponent> currentRules = rulesIndexXML
						.getHeaderRequest().getXmlNotification()
						.getXMLParamSoftwareList();
				// Check for Valid Rule Present in the rulesIndexXML
				if (currentRules != null) {
					// Only entries typed "business rules" (ignoring case) are copied. The copy
					// carries type, name, revision and part number, but not the URI or local path.
					for (XMLParamComponent currentRule : currentRules) {
						if (currentRule.getComponentType() != null
								&& "business rules"
										.equalsIgnoreCase(currentRule
												.getComponentType())) {
							// Make a new ParamComponent and Assign Values
							XMLParamComponent agentRule = new XMLParamComponent();
							agentRule.setComponentType(currentRule
									.getComponentType());
							agentRule.setComponentName(currentRule
									.getComponentName());
							agentRule.setSoftwareRevision(currentRule
									.getSoftwareRevision());
							agentRule.setPartNumber(currentRule
									.getPartNumber());
							// Add the object to the List
							agentRules.add(agentRule);
						}
					}
				}
			}
		}

		// This runs even when the rules directory or index is missing. Embargo and prep-step base
		// versions are added only when the index has no rule of that kind.
		XMLParamComponent tradeEmbargoRule = getTradeEmbargoRulesVersion(rulesIndex);
		if (tradeEmbargoRule != null) {
			agentRules.add(tradeEmbargoRule);
		}

		XMLParamComponent prepStepRule = getPrepStepRulesVersion(rulesIndex);
		if (prepStepRule != null) {
			agentRules.add(prepStepRule);
		}

		return agentRules;
	}

	/**
	 * Method to get trade embargo rules version.
	 *
	 * @param rulesIndex
	 *            rulesIndex file
	 * @return the trade embargo rules version
	 */
	private static XMLParamComponent getTradeEmbargoRulesVersion(
			File rulesIndex) {
		DeviceEmbargo deviceEmbargo = EntityFactory.getDeviceEmbargo();
		// Returns the base rule component when the index has no embargo rule. Otherwise it returns
		// null, so the caller adds nothing.
		if (!deviceEmbargo.isTradeEmbargoRuleExisted(rulesIndex)) {
			return deviceEmbargo.getBaseRuleComponent();
		}
		return null;
	}

	/**
	 * Method to get prep step rules version.
	 *
	 * @param rulesIndex
	 *            rulesIndex file
	 * @return parameter component of rule
	 */
	private static XMLParamComponent getPrepStepRulesVersion(File rulesIndex) {
		PrepStep prepStep = EntityFactory.getPrepStep();
		// Returns the base rule component when the index has no prep-step rule. Otherwise it
		// returns null.
		if (!prepStep.isPrepStepRuleExisted(rulesIndex)) {
			return prepStep.getBaseRuleComponent();
		}
		return null;
	}

	/**
	 * Method to get current agent version.
	 *
	 * @return agent version
	 */
	public static XMLParamComponent getAgentVersion() {
		// The type is always "software". Revision and name stay unset when la.jar cannot be read.
		XMLParamComponent component = new XMLParamComponent();
		component.setComponentType("software");
		InputStream in = null;
		JarInputStream jarStream = null;
		try {
			File fileLocation = new File(jarFilePath);

			in = new FileInputStream(fileLocation);
			jarStream = new JarInputStream(in);
			// Both values come from the main attributes of the la.jar manifest.
			component.setSoftwareRevision(jarStream.getManifest()
					.getMainAttributes().getValue("Implementation-Version"));
			component.setComponentName(jarStream.getManifest()
					.getMainAttributes().getValue("Implementation-Name"));
		} catch (FileNotFoundException e) {
			logger.error("Unable to find Laptop Agent JAR file : "
					+ e.getMessage());
		} catch (IOException e) {
			logger.error("Unable to find Laptop Agent JAR file : "
					+ e.getMessage());
		} finally {
			// Closing the jar stream also closes the file stream it wraps; the file stream is
			// closed on its own for when the jar stream could not be made.
			IOUtils.closeQuietly(jarStream);
			IOUtils.closeQuietly(in);
		}
		return component;

	}

	/**
	 * Method to check for agent updates.
	 * 
	 * @return false, if an agent update was offered but its file was not
	 *         downloaded
	 */
	@SuppressWarnings("unchecked")
	public static boolean checkAgentUpdate() {
		logger.debug("Agent Update Check");
		// Stays true unless an agent update is offered but its file is not in the cache.
		boolean agentUpdateChecked = true;
		XMLMessage agentUpdateRequest =  MessageGenerator.generatedRequest();
		String sessionID = MessageGenerator.createNewSession();
		boolean responseValidation = true;
		// Without a session nothing is sent, and the result is the same as when no update is
		// offered.
		if (sessionID == null) {
			return agentUpdateChecked;
		}
		agentUpdateRequest.setSessionGuid(sessionID);
		logMessageToMIM(agentUpdateRequest); 
		logger.debug("Agent Request: "
				+ EntityFactory.getMessageProcesser().marshallToString(
						agentUpdateRequest));
		IXMLMessage responseFromServer = (new MessageService())
				.storeMessage(agentUpdateRequest);		
		logger.debug("Agent Response: "
				+ EntityFactory.getMessageProcesser().marshallToString(
						(XMLMessage) responseFromServer));
		// A null response, a missing header, or a header type of "bad" (ignoring case) skips
		// notification handling. The session is still logged off and closed below.
		if ((null == responseFromServer)
				|| (null == responseFromServer.getHeaderResponse())
				|| responseFromServer.getHeaderResponse().getType()
						.equalsIgnoreCase("bad")) {
			responseValidation = false;
		}
		if (responseValidation) {
			List<XMLNotification> xmlGetNotifications = MessageValidator
					.getXMLNotificiation(responseFromServer);

			List<XMLNotification> xmlNotificationsList = responseFromServer
					.getHeaderResponse().getXmlNotification();	
		
			ArrayList<XMLParamComponent> allComponents = new ArrayList<XMLParamComponent>();
			// The inner loop runs once, for the first non-null notification. allComponents is
			// cleared at the start of each inner pass, so every audit message carries only that
			// notification's components.
			for (XMLNotification xmlNotification : xmlNotificationsList) {
	
				if (null != xmlNotification) {
					for (XMLNotification currentNotification : xmlGetNotifications) {
						allComponents.clear();
						
						if ((null != currentNotification)
								&& (null != currentNotification.getBody())
								&& (null != currentNotification.getBody()
										.getXMLParamSoftwareList())
								&& (currentNotification.getBody()
										.getXMLParamSoftwareList().size() > 0)) {
							
							allComponents.addAll(currentNotification
									.getBody().getXMLParamSoftwareList());
						}
	
						if (allComponents.size() > 0) {
							XMLParam param = new XMLParam();
							// Assign the Component so as to log the clientupgrade
							// signifying that the user has downloaded the software
	
							StringBuilder deviceURI = new StringBuilder();
							// Builds "{<administrative agent GUID>}/{ADMINISTRATIVE_AGENT}".
							deviceURI
									.append("{")
									.append(ComGUID
											.getGUID(ComGUID.ComGuidId.ADMINISTRATIVE_AGENT))
									.append("}")
									.append("/")
									.append("{")
									.append("ADMINISTRATIVE_AGENT")
									.append("}");
	
							param.setDeviceuri(deviceURI.toString());
							param.setLogType("clientupgrade");
							MessageService messageService = new MessageService();
							// The audit entry has log type "clientupgrade" and status
							// "downloaded", and is sent under the same session as the update
							// request.
							XMLMessage auditLogMessage = MessageGenerator.generateRequest("clientupgrade", null, deviceURI.toString(), null, allComponents, "downloaded");
							auditLogMessage.setSessionGuid(sessionID);
							messageService.storeMessage(auditLogMessage);
						}
					}
					break;
				}
			}
			logMessageToMIM((XMLMessage) responseFromServer);
		}
		
		// Log off and close run whether or not the response was valid, so the session opened above
		// is released before any agent stop.
		XMLMessage logMessage = MessageGenerator.logoffMessageRequest(agentUpdateRequest);
		XMLMessage closeMessage= MessageGenerator.closeSessionMessage(agentUpdateRequest);
		logMessage.setSessionGuid(sessionID);
		// The user name is looked up from the session before it is logged off.
		logMessage.getHeaderRequest().getXmlParam().setUsername(EntityFactory.getSession().getUser(sessionID));
		closeMessage.setSessionGuid(sessionID);
		// Only these three checked exceptions are caught. They are logged at debug level and the
		// update check goes on.
		try {
			 EntityFactory.getUserSessionMessage().getLogOffMessage(logMessage, true);	
			 EntityFactory.getUserSessionMessage().closeSessionResponseMessage(closeMessage);	
		} catch (NoSuchAlgorithmException e1) {
			logger.debug(e1.getMessage());
		} catch (UnsupportedEncodingException e1) {
			logger.debug(e1.getMessage());
		} catch (FileNotFoundException e1) {
			logger.debug(e1.getMessage());
		}		
		// Only the first software component of the first notification is treated as the agent
		// update.
		if (null != responseFromServer
				&& null != responseFromServer.getHeaderResponse()
				&& null != responseFromServer.getHeaderResponse()
						.getXmlNotification()
				&& null != responseFromServer.getHeaderResponse()
						.getXmlNotification().get(0)
				&& null != responseFromServer.getHeaderResponse()
						.getXmlNotification().get(0).getBody()
				&& null != responseFromServer.getHeaderResponse()
						.getXmlNotification().get(0).getBody()
						.getXMLParamSoftwareList()
				&& responseFromServer.getHeaderResponse().getXmlNotification()
						.get(0).getBody().getXMLParamSoftwareList().size() > 0) {

			XMLParamComponent agentComponent = responseFromServer
					.getHeaderResponse().getXmlNotification().get(0).getBody()
					.getXMLParamSoftwareList().get(0);
			
				String encryptedFilePath = new Caching().getCachedFilePath(
						agentComponent.getUri(), true);
				
				logger.debug("encryptedFilePath = " + encryptedFilePath);
				
				// A null cached path means the update file was not downloaded.
				boolean fileDownloaded = null == encryptedFilePath ? false : true;
				
				logger.debug("agentUpgradeFilePath: fileExist: "
						+ fileDownloaded);
				
				if (fileDownloaded) {
					logger.debug("checking session state");
					// Waits in steps of INTERVAL (100000 ms, 100 s) until no session is open, with
					// no upper limit. An interrupt ends the wait and the agent is not stopped.
					while (EntityFactory.getSession().anySessionOpen()) {
						try {
							Thread.sleep(INTERVAL);
						} catch (InterruptedException e) {
							logger.error("Unable to sleep");
							Thread.currentThread().interrupt();
							return agentUpdateChecked;
						}
					}
					// The agent is stopped only once the file is cached and every session has
					// closed.
					AgentLoaderFactory.getAgentLoader().stopAgent();
				} else {
					// This is the only place the result becomes false.
					agentUpdateChecked = false;
				}			
			}
		logger.debug("agentUpdateChecked = " + agentUpdateChecked);
		return agentUpdateChecked;
	}
		
	/**
	 * Method to process agent rules.
	 * 
	 * @param ruleComponent
	 *            the parameter object to process
	 */
	public static void processAgentRules(XMLParamComponent ruleComponent) {
		// Assign values
		logger.debug("assign component values");
		// Copies the rule file at the component's local path into the rules directory, encrypted
		// as "enc" plus its name, and records it in the encrypted rulesindex.xml.
		XMLParamComponent currentComponent = ruleComponent;
		// Create rules directory if it does not exist
		logger.debug("create rules directory if not exists");		
		// This must resolve to the same rules directory that getAgentRulesVersion reads.
		String rulesDir = Utility.getConfigProperties().getProperty("currentPath") + File.separator + "resource"
				+ File.separator + "rules";		
		logger.debug("rulesDir" + rulesDir);
		// Find index file depending on rules directory
		File rulesFileLocal = new File(currentComponent.getLocalPath());
		File rulesDirectory = new File(rulesDir);
		File rulesIndex = new File(rulesDir + File.separator
				+ "rulesindex.xml");

		// For example, a local path ending in "rules.xml" gives "<rulesDir>/encrules.xml".
		File rulesFile = new File(rulesDir + File.separator + "enc"
				+ rulesFileLocal.getName());

		try {
			// Process the respective rule file based on its type
			if (!rulesDirectory.exists()) {
				// mkdir creates only the last folder, so the resource folder must already exist.
				rulesDirectory.mkdir();
				// Rules Directory doesnot Exist So Create encrypt file,
				// rulesindex.
				// And Write to RulesDirectory
				FileUtils.writeStringToFile(rulesFile,
						CryptoFunctions.encrypt(FileUtils.readFileToString(rulesFileLocal)));
				
				XMLMessage indexFile = new XMLMessage();
				
				XMLMessageRequest indexFileContent = new XMLMessageRequest();
				XMLNotification xmlNotification = new XMLNotification();
				XMLNotificationBody xmlNotificationBody = new XMLNotificationBody();
				
				xmlNotification.setBody(xmlNotificationBody);
				indexFileContent.setXmlNotification(xmlNotification);
				indexFile.setHeaderRequest(indexFileContent);
				
				// The index stores the absolute path of the encrypted copy. This also changes the
				// caller's component object.
				currentComponent.setLocalPath(rulesFile.getAbsolutePath());
				List<XMLParamComponent> component = new ArrayList<XMLParamComponent>();
				component.add(currentComponent);
				
				xmlNotificationBody.setXMLParamSoftwareList(component);
				
				// A new index holds exactly this one component.
				FileUtils.writeStringToFile(rulesIndex,CryptoFunctions.encrypt(EntityFactory.getMessageProcesser().marshallToString(indexFile)));
				
			} else {
				// Rules Directory does Exists So Load xml file and check rules Xml
				// node.

				if (rulesIndex.exists()) {
					// First process the index and assign component
					XMLMessage rulesIndexXML = EntityFactory
							.getMessageProcesser().parseEncryptMessage(
									rulesIndex);

					if (rulesIndexXML == null
							|| rulesIndexXML.getHeaderRequest() == null
							|| rulesIndexXML.getHeaderRequest()
									.getXmlNotification() == null
							|| rulesIndexXML.getHeaderRequest()
									.getXmlNotification().getBody() == null
							|| rulesIndexXML.getHeaderRequest()
									.getXmlNotification().getBody()
									.getXMLParamSoftwareList() == null
							|| rulesIndexXML.getHeaderRequest()
									.getXmlNotification().getBody()
									.getXMLParamSoftwareList().size() <= 0) {
						// Index is unusable: rebuild the rules directory from scratch
						FileUtils.deleteDirectory(rulesDirectory);
						// The directory was just deleted, so the recursive call takes the create
						// branch and ends there. If the delete fails, the IOException is caught
						// below.
						AgentUpdate.processAgentRules(currentComponent);
						return;
					}
					List<XMLParamComponent> currentRules = rulesIndexXML
							.getHeaderRequest().getXmlNotification().getBody()
							.getXMLParamSoftwareList();
					List<XMLParamComponent> newRules = new ArrayList<XMLParamComponent>();

					for (XMLParamComponent currentRule : currentRules) {

						// Rules of other names stay; only an earlier version of this rule is
						// replaced.
						if (currentRule.getComponentName() == null
								|| !currentRule.getComponentName().equalsIgnoreCase(
										currentComponent.getComponentName())) {
							newRules.add(currentRule);
							continue;
						}
						
						// Delete Previous Rule File which maintains Business
						// rules and replace it with newer version.
						new File(currentRule.getLocalPath()).delete();
					}
					FileUtils.writeStringToFile(rulesFile,CryptoFunctions.encrypt(FileUtils.readFileToString(rulesFileLocal)));
					// As in a new index, the entry names the encrypted copy.
					currentComponent.setLocalPath(rulesFile.getAbsolutePath());
					newRules.add(currentComponent);

					// Write to Rules Index...
					rulesIndexXML.getHeaderRequest().getXmlNotification()
							.getBody().setXMLParamSoftwareList(newRules);
					// The whole index is encrypted again and overwritten.
					FileUtils.writeStringToFile(rulesIndex,
							CryptoFunctions.encrypt(EntityFactory
									.getMessageProcesser().marshallToString(
											rulesIndexXML)));
				} else {
					// A rules directory with no index is wiped and rebuilt through the create
					// branch.
					FileUtils.deleteDirectory(rulesDirectory);
					AgentUpdate.processAgentRules(currentComponent);
					return;
				}
			}
		} catch (IOException e) {
			// IO errors are logged, not rethrown. The directory and index may then be only partly
			// written.
			logger.error("IO Error: ",e);
		} 

		
	}
	
	/**
	 * Method to log messages to MIM.
	 *
	 * @param message the XMLMessage
	 */
	public static synchronized void logMessageToMIM(XMLMessage message) {
		
		// Runs only when AGENT.ENABLE.MIM is exactly "yes" (case-sensitive). MIM.CLASS.NAME is
		// resolved inside the com.dratelio.laptopagent.log package. A new instance is made on
		// every call and needs a public no-argument constructor. Any failure is logged and the
		// message is not passed on.
		if ("yes".equals(confProperties.get("AGENT.ENABLE.MIM")) ) { 
			IManInMiddle logservice = null;
			try {
				logservice = (IManInMiddle) Class
						.forName(
								"com.dratelio.laptopagent.log." + confProperties
										.getProperty("MIM.CLASS.NAME"))
						.newInstance();

			} catch (Exception e) {
				logger.error("MIM Class initialization error : " + e.getMessage() );
			}
			if (logservice != null) {
				logservice.loggingMessage(message);
			}
		}
		
		
	}
}
