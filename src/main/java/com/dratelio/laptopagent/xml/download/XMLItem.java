package com.dratelio.laptopagent.xml.download;

import com.dratelio.laptopagent.download.DownloadModel;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Class for XML items
 *
 */
class XMLItem {

	/**Item key*/
	private String key;

	/**Item value*/
	private DownloadModel value;

	/**
	 * XMLItem
	 */
	public XMLItem() {
	}

	/**
	 * @param e map entry to copy key and value from
	 */
	public XMLItem(Map.Entry<String, DownloadModel> e) {
		// The key and value are read once here, so later changes to the map entry are not
		// reflected in the item.
		key = e.getKey();
		value = e.getValue();
	}

	/**retrieve the KEY attribute.
	 * @return message KEY
	 */
	@XmlAttribute
	public String getKey() {
		// Written as a "key" attribute, with the name taken from the property.
		return key;
	}

	/**Set the message key attribute.
	 * @param key the message key
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void setKey(String key) {
		// JAXB calls this when reading an item back into the map.
		this.key = key;
	}

	/**retrieve the VALUE attribute.
	 * @return message VALUE
	 */
	@XmlElement(name = "value")
	public DownloadModel getValue() {
		return value;
	}

	/**Set the message value attribute.
	 * @param info the message value
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void setValue(DownloadModel info) {
		// JAXB calls this with the parsed "value" element.
		this.value = info;
	}
}
