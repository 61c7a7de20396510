/*
 * Works on the named-configuration parts of agent XML messages: it pulls DevicetypeConfig,
 * XMLDeviceConfig and SystemConfig objects out of notification bodies, converts the
 * XMLDeviceConfig form into the DevicetypeConfig form, and reads a cached response from a
 * per-device-type XML file. warningConfigMessage wraps a running config, such as one from
 * getRunningConfig, in a NamedConfigAdapter and tests it against a list of flagged configs. One
 * shared instance is created lazily and the class keeps no other state, so each method works only
 * on its arguments and the file system.
 */
package com.dratelio.laptopagent.service;

import com.dratelio.agent.constant.PathConstant;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.IXMLResponse;
import com.dratelio.laptopagent.xml.XMLDeviceConfig;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLNotificationBody;
import com.dratelio.laptopagent.xml.XMLSystemConfig;
import com.dratelio.laptopagent.xml.namedconfig.Config;
import com.dratelio.laptopagent.xml.namedconfig.DevicetypeConfig;
import com.dratelio.laptopagent.xml.namedconfig.SystemConfig;
import com.dratelio.model.configuration.NamedConfigurationMessageParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class NamedConfigService {

    private final static Logger LOGGER = Utility.getLogger(NamedConfigService.class);

    /**
     * Holds the single instance; set once by createInstance.
     */
    private static NamedConfigService instance = null;

    /**
     * Checks without locking first and only enters the synchronized createInstance while the
     * instance is still null.
     */
    public static NamedConfigService getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        // Repeated check inside the lock so two threads that both saw null create only one
        // instance.
        if (instance == null) {
            instance = new NamedConfigService();
        }
    }

    private NamedConfigService() {
    }

    public String getLocalStoreFile(IXMLMessage message) {
        String deviceType = UtilityFunctions.getDeviceType(message);

        return getLocalStoreFile(deviceType);
    }

    /**
     * Builds the path by plain concatenation: device type abc gives NAMED_CONFIG_PATH followed by
     * abc.xml, and a null type yields null.xml.
     */
    public String getLocalStoreFile(String deviceType) {
        String fileName = PathConstant.NAMED_CONFIG_PATH + deviceType + ".xml";
        LOGGER.debug("Local named configuration storage file is '" + fileName + "'");
        return fileName;
    }

    public DevicetypeConfig getDevicetypeConfig(IXMLMessage xmlMessage) {
        XMLMessageRequest requestMessage = xmlMessage.getHeaderRequest();
        return getDevicetypeConfig(requestMessage);
    }

    /**
     * Assumes the request carries a notification with a body; either being null raises a
     * NullPointerException.
     */
    public DevicetypeConfig getDevicetypeConfig(XMLMessageRequest requestMessage) {
        XMLNotification notification = requestMessage.getXmlNotification();
        XMLNotificationBody body = notification.getBody();

        DevicetypeConfig xmlDeviceConfig = body.getDevicetypeConfig();
        return xmlDeviceConfig;
    }

    /**
     * Returns null when the response has no notifications, but an empty list when notifications
     * exist and none carries a DevicetypeConfig, so callers must handle both. Null bodies and null
     * configs are skipped.
     */
    public List<DevicetypeConfig> getDevicetypeConfigList(IXMLResponse xmlResponseMessage) {
        List<XMLNotification> notifications = xmlResponseMessage.getXmlNotification();
        if (notifications != null && !notifications.isEmpty()) {
            List<DevicetypeConfig> devicetypeConfigList = new ArrayList<DevicetypeConfig>();
            for (XMLNotification notification : notifications) {
                XMLNotificationBody body = notification.getBody();
                if (body != null) {
                    DevicetypeConfig devicetypeConfig = body.getDevicetypeConfig();
                    if (devicetypeConfig != null) {
                        devicetypeConfigList.add(devicetypeConfig);
                    }
                }
            }

            return devicetypeConfigList;
        } else {
            return null;
        }
    }

    /**
     * Same null-versus-empty-list rule as getDevicetypeConfigList, collecting XMLDeviceConfig
     * objects instead.
     */
    public List<XMLDeviceConfig> getDeviceConfigList(IXMLResponse xmlResponseMessage) {
        List<XMLNotification> notifications = xmlResponseMessage.getXmlNotification();
        if (notifications != null && !notifications.isEmpty()) {
            List<XMLDeviceConfig> deviceConfigList = new ArrayList<XMLDeviceConfig>();
            for (XMLNotification notification : notifications) {
                XMLNotificationBody body = notification.getBody();
                if (body != null) {
                    XMLDeviceConfig deviceConfig = body.getXmlDeviceConfig();
                    if (deviceConfig != null) {
                        deviceConfigList.add(deviceConfig);
                    }
                }
            }

            return deviceConfigList;
        } else {
            return null;
        }
    }

    /**
     * True only for format configuration in any letter case; a null format gives false. The header
     * and its param must be present.
     */
    public boolean isNamedConfigStatRequest(IXMLMessage requestMessage) {
        String format = requestMessage.getHeaderRequest().getXmlParam().getFormat();

        if (format != null && format.equalsIgnoreCase("configuration")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts system configs from the DevicetypeConfig when the body has one, and only otherwise
     * from the XMLDeviceConfig. Any missing level gives 0; for example a DevicetypeConfig whose
     * list is null returns 0 without looking at the XMLDeviceConfig.
     */
    public int numberOfSystemConfig(XMLNotification notification) {
        int numberOfSystemConfig = 0;
        if (notification != null) {
            XMLNotificationBody body = notification.getBody();
            if (body != null) {
                DevicetypeConfig devicetypeConfig = body.getDevicetypeConfig();
                if (devicetypeConfig != null) {
                    List<SystemConfig> systemConfigList = devicetypeConfig.getSystemConfig();
                    if (systemConfigList != null) {
                        numberOfSystemConfig = systemConfigList.size();
                    }
                } else {
                    XMLDeviceConfig deviceConfig = body.getXmlDeviceConfig();
                    if (deviceConfig != null) {
                        List<XMLSystemConfig> systemConfigList = deviceConfig.getXmlSystemConfig();
                        if (systemConfigList != null) {
                            numberOfSystemConfig = systemConfigList.size();
                        }
                    }
                }
            }
        }

        return numberOfSystemConfig;
    }

    public SystemConfig getRunningConfig(XMLNotification notification) {
        if (notification != null) {
            XMLNotificationBody body = notification.getBody();
            if (body != null) {
                DevicetypeConfig devicetypeConfig = body.getDevicetypeConfig();
                if (devicetypeConfig != null) {
                    List<SystemConfig> systemConfigList = devicetypeConfig.getSystemConfig();
                    if (systemConfigList != null && !systemConfigList.isEmpty()) {
                        // The first entry typed running_config, ignoring case, wins even if later
                        // ones carry the same type.
                        for (SystemConfig systemConfig : systemConfigList) {
                            if ("running_config".equalsIgnoreCase(systemConfig.getType())) {
                                return systemConfig;
                            }
                        }

                        // Falls back to the first entry and rewrites its type in place, so the
                        // caller's notification is changed and a later call finds that entry by
                        // type.
                        SystemConfig runningCfg = systemConfigList.get(0);
                        if (runningCfg != null) {
                            runningCfg.setType("running_config"); // No explicit running config: treat the first one as running
                            return runningCfg;
                        }
                        // Reached only when the first entry is null; the method then returns null.
                        LOGGER.debug("No running configuration could be found in the notification.");
                    }
                }
            }
        }
        return null;
    }

    public SystemConfig getRunningConfig(XMLMessageRequest request) {
        if (request != null) {
            XMLNotification notification = request.getXmlNotification();
            return getRunningConfig(notification);
        } else {
            return null;
        }

    }

    /**
     * Reads only the first XMLSystemConfig and ignores the rest; any missing level or a null first
     * entry returns null.
     */
    public XMLSystemConfig getXMLSystemConfig(XMLNotification notification) {
        if (notification != null) {
            XMLNotificationBody body = notification.getBody();
            if (body != null) {
                XMLDeviceConfig deviceConfig = body.getXmlDeviceConfig();
                if (deviceConfig != null) {
                    List<XMLSystemConfig> systemConfigList = deviceConfig.getXmlSystemConfig();
                    if (systemConfigList != null && !systemConfigList.isEmpty()) {
                        XMLSystemConfig systemConfig = systemConfigList.get(0); // only support one configuration currently
                        if (systemConfig != null) {
                            return systemConfig;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Converts each XMLSystemConfig in order and appends it to the new object's list; a null or
     * empty list adds nothing. The argument must not be null.
     */
    public DevicetypeConfig createDevicetypeConfig(XMLDeviceConfig deviceConfig) {
        DevicetypeConfig devicetypeConfig = new DevicetypeConfig();
        devicetypeConfig.setDevicetypeGuid(deviceConfig.getDeviceTypeGuid());
        List<XMLSystemConfig> xmlSystemConfigList = deviceConfig.getXmlSystemConfig();
        if (xmlSystemConfigList != null && !xmlSystemConfigList.isEmpty()) {
            for (XMLSystemConfig oldSysCfg : xmlSystemConfigList) {
                SystemConfig newSysCfg = createSystemConfig(oldSysCfg);
                devicetypeConfig.getSystemConfig().add(newSysCfg);
            }
        }

        return devicetypeConfig;
    }

    /**
     * Adds the same Config objects rather than copies, so a change to one is seen through both
     * configs; then copies name, revision and type.
     */
    public SystemConfig createSystemConfig(XMLSystemConfig oldSysCfg) {
        SystemConfig newSysCfg = new SystemConfig();

        List<Config> configList = oldSysCfg.getXmlNamedConfig();
        if (configList != null && !configList.isEmpty()) {
            for (Config oldCfg : configList) {
                newSysCfg.getConfig().add(oldCfg);
            }
        }

        newSysCfg.setName(oldSysCfg.getName());
        newSysCfg.setRevision(oldSysCfg.getRevision());
        newSysCfg.setType(oldSysCfg.getType());

        return newSysCfg;
    }

    /**
     * Scans in list order and stops at the first flagged config the running config matches;
     * entries of other types are skipped, and null is returned when none match. For example, a
     * matching wrong_hardware entry placed before a matching wrong_software entry yields the
     * hardware message.
     */
    public String warningConfigMessage(SystemConfig runningCfg, List<SystemConfig> wrongCfgList) {
        NamedConfigAdapter namedConfigAdapter = new NamedConfigAdapter(runningCfg);

        String warningMessage = null;
        for (SystemConfig systemCfg : wrongCfgList) {
            String wrongCfgType = systemCfg.getType();
            if ("wrong_software".equalsIgnoreCase(wrongCfgType) && namedConfigAdapter.isWrongSoftwareConfig(systemCfg)) {
                warningMessage = "It's a warning configuration because of the wrong software";
                break;
            } else if ("wrong_hardware".equalsIgnoreCase(wrongCfgType) && namedConfigAdapter.isWrongHardwareConfig(systemCfg)) {
                warningMessage = "It's a warning configuration because of the wrong hardware";
                break;
            } else if ("upgrade_forbidden".equalsIgnoreCase(wrongCfgType) && namedConfigAdapter.isUpgradeForbiddenConfig(systemCfg)) {
                warningMessage = "It's a warning configuration because of upgrade forbidden";
                break;
            }
        }
        return warningMessage;
    }

    /**
     * Every type other than normal and running_config, compared ignoring case, counts as wrong,
     * including null and unknown types.
     */
    public boolean isWrongConfig(String configType) {
        if ("normal".equalsIgnoreCase(configType) || "running_config".equalsIgnoreCase(configType)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null when the device type's file is absent or when unmarshalling yields no message;
     * the path comes from getLocalStoreFile.
     */
    public XMLMessage loadCachedResponse(IXMLMessage requestMessage) {
        String localStoragePath = getLocalStoreFile(requestMessage);
        File localStorageFile = new File(localStoragePath);
        if (localStorageFile.exists() == false) {
            LOGGER.debug("The local storage file " + localStoragePath + " is not found.");
            return null;
        }

        XMLMessage cachedResponse = NamedConfigurationMessageParser.unmarshall(localStorageFile);

        if (cachedResponse == null) {
            LOGGER.error("The local storage file " + localStoragePath + " doesn't have any valid response message.");
            return null;
        }
        return cachedResponse;
    }
}
