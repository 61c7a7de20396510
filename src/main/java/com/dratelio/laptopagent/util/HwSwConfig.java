/*
 * Keeps per-device-type hardware, software, document and relationship component lists that arrive
 * from the server as a JSON array of encrypted XML documents, and mirrors each document as an
 * encrypted file under a resource folder. getHwSwConfig sends a request carrying the stored index
 * version. Unless the reply reads "Up to Date", it stores the new version, merges the documents
 * through parsingDeviceConfiguration, parsingComponents and updateComponentHash, and queues
 * uncached files through parsingDownloadURLS. getDeciveTypeConfig answers from the static map
 * filled by that merge, or, only while the server is disconnected, rebuilds a configuration from
 * the mirrored files.
 */
package com.dratelio.laptopagent.util;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.files.FileIO;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.utility.MessageGenerator;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.DeviceTypeConfig;
import com.dratelio.laptopagent.xml.XMLComponents;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The <code>HwSwConfig</code> class compares the existing Hardware and Software
 * configuration with the need of updated configuration file of Hardware and
 * Software configuration from the server if it has already not downloaded.
 *
 */
public class HwSwConfig
{

	/**
	 * Besides logging, this static logger is the lock in getHwSwConfig, so calls on different
	 * instances are serialized too.
	 */
	private static Logger logger = Utility.getLogger(HwSwConfig.class);

	/**
	 * Shared for the configuration request and for the per-device-type audit log messages.
	 */
	private static MessageService messageService = new MessageService();

	/**
	 * Resolved once at class load from the configured current path, as <current
	 * path>/resource/HwSwConfig.
	 */
	private final static String HW_SW_CONFIG = EntityFactory.getConfProperties().getCurrentPath() + File.separator + "resource" + File.separator + "HwSwConfig";

	/**
	 * Holds the encrypted index version last received from the server.
	 */
	private final static String VERSION_FILE = HW_SW_CONFIG + File.separator + "version";

	/**
	 * Static and null until parsingDeviceConfiguration first assigns it; from then on
	 * getDeciveTypeConfig answers only from this map.
	 */
	private static HashMap<String, DeviceTypeConfig> deviceTypeConfs;

	/**
	 * Shared cache used to decide whether a component's file still needs downloading.
	 */
	private static Caching cache = new Caching();

	/**
	 * Method reads configuration files of Hardware and Software into memory
	 * 
	 * @return hardware and software configuration
	 */
	public final DeviceTypeConfig getDeciveTypeConfig(String deviceType)
	{
		// Once the map is loaded, an unknown device type yields null rather than a fallback to the
		// files.
		if (deviceTypeConfs != null)
		{
			return deviceTypeConfs.get(deviceType);
		}

		// Reading the mirrored files happens only when the server is disconnected; otherwise an
		// unloaded map yields null at the end.
		if (AgentStatus.getServerStatus().equalsIgnoreCase(AgentStatus.Server.disconnected.toString())) {

			// These names match the suffix after the last underscore of the JSON keys handled in
			// parsingDeviceConfiguration, so the key "<type>_config" is read back from
			// <type>/config.
			String configFile = HW_SW_CONFIG + File.separator + deviceType + File.separator + "config";
			String hwFile = HW_SW_CONFIG + File.separator + deviceType + File.separator + "hardware";
			String swFile = HW_SW_CONFIG + File.separator + deviceType + File.separator + "software";
			Scanner fileScanner = null;
			String result = null;
			XMLComponents swCom = null;
			DeviceTypeConfig dtc = new DeviceTypeConfig();

			try
			{
				// A missing file is logged and leaves the matching list unset; the other two files
				// are still tried.
				fileScanner = new Scanner(new File(configFile));
			}
			catch (FileNotFoundException e)
			{
				logger.info("HwSwConfig-config file is missing.");
			}

			if (fileScanner != null)
			{
				if (fileScanner.hasNext())
				{
					// The "\\Z" delimiter makes the scanner return the whole file as one token,
					// which was stored encrypted and is decrypted before unmarshalling.
					result = CryptoFunctions.decrypt(fileScanner.useDelimiter("\\Z").next());
					XMLComponents configCom = parseMessage(new ByteArrayInputStream(result.getBytes()));
					if (configCom != null)
					{
						// Components from the config file become the hardware-software
						// relationship list.
						dtc.setHwswRelationship(configCom.getXMLParamSoftwareList());
					}
				}
				fileScanner.close();
			}

			// Reset so that a failed open of the next file is seen as null rather than as the
			// already closed scanner.
			fileScanner = null;

			try
			{
				fileScanner = new Scanner(new File(hwFile));
			}
			catch (FileNotFoundException e)
			{
				logger.info("HwSwConfig-hardware file is missing.");
			}

			if (fileScanner != null)
			{
				if (fileScanner.hasNext())
				{
					result = CryptoFunctions.decrypt(fileScanner.useDelimiter("\\Z").next());
					XMLComponents hwCom = parseMessage(new ByteArrayInputStream(result.getBytes()));
					if (hwCom != null)
					{
						dtc.setHardwares(hwCom.getXMLParamSoftwareList());
					}
				}
				fileScanner.close();
			}

			fileScanner = null;

			try
			{
				fileScanner = new Scanner(new File(swFile));
			}
			catch (FileNotFoundException e)
			{
				logger.info("HwSwConfig-software file is missing.");
			}

			if (fileScanner != null)
			{
				if (fileScanner.hasNext())
				{
					result = CryptoFunctions.decrypt(fileScanner.useDelimiter("\\Z").next());
					swCom = parseMessage(new ByteArrayInputStream(result.getBytes()));

					if (swCom != null)
					{
						dtc.setSoftwares(swCom.getXMLParamSoftwareList());
					}
				}
				fileScanner.close();
			}

			// The result is never null here, even if all three files are missing, and it is not
			// stored in the static map.
			return dtc;
		}

		// Reached when the map is still unloaded and the server is not disconnected.
		return null;
	}

