package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.files.FileIO;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.tradeembargo.Countries;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Class responsible for checking if the laptop/device is bound to embargo policy 
 */
public class DeviceEmbargo {
	/**
	 * Device embargo list.
	 */
	private static String deviceEmbargoList = null;

	/**
	 * Logger
	 */
	private static final Logger LOGGER = Utility.getLogger(DeviceEmbargo.class);
	
	/**
	 * JAXB Context to unmarshal the trade embargo country list.
	 */
	private static JAXBContext embargoListContext;
	
	/**
	* Configuration properties.
	*/
	private static Properties properties = Utility.getConfigProperties();
	
	/**
	 * TRADE_EMBARGO_RULE_BASE_VERSION 
	 */
	private static final String TRADE_EMBARGO_RULE_BASE_VERSION = "1";
	/**
	 * TRADE_EMBARGO_PART_NUMBER
	 */
	private static final String TRADE_EMBARGO_PART_NUMBER = "0";
	/**
	 * TRADE_EMBARGO_COMPONENT_NAME
	 */
	private static final String TRADE_EMBARGO_COMPONENT_NAME = "Trade embargo countries";
	/**
	 * TRADE_EMBARGO_COMPONENT_TYPE
	 */
	private static final String TRADE_EMBARGO_COMPONENT_TYPE = "business rules";
	
	/**
	 * embargoCountrySet
	 */
	private Set<Countries.Country> embargoCountrySet;

	static {
		try {
			// The context is built once and shared; if creation fails it stays null and every
			// later unmarshal attempt fails.
			embargoListContext = JAXBContext.newInstance(Countries.class);
		} catch (JAXBException e) {
			LOGGER.error("Error in getting JAXB context : ", e);
		}
	}

	/**
	 * Returns the device embargo list.
	 * 
	 * @return the device embargo list
	 */
	public final String getDeviceEmbargoList() {
		return deviceEmbargoList;
	}

	/**
	 * Sets the device embargo list.
	 * 
	 * @param deviceEmbargo the device embargo list
	 */
	public final void setDeviceEmbargoList(final String deviceEmbargo) {
		// The field is static, so this value is seen by every instance, including the one returned
		// by EntityFactory.
		deviceEmbargoList = deviceEmbargo;
		LOGGER.debug("Device Country Embargo List " + deviceEmbargoList);
	}

