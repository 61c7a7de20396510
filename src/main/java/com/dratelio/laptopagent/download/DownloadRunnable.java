/*
 * Runs one download on a thread. If a local path is known, it resumes from the length of the file
 * already on disk (or from 0) and records the file in the cache index only when size and MD5
 * validate. Otherwise it leaves the whole fetch to the download manager. It then clears the
 * downloading flag and writes the pending-download map to the temp index. If the cache now holds
 * the file, it notifies observers with the download URL, which MessageUpdator uses as its lookup
 * key.
 */
package com.dratelio.laptopagent.download;

import com.dratelio.laptopagent.service.EntityFactory;

import java.io.File;
import java.util.Observable;

/**
 * <p>
 * Class that encapsulate a single downloading task
 *
 */
public class DownloadRunnable extends Observable implements Runnable, 
	Comparable<DownloadModel> {

	private final DownloadModel downloadModel;

	/**
	 * Constructor with parameter
	 * @param model - a DownloadModel instance
	 */
	public DownloadRunnable(final DownloadModel model) {
		this.downloadModel = model;
	}

	@Override
	public final void run() {

		Download download = new Download();
		DownloadManager manager = EntityFactory.getDownloadManager();
		Caching cache = new Caching();
		String localPath = downloadModel.getLocalpath();
		String downloadURL = downloadModel.getDownloadURL();

		if (localPath != null) {
			File downloadedFile = new File(localPath);
			if (downloadedFile.exists()) {
				// The existing length is the resume offset; for example, 4096 bytes on disk
				// resumes from byte 4096 toward getFilesize().
				download.resume(downloadURL, localPath,
								downloadedFile.length(), downloadModel.getFilesize());
			} else {
				download.resume(downloadURL, localPath,
										0, downloadModel.getFilesize());
			}

			// A file that fails size or checksum validation is not added to the cache index.
			if (download.validate(localPath, downloadModel.getFilesize(),
					downloadModel.getMd5sum())){
				cache.updateCacheConfig(localPath, downloadURL, 
						downloadModel.getExpiration(), downloadModel.getStatus(),
						downloadModel.getDeviceType());
			}
		} else {
			localPath = manager.download(downloadURL,downloadModel.getFilesize(), 
					downloadModel.getMd5sum(), downloadModel.getExpiration(), 
					downloadModel.getStatus(), downloadModel.getDeviceType());
		}
		downloadModel.setDownloading(false);
		EntityFactory.getTempIndexRW().writeEncrypted(EntityFactory
				.getDownloadManager().getDownloadMessage());
		// Observers are notified only when the cache can resolve the URL, so a failed download
		// triggers no message updates.
		if (cache.getCachedFilePath(downloadURL, Boolean.FALSE) != null){
			setChanged();
			notifyObservers(downloadURL);
		}
	}

	@Override
	public final int compareTo(final DownloadModel ojb) {
		// Returns -1 when this model's priority is greater than or equal to the other's, so higher
		// priorities come first and equal priorities never give 0.
		if (this.downloadModel.getPriority() 
				>= ojb.getPriority()) {
			return -1;
		} else {
			return 1;
		}
	}
}
