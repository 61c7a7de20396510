/*
 * Holds one component record as JAXB maps it: mostly string child elements such as name, revision,
 * location, file size, checksums, part and serial numbers, status and timestamp, plus attributes
 * for type, software type, required and serial-number constraint. Every value lives in a private
 * field reached only through a getter and setter pair. The annotations sit on the getters, so the
 * getters decide the XML names. Three lists are nested under wrapper elements for rights, software
 * and features. Equality depends on six identifying fields only, and hashCode returns a constant
 * so it never contradicts equals.
 */
package com.dratelio.laptopagent.xml;

import com.dratelio.laptopagent.xml.feature.XMLFeature;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class XMLParamComponent {

	/**
	 * Bound to the required attribute; as a primitive it stays false when an unmarshalled document
	 * omits the attribute.
	 */
	private boolean required;
	private String fid;
	private String description;
	private String language;

	private String componentName;
	private String componentRevision;
	private String componentOption;
	private String componentOptionVersion;

	private String uri;
	private String localPath;
	private String filesize;
	private String md5;
	private String expiration;
	private String sha1;
	private String partNumber;
	private String componentType;
	/**
	 * Works like required: it is the sn_constrained attribute and stays false when that attribute
	 * is absent.
	 */
	private boolean snConstrained;
	private String serialNumber;
	/**
	 * Each string becomes one right element inside a rights wrapper.
	 */
	private List<String> right;
	private String status;
	private String timestamp;
	/**
	 * The field, getter and setter are all typed as ArrayList, so callers must pass an ArrayList
	 * rather than any List.
	 */
	private ArrayList<String> softComponent;
	private String unavailaleCountries;
	private String nid;
	private String softwareStatus;
	private String hash;
	private String timeZone;
	private String documentType;
	private String externalUser;
	private String softwareType;
	private String crc;
	private String oid;

	/**
	 * Each XMLFeature is written as a feature element under a features wrapper, using that class's
	 * own mapping.
	 */
	private List<XMLFeature> features;

	@XmlAttribute(name = "software_type")
	public final String getSoftwareType() {
		return softwareType;
	}

	public final void setSoftwareType(String type) {
		this.softwareType = type;
	}

	@XmlElement(name = "external_user")
	public final String getExternalUser() {
		return externalUser;
	}

	public final void setExternalUser(String externalUserAccess) {
		this.externalUser = externalUserAccess;
	}

	@XmlElement(name = "documentType")
	public final String getDocumentType() {
		return documentType;
	}

	public final void setDocumentType(String type) {
		this.documentType = type;
	}

	@XmlElement(name = "timezone")
	public final String getTimeZone() {
		return timeZone;
	}

	public final void setTimeZone(String timeZ) {
		this.timeZone = timeZ;
	}

	@XmlElement(name = "softwareStatus")
	public final String getSoftwareStatus() {
		return softwareStatus;
	}

	public final void setSoftwareStatus(String software) {
		this.softwareStatus = software;
	}

	/**
	 * The element name is spelled exactly as in the field name, and documents must use this
	 * spelling for the value to bind.
	 */
	@XmlElement(name = "unavailale_countries")
	public final String getUnavailaleCountries() {
		return unavailaleCountries;
	}

	public final void setUnavailaleCountries(String countries) {
		this.unavailaleCountries = countries;
	}

	/**
	 * The type attribute feeds componentType, which is the one field equals compares without
	 * regard to case.
	 */
	@XmlAttribute(name = "type")
	public final String getComponentType() {
		return this.componentType;
	}

	public final void setComponentType(String type) {
		this.componentType = type;
	}

	public final void setComponentName(String swName) {
		this.componentName = swName;
	}

	@XmlElement(name = "name")
	public final String getComponentName() {
		return this.componentName;
	}

	/**
	 * Named for a software revision, but reads and writes componentRevision, which binds to the
	 * revision element and takes part in equals.
	 */
	public final void setSoftwareRevision(String swVersion) {
		this.componentRevision = swVersion;
	}

	@XmlElement(name = "revision")
	public final String getSoftwareRevision() {
		return this.componentRevision;
	}

	public final void setComponentOption(String swOption) {
		this.componentOption = swOption;
	}

	@XmlElement(name = "option")
	public final String getComponentOption() {
		return this.componentOption;
	}

	public final void setComponentOptionVersion(String swOptionVersion) {
		this.componentOptionVersion = swOptionVersion;
	}

	@XmlElement(name = "option_version")
	public final String getComponentOptionVersion() {
		return this.componentOptionVersion;
	}

	public final void setUri(String url) {
		this.uri = url;
	}

	/**
	 * Has no annotation, unlike the getters around it, so the uri value gets no explicit XML name.
	 */
	public final String getUri() {
		return this.uri;
	}

	public final void setLocalPath(String local) {
		this.localPath = local;
	}

	/**
	 * localPath binds to an element named location, not local_path.
	 */
	@XmlElement(name = "location")
	public final String getLocalPath() {
		return this.localPath;
	}

	public final void setFilesize(String size) {
		this.filesize = size;
	}

	@XmlElement(name = "file_size")
	public final String getFilesize() {
		return this.filesize;
	}

	@XmlElement(name = "md5")
	public final String getMd5() {
		return md5;
	}

	public final void setMd5(String md5sum) {
		this.md5 = md5sum;
	}

	@XmlElement(name = "sha1")
	public final String getSha1() {
		return sha1;
	}

	public final void setSha1(String sha) {
		this.sha1 = sha;
	}

	@XmlElement(name = "expiration")
	public final String getExpiration() {
		return expiration;
	}

	public final void setExpiration(String expirationSoft) {
		this.expiration = expirationSoft;
	}

	@XmlElement(name = "part_number")
	public final String getPartNumber() {
		return partNumber;
	}

	public final void setPartNumber(String partNum) {
		this.partNumber = partNum;
	}

	/**
	 * Nests the list as rights then right; under JAXB a null list writes no wrapper, while an
	 * empty list writes an empty rights element.
	 */
	@XmlElementWrapper(name = "rights")
	@XmlElement(name = "right")
	public final List<String> getRight() {
		return right;
	}

	public final void setRight(List<String> otherRight) {
		this.right = otherRight;
	}

	public final void setSerialNumber(String serialnumber) {
		this.serialNumber = serialnumber;
	}

	@XmlElement(name = "serial_number")
	public final String getSerialNumber() {
		return serialNumber;
	}

	public final void setTimestamp(String timestampvalue) {
		this.timestamp = timestampvalue;
	}

	@XmlElement(name = "timestamp")
	public final String getTimestamp() {
		return timestamp;
	}

	public final void setStatus(String statusvalue) {
		this.status = statusvalue;
	}

	@XmlElement(name = "status")
	public final String getStatus() {
		return status;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		XMLParamComponent input = (XMLParamComponent) obj;

		// Each flag starts false and turns true either when both sides are null in the first pass
		// or when the strings match in the second.
		boolean nameMatches = false;
		boolean partNumberMatches = false;
		boolean revisionNumberMatches = false;
		boolean serialNumberMatches = false;
		boolean componentTypeMatches = false;
		boolean statusMatches = false;

		if (this.getComponentType() == null && input.getComponentType() == null) {
			componentTypeMatches = true;
		} else if (this.getComponentType() == null || this.getComponentType() == null) {
			return false;
		}

		// First pass for each field: null on both sides is a match, null on exactly one side
		// returns false at once, and values on both sides leave the flag for the string comparison
		// below.
		if (this.getComponentName() == null && input.getComponentName() == null) {
			nameMatches = true;
		} else if (this.getComponentName() == null || input.getComponentName() == null) {
			return false;
		}

		if (this.getPartNumber() == null && input.getPartNumber() == null) {
			partNumberMatches = true;
		} else if (this.getPartNumber() == null || input.getPartNumber() == null) {
			return false;
		}

		if (this.getSoftwareRevision() == null && input.getSoftwareRevision() == null) {
			revisionNumberMatches = true;
		} else if (this.getSoftwareRevision() == null || input.getSoftwareRevision() == null) {
			return false;
		}

		if (this.getSerialNumber() == null && input.getSerialNumber() == null) {
			serialNumberMatches = true;
		} else if (this.getSerialNumber() == null || input.getSerialNumber() == null) {
			return false;
		}

		if (this.getStatus() == null && input.getStatus() == null) {
			statusMatches = true;
		} else if (this.getStatus() == null || input.getStatus() == null) {
			return false;
		}

		// Type is compared ignoring case, so LAPTOP and laptop match. If the other side has no
		// type, equalsIgnoreCase gets null and returns false, which leaves the flag false and the
		// overall result false.
		if (!componentTypeMatches && this.getComponentType().equalsIgnoreCase(input.getComponentType())) {
			componentTypeMatches = true;
		}

		// The remaining five fields compare case-sensitively, so the names Driver and driver do
		// not match.
		if (!nameMatches && this.getComponentName().equals(input.getComponentName())) {
			nameMatches = true;
		}

		if (!partNumberMatches && this.getPartNumber().equals(input.getPartNumber())) {
			partNumberMatches = true;
		}

		if (!revisionNumberMatches && this.getSoftwareRevision().equals(input.getSoftwareRevision())) {
			revisionNumberMatches = true;
		}

		if (!serialNumberMatches && this.getSerialNumber().equals(input.getSerialNumber())) {
			serialNumberMatches = true;
		}

		if (!statusMatches && this.getStatus().equals(input.getStatus())) {
			statusMatches = true;
		}

		// All six flags must be true; any single mismatch makes the records unequal.
		final boolean equal = componentTypeMatches && nameMatches && partNumberMatches && revisionNumberMatches
				&& serialNumberMatches && statusMatches;

		return equal;
	}

	@Override
	public final int hashCode() {
		return 0;
	}

	public final void setNid(String id) {
		this.nid = id;
	}

	@XmlElement(name = "nid")
	public final String getNid() {
		return nid;
	}

	public final void setSoftComponent(ArrayList<String> component) {
		this.softComponent = component;
	}

	/**
	 * Each string becomes a component element inside a software wrapper.
	 */
	@XmlElementWrapper(name = "software")
	@XmlElement(name = "component")
	public final ArrayList<String> getSoftComponent() {
		return softComponent;
	}

	public final void setHash(String hashValue) {
		this.hash = hashValue;
	}

	@XmlElement(name = "hash")
	public final String getHash() {
		return hash;
	}

	@XmlElement(name = "fid")
	public final String getFid() {
		return fid;
	}

	public final void setFid(String fileId) {
		this.fid = fileId;
	}

	@XmlElement(name = "description")
	public final String getDescription() {
		return description;
	}

	public final void setDescription(String desc) {
		this.description = desc;
	}

	@XmlElement(name = "language")
	public final String getLanguage() {
		return language;
	}

	public final void setLanguage(String lang) {
		this.language = lang;
	}

	@XmlAttribute(name = "required")
	public final boolean isRequired() {
		return required;
	}

	public final void setRequired(boolean isRequired) {
		this.required = isRequired;
	}

	@XmlAttribute(name = "sn_constrained")
	public final boolean isSnConstrained() {
		return snConstrained;
	}

	public final void setSnConstrained(boolean isConstrained) {
		this.snConstrained = isConstrained;
	}

	@XmlElementWrapper(name = "features")
	@XmlElement(name = "feature")
	public final List<XMLFeature> getFeatures() {
		return features;
	}

	public final void setFeatures(List<XMLFeature> fes) {
		this.features = fes;
	}

	/**
	 * Binds to the uppercase element name CRC, and element names match case-sensitively.
	 */
	@XmlElement(name = "CRC")
	public String getCrc() {
		return crc;
	}

	public void setCrc(String crc) {
		this.crc = crc;
	}

	@XmlElement(name = "oid")
	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	@Override
	public final String toString() {
		return "XMLParamComponent [required=" + required + ", fid=" + fid + ", description=" + description
				+ ", language=" + language + ", componentName=" + componentName + ", componentRevision="
				+ componentRevision + ", componentOption=" + componentOption + ", componentOptionVersion="
				+ componentOptionVersion + ", uri=" + uri + ", localPath=" + localPath + ", filesize=" + filesize
				+ ", md5=" + md5 + ", expiration=" + expiration + ", sha1=" + sha1 + ", partNumber=" + partNumber
				+ ", componentType=" + componentType + ", snConstrained=" + snConstrained + ", serialNumber="
				+ serialNumber + ", right=" + right + ", status=" + status + ", timestamp=" + timestamp
				+ ", softComponent=" + softComponent + ", unavailaleCountries=" + unavailaleCountries + ", nid=" + nid
				+ ", softwareStatus=" + softwareStatus + ", hash=" + hash + ", timeZone=" + timeZone + ", documentType="
				+ documentType + ", externalUser=" + externalUser + ", softwareType=" + softwareType + ", oid=" + oid
				+ "]";
	}
}
