package com.dratelio.laptopagent.util;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.IXMLResponse;
import com.dratelio.laptopagent.xml.XMLGetHeaderMessage;
import com.dratelio.laptopagent.xml.XMLHeaderResponse;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLMessageResponse;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLSystemConfig;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.device.XMLDeviceInformation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

/**
 * Class is used to share common/reusable code between different clients.
 *
 */
public final class UtilityFunctions {

    /**
     * Delimitatior that separates DeviceUri.
     */
    private static String splitDelimitor = "/";

    /**
     * Type of compare operation to apply between Two Lists.
     */
    public enum ListCompareType {
        /**
         * First List is a subset of the second List.
         */
        FIRST_SUBSET_OF_SECOND,
        /**
         * First List and Second List are EXACTLY match.
         */
        EXACT_MATCH
    };

    /**
     * Log4j instance.
     */
    private static Logger logger = Utility
            .getLogger(UtilityFunctions.class);

    /**
     * Private constructor to hide the implicit public one.
     */
    private UtilityFunctions() {
    }

    /**
     * Method to get the deliminator used to split DeviceUri.
     *
     * @return {@link String} delimitator
     */
    public static String getSplitDelmitor() {
        return splitDelimitor;
    }

    /**
     * This is called to create return response.
     * @param schemaVer schemaVer
     * @param sessionGUID sessionGUID
     * @param responseTYPE responseTYPE
     * @param xactionGUID xactionGUID
     * @param paramName paramName
     * @param paramValue paramValue
     * @return XMLMessage
     */
    public static XMLMessage createResponse(String schemaVer,
            String sessionGUID, String responseTYPE, String xactionGUID,
            String paramName, String paramValue) {
        // No response is built on a thread named "ReSender"; this method then returns null, so
        // every caller must handle a null message.
        if ("ReSender".equals(Thread.currentThread().getName())) {
            return null;
        }
        XMLMessageResponse response = new XMLMessageResponse();
        response.setType(responseTYPE);
        response.setXactionGuid(xactionGUID);
        XMLParam param = null;
        // Params are attached only when both name and value are non-null. An unrecognised name
        // still attaches an empty XMLParam.
        if (paramName != null && paramValue != null) {
            param = new XMLParam();
            if ("reason".equals(paramName)) {
                param.setReason(paramValue);
            } else if ("session".equals(paramName)) {
                param.setSessionID(paramValue);
            } else if ("pertinent_type".equals(paramName)) {
                param.setPertinentType(paramValue);
            }
            response.setParams(param);
        }
        XMLMessage message = new XMLMessage();
        message.setHeaderResponse(response);
        message.setSchemaVersion(schemaVer);
        message.setSessionGuid(sessionGUID);
        return message;
    }

    /**
     * This function returns the serial number value by parsing either
     * deviceuri or the pertinent identifier of the notification header.
     *
     * @param message
     *            IXMLMessage
     * @return returns serialnumber tag value
     */
    public static String getDeviceSerialNumber(IXMLMessage message) {
        // A serial number in the device URI takes precedence. The notification's pertinent
        // identifier is read only when the URI gives none.
        String deviceSerialNo = getDeviceSerialNumberfromURI(message);
        if(null == deviceSerialNo) {
            final XMLMessageRequest request = message.getHeaderRequest();
            final IXMLResponse response = message.getHeaderResponse();
            // The request notification is preferred. For a response, only the first notification
            // in the list is consulted.
            if (null != request && null != request.getXmlNotification()
                    && null != request.getXmlNotification().getHeader()) {
                deviceSerialNo = request.getXmlNotification().getHeader()
                        .getPertinentIdentifier();
            } else if (null != response
                    && null != response.getXmlNotification()
                    && !response.getXmlNotification().isEmpty()
                    && null != response.getXmlNotification().get(0)
                    && null != response.getXmlNotification().get(0)
                            .getHeader()) {
                deviceSerialNo = message.getHeaderResponse().getXmlNotification()
                        .get(0).getHeader().getPertinentIdentifier();
            }
        }
        return deviceSerialNo;
    }