	/**
	 * Method reads the version of Hardware and Software configuration.
	 * 
	 * @return the version
	 */
	private String getIndexVersion()
	{
		// Reads the file written by writeIndexVersion.
		return FileIO.readEncryptedFile(VERSION_FILE);
	}

	/**
	 * Method writes the version into a file.
	 * 
	 * @param version
	 *            Version of Hardware and Software configuration
	 */
	private void writeIndexVersion(final String version)
	{
		// Stored encrypted so that the read through FileIO.readEncryptedFile in getIndexVersion
		// gets it back.
		FileIO.writeFile(CryptoFunctions.encrypt(version), VERSION_FILE);
	}

	/**
	 * Method retrieve the hardware and software configuration from server
	 * 
	 * @param hwSwDownloading
	 *            Downloading threads status of current session 
	 */
	public final void getHwSwConfig(boolean hwSwDownloading)
	{
		synchronized (logger)
		{
			HashMap<String, ArrayList<XMLParamComponent>> downloadRequiredComponents = new HashMap<String, ArrayList<XMLParamComponent>>();
			// When downloads are already running for this session, the call does nothing.
			if(!hwSwDownloading)
			{
				try
				{
					logger.info("Missing Software Downloading: processing Hardware and Software configuration ...");

					ArrayList<XMLParamComponent> componentArray = EntityFactory.getUserCriteria().getUserSupportedDeviceTypes();

					// Proceeds only if the first supported device type exists and has a component
					// name; later entries are not checked here.
					if(componentArray !=null && componentArray.size()>0 && componentArray.get(0)!=null &&componentArray.get(0).getComponentName()!=null)
					{			
						// Marks the agent as initializing; the finally block sets it back to
						// release if an early return or an exception leaves it in that state.
						AgentStatus.setAgentStatus(AgentStatus.Agent.initializing);
						// Create new session for current configuration file
						String sessionID = MessageGenerator.createNewSession();

						// Returning here skips the release below, so the finally block does the
						// reset.
						if (sessionID == null)
						{
							logger.error("Missing Software Downloading: cannot create session.");
							return;

						}

						// Generate HW_SW_Configuration file Request message
						XMLMessage hwswConfig = MessageGenerator.generatedRequest(sessionID, ComGUID.getGUID(ComGUID.ComGuidId.ADMINISTRATIVE_AGENT),
								ComGUID.ComGuidId.HW_SW_CONFIG, componentArray, null, "postnotification");

						// Sending the stored version lets the server answer "Up to Date"; a null
						// or empty version sends the request without it.
						String version = getIndexVersion();

						// Check and set version number of HW_SW_Configuration
						// into the request
						if (version != null && !"".equals(version))
						{
							XMLParam xmlParam = new XMLParam();
							xmlParam.setIndexVersion(version);
							hwswConfig.getHeaderRequest().setXmlParam(xmlParam);
						}

						// Send HW_SW_Configuration file request
						XMLMessage response = (XMLMessage) messageService.storeMessage(hwswConfig);
						String cdata = null;
						// The embargo list is updated only when the reply carries a reason.
						if (response != null && response.getHeaderResponse() != null && response.getHeaderResponse().getParams() != null
								&& response.getHeaderResponse().getParams().getReason() != null)
						{

							// Stripping the CDATA markers leaves either the literal "Up to Date"
							// or the JSON array text parsed below.
							cdata = response.getHeaderResponse().getParams().getReason().replaceAll("<!\\[CDATA\\[", "").replaceAll("]]>", "");
							//Set Device Embargo list			
							EntityFactory.getDeviceEmbargo().setDeviceEmbargoList(response.getHeaderResponse().getParams().getCountry());
							//Write a file with Embargo list
							EntityFactory.getDeviceEmbargo().writeDeviceEmbargoList();
							// Any other reason text is treated as a new configuration.
							if (!"Up to Date".equals(cdata))
							{
								// Create new directory for current
								// configuration
								if (!new File(HW_SW_CONFIG).exists())
								{
									// mkdir creates only the last level, so the resource folder
									// must already exist for this to succeed.
									new File(HW_SW_CONFIG).mkdir();
								}

								// Store version number of current
								// configuration
								String indexVersion = response.getHeaderResponse().getParams().getIndexVersion();
								// The version is written before the JSON is parsed, so a
								// JSONException below still leaves the new version stored.
								if (indexVersion != null && !"".equals(indexVersion))
								{
									writeIndexVersion(indexVersion);
								}

								// Processing of HW_SW_Configuration file
								JSONArray deviceTypeConfigs = new JSONArray(cdata);
								// Yields one entry per valid device type, holding the software and
								// document components whose files are not cached.
								downloadRequiredComponents = parsingDeviceConfiguration(deviceTypeConfigs, sessionID);
								
								// Only queues downloads and sends audit logs when at least one
								// device type appears in the map.
								if (downloadRequiredComponents.size() > 0)
								{

									parsingDownloadURLS(downloadRequiredComponents, sessionID);

								}
							}
						}
						// Runs whether or not the configuration changed, so the download threads
						// start in both cases.
						AgentStatus.setAgentStatus(AgentStatus.Agent.release);
						// start the downloading threads
						EntityFactory.getDownloadManager().startDownload(true);
						//Log off and close session messages of Hardware and Software configuration requests
						XMLMessage logMessage = MessageGenerator.logoffMessageRequest(hwswConfig);
						// Both messages are derived from the original request and then bound to
						// the session created above.
						XMLMessage closeMessage = MessageGenerator.closeSessionMessage(hwswConfig);
						
						logMessage.setSessionGuid(sessionID);										
						// The username for the log-off comes from the session store by session ID.
						logMessage.getHeaderRequest().getXmlParam().setUsername(EntityFactory.getSession().getUser(sessionID));
						closeMessage.setSessionGuid(sessionID);
					
						EntityFactory.getUserSessionMessage().getLogOffMessage(logMessage, true);
						EntityFactory.getUserSessionMessage().closeSessionResponseMessage(closeMessage);
					}
					else 
					{
						logger.debug("no software packages of device types to downloading!");
					}


				}
				catch (JSONException e)
				{
					// Malformed JSON is logged at debug level only; the finally block still resets
					// the agent status.
					logger.debug(e.getMessage());
				}
				catch (IOException e)
				{
					logger.error(e.getMessage());
				}
				catch (NoSuchAlgorithmException e)
				{
					logger.error(e.getMessage());
				}
				finally
				{
					// Compares the status string, so it resets only a status that is still
					// initializing.
					if (AgentStatus.getAgentStatus().equals(AgentStatus.Agent.initializing.toString()))
					{
						AgentStatus.setAgentStatus(AgentStatus.Agent.release);
					}
				}
			}
		}
	}

