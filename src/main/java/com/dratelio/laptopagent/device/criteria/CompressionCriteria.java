package com.dratelio.laptopagent.device.criteria;

/**
 * This class presents all the checks specific to compression device.
 * 
 */
public class CompressionCriteria extends SoftwareDownloadCriteria {

    /**
     * Created on the first call to getCompressionCriteria and shared after that, so every caller
     * gets this same instance and a setter called on it changes the criteria for all later
     * callers.
     */
    private static CompressionCriteria compressionCriteria;
    
    /**
     * Constructor of CompressionCriteria setting the compression device checks.
     */
    public CompressionCriteria() {
        // Compression devices skip the warranty expiration check, allow part number change, and
        // download neither the current version nor only the service manual.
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
        setDownloadCurrentVersion(false);
        setServiceManualOnlyDownload(false);
    }

    /**
     * This method return the criteria object of compression devices.
     * 
     * @return SoftwareDownloadCriteria which have compression device specific criteria. 
     */
    public static SoftwareDownloadCriteria getCompressionCriteria() {
        if (compressionCriteria == null) {
            compressionCriteria = new CompressionCriteria();
        }
        return compressionCriteria;
    }
}