    /**
     * This is called to create response for matched Sys config in the request.
     * @param schemaVer schemaVer
     * @param sessionGUID sessionGUID
     * @param responseTYPE responseTYPE
     * @param xactionGUID xactionGUID
     * @param matchedSysCfgs matchedSysCfgs
     * @return XMLMessage
     */
    public static XMLMessage createMatchedSysCfgResponse(String schemaVer,
            String sessionGUID, String responseTYPE, String xactionGUID,
            List<XMLSystemConfig> matchedSysCfgs) {
        // As in createResponse, a thread named "ReSender" gets null instead of a message.
        if ("ReSender".equals(Thread.currentThread().getName())) {
            return null;
        }
        XMLMessageResponse response = new XMLMessageResponse();
        response.setType(responseTYPE);
        response.setXactionGuid(xactionGUID);
        // A null or empty list leaves the matched list unset. Null entries and entries with null
        // names are skipped, so an empty list can still be set.
        if (null != matchedSysCfgs && !matchedSysCfgs.isEmpty()) {
            List<String> names = new ArrayList<String>();
            for (XMLSystemConfig xmlSystemConfig : matchedSysCfgs) {
                if (null != xmlSystemConfig
                        && null != xmlSystemConfig.getName()) {
                    names.add(xmlSystemConfig.getName());
                }
            }
            response.setMatchedSysCfg(names);
        }

        XMLMessage message = new XMLMessage();
        message.setHeaderResponse(response);
        message.setSchemaVersion(schemaVer);
        message.setSessionGuid(sessionGUID);
        return message;
    }
    /**
     * This is used to get deviceSerialNumber from XmlParam.
     * @param message IXMLMessage
     * @return DeviceSerial number in the request/response.
     */
    public static String getDeviceSerialNumberfromURI(IXMLMessage message) {
        String deviceSerialNo = null;
        XMLParam params = null;
        if (null != message.getHeaderRequest()) {
            params = message.getHeaderRequest().getXmlParam();
        } else if (null != message.getHeaderResponse()) {
            params = message.getHeaderResponse().getParams();
        }
        if (null != params && null != params.getDeviceuri()) {
            String deviceUri = params.getDeviceuri();
            if (null != deviceUri) {
                String[] uriParts = deviceUri.split("/");
                // split drops trailing empty strings, so "T/" yields one part and no serial
                // number.
                if (uriParts.length >= 2) {
                    deviceSerialNo = uriParts[1];
                    // The first and last characters of the second segment are dropped, so
                    // "(T)/(SN1)" gives "SN1". The segment must be at least two characters long,
                    // or substring throws StringIndexOutOfBoundsException.
                    deviceSerialNo = deviceSerialNo.substring(1,
                            deviceSerialNo.length() - 1);
                }
            }
        }
        return deviceSerialNo;
    }

    /**
     * Gets the device type from the message parameters, from the device URI
     * or from the pertinent type of the request notification.
     *
     * @param message
     *            IXMLMessage
     * @return device type
     */
    public static String getDeviceType(IXMLMessage message) {
        String deviceType = null;
        if (null == message) {
            return deviceType;
        }
        XMLParam params = null;
        if (null != message.getHeaderRequest()) {
            params = message.getHeaderRequest().getXmlParam();
        } else if (null != message.getHeaderResponse()) {
            params = message.getHeaderResponse().getParams();
        }
        if (null != params) {
            // An explicit device type parameter wins over the URI. The URI's first segment is then
            // stripped of its first and last characters, so "(T)/(SN1)" gives "T".
            if (null != params.getDeviceType()) {
                return params.getDeviceType();
            } else if (null != params.getDeviceuri()) {
                String deviceUri = params.getDeviceuri();
                String[] uriParts = deviceUri.split(splitDelimitor);
                if (uriParts.length >= 2) {
                    deviceType = uriParts[0];
                    deviceType = deviceType.substring(
                            1, deviceType.length() - 1);
                }
            }
        }

        // Fall back to the device type part of the notification's pertinent type.
        if (null == deviceType && null != message.getHeaderRequest()
                && null != message.getHeaderRequest().getXmlNotification()
                && null != message.getHeaderRequest().getXmlNotification().
                getHeader()
                && null != message.getHeaderRequest().getXmlNotification()
                .getHeader().getPertinentType()) {
            // Only the request notification is used here, never a response notification. The
            // pertinent type must contain '/', since indexOf returns -1 otherwise and substring
            // throws.
            String pertientType = message.getHeaderRequest().getXmlNotification()
                    .getHeader().getPertinentType();
            deviceType = pertientType.substring(0, pertientType.indexOf('/'));
        }
        return deviceType;
    }

