package com.dratelio.laptopagent.device.criteria;

/**
 * This class presents all the checks specific to vessel sealing device.
 * 
 */
public class VesselSealingCriteria extends SoftwareDownloadCriteria{

	/**
	 * Created on the first call to getVesselSealingCriteria and then returned to every caller,
	 * including all four device types the factory maps here.
	 */
	private static VesselSealingCriteria vesselSealingCriteria;
    
    /**
     * Constructor of VesselSealingCriteria setting the vessel sealing device checks.
     */
    public VesselSealingCriteria() {
        // Same flags as compression except downloadCurrentVersion. These criteria alone allow
        // downloading the current version.
        setDeviceEmbargo(true);
        setWarrentyExpirationCheck(false);
        setTrainingRequired(true);
        setLimitedReleaseAccess(true);
        setRequlatoryException(true);
        setEntitlementRequired(true);
        setPartNumberChange(true);
        setDeviceCountryUpdateByNonDratelio(false);
        setDeviceCountryUpdateByDratelio(true);
        setCheckUserPermission(true);
        setDownloadCurrentVersion(true);
        setServiceManualOnlyDownload(false);
    }

    /**
     * This method return the criteria object of vessel sealing devices.
     * 
     * @return SoftwareDownloadCriteria which have vessel sealing device specific criteria. 
     */
    public static SoftwareDownloadCriteria getVesselSealingCriteria() {
        if (vesselSealingCriteria == null) {
        	vesselSealingCriteria = new VesselSealingCriteria();
        }
        return vesselSealingCriteria;
    }
}
