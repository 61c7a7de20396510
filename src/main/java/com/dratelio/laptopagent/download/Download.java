package com.dratelio.laptopagent.download;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.GlobalVariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * -- MAIN DOWNLOAD FUNCTIONALITY -- If a new software needs to be downloaded,
 * the file is saved in the cache directory. A filename is also saved and SHA1
 * is created. If SHA1 is corrupted, redownload is performed and every time SHA1
 * is checked. If file is correctly downloaded, then the caching mechanism is
 * invoked to update index file (Cache/Version TAG) If the software already
 * exists then caching mechanism is invoked to update index file.
 * 
 * 
 */
public class Download {
	// We download the file into small Byte chunks.
	private static final int MAX_BUFFER_SIZE = 1024;
	// HTTPS Response code for correct response
	private static final int HTTPS_RESPONSE_CODE = 206;

	// Connect timeout for the https connection
	private static final int HTTP_TIMEOUT = 10 * 1000; // ms

	// Downloadmanager logger
	private static Logger logger = Utility.getLogger(Download.class);

	// Enum holding the various status of the download
	private enum DownloadStatus {
		INIT, DOWNLOADING, COMPLETE, ERROR
	};

	// Current download status
	private DownloadStatus status;

	/**
	 * UpdateStatus() method : update the download, pause , resume, failed and
	 * complete status
	 * 
	 * @param newStatus
	 *            non-null
	 */
	private void updateStatus(DownloadStatus newStatus) {
		logger.debug("updateStatus: new status = " + newStatus.name());
		status = newStatus;
		switch (status) {
		// INIT has no break and falls through to DOWNLOADING, so both set the job to running and
		// the agent to receiving.
		case INIT:
			// Update the download of new software files
		case DOWNLOADING:
			// Initialise the job status as running
			AgentStatus.setJobStatus(AgentStatus.Job.running);
			// update the agent status as receiving files
			AgentStatus.setAgentStatus(AgentStatus.Agent.receiving);
			break;
		case COMPLETE:
			// update the job status as complete
			AgentStatus.setJobStatus(AgentStatus.Job.complete);
			AgentStatus.setAgentStatus(AgentStatus.Agent.idle);
			break;
		case ERROR:
			// update the job status as error
			AgentStatus.setJobStatus(AgentStatus.Job.error);
			AgentStatus.setAgentStatus(AgentStatus.Agent.idle);
			break;
		}
	}

	/**
	 * MAIN downloadFile() method - Download the new files through the proxy
	 * server. First, download the file to local directory
	 * 
	 * @param urlPath
	 *            , non-null
	 * @param localFile
	 *            , non-null
	 * @param totalSize
	 */
	public final void downloadFile(String urlPath, String localFile,
			long totalSize) {

		// Start the downloading if the software needs to downloaded
		if (status != DownloadStatus.DOWNLOADING) {
			// A new Download starts with a null status, so the first call always lands here. The
			// copy loop only runs while status is DOWNLOADING.
			updateStatus(DownloadStatus.DOWNLOADING);
		}
		// Offset 0 makes the Range header "bytes=0-", which asks for the whole file.
		downloadToLocal(urlPath, localFile, 0, totalSize);
	}

	/**
	 * The Download methods downloads the new files through the proxy
	 * server.The file is then saved in the local hard disk.
	 * 
	 * @param urlPath, non-null
	 * @param localFile, Non-null
	 * @param downloadBytes, bytes already downloaded
	 * @param fileSize, total size of file in bytes
	 */