    /**
     * This is used to get device type based on pertinent type / deviceUri.
     * @param message in which DeviceType requested.
     * @return deviceType.
     */
    public static String getDeviceTypeFromURIorPertinentType(IXMLMessage message) {
        // Unlike getDeviceType, both branches return the ComGuidId's string form, not the raw
        // device type text.
        String deviceType = getDeviceType(message);
        if (null == deviceType) {
            XMLMessageRequest request = message.getHeaderRequest();
            // The cast requires any header response to be an XMLMessageResponse; another
            // IXMLResponse type throws ClassCastException.
            XMLMessageResponse response =
                    (XMLMessageResponse) message.getHeaderResponse();
            String pertientType = null;
            if (null != request && null != request.getXmlNotification()
                    && null != request.getXmlNotification().getHeader()) {
                pertientType =
                        request.getXmlNotification().getHeader().getPertinentType();
            } else if (null != response
                    && null != response.getXmlNotification()
                    && !response.getXmlNotification().isEmpty()
                    && null != response.getXmlNotification().get(0)
                    && null != response.getXmlNotification().get(0).getHeader()) {
                pertientType =
                        message.getHeaderResponse().getXmlNotification().get(0).getHeader()
                        .getPertinentType();
            }
            if(null != pertientType) {
                // The pertinent type must contain '/'; otherwise substring(0, -1) throws.
                String deviceTypeGuid = pertientType.substring(0, pertientType.indexOf('/'));
                if(null != deviceTypeGuid) {
                    deviceType = ComGUID.getComGuidId(deviceTypeGuid).toString();
                }
            }
        } else {
            ComGUID.ComGuidId id = ComGUID.getComGuidId(deviceType);
            deviceType = id.toString();
        }

        return deviceType;
    }

    /**
     * Get the Pertinent Type in the message.
     *
     * @param message
     *            IXMLMessage
     * @return Pertinent Type
     */
    public static String getPertinentType(IXMLMessage message) {
        String pertinentType = null;
        XMLParam param = null;
        List<XMLNotification> xmlNotifications = null;
        // The request wins over the response. A request notification without a header leaves the
        // pertinent type to the param.
        if (message != null && message.getHeaderRequest() != null) {
            param = message.getHeaderRequest().getXmlParam();
            XMLNotification notification =
                    message.getHeaderRequest().getXmlNotification();
            if (null != notification && null != notification.getHeader()) {
                pertinentType = notification.getHeader().getPertinentType();
            }
        } else {
            if (message != null && null != message.getHeaderResponse()) {
                param = message.getHeaderResponse().getParams();
                xmlNotifications =
                        message.getHeaderResponse().getXmlNotification();
            }
        }
        // Lookup order: request notification, then the param's pertinent type, then the response
        // notifications.
        if (pertinentType == null && null != param) {
            pertinentType = param.getPertinentType();
        }
        if (pertinentType == null && null != xmlNotifications) {
            int size = xmlNotifications.size();
            int endIndex = 0;
            // With several notifications, the device type part of the first one is kept up to and
            // including the delimiter. The DEVICE_UPGRADE_PACKAGE GUID string is appended
            // after it. A pertinent type without '/' gives the GUID alone.
            if (size > 1) {
                XMLNotification notification = xmlNotifications.get(0);
                pertinentType = notification.getHeader().getPertinentType();
                endIndex = pertinentType.indexOf(splitDelimitor);
                pertinentType =
                        pertinentType.substring(0, endIndex + 1)
                                + ComGUID
                                        .getGUID(ComGUID.ComGuidId.DEVICE_UPGRADE_PACKAGE);
            } else if (size == 1) {
                XMLNotification notification = xmlNotifications.get(0);
                pertinentType = notification.getHeader().getPertinentType();
            }

        }
        return pertinentType;
    }

