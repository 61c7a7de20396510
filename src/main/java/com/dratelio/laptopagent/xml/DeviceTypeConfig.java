/*
 * Holds the hardware, software and document configuration of one device type in memory. It stores
 * and returns the caller's list objects, so a change made through a getter's result is seen by
 * every holder of that list. Each field stays null until it is set.
 */
package com.dratelio.laptopagent.xml;

import java.util.List;

/**
 * The hardware and software configuration of one device type, as held in memory: its software,
 * hardware and document components and the hardware/software and document relationships. The
 * lists are kept as given, without copying.
 */
public class DeviceTypeConfig {

	/**
	 * Written only by setDeviceType and read only by toString; no getter exposes it.
	 */
	private String deviceType;

	private List<XMLParamComponent> softwares;

	private List<XMLParamComponent> hardwares;

	private List<XMLParamComponent> documents;

	private List<XMLParamComponent> hwswRelationship;

	private List<XMLParamComponent> docRelationship;

	public final void setDeviceType(String type) {
		this.deviceType = type;
	}

	public final List<XMLParamComponent> getSoftwares() {
		return softwares;
	}

	public final void setSoftwares(List<XMLParamComponent> softwareList) {
		this.softwares = softwareList;
	}

	public final List<XMLParamComponent> getHardwares() {
		return hardwares;
	}

	public final void setHardwares(List<XMLParamComponent> hardwareList) {
		this.hardwares = hardwareList;
	}

	public final List<XMLParamComponent> getDocuments() {
		return documents;
	}

	public final void setDocuments(List<XMLParamComponent> documentList) {
		this.documents = documentList;
	}

	public final List<XMLParamComponent> getHwswRelationship() {
		return hwswRelationship;
	}

	public final void setHwswRelationship(List<XMLParamComponent> relationshipList) {
		this.hwswRelationship = relationshipList;
	}

	public final List<XMLParamComponent> getDocRelationship() {
		return docRelationship;
	}

	public final void setDocRelationship(List<XMLParamComponent> relationshipList) {
		this.docRelationship = relationshipList;
	}

	@Override
	public final String toString() {
		// Prints every list through its elements' own toString, so the text grows with the size of
		// the configuration.
		return "DeviceTypeConfig [deviceType=" + deviceType + ", softwares=" + softwares + ", hardwares=" + hardwares
				+ ", documents=" + documents + ", hwswRelationship=" + hwswRelationship + ", docRelationship="
				+ docRelationship + "]";
	}
}
