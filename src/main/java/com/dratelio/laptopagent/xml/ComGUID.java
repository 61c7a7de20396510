package com.dratelio.laptopagent.xml;

import com.dratelio.laptopagent.Utility;

import java.util.Properties;

/**
 * Maps the communication identifiers (device types and type classifications of a pertinent type)
 * to their GUIDs. The GUIDs are read from resource/devicetypes.ini, one entry per constant keyed
 * by the constant's name, e.g. "DEVICE_STAT=&lt;guid&gt;". UNKNOWN has no GUID.
 */
public final class ComGUID {

	/**
	 * Private constructor.
	 */
	private ComGUID() {
	}

	/**
	 * The known communication identifiers. The name of each constant is also its key in
	 * devicetypes.ini and the device type name used by the agent's files.
	 */
	public enum ComGuidId {
		UNKNOWN,
		ADMINISTRATIVE_AGENT,
		PB980_Ventilator,
		VLLS10,
		DEVICE_INFO,
		DEVICE_STAT,
		SYSTEMWIDE_NOTIFICATION,
		DEVICE_RAW_LOG,
		DEVICE_DECODED_LOG,
		DEVICE_UPGRADE_PACKAGE,
		DEVICE_FIRMWARE,
		DEVICE_HARDWARE,
		DEVICE_SOFTWARE_DOWNLOAD_ACK,
		DEVICE_FIRMWARE_DOWNLOAD_ACK,
		APPLICATION_CLIENT_INFO,
		SERVICE_MANUAL,
		RELEASE_NOTES,
		USER_GUIDE,
		OTHER,
		MATCH_SYS_CONFIG,
		SYNC_DEVICE_CONFIG,
		DEVICE_FEATURE_ENTITLE_ACK,
		HW_SW_CONFIG;

		/**
		 * Get the identifier from its name, ignoring case.
		 * @param name the name of the identifier, e.g. "PB980_Ventilator"
		 * @return the identifier, or UNKNOWN for a null or unknown name
		 */
		public static ComGuidId getGuidName(String name) {
			if (name != null) {
				String trimmed = name.trim();
				for (ComGuidId id : values()) {
					if (id.name().equalsIgnoreCase(trimmed)) {
						return id;
					}
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * Get the GUID of an identifier from devicetypes.ini.
	 * @param id the identifier
	 * @return the GUID, or null for null, UNKNOWN, an identifier without entry or a missing file
	 */
	public static String getGUID(ComGuidId id) {
		if (id == null || id == ComGuidId.UNKNOWN) {
			return null;
		}
		Properties deviceTypes = Utility.getDeviceTypeProperties();
		if (deviceTypes == null) {
			return null;
		}
		String guid = deviceTypes.getProperty(id.name());
		if (guid == null) {
			return null;
		}
		return guid.trim();
	}

	/**
	 * Get the identifier of a GUID. GUIDs are compared ignoring case.
	 * @param guid the GUID
	 * @return the identifier, or UNKNOWN for a null or unknown GUID
	 */
	public static ComGuidId getComGuidId(String guid) {
		if (guid != null) {
			String trimmed = guid.trim();
			for (ComGuidId id : ComGuidId.values()) {
				String idGuid = getGUID(id);
				if (idGuid != null && idGuid.equalsIgnoreCase(trimmed)) {
					return id;
				}
			}
		}
		return ComGuidId.UNKNOWN;
	}

	/**
	 * Check whether a device type GUID belongs to a vessel sealing or ablation device.
	 * @param guid the device type GUID
	 * @return true if the GUID is the one of VLLS10, else false
	 */
	public static boolean isVesselSealingOrAblation(String guid) {
		return getComGuidId(guid) == ComGuidId.VLLS10;
	}
}