    /**
     * Method to get DeviceType from given pertinent type.
     * Pertinent type is this -> DEVICETYPE/TYPECLASSIFICATION/...
     * In this case very first part DeviceType is extracted.
     *  @param pertinentType given
     * @return deviceType device type.
     */
    public static String getDeviceTypeFromPertinentType(String pertinentType) {

        String deviceType = null;

        if(null != pertinentType) {
            String[] pertinentParts = pertinentType.split("/");

            // At least two parts are required: "DT/CL" gives "DT", while "DT" and "DT/" both give
            // null because split drops the trailing empty part.
            if(pertinentParts.length >= 2) {
                deviceType = pertinentParts[0].trim();
            }
        }

        return deviceType;
    }

    /**
     * Method to get TypeClassification from given pertinent type.
     * Pertinent type is this -> DEVICETYPE/TYPECLASSIFICATION/...
     * In this case Second part "TypeClassification " is extracted.
     *
     * @param pertinentType  String
     * @return TYPECLASSIFICATION.
     */
    public static ComGUID.ComGuidId getTypeClassification(String pertinentType) {
        // Stays UNKNOWN for null input or a pertinent type with fewer than two parts.
        ComGUID.ComGuidId typeClassificationId = ComGUID.ComGuidId.UNKNOWN;
        String typeClassification = null;
        if(null != pertinentType) {
            String [] pertinentParts = pertinentType.split("/");

            if(pertinentParts.length >= 2) {
                typeClassification = pertinentParts[1].trim();
                typeClassificationId = ComGUID.getComGuidId(typeClassification);
            }
        }

        return typeClassificationId;
    }

    /**
     * This is called to create return response.
     * @param schemaVer schemaVer
     * @param sessionGUID sessionGUID
     * @param responseTYPE responseTYPE
     * @param xactionGUID xactionGUID
     * @param paramName paramName
     * @param paramValue paramValue
     * @return XMLGetHeaderMessage
     * @throws ParserConfigurationException ParserConfigurationException
     * @throws TransformerException TransformerException
     */
    public static XMLGetHeaderMessage createHeaderResponse(String schemaVer,
            String sessionGUID, String responseTYPE, String xactionGUID,
            String paramName, String paramValue)
            throws ParserConfigurationException, TransformerException {
        // A thread named "ReSender" gets null here too, before any header object is created.
        if ("ReSender".equals(Thread.currentThread().getName())) {
            return null;
        }
        XMLHeaderResponse response = new XMLHeaderResponse();
        response.setType(responseTYPE);
        response.setXactionGuid(xactionGUID);
        XMLParam param = null;
        if (paramName != null && paramValue != null) {
            param = new XMLParam();
            // Same mapping as createResponse: only "session", "reason" and "pertinent_type" fill a
            // field.
            if (paramName.equals("session")) {
                param.setSessionID(paramValue);
            } else {
                if (paramName.equals("reason")) {
                    param.setReason(paramValue);
                } else if (paramName.equals("pertinent_type")) {
                    param.setPertinentType(paramValue);
                }
            }
            response.setParams(param);
        }
        XMLGetHeaderMessage message = new XMLGetHeaderMessage();
        message.setHeaderResponse(response);
        message.setSchemaVersion(schemaVer);
        message.setSessionGuid(sessionGUID);
        return message;
    }

    /**
     * This method compare given two lists based on Type of compare operation
     * indicated by type like FIRST_SUBSET_OF_SECOND and
     * EXACT_MATCH and returns the true , if the requirement is met by the given
     * two lists.
     *
     * @param firstList
     *            List of type T
     * @param secondList
     *            List of type T
     * @param typeCompare
     *            ListCompareType
     *
     * @return true if firstList is SUBSET of secondList or
     *         BOTH are SAME List with objects. false for all remaining
     *         combinations and negation too.
     */
    public static <T> boolean compareLists(List<T> firstList,
            List<T> secondList, ListCompareType typeCompare) {

        // both are null, indicates they are same
        if (null == firstList && null == secondList) {
            // Both null counts as a match for every compare type.
            return true;
        }

        // one of them is null, but other is not.
        if (null == firstList || null == secondList) {
            return false;
        }

        // Both empty match, but exactly one empty never does. This holds even for
        // FIRST_SUBSET_OF_SECOND with an empty first list.
        if (firstList.isEmpty() && secondList.isEmpty()) {
            return true;
        }
        if (firstList.isEmpty() || secondList.isEmpty()) {
            return false;
        }
        boolean matches = false;

        // typeCompare must be non-null; switching on null throws NullPointerException.
        switch (typeCompare) {
        case EXACT_MATCH:
            // EXACT_MATCH is a size check plus the subset check. Duplicates are not counted, so
            // [a, a, b] matches [a, b, b].
            if (firstList.size() != secondList.size()) {
                break;
            }
            // same size: continue with the subset check
        case FIRST_SUBSET_OF_SECOND:
            matches = false;
            for (T firstListElement : firstList) {
                matches = false;
                for (T secondListElement : secondList) {
                    // Elements of the first list must be non-null, since equals is called on them.
                    // Each element scans the whole second list, giving quadratic cost.
                    if (firstListElement.equals(secondListElement)) {
                        matches = true;
                        break;
                    }
                }
                if (matches == false) {
                    return false;
                }
            }
            // Reached only when every element of the first list was found.
            matches = true;
            break;
        default:
            break;
        }
        return matches;
    }

