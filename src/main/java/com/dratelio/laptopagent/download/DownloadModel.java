/*
 * Holds the state of one download as plain mutable fields with getter and setter pairs; nothing
 * here validates or derives a value. The five-argument constructor fills url, local path, size,
 * checksum and device type, and leaves status, expiration, message list, download URL and priority
 * at their Java defaults (null, false or 0). DownloadRunnable fetches from downloadURL, not url,
 * so setDownloadURL has to be called separately before a model is run.
 */
package com.dratelio.laptopagent.download;

import java.util.ArrayList;

/**
 * <p>
 * A class that contain information about a single download
 *
 */
public class DownloadModel {

	private String url;
	/**
	 * Null means no file exists yet; DownloadRunnable then hands the whole fetch to the download
	 * manager instead of resuming.
	 */
	private String localpath;
	/**
	 * Expected total size in bytes, used both as the resume target and in validation.
	 */
	private long filesize;
	/**
	 * Checksum that Download.validate compares against the finished file.
	 */
	private String md5sum;
	private String status;
	private String expiration;
	/**
	 * Paths of stored message files that MessageUpdator parses and rewrites once this download
	 * ends; null means there are none.
	 */
	private ArrayList<String> messageList;
	/**
	 * DownloadRunnable sets this to false when its run ends, whether or not the file validated.
	 */
	private boolean isDownloading;
	private String downloadURL;
	/**
	 * In DownloadRunnable.compareTo, a higher value sorts earlier.
	 */
	private int priority;
	private String deviceType;

	public DownloadModel(){

	}

	/**
	 * Constructor with param
	 * @param urlArg - url of download
	 * @param localpathArg  - path of file that stored in local machine
	 * @param filesizeArg  - file size of download
	 * @param md5sumArg  - md5 sum of download
	 * @param deviceType - device type of download
	 */
	public DownloadModel(final String urlArg, final String localpathArg,
			final long filesizeArg, final String md5sumArg, final String deviceType) {
		this.url = urlArg;
		this.localpath = localpathArg;
		this.filesize = filesizeArg;
		this.md5sum = md5sumArg;
		this.deviceType = deviceType;
	}

	public final String getUrl() {
		return url;
	}
	public final void setUrl(final String urlArg) {
		this.url = urlArg;
	}
	public final String getLocalpath() {
		return localpath;
	}
	public final void setLocalpath(final String localpathArg) {
		this.localpath = localpathArg;
	}
	public final long getFilesize() {
		return filesize;
	}
	public final void setFilesize(final long filesizeArg) {
		this.filesize = filesizeArg;
	}
	public final String getMd5sum() {
		return md5sum;
	}
	public final void setMd5sum(final String md5sumArg) {
		this.md5sum = md5sumArg;
	}
	public final String getStatus() {
		return status;
	}
	public final void setStatus(final String statusArg) {
		this.status = statusArg;
	}
	public final String getExpiration() {
		return expiration;
	}
	public final void setExpiration(final String expirationArg) {
		this.expiration = expirationArg;
	}
	/**
	 * Returns the stored list itself, so changes made by the caller show up in this model.
	 */
	public final ArrayList<String> getMessageList() {
		return messageList;
	}
	public final void setMessageList(final ArrayList<String> messageListArg) {
		this.messageList = messageListArg;
	}
	public final boolean isDownloading() {
		return isDownloading;
	}
	public final void setDownloading(final boolean downloading) {
		this.isDownloading = downloading;
	}
	public final String getDownloadURL() {
		return downloadURL;
	}
	public final void setDownloadURL(final String downloadURL) {
		this.downloadURL = downloadURL;
	}
	public final int getPriority() {
		return priority;
	}
	public final void setPriority(final int priority) {
		this.priority = priority;
	}
	
	public final String getDeviceType() {
		return deviceType;
	}
	
	public final void setDeviceType(final String deviceType) {
		this.deviceType = deviceType;
	}
}
