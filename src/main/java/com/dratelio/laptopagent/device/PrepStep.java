/*
 * Finds the prep step mapping business rule in an encrypted rules index and loads the newest
 * revision's rule file into H2 through PrepStepMappingDao. Both isPrepStepRuleExisted and
 * loadPrepStepRuleToH2 parse the index the same way and match entries whose component type is
 * "business rules" and name is "Prep step mapping", ignoring case. getBaseRuleComponent builds an
 * entry with those same values at revision "1" and part number "0". All unmarshalling uses the one
 * JAXB context for XmlClientList created in the static block.
 */
package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.dao.PrepStepMappingDao;
import com.dratelio.laptopagent.files.FileIO;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.prepstep.XmlClientList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * This is a utility class for the prep step feature.
 */
public class PrepStep {
	private static final Logger LOGGER;
	private static final String RULE_BASE_VERSION;
	private static final String PART_NUMBER;
	private static final String COMPONENT_NAME;
	private static final String COMPONENT_TYPE;
	/**
	 * Created once for all instances. If creation fails, the error is only logged and the field
	 * stays null.
	 */
	private static JAXBContext jaxbContext;
    
    static {
        LOGGER = Utility.getLogger(PrepStep.class);
        RULE_BASE_VERSION = "1";
        PART_NUMBER = "0";
		COMPONENT_NAME = "Prep step mapping";
		COMPONENT_TYPE = "business rules";
		try {
			jaxbContext = JAXBContext.newInstance(XmlClientList.class);
		} catch (JAXBException jaxb) {
			LOGGER.error("Error in getting JAXB context : ", jaxb);
		}
    }

    /**
     * Checks whether business rule of prep step exists or not.
     * @param rulesIndex    The file of business rule index.
     * @return true         If business rule of prep step exists and false otherwise.
     */
    public boolean isPrepStepRuleExisted(File rulesIndex) {

        // A null or missing index file yields false.
        if (null != rulesIndex && rulesIndex.exists()) {
			XMLMessage rulesIndexXML = EntityFactory.getMessageProcesser().parseEncryptMessage(rulesIndex);
			
		    if((null != rulesIndexXML) 
		    		&& (null != rulesIndexXML.getHeaderRequest()) && (null != rulesIndexXML.getHeaderRequest().getXmlNotification())) {
		    	        
		    	XMLNotification xmlNotification = rulesIndexXML.getHeaderRequest().getXmlNotification();
			   	List<XMLParamComponent> currentRules = xmlNotification.getXMLParamSoftwareList();		
				if(null == currentRules){
					LOGGER.debug("The business rule of prep step is not existed.");
					return false;
				}
	
				// The first matching entry returns true, whatever its revision.
				for(XMLParamComponent currentRule : currentRules){ 
					if(("business rules".equalsIgnoreCase(currentRule.getComponentType()) 
							  && "Prep step mapping".equalsIgnoreCase(currentRule.getComponentName()))){
						LOGGER.debug("The business rule of prep step is existed.");
						return true;
					} 
				}
		    }
		    LOGGER.debug("The business rule of prep step is not existed.");
		    return false;
        }
        LOGGER.debug("The business rule of prep step is not existed.");
        return false;
    }
    
	/**
	 * Construct a business rule entity for prep step.
	 * @return a base business rule of prep step.
	 */
	public XMLParamComponent getBaseRuleComponent() {
		// These values match the ones searched for in the index, apart from case.
		XMLParamComponent agentRule = new XMLParamComponent();		
		agentRule.setComponentType(COMPONENT_TYPE);
		agentRule.setComponentName(COMPONENT_NAME);
		agentRule.setSoftwareRevision(RULE_BASE_VERSION);
		agentRule.setPartNumber(PART_NUMBER);
		return agentRule;
	}
    