	/**
	 * Method to evaluate the xml file of device type, software, hardware and
	 * download configuration
	 * 
	 * @param deviceTypeConfigs
	 *            collection of configuration file
	 * @param sessionID
	 *            current session id of server
	 */
	
	protected final HashMap<String, ArrayList<XMLParamComponent>> parsingDeviceConfiguration(JSONArray deviceTypeConfigs, String sessionID)
	{
		// Each array element is a JSON object whose keys have the form "<deviceType>_<fileName>"
		// and whose values are encrypted XML strings.
		Integer noDeviceConfig = deviceTypeConfigs.length();
		DeviceTypeConfig deviceTypeConfiguration;
		// Replaces the static map with the current configuration held by the device type
		// components; later puts and removes act on that map.
		deviceTypeConfs = EntityFactory.getDeviceTypeComponents().getCurrentDeviceTypeConfiguration();
		HashMap<String, ArrayList<XMLParamComponent>> downloadRequiredComponents = new HashMap<String, ArrayList<XMLParamComponent>>();
		for (int count = 0; count < noDeviceConfig; count++)
		{
			try
			{
				JSONObject deviceTypeConfig = deviceTypeConfigs.getJSONObject(count);
				Iterator<?> keys = deviceTypeConfig.keys();
				deviceTypeConfiguration = null;
				while (keys.hasNext())
				{
					String deviceType = null;
					String key = (String) keys.next();
					// Splits at the last underscore: the key "Scanner_Model_software" gives device
					// type "Scanner_Model" and file name "software".
					deviceType = key.substring(0, key.lastIndexOf("_"));
					File deviceDir = new File(HW_SW_CONFIG + File.separator + deviceType);
					File configFile = new File(deviceDir, key.substring(key.lastIndexOf("_") + 1));
					// Compares canonical paths, so a key whose type or file name would resolve
					// outside the device folder, for example one containing "..", is logged and
					// skipped.
					if (!isWithinFolder(new File(HW_SW_CONFIG), deviceDir) || !isWithinFolder(deviceDir, configFile))
					{
						logger.error("HwSwConfig-invalid configuration entry: " + key);
						continue;
					}
					// Every accepted device type gets a list, even an empty one, because
					// parsingComponents adds to this entry without checking for it.
					if (!downloadRequiredComponents.containsKey(deviceType))
					{
						downloadRequiredComponents.put(deviceType, new ArrayList<XMLParamComponent>());
					}

					if (!new File(HW_SW_CONFIG + File.separator + deviceType).exists())
					{
						new File(HW_SW_CONFIG + File.separator + deviceType).mkdirs();
					}

					// Reusing the existing configuration lets successive documents for one type
					// accumulate into it.
					if (!deviceTypeConfs.containsKey(deviceType))
					{
						deviceTypeConfiguration = new DeviceTypeConfig();
						deviceTypeConfiguration.setDeviceType(deviceType);
					}
					else
					{
						deviceTypeConfiguration = deviceTypeConfs.get(deviceType);

					}

					String data = (String) deviceTypeConfig.get(key);
					// The decrypted text is used only for parsing; the original encrypted string
					// is what gets written to disk.
					XMLComponents components = parseMessage(new ByteArrayInputStream(CryptoFunctions.decrypt(data).getBytes()));

					// A document that fails to unmarshal is neither merged nor written.
					if (components != null)
					{
						deviceTypeConfiguration = parsingComponents(deviceTypeConfiguration, components, deviceType, downloadRequiredComponents);

						// Written still encrypted, which is why getDeciveTypeConfig decrypts on
						// reading.
						FileUtils.writeStringToFile(configFile, data);

						if (deviceTypeConfs.containsKey(deviceType))
						{
							deviceTypeConfs.remove(deviceType);
						}
						// Together with the remove above, this replaces the stored configuration
						// for the device type.
						deviceTypeConfs.put(deviceType, deviceTypeConfiguration);
					}
				}

			}
			catch (JSONException e)
			{
				// The try wraps the whole key loop, so an error abandons the remaining keys of
				// this object but continues with the next array element.
				logger.debug(e.getMessage());
			}
			catch (IOException e)
			{
				logger.debug(e.getMessage());
			}
		}
		return downloadRequiredComponents;
	}