	private void downloadToLocal(String urlPath, String localFile,
			long downloadBytes, long fileSize) {
		logger.debug("downloadToLocal(): url = " + urlPath);
		logger.debug("downloadToLocal(): localFile = " + localFile);
		// The count starts at the resume offset so it can be compared with fileLen, which also
		// includes the offset.
		long totalBytes = downloadBytes;
		long totFileSize = 0;
		long msTimeLast2Download = 0;
		FileLock fileLock = null;
		long startTime = System.currentTimeMillis();
		InputStream in = null;
		FileChannel fileChannel = null;
		RandomAccessFile downloadedFile = null;
		HttpsURLConnection httpsConnection = null;
		
		long fileLen = fileSize;

		try {
			// Establish https connection, set up the request header property
			httpsConnection = DownloadManager.getHttpsConnection(urlPath);
			httpsConnection.setRequestMethod("GET");
			httpsConnection.setConnectTimeout(HTTP_TIMEOUT);
			// "bytes=N-" asks for everything from offset N to the end. A server that honours it
			// answers 206 Partial Content.
			httpsConnection.setRequestProperty("Range", "bytes=" + downloadBytes
					+ "-");
			httpsConnection.connect();
			
			// Get the instream in the connection
			httpsConnection.setReadTimeout(15000);
			// A status other than 206 sets ERROR, and the copy loop then stops at its first status
			// check without writing.
			int response = httpsConnection.getResponseCode();

			// Mark an error if response is not what we expect
			if (response != HTTPS_RESPONSE_CODE)
				updateStatus(DownloadStatus.ERROR);

			// Compute the content size
			fileLen = httpsConnection.getContentLengthLong() + downloadBytes;
			// fileLen is the end offset of the file, not the bytes still to come. Resuming at 4096
			// with 1000 bytes left gives 5096. An unknown length (-1) gives an end offset below the
			// resume offset (-1 at offset 0), which sets ERROR.
			if (fileLen < 1 || fileLen < downloadBytes)
				updateStatus(DownloadStatus.ERROR);

			// We have totralFileSize which is the global fileSize. fileLen is
			// the difference between actual
			// size and bytes present.
			if (fileSize == 0) {
				// Only the retry path passes 0, so only a retry adds the full end offset again
				// with the true flag.
				GlobalVariables.updateTotalSize(fileLen, true);
			}

			// Save the file to local directory
			in = httpsConnection.getInputStream();
			downloadedFile = new RandomAccessFile(localFile, "rw");
			
			// Using file channel for writing to random access file and
			// to avoid the corrupt of downloaded files due to network or any
			// other possible disturbs File Locking is used
			fileChannel = downloadedFile.getChannel();
			// tryLock returns null while another process holds the lock. Nothing is then written,
			// and the method goes straight to cleanup.
			fileLock = fileChannel.tryLock();
			if (fileLock != null) {
				// incoming chunks are written to downloaded file by seeking the
				// file for accurate chunk write.
				downloadedFile.seek(downloadBytes);
				byte[] buffer = new byte[MAX_BUFFER_SIZE];

				while (true) {
					// Once checkAllDownloadComplete sets COMPLETE or an earlier check sets ERROR,
					// this ends the loop.
					if (status != DownloadStatus.DOWNLOADING) {
						break;
					}
					// The buffer shrinks for the last chunk so reads stop at fileLen. At fileLen
					// 5096 and 5000 bytes read, a 96-byte buffer is used.
					float bytesFloat = fileLen - totalBytes;
					if (bytesFloat < MAX_BUFFER_SIZE)
						buffer = new byte[(int) bytesFloat];
					int count = in.read(buffer);
					if (count != -1) {
						downloadedFile.write(buffer, 0, count);
						totalBytes += count;
						long stopTime = System.currentTimeMillis();
						// The first interval also covers connection setup, because startTime is
						// taken at method entry.
						long stepTimeInMs = stopTime - startTime;
						// Time taken to download the last chunk
						msTimeLast2Download = stepTimeInMs;
						startTime = stopTime;
						// This adds the chunk to the global downloaded size and time, and passes
						// it to updateTotalSize with false.
						synchronizeDownloadTime(count, msTimeLast2Download);
						if (totalBytes == fileLen) {
							checkAllDownloadComplete();
							break;
						}
					} else {
						break;
					}
				}
				// If the stream ended or the loop stopped early, the bytes not received are passed
				// to updateTotalSize with false.
				if (totalBytes != fileLen) {
					logger.error("updateTotalSize: " + (fileLen - totalBytes));
					GlobalVariables
							.updateTotalSize(fileLen - totalBytes, false);
				}
				httpsConnection.disconnect();
			}
		} catch (IOException e) {
			logger.error("updateTotalSize: ", e);
			// fileLen is still the fileSize argument if the failure came before the response. At
			// 0, the remainder reported is 0.
			if (fileLen == 0) {
				totalBytes = 0;
			}
			totFileSize = fileLen - totalBytes;
			GlobalVariables.updateTotalSize(totFileSize, false);
			checkAllDownloadComplete();
		} catch (OverlappingFileLockException e) {
			// if lock has already been acquired by this JVM else exception
			// will occur
			logger.error("updateTotalSize: ", e);
			if (fileLen == 0) {
				totalBytes = 0;
			}
			totFileSize = fileLen - totalBytes;
			GlobalVariables.updateTotalSize(totFileSize, false);
			checkAllDownloadComplete();
		} finally {
			try {
				if (downloadedFile != null) {
					if (fileLock != null) {
						// The lock is released before its channel and file are closed below.
						fileLock.release();
					}
				}
			} catch (IOException a) {
				logger.error("File not to be closed");
			}
			IOUtils.closeQuietly(fileChannel);
			IOUtils.closeQuietly(downloadedFile);
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * This method checks whether the download status is completed or not
	 */

	private synchronized void checkAllDownloadComplete() {

		// totalSize is the sum total of remainig bytes of all files being downlaoded.Hence
		// by toatlsize we determine how much of download is pending
		Double totalSize = GlobalVariables.getTotalSize();
		// The total covers the bytes still owed across all files, so a value at or below 0 means
		// nothing is pending.
		if (totalSize != null && totalSize <= 0) {
			logger.debug("checkAllDownloadComplete(): totalSize = " + totalSize);
			// Reset all variable when download complete
			GlobalVariables.setDownloadSize(0.0);
			GlobalVariables.setDownloadTime(0);
			updateStatus(DownloadStatus.COMPLETE);
		}
	}

	/**
	 * This method keeps synchronize of download speed when files are
	 * downloaded.This methods synchronize the total size and download time
	 * which is further used for estimated download time
	 * 
	 * @param downloadedSize
	 * @param deltaTime download time in milliseconds
	 */
	public final synchronized void synchronizeDownloadTime(
			double downloadedSize, long deltaTime) {
		// The lock is this instance. DownloadManager.download creates a new Download per call, so
		// this serializes only calls on the same object.
		GlobalVariables.setDownloadSize(GlobalVariables.getDownloadSize()
				+ downloadedSize);
		GlobalVariables.setDownloadTime(GlobalVariables.getDownloadTime()
				+ deltaTime);
		GlobalVariables.updateTotalSize(downloadedSize, false);
	}

	/**
	 * This method validates that the file downloaded is not corrupt. The
	 * validation is done by comparing the size and SHA1 Sum of file
	 * 
	 * @param fileName
	 *            - the filename for the newly downloaded software
	 * @param size
	 *            - total size of the file
	 * @param checksum
	 *            - value of the SHA-1 checksum
	 * @return true if file size and SHA1 matches
	 */
	public final boolean validate(String fileName, long size, String checksum) {
		boolean isSuccessfullyVerified = false;
		String checksumString = null;

		// Compute the check sum and match it with the expected check sum value
		checksumString = createSHA1Sum(fileName);

		// Match the file size
		long fileSize = new File(fileName).length();
		// A size mismatch returns false without touching the status. Only a checksum mismatch, a
		// null checksum or an unreadable file marks ERROR.
		if (size == fileSize) {
			// Match the SHA1, as file size are comparable
			if ((checksum != null) && (checksum.trim().equals(checksumString))) {
				isSuccessfullyVerified = true;
			} else {
				isSuccessfullyVerified = false;
				updateStatus(DownloadStatus.ERROR);
			}
		}
		return isSuccessfullyVerified;
	}

	/**
	 * When a file is corrupt, the resume method is invoked
	 * 
	 * @param httpUrl
	 *            - The download url for the corrupt file
	 * @param cachedFilePath
	 *            - Cached patth where file as to be saved
	 */
	public final void resume(String httpUrl, String cachedFilePath, long remainingSize, long totalSize) {
		// This forces DOWNLOADING so the copy loop runs even after an earlier ERROR or COMPLETE.
		updateStatus(DownloadStatus.DOWNLOADING);
		downloadToLocal(httpUrl, cachedFilePath, remainingSize, totalSize);
	}

	/**
	 * This method computes the checksum for the checksum of the input file
	 * using apache common-codecs
	 * 
	 * @param filename
	 *            - The name of the file of which checksum needs to computed
	 * @return Checksum of the input file
	 */
	public final String createSHA1Sum(String filename) {
		File newFile = new File(filename);
		InputStream fis = null;
		String checksumString = null;
		try {
			fis = new FileInputStream(newFile);
			// shaHex reads the whole stream and returns the SHA-1 as a 40-character lowercase hex
			// string.
			checksumString = DigestUtils.shaHex(fis);
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException in SHA-1 sum : " + e.getMessage());
		} catch (IOException e) {
			logger.error("IOException in SHA-1 sum : " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(fis);
		}
		// The result is null when the file is missing or cannot be read, and validate then cannot
		// match.
		return checksumString;
	}
}