    /**
     * Load business rule of prep step into h2.
     * @param bizRuleIndexPath    The file path of business rule index.
     */
	public void loadPrepStepRuleToH2(String bizRuleIndexPath) {
		File rulesIndex = new File(bizRuleIndexPath);
		if (!rulesIndex.exists()) {
			LOGGER.debug("The business rule index file is not found.");
			return;
		}
		XMLMessage rulesIndexXML = EntityFactory.getMessageProcesser().parseEncryptMessage(rulesIndex);
		
	    if((null != rulesIndexXML) 
	    		&& (null != rulesIndexXML.getHeaderRequest()) && (null != rulesIndexXML.getHeaderRequest().getXmlNotification())) {
	    	        
	    	XMLNotification xmlNotification = rulesIndexXML.getHeaderRequest().getXmlNotification();
		   	List<XMLParamComponent> currentRules = xmlNotification.getXMLParamSoftwareList();		
			if(null == currentRules){
				LOGGER.debug("The business rule of prep step is not found.");
				return;
			}

			// Counts the first match and each later replacement, and is used only to tell the
			// first match apart from later ones.
			int rulesCount = 0;
			XMLParamComponent latestRule = null;
			for(XMLParamComponent currentRule : currentRules){ 
				if(("business rules".equalsIgnoreCase(currentRule.getComponentType()) 
						  && "Prep step mapping".equalsIgnoreCase(currentRule.getComponentName()))){
					if(rulesCount == 0){
						rulesCount++;
						latestRule = currentRule;
					} else{							/*keep the rule with the newer revision*/
						String latestVersion = latestRule.getSoftwareRevision();
						String newVersion = currentRule.getSoftwareRevision();
						try{
							// A tie returns the first argument, so the earlier rule is kept. For
							// example, "1.5" against "2" picks "2", while "2" against "2.0"
							// returns "2", which does not equal "2.0", so the earlier entry stays.
							if(getNewerVersion(latestVersion, newVersion).equals(newVersion)){
								latestRule = currentRule;
		    				rulesCount++;
							}
						}catch(NumberFormatException nfe){
							LOGGER.warn("The revision of the business rule of prep step is not comparable.");
							// A revision that does not parse as a number stops the scan, and the
							// rule chosen so far is still loaded.
							break; 
						}
					}
				} 
			}

			if (null != latestRule) {
				LOGGER.debug("The latest rule revision of prep step is " + latestRule.getSoftwareRevision());
				String ruleFilePath = latestRule.getLocalPath();
				LOGGER.debug("The latest rule path of prep step is " + ruleFilePath);
				
				try {
					Unmarshaller marshaller = jaxbContext.createUnmarshaller();
					// The decrypted file text is converted to bytes with the platform default
					// charset and then unmarshalled as an XmlClientList.
					final XmlClientList clientList = (XmlClientList) marshaller.unmarshal(
							new ByteArrayInputStream(FileIO.readEncryptedFile(ruleFilePath).getBytes()));

					if (null != clientList) {
						PrepStepMappingDao mappingDao = new PrepStepMappingDao();
						// The whole parsed client list goes to replaceAllDevices.
						mappingDao.replaceAllDevices(clientList);
						LOGGER.debug("Load business rule of prep step into h2 successfully.");
					}
				} catch (JAXBException jaxb) {
					// Only JAXB failures are caught here, and they are logged together with the
					// rule path.
					LOGGER.error("Failed to unmarshal " + ruleFilePath, jaxb);
				}
			}
	    }
	}
	
	/**
	 * Get a newer version between version1 and version2.
	 * @param version1    A software revision.
	 * @param version2    A software revision.
	 * @return            A newer software revision between version1 and version2.
	 */
	private String getNewerVersion(String version1, String version2){
		// Revisions are compared as decimal numbers, so "1.10" (1.1) counts as older than "1.9".
		// Text that is not a number throws NumberFormatException, which the caller catches.
		Double v1 = Double.parseDouble(version1);
		Double v2 = Double.parseDouble(version2);
		if (v1 >= v2){
			return version1;
		} else{
			return version2;
		}
	}
 
}
