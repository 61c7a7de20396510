package com.dratelio.agent.constant;

import com.dratelio.laptopagent.service.EntityFactory;

import java.io.File;

/**
 * This class is for putting all file path related constants
 * 
 */
public final class PathConstant {

    /**
     * Holds only static constants and is never instantiated.
     */
    private PathConstant() {

    }

    /**
     * The folder path of Named device configuration
     */
    public static final String NAMED_CONFIG_PATH = EntityFactory.getConfProperties().getCurrentPath()
            + File.separator + "resource" + File.separator + "NamedConfig" + File.separator;
    
    /**
     * The directory for storing business rules
     */
    public static final String BUSINESS_RULES_DIR = EntityFactory.getConfProperties().getCurrentPath()
            + File.separator + "resource" + File.separator + "rules";

    /**
     * The path of the business rules index
     */
    public static final String BUSINESS_RULES_INDEX = BUSINESS_RULES_DIR + File.separator
            + "rulesindex.xml";

}
