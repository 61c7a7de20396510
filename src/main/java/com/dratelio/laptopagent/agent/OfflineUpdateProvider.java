/*
 * Builds the reply to an offline device update request by matching the components the device
 * reports against a per-device-type configuration loaded once into a static map. Each reported
 * component is turned into an MD5 key over a small JSON of its lowercased name, optional revision
 * and part number, and these keys are compared with the getHash values stored in the
 * configuration. Hardware keys lead to linked software entries, which are narrowed by name, part
 * number rule, NID order and a country check; bundles and linked documents are gathered the same
 * way. deviceUpdateResponse drives this and wraps each chosen component in its own notification,
 * and processOfflineLatestUpdate hands that reply to MessageService.
 */
package com.dratelio.laptopagent.agent;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.device.criteria.SoftwareDownloadCriteria;
import com.dratelio.laptopagent.device.criteria.SoftwareDownloadCriteriaFactory;
import com.dratelio.laptopagent.device.criteria.VentilationCriteria;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.DeviceTypeConfig;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageResponse;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLNotificationBody;
import com.dratelio.laptopagent.xml.XMLNotificationHeader;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.device.XMLDevice;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Builds the offline device update responses.
 */

public final class OfflineUpdateProvider {

	/**
	 * The class holds only static members, so the private constructor keeps it from being
	 * instantiated.
	 */
	private OfflineUpdateProvider() {

	}
	
    /**
     * Maps device type to its configuration and is filled once when the class loads. Every lookup
     * below first checks that the device type is a key, and returns an empty list or null when it
     * is not.
     */
    private final static HashMap<String, DeviceTypeConfig> DEVICETYPECOMPONENTS =
        EntityFactory.getDeviceTypeComponents().getCurrentDeviceTypeConfiguration();
    private static Logger logger = Utility.getLogger(OfflineUpdateProvider.class);

    /**
     * Method to get the relationship key of the component
     * 
     * @param component
     * @return String
     */
    public static String getKeyForComponent(XMLParamComponent component) {
        // The key is the MD5 of this JSON's string form. The class compares these keys with the
        // getHash values of configured components, so changing the field names, the lowercasing or
        // which fields are included changes every key.
        JSONObject jsonObjHW = new JSONObject();
        try {
            // Name and part number are both required; without either the component has no key and
            // callers drop it or treat it as not found.
            if (component.getComponentName() == null) {
                return null;
            }
            if (component.getPartNumber() == null) {
                return null;
            }
            jsonObjHW.put("name", component.getComponentName().toLowerCase());
            // Revision is added only when present, so a component with no revision hashes
            // differently from one that has a revision.
            if (component.getSoftwareRevision() != null) {
                jsonObjHW.put("revision", component.getSoftwareRevision());
            }
            jsonObjHW.put("part_number", component.getPartNumber());

            return genMd5KeyForString(jsonObjHW.toString());

        } catch (JSONException e) {
            // A JSON error is logged at debug level only and falls through to the null return
            // below.
            logger.debug(e.getMessage());
        }

        return null;
    }

    /**
     * Method to return the software Keys for the corresponding hardware Key.
     * 
     * @param deviceType
     * @param key
     * @return List<String>
     */
    public static List<String> getSoftwareKeysForHardwareKey(String deviceType, String key) {
        // Scans the hardware to software relationships for the first entry whose hash equals the
        // key and that lists at least one software key. An entry with a matching hash but an empty
        // list is skipped, so a later entry can still match. The result is never null: an unknown
        // device type or key gives an empty list.
        if (DEVICETYPECOMPONENTS.containsKey(deviceType)) {
            List<XMLParamComponent> hwRealtionship =
                DEVICETYPECOMPONENTS.get(deviceType).getHwswRelationship();
            if (hwRealtionship != null && hwRealtionship.size() > 0) {
                for (XMLParamComponent component : hwRealtionship) {
                    if (component.getHash() != null && component.getHash().equals(key)) {
                        if (component.getSoftComponent() != null
                                && component.getSoftComponent().size() > 0) {
                            return component.getSoftComponent();
                        }
                    }
                }
            }
        }
        // Returning an empty list rather than null lets callers test size without a null check.
        return new ArrayList<String>();
    }

    /**
     * Method to return the software details for a particular hardware key
     * 
     * @param deviceType
     * @param hardwareKey
     * @param softwareType
     * @return List<XMLParamComponent>
     */
    public static List<XMLParamComponent> getSoftwareDetailsForHardwareKey(String deviceType, String hardwareKey,
            String softwareType) {
        // Collects configured software whose hash is among the keys linked to the hardware and
        // whose software type equals the requested one, ignoring case. The result follows the
        // order of the configured software list, not the order of the linked keys.
        List<XMLParamComponent> softwareList = new ArrayList<XMLParamComponent>();

        if (DEVICETYPECOMPONENTS.containsKey(deviceType)) {
            // Repeats the device type check, so for an unknown type this returns an empty list and
            // the loop below never runs.
            List<String> softwareAssociated = getSoftwareKeysForHardwareKey(deviceType, hardwareKey);

            if (softwareAssociated != null && softwareAssociated.size() > 0) {
                List<XMLParamComponent> softwareDetails =
                    DEVICETYPECOMPONENTS.get(deviceType).getSoftwares();

                if (softwareDetails != null && softwareDetails.size() > 0) {
                    for (XMLParamComponent component : softwareDetails) {
                        if (component.getHash() != null
                                && softwareAssociated.contains(component.getHash())) {
                            if (component.getSoftwareType() != null
                                    && component.getSoftwareType().equalsIgnoreCase(softwareType)) {
                                softwareList.add(component);
                            }
                        }
                    }
                }
            }
        }
        return softwareList;
    }


