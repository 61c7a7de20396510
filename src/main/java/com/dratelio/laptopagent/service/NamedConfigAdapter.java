/*
 * Checks named configurations against a running SystemConfig given at construction. Every check
 * walks Config entries and their XMLParamComponent lists, and each lookup goes through
 * containsComponenet, which scans the running config for an equal component.
 * hasMandatoryComponents asks whether every required component is present. The wrong-hardware,
 * wrong-software and upgrade-forbidden checks ask whether every listed component of the relevant
 * types is present, so a true result means the running config holds the whole flagged
 * configuration. Results depend only on the running config and the argument.
 */
package com.dratelio.laptopagent.service;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.namedconfig.Config;
import com.dratelio.laptopagent.xml.namedconfig.SystemConfig;

import java.util.List;

import org.apache.log4j.Logger;

public class NamedConfigAdapter {

    private final static Logger LOGGER = Utility.getLogger(NamedConfigAdapter.class);

    /**
     * Reference config that every lookup searches; when it is null, containsComponenet returns
     * false for any component.
     */
    private SystemConfig runningConfig;

    public NamedConfigAdapter(SystemConfig runningConfig) {
        this.runningConfig = runningConfig;
    }

    /**
     * Returns false at the first required component missing from the running config, true
     * otherwise. A null argument, no configs or no required components all yield true. With a null
     * running config, any required component makes the result false.
     */
    public boolean hasMandatoryComponents(SystemConfig namedConfig) {
        if (namedConfig != null) {
            List<Config> configList = namedConfig.getConfig();
            for (Config cfg : configList) {
                List<XMLParamComponent> components = cfg.getComponent();
                for (XMLParamComponent cmpt : components) {
                    if (cmpt.isRequired()) {
                        if (containsComponenet(cmpt) == false) {
                            LOGGER.debug("The given running config doesn't have mandatory component " + cmpt.getComponentName());
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Linear search over every Config of the running config, matching by XMLParamComponent.equals;
     * it runs once per component checked, so cost grows with both configs' sizes.
     */
    public boolean containsComponenet(XMLParamComponent component) {
        if (runningConfig != null) {
            List<Config> configList = runningConfig.getConfig();
            for (Config cfg : configList) {
                List<XMLParamComponent> components = cfg.getComponent();
                for (XMLParamComponent cmpt : components) {
                    if (cmpt.equals(component)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Delegates to the same presence test; no serial number field is read here.
     */
    public boolean hasConstrainedSerialNumber(XMLParamComponent component) {
        return containsComponenet(component);
    }

    /**
     * True only when every component under HARDWARE and SOFTWARE typed Configs (type compared
     * ignoring case) is in the running config. Configs of other types are skipped, so a config
     * with none of these types returns true. The argument must not be null.
     */
    public boolean isWrongSoftwareConfig(SystemConfig wrongSwCfg) {
        List<Config> configList = wrongSwCfg.getConfig();
        for (Config cfg : configList) {
            if ("HARDWARE".equalsIgnoreCase(cfg.getType())) {
                List<XMLParamComponent> hwComponents = cfg.getComponent();
                for (XMLParamComponent hwComponent : hwComponents) {
                    if (containsComponenet(hwComponent) == false) {
                        LOGGER.debug("The running config doesn't has the wrong hw component " + hwComponent.getComponentName());
                        return false;
                    }
                }
            }
            if ("SOFTWARE".equalsIgnoreCase(cfg.getType())) {
                List<XMLParamComponent> swComponents = cfg.getComponent();
                for (XMLParamComponent swComponent : swComponents) {
                    if (containsComponenet(swComponent) == false) {
                        LOGGER.debug("The running config doesn't has the wrong sw component " + swComponent.getComponentName());
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Same as isWrongSoftwareConfig, but only HARDWARE Configs count and SOFTWARE components are
     * ignored.
     */
    public boolean isWrongHardwareConfig(SystemConfig wrongHwCfg) {
        List<Config> configList = wrongHwCfg.getConfig();
        for (Config cfg : configList) {
            if ("HARDWARE".equalsIgnoreCase(cfg.getType())) {
                List<XMLParamComponent> hwComponents = cfg.getComponent();
                for (XMLParamComponent hwComponent : hwComponents) {
                    if (containsComponenet(hwComponent) == false) {
                        LOGGER.debug("The running config doesn't has the wrong hw component " + hwComponent.getComponentName());
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Uses the software check, so both HARDWARE and SOFTWARE components must match.
     */
    public boolean isUpgradeForbiddenConfig(SystemConfig upgradeForbiddenCfg) {
        return isWrongSoftwareConfig(upgradeForbiddenCfg);
    }
}
