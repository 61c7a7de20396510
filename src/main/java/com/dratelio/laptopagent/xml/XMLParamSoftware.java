/*
 * Holds one software item's name, version, option, option version, location, size, md5 sum and
 * expiration. JAXB element names are given on the getters for the name, version, option, option
 * version, md5sum and expiration. Every value is kept as an unparsed string, so the file size and
 * expiration are text as supplied.
 */
package com.dratelio.laptopagent.xml;

import javax.xml.bind.annotation.XmlElement;

public class XMLParamSoftware {

	private String softwareName;
	private String softwareVersion;
	private String softwareOption;
	private String softwareOptionVersion;
	private String uri;
	private String localPath;
	private String filesize;
	private String md5sum;
	private String expiration;

	public final void setSoftwareName(String swName) {
		this.softwareName = swName;
	}

	@XmlElement(name = "software_name")
	public final String getSoftwareName() {
		return this.softwareName;
	}

	public final void setSoftwareVersion(String swVersion) {
		this.softwareVersion = swVersion;
	}

	@XmlElement(name = "software_version")
	public final String getSoftwareVersion() {
		return this.softwareVersion;
	}

	public final void setSoftwareOption(String swOption) {
		this.softwareOption = swOption;
	}

	@XmlElement(name = "software_option")
	public final String getSoftwareOption() {
		return this.softwareOption;
	}

	public final void setSoftwareOptionVersion(String swOptionVersion) {
		this.softwareOptionVersion = swOptionVersion;
	}

	@XmlElement(name = "software_option_version")
	public final String getSoftwareOptionVersion() {
		return this.softwareOptionVersion;
	}

	public final void setUri(String url) {
		this.uri = url;
	}

	/**
	 * uri, localPath and filesize carry no annotation, so their XML names come from JAXB defaults
	 * rather than from an explicit name as the others have.
	 */
	public final String getUri() {
		return this.uri;
	}

	public final void setLocalPath(String local) {
		this.localPath = local;
	}

	public final String getLocalPath() {
		return this.localPath;
	}

	public final void setFilesize(String size) {
		this.filesize = size;
	}

	public final String getFilesize() {
		return this.filesize;
	}

	/**
	 * The element is named md5sum, unlike md5 in the component and log classes.
	 */
	@XmlElement(name = "md5sum")
	public final String getMd5sum() {
		return md5sum;
	}

	public final void setMd5sum(String sum) {
		this.md5sum = sum;
	}

	@XmlElement(name = "expiration")
	public final String getExpiration() {
		return expiration;
	}

	public final void setExpiration(String expirationSoft) {
		this.expiration = expirationSoft;
	}

	@Override
	public final String toString() {
		return "XMLParamSoftware [softwareName=" + softwareName + ", softwareVersion=" + softwareVersion
				+ ", softwareOption=" + softwareOption + ", softwareOptionVersion=" + softwareOptionVersion + ", uri="
				+ uri + ", localPath=" + localPath + ", filesize=" + filesize + ", md5sum=" + md5sum + ", expiration="
				+ expiration + "]";
	}

}