    /**
     * Queries the Device Type components for a software component based on its NID.  It is assumed
     * that NIDs are unique.
     * 
     * @param deviceType
     * @param componentNid
     * @return Return a "limited description" of software component with software revision number, 
     * name, partNumber and type.
     */
    public static XMLParamComponent getComponentDetailForNid(String deviceType,
                                                             String componentNid) {

        // Builds a new combined list, software first and hardware second, so when both hold the
        // same NID the software entry is the one returned. Returns null for an unknown device type
        // or an NID that is not found.
        if (DEVICETYPECOMPONENTS.containsKey(deviceType)) {
            final List<XMLParamComponent> softwareDetails = new ArrayList<XMLParamComponent>();
            if (DEVICETYPECOMPONENTS.get(deviceType).getSoftwares() != null) {
                softwareDetails.addAll(DEVICETYPECOMPONENTS.get(deviceType).getSoftwares());
            }
            final List<XMLParamComponent> hardwareDetails =
                DEVICETYPECOMPONENTS.get(deviceType).getHardwares();
            // Combine both the software & hardware lists together.
            // We can do this because the NID is the same key for
            // both lists.
            if (hardwareDetails != null && hardwareDetails.size() > 0) {
                softwareDetails.addAll(hardwareDetails);
            }

            if (softwareDetails != null && softwareDetails.size() > 0) {
                for (final XMLParamComponent component : softwareDetails) {
                    if (component.getNid() != null
                            && component.getNid().equals(componentNid)) {

                        // The copy carries only type, name, part number and revision, so later
                        // changes to it do not reach the configured entry.
                        XMLParamComponent limitedFields =
                            new XMLParamComponent();

                        limitedFields.setComponentType(component
                                .getComponentType());

                        limitedFields.setComponentName(component
                                .getComponentName());

                        limitedFields.setPartNumber(component.getPartNumber());

                        limitedFields.setSoftwareRevision(component
                                .getSoftwareRevision());
                        return limitedFields;

                    }
                }

            }
        }
        return null;
    }