	/**
	 * Checks whether a file lies inside the given folder.
	 * 
	 * @param folder
	 *            the enclosing folder
	 * @param file
	 *            the file to check
	 * @return true if the file is located below the folder
	 * @throws IOException
	 *             if a canonical path cannot be determined
	 */
	private static boolean isWithinFolder(File folder, File file) throws IOException
	{
		// Canonical paths resolve ".." and links before the prefix test.
		String base = folder.getCanonicalPath();
		// The trailing separator stops a sibling such as "HwSwConfigOld" from matching
		// "HwSwConfig" and means the folder itself does not count as inside it.
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Method to process the downloading URLS
	 * 
	 * @param downloadRequiredComponents
	 *            Components to download, per device type
	 * @param sessionID
	 *            Current session ID
	 */
	
	protected final void parsingDownloadURLS(HashMap<String, ArrayList<XMLParamComponent>> downloadRequiredComponents, String sessionID)
	{
		XMLMessage auditLogMessage;
		// Each device type is handled separately and gets its own audit log message.
		Set<String> downloadRequiredDeviceTypes = downloadRequiredComponents.keySet();

		for (String newdeviceType : downloadRequiredDeviceTypes)
		{
			ArrayList<XMLParamComponent> auditLogMessages = new ArrayList<XMLParamComponent>();
			for (XMLParamComponent downloadComponent : downloadRequiredComponents.get(newdeviceType))
			{
				String uri = downloadComponent.getUri();
				try
				{
					// The encoded URI is used only for the cache lookup; if encoding fails, the
					// raw URI is looked up instead.
					uri = URIUtil.encodeQuery(uri);
				}
				catch (URIException e1)
				{
					logger.debug(e1.getMessage());
				}
				// Components cached since parsingComponents checked them are skipped here.
				if (cache.getCachedFilePath(uri, false) == null)
				{
					// The raw, unencoded URI is queued; the size is parsed as a double and
					// truncated, so "1048576.0" becomes 1048576.
					EntityFactory.getDownloadManager().addDownload(downloadComponent.getUri(), 
							(long) Double.parseDouble(downloadComponent.getFilesize()),
							downloadComponent.getMd5(), downloadComponent.getExpiration(), downloadComponent.getStatus(), null, newdeviceType);
					auditLogMessages.add(downloadComponent);
				}
			}
			// No audit message is sent for a device type when nothing was queued.
			if (auditLogMessages.size() > 0)
			{
				XMLParam param = new XMLParam();
				// The device URI is the GUID for the device type's name wrapped in braces and
				// followed by "/{}".
				String deviceURI = "{" + ComGUID.getGUID(ComGUID.ComGuidId.getGuidName(newdeviceType)) + "}/{}";
				param.setDeviceuri(deviceURI);
				param.setLogType("SoftwareDownloadAudit");
				auditLogMessage = MessageGenerator.generatedRequest(sessionID, newdeviceType, ComGUID.ComGuidId.ADMINISTRATIVE_AGENT, auditLogMessages, param, "AuditLog");
				messageService.storeMessage(auditLogMessage);
			}
		}
	}
	
	/**
	 * Method to read individual components from the main file.
	 * 
	 * @param currentConfig
	 *            An existing configuration before updating.
	 * @param components
	 *            Hardware and software configuration object
	 * @return Hardware and software configuration object
	 */
	protected final DeviceTypeConfig parsingComponents(DeviceTypeConfig currentConfig, XMLComponents components, String deviceType, HashMap<String, ArrayList<XMLParamComponent>> downloadRequiredComponents)
	{
		DeviceTypeConfig deviceTypeConfiguration = currentConfig;
		// A document with no component list leaves the configuration unchanged.
		if (components.getXMLParamSoftwareList() != null)
		{
			for (XMLParamComponent component : components.getXMLParamSoftwareList())
			{
				String uri = component.getUri();
				try
				{
					// A null URI is left as is, and the cache lookup below gets null.
					if (uri != null)
					{
						uri = URIUtil.encodeQuery(uri);
					}
				}
				catch (URIException e)
				{
					logger.debug(e.getMessage());
				}
				// Type names match case-insensitively; a component with a null or unrecognised
				// type is ignored.
				if (component.getComponentType() != null)
				{
					if (component.getComponentType().equalsIgnoreCase("software"))
					{
						// Only software and document components are checked against the cache and
						// may be added to the download list.
						if (cache.getCachedFilePath(uri, false) == null)
						{
							// Relies on the list that parsingDeviceConfiguration created for this
							// device type.
							downloadRequiredComponents.get(deviceType).add(component);
						}
						deviceTypeConfiguration.setSoftwares(updateComponentHash(component, deviceTypeConfiguration.getSoftwares()));
					}
					else if (component.getComponentType().equalsIgnoreCase("document"))
					{
						if (cache.getCachedFilePath(uri, false) == null)
						{
							downloadRequiredComponents.get(deviceType).add(component);
						}
						deviceTypeConfiguration.setDocuments(updateComponentHash(component, deviceTypeConfiguration.getDocuments()));
					}
					else if (component.getComponentType().equalsIgnoreCase("hardware"))
					{
						// Hardware and both relationship kinds are only merged into the
						// configuration, never queued for download.
						deviceTypeConfiguration.setHardwares(updateComponentHash(component, deviceTypeConfiguration.getHardwares()));
					}
					else if (component.getComponentType().equalsIgnoreCase("relationship"))
					{
						deviceTypeConfiguration.setHwswRelationship(updateComponentHash(component, deviceTypeConfiguration.getHwswRelationship()));
					}
					else if (component.getComponentType().equalsIgnoreCase("docRelationship"))
					{
						deviceTypeConfiguration.setDocRelationship(updateComponentHash(component, deviceTypeConfiguration.getDocRelationship()));
					}
				}
			}
		}
		return deviceTypeConfiguration;
	}

	/**
	 * This method parses a components XML message.
	 * 
	 * @param ioStream
	 *            stream of the XML message.
	 * @return a XMLComponents object, or null if parsing failed.
	 */
	public final XMLComponents parseMessage(ByteArrayInputStream ioStream)
	{
		XMLComponents xmlMessage = null;
		try
		{
			// A new JAXB context is built on every call.
			final JAXBContext context = JAXBContext.newInstance(XMLComponents.class);
			final Unmarshaller um = context.createUnmarshaller();
			xmlMessage = (XMLComponents) um.unmarshal(ioStream);
		}
		catch (JAXBException e)
		{
			// On failure the error is logged and null is returned, and every caller checks for
			// null.
			logger.error("Error in message parsing : " + e.getMessage());

		}
		return xmlMessage;
	}

	/**
	 * Method to add or replace an individual component in a component list.
	 * 
	 * @param component
	 *            Individual component.
	 * @param currentComponents
	 *            Current list of components.
	 * @return Component list updated with the new component.
	 */
	public final List<XMLParamComponent> updateComponentHash(XMLParamComponent component, List<XMLParamComponent> currentComponents)
	{

		boolean found = false;
		// A fresh list is always built and returned, leaving currentComponents unchanged.
		ArrayList<XMLParamComponent> componentList = new ArrayList<XMLParamComponent>();
		if (component == null)
		{
			// The caller's setter then receives null.
			return null;
		}
		if (currentComponents == null)
		{
			// With no existing list, the result holds only the new component.
			componentList.add(component);
			return componentList;
		}

		// A component with a name is identified by name, part number and software revision; one
		// without a name is identified by its hash.
		if (component.getComponentName() != null)
		{
			for (XMLParamComponent presentComponent : currentComponents)
			{
				// A match is replaced in place and order is kept: with [A1, B1] and a new A having
				// the same name, part number and revision, the result is [A2, B1]; with a
				// different revision it is [A1, B1, A'].
				if (component.getComponentName().equals(presentComponent.getComponentName())
						&& presentComponent.getPartNumber().equals(component.getPartNumber())
						&& presentComponent.getSoftwareRevision().equals(component.getSoftwareRevision()))
				{
					found = true;
					componentList.add(component);
				}
				else
				{
					componentList.add(presentComponent);
				}
			}

			if (found)
			{
				return componentList;
			}
			else
			{
				// With no match, the new component is appended after all existing ones.
				componentList.add(component);
				return componentList;
			}
		}
		else if (component.getHash() != null)
		{
			for (XMLParamComponent presentComponent : currentComponents)
			{
				// Every entry with an equal hash is replaced by the new component.
				if (component.getHash().equals(presentComponent.getHash()))
				{
					found = true;
					componentList.add(component);
				}
				else
				{
					componentList.add(presentComponent);
				}
			}
			if (found)
			{
				return componentList;
			}
			else
			{
				componentList.add(component);
				return componentList;
			}
		}
		else
		{
			return componentList;
		}

	}

}
