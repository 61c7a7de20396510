package com.dratelio.laptopagent.device.criteria;

/**
 * The class SoftwareDownloadCriteria will have all the check
 * need to be performed prior to software downloading.
 * it act as a base class and will be extended by the 
 * respective device criteria class.
 * 
 */
public class SoftwareDownloadCriteria {
    
    /**
     * All twelve flags start false. A plain SoftwareDownloadCriteria, which the factory returns
     * for unrecognised device types, therefore asks for none of the checks. Each device subclass
     * sets every flag in its constructor.
     */
    private boolean deviceEmbargo;
    private boolean warrentyExpirationCheck;
    private boolean trainingRequired;
    private boolean checkUserPermission;
    private boolean requlatoryException;
    private boolean entitlementRequired;
    private boolean partNumberChange;
    private boolean serviceManualDownloadOnly;
    private boolean limitedReleaseAccess;
    private boolean deviceCountryUpdateByNonDratelio;
    private boolean deviceCountryUpdateByDratelio;
    private boolean downloadCurrentVersion;
    
    /**
     * This method is used to set serviceManualDownloadOnly boolean.
     * 
     * @param serviceManualDownload represents serviceManualDownloadOnly.
     */
    public final void setServiceManualOnlyDownload(boolean serviceManualDownload) {
        // The setter is named setServiceManualOnlyDownload while the getter is
        // isServiceManualDownloadOnly. Both use this one field.
        this.serviceManualDownloadOnly = serviceManualDownload;
    }
    
    /**
     * This method return serviceManualDownloadOnly field.
     * 
     * @return serviceManualDownloadOnly represents whether only the service manual is downloaded.
     */
    public final boolean isServiceManualDownloadOnly() {
        // Only the ventilation criteria set this flag true.
        return this.serviceManualDownloadOnly;
    }
    
    /**
     * This method is used to verify device embargo check should performed.
     * 
     * @return deviceEmbargo represents deviceEmbargo check is performed.
     */
    public final boolean isDeviceEmbargo() {
        // Every device subclass sets embargo, training, limited release, regulatory exception,
        // entitlement and user permission true. They stay false only for the base default.
        return this.deviceEmbargo;
    }
    
    /**
     * This method used to set deviceEmbargo boolean.
     * 
     * @param deviceEmbar represents deviceEmbargo.
     */
    public final void setDeviceEmbargo(boolean deviceEmbar) {
        // Every accessor here is final. The subclass constructors that call the setters therefore
        // always run this code and cannot reach an override while the object is still being built.
        this.deviceEmbargo = deviceEmbar;
    }
    
    /**
     * This method is used to verify warranty expiration check should performed.
     * 
     * @return warrentyExpirationCheck represents warranty expiration check is performed.
     */
    public final boolean isWarrentyExpirationCheck() {
        return this.warrentyExpirationCheck;
    }
    
    /**
     * This method used to set warrentyExpirationCheck boolean.
     * 
     * @param warrentyExpiration represents warrentyExpirationCheck.
     */
    public final void setWarrentyExpirationCheck(boolean warrentyExpiration) {
        // Only the ventilation criteria turn the warranty expiration check on. Compression and
        // vessel sealing leave it off.
        this.warrentyExpirationCheck = warrentyExpiration;
    }
    
    /**
     * This method is used to verify whether training required from user.
     * 
     * @return trainingRequired represents user training required for download.
     */
    public final boolean isTrainingRequired() {
        return this.trainingRequired;
    }
    
    /**
     * This method used to set trainingRequired boolean.
     * 
     * @param trainingReq represents trainingRequired.
     */
    public final void setTrainingRequired(boolean trainingReq) {
        this.trainingRequired = trainingReq;
    }
    
    /**
     * This method return requlatoryException field.
     * 
     * @return requlatoryException represents requlatory exception required.
     */
    public final boolean isRequlatoryException() {
        return this.requlatoryException;
    }
    
    /**
     * This method used to set requlatoryException boolean.
     * 
     * @param requlatoryExcep represents requlatoryException.
     */
    public final void setRequlatoryException(boolean requlatoryExcep) {
        this.requlatoryException = requlatoryExcep;
    }
    
