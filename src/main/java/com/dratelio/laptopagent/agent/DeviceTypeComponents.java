/*
 * Builds a map from device type to its hardware and software configuration, read once in the
 * constructor from the HwSwConfig folder under the configured current path. Each subfolder except
 * one named "version" becomes a key, and the files inside it named software, hardware, document,
 * config or docconfig (in any case) fill the matching lists of that type's config. The getter
 * hands out the map that the constructor filled.
 */
package com.dratelio.laptopagent.agent;

import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.xml.DeviceTypeConfig;
import com.dratelio.laptopagent.xml.HwSwConfig;

import java.io.File;
import java.util.HashMap;

public class DeviceTypeComponents {
	private HashMap<String, DeviceTypeConfig> currentDeviceTypeConfiguration;

	private static String filesPath = EntityFactory.getConfProperties()
			.getCurrentPath()
			+ File.separator
			+ "resource"
			+ File.separator + "HwSwConfig";

	public DeviceTypeComponents() {
		currentDeviceTypeConfiguration = new HashMap<String, DeviceTypeConfig>();

		File HwSwConfiguration = new File(filesPath);
		// With no HwSwConfig folder the map stays empty, not null.
		if (!HwSwConfiguration.exists()) {
			return;
		}

		DeviceTypeConfig deviceTypeConfiguration;
		for (File deviceTypeDir : HwSwConfiguration.listFiles()) {

			String deviceType = deviceTypeDir.getName();

			if ("version".equals(deviceType) || !deviceTypeDir.isDirectory()) {
				continue;
			}

			deviceTypeConfiguration = new DeviceTypeConfig();
			// The entry is stored before its files are read, so a folder with no matching files
			// still maps to an empty config.
			currentDeviceTypeConfiguration.put(deviceType,
					deviceTypeConfiguration);

			for (File file : deviceTypeDir.listFiles()) {
				// Every file is parsed before its name is checked; files with other names are
				// parsed and then ignored.
				HwSwConfig config = EntityFactory.getMessageProcesser()
						.parseHwSwConfigMessage(file);

				String fileName = file.getName();

				if (fileName.equalsIgnoreCase("software")) {
					deviceTypeConfiguration.setSoftwares(config
							.getXMLParamSoftwareList());
				} else if (fileName.equalsIgnoreCase("hardware")) {
					deviceTypeConfiguration.setHardwares(config
							.getXMLParamSoftwareList());
				} else if (fileName.equalsIgnoreCase("document")) {
					deviceTypeConfiguration.setDocuments(config
							.getXMLParamSoftwareList());
				} else if (fileName.equalsIgnoreCase("config")) {
					deviceTypeConfiguration.setHwswRelationship(config
							.getXMLParamSoftwareList());
				} else if (fileName.equalsIgnoreCase("docconfig")) {
					deviceTypeConfiguration.setDocRelationship(config
							.getXMLParamSoftwareList());
				}
			}
		}
	}

	public final HashMap<String, DeviceTypeConfig> getCurrentDeviceTypeConfiguration() {
		// Returns the field itself, so a caller's changes alter this object's map.
		return currentDeviceTypeConfiguration;
	}

}
