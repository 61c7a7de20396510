package com.dratelio.laptopagent.device.criteria;

import com.dratelio.laptopagent.service.EntityFactory;

/**
 * This class is used as Factory for availability criteria to be applied for the whole software download
 * process.
 * 
 * 
 */
public final class SoftwareDownloadCriteriaFactory {

    private SoftwareDownloadCriteriaFactory() {

    }

    /**
     * @param deviceType The String object which specify the DeviceType.
     * @return This would return the SoftwareDownloadCriteria class based on
     *         the "DeviceType" specified.
     */
    public static SoftwareDownloadCriteria getSoftwareDownloadCriteria(String deviceType) {

        // deviceType must not be null, since the first comparison calls a method on it. Matching
        // ignores case and compares against names read from the string properties on each call.
        if (deviceType.equalsIgnoreCase(EntityFactory.getStringProperties().getVentiltor())) {
            return VentilationCriteria.getVentilationCriteria();

        } else if (deviceType.equalsIgnoreCase(EntityFactory.getStringProperties().getScd())) {
            return CompressionCriteria.getCompressionCriteria();

        } else if (deviceType.equalsIgnoreCase(EntityFactory.getStringProperties().getEmerald())
                || deviceType.equalsIgnoreCase(EntityFactory.getStringProperties().getForceTriad())
                || deviceType.equalsIgnoreCase(EntityFactory.getStringProperties().getCoolTip())
                || deviceType.equalsIgnoreCase(EntityFactory.getStringProperties().getCoolTipJapan())) {
            // Four device type names share the one vessel sealing criteria instance.
            return VesselSealingCriteria.getVesselSealingCriteria();
        }
        else {
            // Unknown types get a fresh instance on each call with every check false, unlike the
            // shared instances above.
            return new SoftwareDownloadCriteria();
        }
    }
}
