package com.dratelio.laptopagent.download;

import com.dratelio.laptopagent.xml.download.XMLCacheAdapter;

import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * To download new files, it creates a hashtable consisting of download url and
 * download file and its corresponding message list
 * 
 * 
 */
@XmlRootElement(name = "cache")
public class DownloadMessage {
	// ConcurrentHashMap containing a string as key and downloadmodel as value
	private ConcurrentHashMap<String, DownloadModel> messages = new ConcurrentHashMap<String, DownloadModel>();

	// Getter and setter of the above declared attributes
	@XmlJavaTypeAdapter(XMLCacheAdapter.class)
	public final ConcurrentHashMap<String, DownloadModel> getDownloadMessage() {
		// This returns the live map, and callers add and remove entries on it directly.
		return messages;
	}

	public final void setDownloadMessage(
			ConcurrentHashMap<String, DownloadModel> downloadMessage) {
		// DownloadManager synchronizes on this object, not on the map, so swapping the map keeps
		// that lock.
		this.messages = downloadMessage;
	}
}