    /**
     * File Name is appened with the current timestamp or custom string given by
     * the caller.
     *
     * @param inFile
     *            can be file or non-existing file.
     * @param appendName
     *            str to append with given file.
     * @return absolute path of the new file in which appendName added as
     *         suffix to the name part of the file. Parent dir path will
     *         be same as orginal file.
     */
    public static String fileNameAppend(
            final File inFile, final String appendName) {

        if (null == inFile) {
            logger.error("input is null.");
            return null;
        }

        File destFile = null;
        String randomName = null;

        if (null == appendName) {
            Date date = new Date();
            // A new formatter is built per call, so no SimpleDateFormat instance is shared between
            // threads. The pattern starts with '-' to separate the stamp from the name.
            SimpleDateFormat currentTime =
                    new SimpleDateFormat(
                            "-MM-dd-yyyy-h:mm:ss:a",
                            Locale.ENGLISH);
            randomName = currentTime.format(date);
        } else {
            randomName = appendName;
        }

        String parentDir = inFile.getParent();
        String fileName = inFile.getName();
        // The split happens at the first dot only. "report.tar.gz" with "-x" becomes
        // "report-x.tar.gz", and ".cfg" becomes "-x.cfg" because the name part is empty.
        String[] fileNameParts = fileName.split("\\.", 2);
        String fileNameNoExtension = null;
        String fileExtension = null;
        if (fileNameParts.length == 2) {
            fileNameNoExtension = fileNameParts[0];
            fileExtension = fileNameParts[1];
            StringBuffer destFilePath = new StringBuffer();
            if (null != parentDir) {
                destFilePath.append(parentDir);
                destFilePath.append(File.separator);
            }
            destFilePath.append(fileNameNoExtension);
            destFilePath.append(randomName);
            destFilePath.append(".");
            destFilePath.append(fileExtension);

            destFile = new File(destFilePath.toString());
            return destFile.getAbsolutePath();
        }
        // No extension: append to the whole path.
        destFile = new File(inFile.getAbsolutePath() + randomName);
        return destFile.getAbsolutePath();
    }

    /**
     * This method is writted to get required device details from the given
     * device information file.
     * @param file file to store deviceInfo
     * @param deviceType deviceType
     * @param deviceSerialNumber deviceSerialNumber.
     * @return XMLDevice device.
     */
    public static XMLDevice getDeviceInfo(final String file,
            final String deviceType, final String deviceSerialNumber) {

        // file, deviceType and deviceSerialNumber must be non-null. A missing file yields null
        // without parsing.
        File deviceInfoFile = new File(file);
        XMLDeviceInformation deviceInfo = null;

        if (deviceInfoFile.exists()) {

            deviceInfo =
                    EntityFactory.getDeviceParser()
                            .unmarshall(deviceInfoFile);

            if (deviceInfo != null) {
                for (XMLDevice device : deviceInfo.getDeviceInfo()) {

                    // The device type must match exactly, but the serial number is compared
                    // ignoring case. The first matching device is returned, and devices without a
                    // pertinent identifier are skipped.
                    if (device.getPertinentIdentifier() != null) {
                        if (deviceType.equals(device.getDeviceType())) {
                            if (deviceSerialNumber.equalsIgnoreCase(device
                                    .getPertinentIdentifier())) {
                                return device;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

}