    /**
     * This method is used to verify entitlement check should performed.
     * 
     * @return entitlementRequired represents entitlement check is performed.
     */
    public final boolean isEntitlementRequired() {
        return this.entitlementRequired;
    }
    
    /**
     * This method used to set entitlementRequired boolean.
     * 
     * @param entitlement represents entitlementRequired.
     */
    public final void setEntitlementRequired(boolean entitlement) {
        this.entitlementRequired = entitlement;
    }
    
    /**
     * This method is used to verify whether to perform part number change or not.
     * 
     * @return partNumberChange represents whether part number change is performed or not. 
     */
    public final boolean isPartNumberChange() {
        return this.partNumberChange;
    }
    
    /**
     * This method used to set partNumberChange boolean.
     * 
     * @param partNumber represents partNumberChange.
     */
    public final void setPartNumberChange(boolean partNumber) {
        // Ventilation criteria set this false, while compression and vessel sealing set it true.
        this.partNumberChange = partNumber;
    }
    
    /**
     * This method is used to verify CheckUserPermission.
     * 
     * @return checkUserPermission represents check user permission.
     */
    public final boolean isCheckUserPermission() {
        return checkUserPermission;
    }
    /**
     * This method used to set checkUserPermission boolean.
     * 
     * @param checkUserPerm represents CheckUserPermission.
     */
    public final void setCheckUserPermission(boolean checkUserPerm) {
        this.checkUserPermission = checkUserPerm;
    }
    /**
     * This method is used to verify limitedReleaseAccess.
     * 
     * @return limitedReleaseAccess represents release flag.
     */
    public final boolean isLimitedReleaseAccess() {
        return this.limitedReleaseAccess;
    }
    
    /**
     * This method used to set limitedReleaseAccess boolean.
     * 
     * @param limitedRelease represents limitedReleaseAccess.
     */
    public final void setLimitedReleaseAccess(boolean limitedRelease) {
        this.limitedReleaseAccess = limitedRelease;
    }
    
    /**
     * This method is used to verify deviceCountryUpdateByNonDratelio.
     * 
     * @return deviceCountryUpdateByNonDratelio represents device country update by non dratelio.
     */
    public final boolean isDeviceCountryUpdateByNonDratelio() {
        return this.deviceCountryUpdateByNonDratelio;
    }
    
    /**
     * This method used to set deviceCountryUpdateByNonDratelio boolean.
     * 
     * @param deviceCountryByNonDratelio represents deviceCountryUpdateByNonDratelio.
     */
    public final void setDeviceCountryUpdateByNonDratelio(boolean deviceCountryByNonDratelio) {
        // Every device subclass sets this flag false and the country update flag below true. The
        // base default leaves both false.
        this.deviceCountryUpdateByNonDratelio = deviceCountryByNonDratelio;
    }
    
    /**
     * This method is used to verify deviceCountryUpdateByDratelio.
     * 
     * @return deviceCountryUpdateByDratelio represents device country update by dratelio.
     */
    public final boolean isDeviceCountryUpdateByDratelio() {
        return this.deviceCountryUpdateByDratelio;
    }
    
    /**
     * This method used to set deviceCountryUpdateByDratelio boolean.
     * 
     * @param deviceCountryByDratelio represents deviceCountryUpdateByDratelio.
     */
    public final void setDeviceCountryUpdateByDratelio(boolean deviceCountryByDratelio) {
        this.deviceCountryUpdateByDratelio = deviceCountryByDratelio;
    }

    /**
     * This method is used to verify downloadCurrentVersion.
     * 
     * @return downloadCurrentVersion represents download current version of device.
     */
    public final boolean isDownloadCurrentVersion() {
        return this.downloadCurrentVersion;
    }

    /**
     * This method used to set downloadCurrentVersion boolean value.
     * 
     * @param downloadCurrent represents downloadCurrentVersion.
     */
    public final void setDownloadCurrentVersion(boolean downloadCurrent) {
        // Only the vessel sealing criteria set this true.
        this.downloadCurrentVersion = downloadCurrent;
    }
    
}