	/**
	 * Checks the allowed country code is not blocked to use this device
	 * 
	 * @param deviceSerialNumber
	 * @param deviceType
	 * @return false if the device's country is in the embargo list, true otherwise
	 */
	public final boolean checkCountryCodeViolation(final String deviceSerialNumber, final String deviceType) {
		String deviceInfoCountry = null;
		XMLDevice device = UtilityFunctions.getDeviceInfo(
				properties.getProperty("currentPath")
						+ properties.getProperty("DEVICE_INFO"), deviceType,
				deviceSerialNumber);
		if (device != null) {
			deviceInfoCountry = device.getCountry();
		}
		// A match is a substring search in the stored list string, not a comparison of separate
		// codes.
		if ((deviceEmbargoList != null) && !deviceEmbargoList.isEmpty()
				&& (deviceInfoCountry != null)
				&& EntityFactory.getDeviceEmbargo().getDeviceEmbargoList().indexOf(deviceInfoCountry) != -1) {

			// The result is false when the device's country is listed and true otherwise,
			// including when the list or the country is missing.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Writes device Embargo list to a local file
	 */
	public final void writeDeviceEmbargoList() {
		if (getDeviceEmbargoList() != null) {
			String deviceEmbargoDir = Utility.getConfigProperties().getProperty("currentPath")
					+ File.separator + "resource" + File.separator + "DeviceEmbargo";
			File embargoFile = new File(deviceEmbargoDir + File.separator + "deviceEmbargo.dat");
			if (!new File(deviceEmbargoDir).exists()) {
				new File(deviceEmbargoDir).mkdir();
			}
			
			
			if(embargoFile.exists()){
				embargoFile.delete();
			}
			try {
				FileOutputStream saveDeviceEmbargo = new FileOutputStream(embargoFile);
				ObjectOutputStream saveDeviceEmbargoObj = new ObjectOutputStream(saveDeviceEmbargo);
				// The list is written as a serialized Java String, so restoring must use
				// ObjectInputStream and cast the result to String.
				saveDeviceEmbargoObj.writeObject(getDeviceEmbargoList());
				saveDeviceEmbargoObj.close();
			} catch (FileNotFoundException e) {
				LOGGER.error(e.getMessage());
			} catch (IOException e) {
				LOGGER.error(e.getMessage());
			}
		}
	}

	/**
	 * Restores the DeviceEmbargo List from the local file when the server is disconnected
	 */
	public final void restoreDeviceEmbargoListFromFile() {
		// A restore only happens while the server status is disconnected; otherwise the current
		// list is kept.
		if (AgentStatus.getServerStatus().equals(AgentStatus.Server.disconnected.toString())) {
			String deviceEmbargo = Utility.getConfigProperties().getProperty("currentPath")
			+ File.separator + "resource" + File.separator + "DeviceEmbargo";
			File embargoFile = new File(deviceEmbargo + File.separator + "deviceEmbargo.dat");
			// A missing file leaves the current list unchanged.
			if(!embargoFile.exists()){
				LOGGER.debug("Device Embargo configuration is not available");
				return;
			}
			FileInputStream saveNamedConfig = null;
			try {
				saveNamedConfig = new FileInputStream(embargoFile);
				ObjectInputStream saveDeviceEmbargoObj = new ObjectInputStream(saveNamedConfig);
				setDeviceEmbargoList((String) saveDeviceEmbargoObj.readObject());
				LOGGER.debug(" Device Embargo list restored " + getDeviceEmbargoList());
			} catch (FileNotFoundException e) {
				LOGGER.error(e.getMessage());
			} catch (IOException e) {
				LOGGER.error(e.getMessage());
			} catch (ClassNotFoundException e) {
				LOGGER.error(e.getMessage());
			} finally {
				if (saveNamedConfig != null) {
					try {
						saveNamedConfig.close();
					} catch (IOException e) {
						LOGGER.error(e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Read trade embargo country list from business rule file. If the index file or 
	 * business rule is not existed, return null.
	 * @param bizRuleIndexPath 
	 * 			The encrypted biz_ruleIndex.xml file path.
	 * 
	 * @return Trade embargo country list set, null if the trade embargo country rule is not existed.
	 */
	public Set<Countries.Country> loadCountryListFile(final String bizRuleIndexPath){
		

		File rulesIndex = new File(bizRuleIndexPath);
		if(!rulesIndex.exists()){
			LOGGER.debug("The business rule index file is not found.");
			return null;
		}
		
		XMLMessage rulesIndexXML = EntityFactory.getMessageProcesser()
				.parseEncryptMessage(rulesIndex);
		if(rulesIndexXML == null || rulesIndexXML.getHeaderRequest() == null 
					|| rulesIndexXML.getHeaderRequest().getXmlNotification() == null){
			// An unreadable index returns the set from an earlier load, which may be null, while
			// the other failure paths return null.
			return embargoCountrySet;
		}
		XMLNotification xmlNotification = rulesIndexXML.getHeaderRequest().getXmlNotification();			
		List<XMLParamComponent> currentRules = xmlNotification.getXMLParamSoftwareList();
		if(currentRules == null){
			LOGGER.debug("The business rule of trade embargo countries is not found.");
			return null;
		}
		XMLParamComponent latestTradeEmbargoRule = null;
		for(XMLParamComponent currentRule : currentRules){
			if(TRADE_EMBARGO_COMPONENT_TYPE.equalsIgnoreCase(currentRule.getComponentType()) 
					&& TRADE_EMBARGO_COMPONENT_NAME.equalsIgnoreCase(currentRule.getComponentName())){
				
				// Among matching rules the highest revision is kept; on equal revisions the
				// earlier rule stays.
				if(latestTradeEmbargoRule == null){
					latestTradeEmbargoRule = currentRule;
				}else{
					String latestVersion = latestTradeEmbargoRule.getSoftwareRevision();
					String newVersion = currentRule.getSoftwareRevision();
					try{
						String newerVersion = getNewerVersion(latestVersion, newVersion);
						if(newerVersion.equals(newVersion)){
							latestTradeEmbargoRule = currentRule;
						}
					}catch (NumberFormatException nfe) {
						
						LOGGER.warn("The business rule trade embargo countries's revision is not comparable.");
						
						// A revision that does not parse as a number ends the search, and the rule
						// chosen so far is still loaded.
						break;
					}
				}
			}
		}
		if(latestTradeEmbargoRule != null){
			LOGGER.debug("The latest embargo list rule revision is " + latestTradeEmbargoRule.getSoftwareRevision());
			
			String ruleFilePath = latestTradeEmbargoRule.getLocalPath();
			LOGGER.debug("The latest embargo list rule path is " + ruleFilePath);
			
			try{
				// A JAXB failure is only logged, and the previously loaded set is returned.
				embargoCountrySet = unmarshalCountryList(FileIO.readEncryptedFile(ruleFilePath));
				LOGGER.debug("Unmarshal trade embargo country list successfully.");
			}catch (JAXBException jaxb) {
				LOGGER.error("Failed to unmarshal " + ruleFilePath,jaxb);
			}
		}
		return embargoCountrySet;
	}
	
	/**
	 * Returns the newer of two numeric versions.
	 * @param version1 first version
	 * @param version2 second version
	 * @return version1 if it is not lower than version2, version2 otherwise
	 */
	private String getNewerVersion(final String version1, final String version2){
		// Revisions compare as decimals, so "1.10" parses to 1.1 and ranks below "1.9"; a null or
		// non-numeric value throws NumberFormatException.
		Double v1 = Double.parseDouble(version1);
		Double v2 = Double.parseDouble(version2);
		if(v1 >= v2){
			return version1;
		}else{
			return version2;
		}
	}
	
	/**
	 * Parser trade embargo country list.
	 * 
	 * @param embargoListString Country list xml content.
	 * @return country Set, empty if the xml contains no country.
	 * @throws JAXBException  If encounter JAXB parsing exception.
	 */
	protected Set<Countries.Country> unmarshalCountryList(final String embargoListString) throws JAXBException {
		// A document with no countries gives an empty set, never null.
		Set<Countries.Country> countrySet = new HashSet<Countries.Country>();
		Unmarshaller marshaller = embargoListContext.createUnmarshaller();
		
		// parse without DTDs and external entities
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Countries countryList;
		try {
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(embargoListString.getBytes()));
			countryList = (Countries) marshaller.unmarshal(reader);
		} catch (XMLStreamException e) {
			// Stream errors are wrapped so callers handle a single exception type.
			throw new JAXBException(e.getMessage(), e);
		}
		if(countryList != null && countryList.getCountry() != null){
			for(Countries.Country country : countryList.getCountry()){
				countrySet.add(country);
			}
		}
		
		return countrySet;
	}
	
	/**
	 * Check if a country is embargoed.
	 * 
	 * @param country Country to check.
	 * @param countrySet Country list set.
	 * 
	 * @return True if the parameter country is existed in parameter country set, false 
	 *  otherwise.
	 */
	public boolean isEmbargoed(final String country, final Set<Countries.Country> countrySet){
		
		// The lookup uses a probe holding only the name, so a match depends on how Country defines
		// equality.
		Countries.Country countryObj = new Countries.Country();
		countryObj.setName(country);
		if(countrySet.contains(countryObj)){
			
			LOGGER.debug("The country " + country + " is in the trade embargo list.");
			
			return true;
		}else{
			
			LOGGER.debug("The Country " + country + " is not in the trade embargo list.");
			
			return false;
		}
	}
	
	/**
	 * Check if a country is embargoed.
	 * 
	 * @param country Country to check.
	 * 
	 * @return True if the current country list file contains the input country,
	 * false otherwise.
	 */
	public boolean isEmbargoed(final String country){
		
		// Before any country set is loaded, every country counts as not embargoed.
		return embargoCountrySet != null ? isEmbargoed(country, embargoCountrySet) : false;
		
	}
	
	/**
	 * Check if the rules index contains trade embargo rule.
	 * 
	 * @param rulesIndex Rules index file.
	 * 
	 * @return True if the trade embargo rule is existed, false for others.
	 */
	public boolean isTradeEmbargoRuleExisted(final File rulesIndex){
		if(rulesIndex == null || !rulesIndex.exists()){
			
			LOGGER.debug("The business rule of trade embargo countries is not existed.");
			
			return false;
		}
		XMLMessage rulesIndexXML = EntityFactory.getMessageProcesser()
				.parseEncryptMessage(rulesIndex);
		
		if(rulesIndexXML == null || rulesIndexXML.getHeaderRequest() == null || rulesIndexXML.getHeaderRequest().getXmlNotification() == null){
			LOGGER.debug("The business rule of trade embargo countries is not existed.");
			return false;
		}
		XMLNotification xmlNotification = rulesIndexXML.getHeaderRequest().getXmlNotification();			
		List<XMLParamComponent> currentRules = xmlNotification.getXMLParamSoftwareList();
		if(currentRules == null){
			LOGGER.debug("The business rule of trade embargo countries is not existed.");
			return false;
		}
		for(XMLParamComponent currentRule : currentRules){
			// Type and name are matched case-insensitively, the same way loadCountryListFile
			// selects its rule.
			if(TRADE_EMBARGO_COMPONENT_TYPE.equalsIgnoreCase(currentRule.getComponentType()) 
					&& TRADE_EMBARGO_COMPONENT_NAME.equalsIgnoreCase(currentRule.getComponentName())){
				
				LOGGER.debug("The business rule of trade embargo countries is existed.");
				
				return true;
			}
		}
		LOGGER.debug("The business rule of trade embargo countries is not existed.");
		
		return false;
	}
	
	/**
	 * Get the base rule component.
	 * 
	 * @return Base rule component.
	 */
	public XMLParamComponent getBaseRuleComponent(){
		
		// This describes the rule at base revision "1" and part number "0", using the type and
		// name that the lookups above match.
		XMLParamComponent agentRule = new XMLParamComponent();
		
		agentRule.setComponentType(TRADE_EMBARGO_COMPONENT_TYPE);
		agentRule.setComponentName(TRADE_EMBARGO_COMPONENT_NAME);
		agentRule.setSoftwareRevision(TRADE_EMBARGO_RULE_BASE_VERSION);
		agentRule.setPartNumber(TRADE_EMBARGO_PART_NUMBER);
		
		return agentRule;
	}
}