    /**
     * Fetch the component details for the key
     * @param componentKey
     * @param deviceType
     * @param limitedField
     * @return XMLParamComponent
     */
    public static XMLParamComponent getComponentDetailForKey(String componentKey, String deviceType,
            boolean limitedField) {

        // Searches software entries first and then hardware entries, matching on hash. With
        // limitedField false the configured object itself is returned, so a caller that changes it
        // changes the shared configuration. Returns null when the device type or key is unknown.
        if (DEVICETYPECOMPONENTS.containsKey(deviceType)) {
            List<XMLParamComponent> softwareDetails =
                DEVICETYPECOMPONENTS.get(deviceType).getSoftwares();

            List<XMLParamComponent> hardwareDetails =
                DEVICETYPECOMPONENTS.get(deviceType).getHardwares();

            if (softwareDetails != null && softwareDetails.size() > 0) {
                for (XMLParamComponent component : softwareDetails) {
                    if (component.getHash() != null && component.getHash().equals(componentKey)) {
                        // With limitedField set, a new object holding only type, name, part number
                        // and revision is returned instead of the configured one.
                        if (limitedField) {
                            XMLParamComponent limitedFields =
                                new XMLParamComponent();
                            limitedFields.setComponentType(component
                                    .getComponentType());
                            limitedFields.setComponentName(component
                                    .getComponentName());

                            limitedFields.setPartNumber(component
                                    .getPartNumber());
                            limitedFields.setSoftwareRevision(component.getSoftwareRevision());
                            return limitedFields;

                        } else {
                            return component;
                        }

                    }
                }
            }

            // Hardware is searched only when no software entry matched, because any software match
            // has already returned.
            if (hardwareDetails != null && hardwareDetails.size() > 0) {
                for (XMLParamComponent component : hardwareDetails) {
                    if (component.getHash() != null && component.getHash().equals(componentKey)) {
                        if (limitedField) {
                            XMLParamComponent limitedFields =
                                new XMLParamComponent();
                            limitedFields.setComponentType(component
                                    .getComponentType());
                            limitedFields.setComponentName(component
                                    .getComponentName());

                            limitedFields.setPartNumber(component
                                    .getPartNumber());

                            limitedFields.setSoftwareRevision(component.getSoftwareRevision());
                            return limitedFields;
                        }
                        return component;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Method to get the latest software for the corresponding hardware and current software
     * 
     * @param deviceType
     * @param hardwareKey
     * @param softwareKey
     * @param deviceCountry
     * @param userCountry
     * @param softwareType
     * @return List<XMLParamComponent>, or null if nothing is found
     */
    public static List<XMLParamComponent> getLatestSoftKeyForHardSoft(String deviceType, String hardwareKey,
            String softwareKey, String deviceCountry, String userCountry, String softwareType) {
        // Works in phases: find the current software among the software linked to the hardware
        // key, pick the highest qualifying NID of the same name, then optionally add the current
        // version too. NIDs are parsed as decimal integers, so a null or non-numeric NID throws
        // NumberFormatException. Each call starts with an empty result list.
        List<XMLParamComponent> latestSoftwares = new ArrayList<XMLParamComponent>();
        XMLParamComponent currentSoftware = null;
        XMLParamComponent latestSoftware = null;
        List<XMLParamComponent> softwareList = null;
        // With no hardware key, nothing is looked up and the method ends up returning null.
        if (hardwareKey != null) {
            softwareList = getSoftwareDetailsForHardwareKey(deviceType, hardwareKey, softwareType);

            if (softwareList != null && softwareList.size() > 0) {
                for (XMLParamComponent component : softwareList) {
                    // The current software must be both linked to this hardware and equal to the
                    // reported software key; otherwise currentSoftware stays null and no newer
                    // version is sought.
                    if (component.getHash() != null && component.getHash().equals(softwareKey)) {
                        currentSoftware = component;
                        break;
                    }
                }
            }
        }

        // Candidates come from the same list, so they are already limited to the requested
        // software type and linked to the same hardware.
        if (currentSoftware != null && softwareList != null) {
            latestSoftware = null;
            for (XMLParamComponent component : softwareList) {
                if (component.getComponentName().equals(currentSoftware.getComponentName())) {
                    boolean partNumberMatch = false;
                    // When the criteria forbid part number changes, the candidate must keep the
                    // current part number; when they allow it, any part number of the same name
                    // qualifies.
                    if (!SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType).isPartNumberChange()
                            && component.getPartNumber().equals(currentSoftware.getPartNumber())) {
                        partNumberMatch = true;

                    } else if (SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType)
                            .isPartNumberChange()) {
                        partNumberMatch = true;
                    }

                    // The current entry itself passes the NID test because its NID equals its own.
                    // Example: current NID 5 and same-name entries with NIDs 4, 5 and 7 give 5 and
                    // 7 as candidates, 4 is dropped, and 7 is kept if it passes the country check.
                    if (partNumberMatch
                            && (Integer.parseInt(component.getNid()) >= Integer
                                    .parseInt(currentSoftware.getNid()))) {

                        // checkRegulatoryException returns true when the component may be offered
                        // in the device's or user's country.
                        if (checkRegulatoryException(component, deviceType, deviceCountry, userCountry)) {

                            // A qualifying entry replaces the kept one only when its NID is
                            // higher, so the highest NID is kept whatever the configuration order.
                            if (latestSoftware == null || Integer.parseInt(component.getNid()) > Integer
                                    .parseInt(latestSoftware.getNid())) {
                                latestSoftware = component;
                            }

                        }

                    }

                }
            }
        }

        // At most one latest entry is chosen, and it is added to the result here.
        if (latestSoftware != null) {
            if (latestSoftwares.size() != 0) {
                boolean exists = false;
                for (XMLParamComponent newComponents : latestSoftwares) {

                    if (newComponents.getComponentName().equals(latestSoftware.getComponentName())
                            && !SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType)
                                    .isPartNumberChange()
                            && newComponents.getPartNumber().equals(latestSoftware.getPartNumber())
                            && newComponents.getSoftwareRevision().equals(
                                                                          latestSoftware
                                                                                  .getSoftwareRevision())) {
                        exists = true;
                        break;
                    }

                }
                if (!exists) {
                    latestSoftwares.add(latestSoftware);
                }

            } else {
                latestSoftwares.add(latestSoftware);
            }

        }

        // This adds the current software unless it was also picked as the latest.
        if (SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType).isDownloadCurrentVersion()
                && currentSoftware != null && currentSoftware != latestSoftware) {
            latestSoftwares.add(currentSoftware);
        }

        // An empty result is reported as null, not as an empty list, and getSoftwareUpdate checks
        // for both.
        return latestSoftwares.size() == 0 ? null : latestSoftwares;

    }

    /**
     * Method to get all software at or above the current software for the corresponding hardware
     * 
     * @param deviceType
     * @param hardwareKey
     * @param softwareKey
     * @param deviceCountry
     * @param userCountry
     * @param softwareType
     * @return List<XMLParamComponent>, or null if nothing is found
     */
    public static List<XMLParamComponent> getAllSoftKeyForHardSoft(String deviceType, String hardwareKey,
            String softwareKey, String deviceCountry, String userCountry, String softwareType) {
        // Like getLatestSoftKeyForHardSoft, but it keeps every qualifying version instead of only
        // the highest NID. Example: current NID 5 and same-name entries with NIDs 3, 5, 7 and 9
        // that all pass the country check give 5, 7 and 9, in configuration order. The current
        // version is included whenever it passes the country check.
        List<XMLParamComponent> latestSoftwares = new ArrayList<XMLParamComponent>();
        XMLParamComponent currentSoftware = null;
        List<XMLParamComponent> softwareList = null;
        if (hardwareKey != null) {
            softwareList = getSoftwareDetailsForHardwareKey(deviceType, hardwareKey, softwareType);

            if (softwareList != null && softwareList.size() > 0) {
                for (XMLParamComponent component : softwareList) {
                    if (component.getHash() != null && component.getHash().equals(softwareKey)) {
                        currentSoftware = component;
                        break;
                    }
                }
            }
        }
        if (softwareList != null && currentSoftware != null) {
            for (XMLParamComponent component : softwareList) {

                // Entries must share the current software's name; a null name on any candidate
                // throws, because equals is called on it.
                if (component.getComponentName().equals(currentSoftware.getComponentName())
                        && component.getSoftwareType() != null
                        && component.getSoftwareType().equalsIgnoreCase(softwareType)) {
                    boolean partNumberMatch = false;
                    if (!SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType).isPartNumberChange()
                            && component.getPartNumber().equals(currentSoftware.getPartNumber())) {
                        partNumberMatch = true;

                    } else if (SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType)
                            .isPartNumberChange()) {
                        partNumberMatch = true;
                    }

                    // NIDs must be decimal integer strings here too, or parseInt throws and the
                    // whole request fails.
                    if (partNumberMatch
                            && (Integer.parseInt(component.getNid()) >= Integer
                                    .parseInt(currentSoftware.getNid()))) {

                        if (checkRegulatoryException(component, deviceType, deviceCountry, userCountry)) {
                            latestSoftwares.add(component);
                        }
                    }

                }
            }
        }
        // Returns null when nothing qualifies, including when the software key is not linked to
        // the hardware key.
        return latestSoftwares.size() == 0 ? null : latestSoftwares;
    }

    /**
     * Hashes the UTF-8 bytes of the string with MD5 and returns the 16-byte digest as 32 lowercase
     * hex characters, which is the form the configuration hashes are compared against. A null
     * input throws at getBytes.
     */
    public static String genMd5KeyForString(String plainString) {
        MessageDigest messageDigest;
        byte[] resultByte = null;
        try {

            // Each call gets its own MessageDigest, so concurrent calls share no digest state.
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(plainString.getBytes(Charset.forName("UTF8")));
            resultByte = messageDigest.digest();

        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage());

        }
        return new String(Hex.encodeHex(resultByte));

    }

    /**
     * Method to extract the device components of a type and hash them into keys.
     * 
     * @param components
     * @param type
     * @return ArrayList<String>
     */
    public static ArrayList<String> getDeviceComponents(List<XMLParamComponent> components, String type) {
        // Keeps only components whose type equals the given type, ignoring case, and returns their
        // keys in input order. Null entries, entries with no type, and entries that cannot be
        // keyed (no name or part number) are skipped without notice. A null list throws.
        ArrayList<String> componentKeys = new ArrayList<String>();

        for (XMLParamComponent currentSoftComponent : components) {
            if (currentSoftComponent != null && currentSoftComponent.getComponentType() != null
                    && currentSoftComponent.getComponentType().equalsIgnoreCase(type)) {
                String swMd5 = getKeyForComponent(currentSoftComponent);

                if (swMd5 != null) {
                    componentKeys.add(swMd5);
                }
            }

        }

        return componentKeys;
    }

    /**
     * Method to check for software update for device.
     */
    public static List<XMLParamComponent> getSoftwareUpdate(List<String> hardwareComponents,
            List<String> softwareComponents, String deviceType, String userDownloadPrivillage,
            String deviceInfoCountry, String userCountry, String softwareType) {
        // Tries every pair of hardware key and software key. A pair yields results only when the
        // software key is linked to that hardware in the configuration. Permission "1" takes the
        // latest version per pair, "2" takes all versions at or above the current one, and any
        // other value adds nothing. A null permission throws at equals.
        List<XMLParamComponent> updateComponents = new ArrayList<XMLParamComponent>();

        for (String hardwareComponent : hardwareComponents) {

            for (String softwareComponent : softwareComponents) {
                List<XMLParamComponent> hwswComp = null;
                if (userDownloadPrivillage.equals("1")) {
                    hwswComp = getLatestSoftKeyForHardSoft(deviceType, hardwareComponent, softwareComponent,
                            deviceInfoCountry, userCountry, softwareType);
                } else if (userDownloadPrivillage.equals("2")) {
                    hwswComp = getAllSoftKeyForHardSoft(deviceType, hardwareComponent, softwareComponent,
                            deviceInfoCountry, userCountry, softwareType);
                }
                if (hwswComp != null && hwswComp.size() > 0) {

                    if (updateComponents.size() > 0) {
                        for (XMLParamComponent currentHwSwComp : hwswComp) {
                            // Duplicates from different pairs are removed with List.contains, so
                            // what counts as a duplicate depends on XMLParamComponent.equals.
                            if (!updateComponents.contains(currentHwSwComp)) {
                                updateComponents.add(currentHwSwComp);
                            }

                        }

                    } else {
                        updateComponents.addAll(hwswComp);
                    }

                }

            }
        }

        return updateComponents;

    }

    /**
     * Method to generate the response for device_update request.
     * 
     * @param addMessage
     * @return XMLMessage
     */
    public static XMLMessage deviceUpdateResponse(XMLMessage addMessage) {
        // The empty reply is made by marshalling a "deviceupdate" response skeleton to XML and
        // parsing it back into an XMLMessage, which copies the request's transaction GUID, session
        // GUID, schema version and device URI.
        ByteArrayInputStream inputStream =
            new ByteArrayInputStream(getMessage(addMessage, "deviceupdate", null).getBytes());
        XMLMessage response = EntityFactory.getMessageProcesser().parseMessage(inputStream);
        String deviceType = null;
        String serialNumber = null;
        String userName = null;
        SoftwareDownloadCriteria criteria = null;
        String userCountry = null;
        String checksum = null;
        String deviceInfoCountry = null;
        XMLDevice device = null;
        deviceType = UtilityFunctions.getDeviceTypeFromURIorPertinentType(addMessage);
        serialNumber = UtilityFunctions.getDeviceSerialNumber(addMessage);
        // The user is resolved from the session GUID; the user's country and user type are then
        // looked up by that user name.
        userName = EntityFactory.getSession().getUser(addMessage.getSessionGuid());
        userCountry = EntityFactory.getSession().getUserCountry(userName);
        criteria = SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType);
        // The checksum for this serial number and device type GUID is placed in the reply header
        // below.
        checksum =
            EntityFactory.getheaders().getChecksum(serialNumber,
                                                   ComGUID.getGUID(ComGUID.ComGuidId.getGuidName(deviceType)));

        device = UtilityFunctions.getDeviceInfo(EntityFactory.getConfProperties().getCurrentPath()
                + EntityFactory.getConfProperties().getDeviceInfo(),
                ComGUID.getGUID(ComGUID.ComGuidId.getGuidName(deviceType)), serialNumber);

        // When no device record is found, the device country stays null and the country check
        // falls back to the user's country.
        if (device != null) {
            deviceInfoCountry = device.getCountry();
        }
        // The same list object is filled with one notification per update in the loop at the end
        // of this method.
        ArrayList<XMLNotification> notifications = new ArrayList<XMLNotification>();
        response.getHeaderResponse().setXmlNotification(notifications);
        // Reuses the params already on the parsed reply, or creates new params, so the checksum is
        // always set.
        if (response.getHeaderResponse().getParams() != null) {
            response.getHeaderResponse().getParams().setComponentChecksum(checksum);
        } else {
            XMLParam param = new XMLParam();
            param.setComponentChecksum(checksum);
            response.getHeaderResponse().setParams(param);
        }

        List<XMLParamComponent> components = null;
        List<String> softwareComponents = new ArrayList<String>();
        List<String> hardwareComponents = new ArrayList<String>();
        List<XMLParamComponent> updateComponents = new ArrayList<XMLParamComponent>();
        String userDownloadPrivillage;
        // The permission string chooses the selection mode: "1" for latest only and "2" for every
        // version at or above the current one.
        userDownloadPrivillage =
            EntityFactory.getUserCriteria().getUserDownloadPermission(deviceType, EntityFactory.getSession()
                    .getUser(addMessage.getSessionGuid()));
        boolean dratelioUser = false;
        // Only the user type "Yes", in any case, marks the user as internal; a null user type
        // throws here.
        if (EntityFactory.getSession().getUserType(userName).equalsIgnoreCase("Yes")) {
            dratelioUser = true;
        }
        // For ventilation devices, part number changes are allowed exactly when the user is
        // internal, and this is set before the update lookups below query the criteria.
        if (criteria instanceof VentilationCriteria) {
            ((VentilationCriteria) criteria).setPartNumberChange(dratelioUser);
        }

        // The device's reported components come from the request notification body; every link in
        // the chain must be present and the list non-empty.
        if (addMessage.getHeaderRequest() != null
                && addMessage.getHeaderRequest().getXmlNotification() != null
                && addMessage.getHeaderRequest().getXmlNotification().getBody() != null
                && addMessage.getHeaderRequest().getXmlNotification().getBody()
                        .getXMLParamSoftwareList() != null
                && addMessage.getHeaderRequest().getXmlNotification().getBody()
                        .getXMLParamSoftwareList().size() > 0) {

            components = addMessage.getHeaderRequest().getXmlNotification().getBody()
                    .getXMLParamSoftwareList();
        }

        // With no reported components there is no reply at all, and null is returned.
        if (components == null) {

            return null;
        }

        // The same component list is split by type into software keys and hardware keys.
        softwareComponents = getDeviceComponents(components, "software");

        hardwareComponents = getDeviceComponents(components, "hardware");
        // Plain software updates are limited to components whose software type is "Software",
        // ignoring case.
        updateComponents =
            getSoftwareUpdate(hardwareComponents, softwareComponents, deviceType, userDownloadPrivillage,
                    deviceInfoCountry, userCountry, "Software");

        // Bundles use the same keys, with software type "software bundle", and are appended
        // without removing duplicates.
        updateComponents.addAll(getSoftwareBundleUpdate(hardwareComponents, softwareComponents, deviceType,
                userDownloadPrivillage, deviceInfoCountry, userCountry, "software bundle"));

        // Documents must be looked up last, because they are also found through the hashes of the
        // updates chosen so far.
        updateComponents.addAll(getDocumentUpdate(hardwareComponents, softwareComponents, updateComponents,
                deviceType, dratelioUser));

        if (updateComponents != null && updateComponents.size() > 0) {
            for (int j = 0; j < updateComponents.size(); j++) {

                // Each update becomes its own notification whose body holds the update and, for
                // documents, its related components.
                XMLParamComponent currentLatestComponent = updateComponents.get(j);

                // If this application only wants Service manual documents
                // then we should only respond for updates for
                // service manuals. Do not respond for other document types.

                if (!currentLatestComponent.getComponentType().equalsIgnoreCase("document")
                        || "SERVICE MANUAL".equalsIgnoreCase(currentLatestComponent.getDocumentType())
                        || !criteria.isServiceManualDownloadOnly()) {

                    // Related components are resolved only for documents; other updates keep this
                    // empty list.
                    List<XMLParamComponent> documentRelations = new ArrayList<XMLParamComponent>();
                    if (currentLatestComponent != null
                            && currentLatestComponent.getComponentType().equalsIgnoreCase("document")) {
                        documentRelations = getDocumentRelation(currentLatestComponent, deviceType);
                    }

                    XMLNotification notification = new XMLNotification();
                    notifications.add(notification);
                    XMLNotificationHeader notificationHeader = new XMLNotificationHeader();
                    notificationHeader.setNotificationAction("get");
                    notificationHeader.setNotificationType("response");
                    // The notification is addressed to the device's serial number.
                    notificationHeader.setPertinentIdentifier(serialNumber);

                    // Set the default pertinentType. If this is not a document
                    // then it remains the upgrade package type.
                    // Documents get the GUID of their document type
                    // (service manual, release notes, user guide or other).
                    String pertinentType =
                        ComGUID.getGUID(ComGUID.ComGuidId.getGuidName(deviceType)) + "/"
                                + ComGUID.getGUID(ComGUID.ComGuidId.DEVICE_UPGRADE_PACKAGE);

                    // The pertinent type changes only for documents that have a document type; an
                    // unrecognized type falls to the OTHER GUID.
                    if (currentLatestComponent.getDocumentType() != null
                    && currentLatestComponent.getComponentType().equalsIgnoreCase("document")) {
                        if ("SERVICE MANUAL".equalsIgnoreCase(currentLatestComponent
                                .getDocumentType())) {
                            pertinentType =
                                ComGUID.getGUID(ComGUID.ComGuidId.getGuidName(deviceType)) + "/"
                                        + ComGUID.getGUID(ComGUID.ComGuidId.SERVICE_MANUAL);
                        } else if ("RELEASE NOTES".equalsIgnoreCase(currentLatestComponent
                                .getDocumentType())) {
                            pertinentType =
                                ComGUID.getGUID(ComGUID.ComGuidId.getGuidName(deviceType)) + "/"
                                        + ComGUID.getGUID(ComGUID.ComGuidId.RELEASE_NOTES);
                        } else if ("USER GUIDE".equalsIgnoreCase(currentLatestComponent
                                .getDocumentType())) {
                            pertinentType =
                                ComGUID.getGUID(ComGUID.ComGuidId.getGuidName(deviceType)) + "/"
                                        + ComGUID.getGUID(ComGUID.ComGuidId.USER_GUIDE);
                        } else {
                            pertinentType =
                                ComGUID.getGUID(ComGUID.ComGuidId.getGuidName(deviceType)) + "/"
                                        + ComGUID.getGUID(ComGUID.ComGuidId.OTHER);
                        }
                    }

                    notificationHeader.setPertinentType(pertinentType);

                    notification.setHeader(notificationHeader);
                    ArrayList<XMLParamComponent> softwareList = new ArrayList<XMLParamComponent>();
                    XMLParamComponent paramSoftware;
                    // paramSoftware is the update object itself, not a copy, so setting status
                    // "update" changes that object, which may be the configured entry.
                    paramSoftware = currentLatestComponent;

                    paramSoftware.setStatus("update");
                    paramSoftware.setComponentType(updateComponents.get(j)
                            .getComponentType());
                    softwareList.add(paramSoftware);

                    // Related components follow the document in the body list, with the document
                    // always first.
                    if (documentRelations.size() > 0) {
                        softwareList.addAll(documentRelations);
                    }

                    XMLNotificationBody notificationBody = new XMLNotificationBody();
                    notificationBody.setXMLParamSoftwareList(softwareList);
                    notification.setBody(notificationBody);

                }

            }

        }

        // The reply is returned even when no updates were found; it then carries the checksum and
        // an empty notification list.
        return response;
    }

    /**
     * Fetch the Software bundle updates
     * @param hardwareComponents
     * @param softwareComponents
     * @param deviceType
     * @param userDownloadPrivillage
     * @param deviceInfoCountry
     * @param userCountry
     * @param softwareType
     * @return ArrayList<XMLParamComponent>
     */
    private static ArrayList<XMLParamComponent> getSoftwareBundleUpdate(List<String> hardwareComponents,
            List<String> softwareComponents, String deviceType, String userDownloadPrivillage,
            String deviceInfoCountry, String userCountry, String softwareType) {

        // With permission "1", the result keeps one bundle per name, and a later candidate
        // replaces a kept one when its NID is at least as high and it passes the country check.
        // Example: bundles named A with NIDs 3 then 6 give A3 first, then A6 replaces it. The
        // result list is shared across all hardware keys, so the choice is made over every linked
        // bundle.
        ArrayList<XMLParamComponent> updateComponents = new ArrayList<XMLParamComponent>();
        for (String hardwareComponent : hardwareComponents) {
            if (userDownloadPrivillage.equals("1")) {
                List<XMLParamComponent> softwareList = null;
                softwareList = getSoftwareDetailsForHardwareKey(deviceType, hardwareComponent, softwareType);
                if (softwareList != null && softwareList.size() > 0) {
                    for (XMLParamComponent component : softwareList) {

                        // When part number changes are not allowed, a candidate can replace a kept
                        // bundle only if it has the same part number as well as the same name.
                        boolean checkPartNumber =
                            !(SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType)
                                    .isPartNumberChange());

                        if (updateComponents.size() > 0) {

                            boolean nameFound = false;
                            // Iterates over a copy because the loop body removes from and adds to
                            // updateComponents.
                            for (XMLParamComponent latestSoftware : new ArrayList<XMLParamComponent>(updateComponents)) {

                                // Any kept bundle with the same name blocks adding the candidate
                                // as new, even when part numbers differ and it replaced nothing.
                                if (latestSoftware.getComponentName().equals(component.getComponentName())) {
                                    nameFound = true;
                                }

                                if (checkPartNumber) {

                                    if (latestSoftware.getComponentName().equals(component.getComponentName())
                                            && latestSoftware.getPartNumber().equals(
                                                                                     component.getPartNumber())
                                            && Integer.parseInt(component.getNid()) >= Integer
                                                    .parseInt(latestSoftware.getNid())) {

                                        if (checkRegulatoryException(component, deviceType, deviceInfoCountry,
                                                userCountry)) {
                                            updateComponents.remove(latestSoftware);
                                            updateComponents.add(component);
                                        }

                                    }

                                } else {

                                    if (latestSoftware.getComponentName().equals(component.getComponentName())
                                            && Integer.parseInt(component.getNid()) >= Integer
                                                    .parseInt(latestSoftware.getNid())) {

                                        if (checkRegulatoryException(component, deviceType, deviceInfoCountry,
                                                userCountry)) {
                                            updateComponents.remove(latestSoftware);
                                            updateComponents.add(component);
                                        }

                                    }

                                }

                            }

                            // A bundle whose name is not yet kept is added only if it passes the
                            // country check.
                            if (!nameFound && checkRegulatoryException(component, deviceType, deviceInfoCountry,
                                    userCountry)) {
                                updateComponents.add(component);
                            }

                        } else if (checkRegulatoryException(component, deviceType, deviceInfoCountry,
                                userCountry)) {
                            // The very first bundle is added here when it passes the country
                            // check, which gives the later candidates something to compare
                            // against.
                            updateComponents.add(component);
                        }

                    }

                }
            } else {
                // With permission "2", every bundle linked to each hardware key that passes the
                // regulatory check is added, with no NID filter.
                if (userDownloadPrivillage.equals("2")) {

                    // Bundles linked to several hardware keys are added once for each key.
                    for (XMLParamComponent component : getSoftwareDetailsForHardwareKey(deviceType,
                            hardwareComponent, softwareType)) {
                        if (checkRegulatoryException(component, deviceType, deviceInfoCountry, userCountry)) {
                            updateComponents.add(component);
                        }
                    }

                }
            }

        }

        return updateComponents;
    }


    /**
     * Check the regulatory country exception. Versions with restricted country details should not be
     * updated by the application.
     * @param componentRegulatory
     * @param deviceType
     * @param deviceCountry
     * @param userCountry
     * @return boolean
     */
    public static boolean checkRegulatoryException(XMLParamComponent componentRegulatory, String deviceType,
            String deviceCountry, String userCountry) {
        // Returns true when the component may be offered. The device's country is used first and
        // the user's country only when the device country is null; with neither known, the
        // component is blocked. Example: device country null, user country "DE", and "DE" in the
        // component's unavailable countries gives false.
        XMLParamComponent component = componentRegulatory;
        String regulatoryCountry = null;
        regulatoryCountry = deviceCountry;
        if (regulatoryCountry == null) {
            regulatoryCountry = userCountry;
        }
        if (regulatoryCountry == null) {
            return false;
        }

        // The component is resolved again by its key to the full configured entry, because only
        // that entry carries the unavailable countries.
        String key = getKeyForComponent(component);
        component = (getComponentDetailForKey(key, deviceType, false));

        // If the key finds no configured entry, or that entry lists no unavailable countries, the
        // component is allowed.
        if (component != null
                && component.getUnavailaleCountries() != null
                && (component.getUnavailaleCountries().contains(regulatoryCountry))) {
            return false;
        }

        return true;

    }


    /**
     * fetch the list of components related to a document
     * @param currentLatestComponent
     * @param deviceType
     * @return List<XMLParamComponent>
     */
    public static List<XMLParamComponent> getDocumentRelation(XMLParamComponent currentLatestComponent,
            String deviceType) {

        // Finds the document's relationship entries by its key and returns a limited copy of every
        // component they list. Every matching relationship entry is used, not only the first. Keys
        // that resolve to no configured software or hardware are dropped.
        List<XMLParamComponent> documentRelations = new ArrayList<XMLParamComponent>();

        String documentKey = getKeyForComponent(currentLatestComponent);
        List<String> componentKeys = new ArrayList<String>();

        // A document without a name or part number has no key, so it gets no related components.
        if (documentKey == null) {

            return documentRelations;
        }

        if (DEVICETYPECOMPONENTS.containsKey(deviceType)) {
            List<XMLParamComponent> docRelationship =
                DEVICETYPECOMPONENTS.get(deviceType).getDocRelationship();
            if (docRelationship != null) {
                for (XMLParamComponent docRelation : docRelationship) {
                    if (docRelation.getHash() != null && docRelation.getHash().equals(documentKey)) {
                        if (docRelation.getSoftComponent() != null
                                && docRelation.getSoftComponent().size() > 0) {
                            componentKeys.addAll(docRelation.getSoftComponent());
                        }
                    }
                }
            }
        }
        if (componentKeys.size() > 0) {
            for (String key : componentKeys) {
                // Limited copies are returned so that later changes to the reply body do not alter
                // the configured entries.
                XMLParamComponent component = (getComponentDetailForKey(key, deviceType, true));
                if (component != null) {
                    documentRelations.add(component);
                }
            }
        }

        return documentRelations;
    }

    /**
     * @param hardwareComponents
     * @param softwareComponents
     * @param updateComponents
     * @param deviceType
     * @param dratelioUser
     * @return List<XMLParamComponent>
     */
    private static List<XMLParamComponent> getDocumentUpdate(List<String> hardwareComponents,
            List<String> softwareComponents, List<XMLParamComponent> updateComponents,
            String deviceType, boolean dratelioUser) {
        // Concatenates the documents related to hardware keys, to reported software keys and to
        // the hashes of the updates already chosen. Each call removes duplicates only within
        // itself, so a document linked through more than one of these sources can appear more than
        // once.
        List<XMLParamComponent> documentUpdates = new ArrayList<XMLParamComponent>();
        documentUpdates = getHardwareDocuments(hardwareComponents, deviceType, dratelioUser);
        if (documentUpdates != null) {
            documentUpdates
                    .addAll(getHardwareDocuments(softwareComponents, deviceType, dratelioUser));
        } else {
            documentUpdates =
                getHardwareDocuments(softwareComponents, deviceType, dratelioUser);
        }
        // Hashes of the chosen updates let documents linked to newer software be offered even when
        // the device reported an older version.
        List<String> updateHaseList = getHashList(updateComponents);
        if (documentUpdates != null) {
            documentUpdates.addAll(getHardwareDocuments(updateHaseList, deviceType, dratelioUser));
        } else {
            documentUpdates = getHardwareDocuments(updateHaseList, deviceType, dratelioUser);
        }

        return documentUpdates;
    }

    /**
     * fetch all the hash codes of the components
     * @param updateComponents
     * @return List<String>
     */
    public static List<String> getHashList(List<XMLParamComponent> updateComponents) {
        // Returns one hash per component in input order, including null hashes; a null or empty
        // input gives an empty list.
        List<String> hashList = new ArrayList<String>();
        if (updateComponents != null && updateComponents.size() > 0) {
            for (XMLParamComponent component : updateComponents) {
                hashList.add(component.getHash());
            }
        }

        return hashList;
    }

    /**
     * fetch all documents that are used with particular components
     * @param hardwareComponents
     * @param deviceType
     * @param dratelioUser
     * @return List<XMLParamComponent>
     */
    private static List<XMLParamComponent> getHardwareDocuments(List<String> hardwareComponents,
            String deviceType, boolean dratelioUser) {
        // Collects the documents whose relationship lists any of the given keys. Results are keyed
        // by relationship hash, so each document appears once per call, and the returned order is
        // the map's iteration order, not the configuration order. An unknown device type or an
        // empty key list gives an empty list.
        HashMap<String, XMLParamComponent> documentUpdate = new HashMap<String, XMLParamComponent>();
        if (DEVICETYPECOMPONENTS.containsKey(deviceType)) {

            if (hardwareComponents != null && hardwareComponents.size() > 0) {
                List<XMLParamComponent> docRelationship =
                    DEVICETYPECOMPONENTS.get(deviceType).getDocRelationship();
                if (docRelationship != null) {
                    for (XMLParamComponent docRelation : docRelationship) {
                        for (String component : hardwareComponents) {
                            // Each relationship entry must have a non-null soft component list, or
                            // contains throws.
                            if (docRelation.getSoftComponent().contains(component)
                                    && !documentUpdate.containsKey(docRelation.getHash())) {

                                XMLParamComponent document =
                                    getDocumentDetails(docRelation.getHash(),
                                                       DEVICETYPECOMPONENTS.get(deviceType).getDocuments());

                                // By operator precedence, internal users get every linked
                                // document, and other users only get documents whose external user
                                // flag is present and is neither "0" nor "No", ignoring case for
                                // "No".
                                if (dratelioUser || document.getExternalUser() != null
                                        && !document.getExternalUser().equals("0")
                                        && !document.getExternalUser().equalsIgnoreCase("No")) {

                                    if (SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType)
                                            .isServiceManualDownloadOnly()) {
                                        if ("SERVICE MANUAL".equalsIgnoreCase(document.getDocumentType())) {
                                            documentUpdate.put(docRelation.getHash(), document);
                                        }
                                    } else {
                                        if (!SoftwareDownloadCriteriaFactory
                                                .getSoftwareDownloadCriteria(deviceType)
                                                .isServiceManualDownloadOnly()) {
                                            documentUpdate.put(docRelation.getHash(), document);
                                        }
                                    }
                                    documentUpdate.put(docRelation.getHash(), document);
                                }

                            }
                        }
                    }
                }
            }

        }

        // The map values are copied into a new list so callers get an ArrayList they can append
        // to.
        ArrayList<XMLParamComponent> components = new ArrayList<XMLParamComponent>();

        Set<String> keyset = documentUpdate.keySet();
        for (String key : keyset) {
            components.add(documentUpdate.get(key));

        }

        return components;

    }

    /**
     * fetch the details of the document
     * @param hash
     * @param documents
     * @return XMLParamComponent
     */
    protected static XMLParamComponent getDocumentDetails(String hash, List<XMLParamComponent> documents) {

        // Returns the first document whose hash equals the given one, or null if none does or the
        // list is null or empty. Every document must have a non-null hash, or equals throws.
        if (documents != null && documents.size() > 0) {
            for (XMLParamComponent component : documents) {
                if (component.getHash().equals(hash)) {
                    return component;
                }
            }
        }

        return null;
    }

    /**
     * Builds a reply skeleton that carries the request's transaction GUID, the given type and,
     * when the request has params, its device URI, plus the reason when one is given. It copies
     * the schema version and session GUID and returns the message marshalled to an XML string. The
     * request must have a header request, or the first line throws.
     */
    private static String getMessage(XMLMessage xmlMessage, String type, String reason) {
        XMLMessageResponse response = new XMLMessageResponse();
        response.setXactionGuid(xmlMessage.getHeaderRequest().getXactionGuid());
        response.setType(type);
        XMLParam param = null;
        if (xmlMessage.getHeaderRequest().getXmlParam() != null) {
            param = new XMLParam();
            param.setDeviceuri(xmlMessage.getHeaderRequest().getXmlParam().getDeviceuri());
            response.setParams(param);
        }

        if (reason != null) {
            if (param == null) {
                // When the request had no params but a reason is given, this new param object is
                // attached to the reply through the setParams call below.
                param = new XMLParam();
            }
            param.setReason(reason);
        }

        XMLMessage msg = new XMLMessage();
        msg.setSchemaVersion(xmlMessage.getSchemaVersion());
        msg.setSessionGuid(xmlMessage.getSessionGuid());
        msg.setHeaderResponse(response);
        msg.getHeaderResponse().setParams(param);

        return (EntityFactory.getMessageProcesser()).marshallToString(msg);
    }

    /**
     * This method will process the offline update for the user.
     * 
     * @param message
     */
    public static void processOfflineLatestUpdate(XMLMessage message) {
        // Entry point for offline update processing. It builds the reply and passes it to a new
        // MessageService for writing; when the request reported no components, the reply is null
        // and that null is passed on as it is.
        logger.debug("xmlMessage = " + message);
        logger.debug("xmlMessage.getHeaderResponse = " + message.getHeaderResponse());
        XMLMessage response = null;
        MessageService msgService = null;
        response = deviceUpdateResponse(message);
        msgService = new MessageService();
        msgService.deviceInfoResponseWrite(response);
    }

    /**
     * Method to return the device type configurations
     * 
     * @return HashMap<String, DeviceTypeConfig>
     */
    protected static HashMap<String, DeviceTypeConfig> getDevicetypecomponents() {
        // Returns the shared static map itself, so any change made by a caller is seen by every
        // lookup in this class.
        return DEVICETYPECOMPONENTS;
    }

  

}
