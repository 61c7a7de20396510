package com.dratelio.laptopagent.device.criteria;

/**
 * This class presents all the checks specific to ventilation device.
 * 
 */
public class VentilationCriteria extends SoftwareDownloadCriteria {

    /**
     * Created on the first call to getVentilationCriteria and shared by all callers afterwards, so
     * a setter call on it affects every later caller.
     */
    private static VentilationCriteria ventilationCriteria;
    
    /**
     * Constructor of VentilationCriteria setting the ventilation device checks.
     */
    public VentilationCriteria() {
        // Ventilation is the only device type that turns on the warranty expiration check and
        // service-manual-only download. It also turns part number change off.
        setDeviceEmbargo(true);
        setWarrentyExpirationCheck(true);
        setTrainingRequired(true);
        setLimitedReleaseAccess(true);
        setRequlatoryException(true);
        setEntitlementRequired(true);
        setPartNumberChange(false);
        setDeviceCountryUpdateByNonDratelio(false);
        setDeviceCountryUpdateByDratelio(true);
        setCheckUserPermission(true);
        setDownloadCurrentVersion(false);
        setServiceManualOnlyDownload(true);
    }
    
    /**
     * This method return the criteria object of ventilation devices.
     * 
     * @return SoftwareDownloadCriteria which have ventilation device specific criteria. 
     */
    public static SoftwareDownloadCriteria getVentilationCriteria() {
        if (ventilationCriteria == null) {
            ventilationCriteria = new VentilationCriteria();
        }
        return ventilationCriteria;
    }
}
