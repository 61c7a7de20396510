package com.dratelio.laptopagent.util;

import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

/**
 *
 * Common variables used across the application
 *
 */
public abstract class GlobalVariables {

	/**
	 *  Lock on outbox index
	 */
	private static volatile ReentrantLock outboxIndexLock = new ReentrantLock();

	/**
	 *  Lock on inbox index
	 */
	private static volatile ReentrantLock inboxIndexLock = new ReentrantLock();

	/**
	 *  Lock on upload Failure index
	 */
	private static volatile ReentrantLock uploadFailureIndexLock = new ReentrantLock();

	/**
	 *  Lock on purge index
	 */
	private static volatile ReentrantLock purgeIndexLock = new ReentrantLock();

	/**
	 *  Current outbox index message
	 */
	private static IndexMessage outboxIndexMessage = null;

	/**
	 *  A re entrant read write lock common for read and write
	 */
	private static volatile ReentrantReadWriteLock sessionIndexRWLock = new ReentrantReadWriteLock();

	/**
	 * Read lock on this read/write lock
	 */
	private static ReadLock sessionIndexReadLock = sessionIndexRWLock.readLock();

	/**
	 * Write lock on this read/write lock
	 */
	private static WriteLock sessionIndexWriteLock = sessionIndexRWLock.writeLock();

	/**
	 * Lock on cache index
	 */
	private static volatile ReentrantLock cacheindexLock = new ReentrantLock();

	/**
	 * Lock on temp index
	 */
	private static volatile ReentrantLock tempindexLock = new ReentrantLock();

	/**
	 * Lock for download index
	 */
	private static volatile ReentrantLock downloadLock = new ReentrantLock();

	/**
	 * total size of files needed for uploading
	 */
	private static double totalSize;

	/**
	 * upload files size
	 */
	private static double uploadSize;

	/**
	 * remaining file upload time
	 */
	private static long remainingFileUploadTime;

	/**
	 * file download time
	 */
	private static long downloadTime;

	/**
	 * download file size
	 */
	private static double downloadSize;

	/**
	 * To monitor certificate validity
	 */
	private static boolean isValidCertificate = false;

	/**
	 * Current TrainingRecords data available
	 */

	private static ArrayList<XMLParamComponent> currentTrainingRecords = new ArrayList<XMLParamComponent>();

	/**
	 * @return the currentTrainingRecords
	 */
	public static ArrayList<XMLParamComponent> getCurrentTrainingRecords() {
		// Returns the shared list itself, not a copy, so changes made by the caller alter the
		// records every other caller sees.
		return currentTrainingRecords;
	}

	/**
	 * @param trainingRecords
	 *            the currentTrainingRecords to set
	 */
	public static void setCurrentTrainingRecords(ArrayList<XMLParamComponent> trainingRecords) {
		// Clearing before copying means passing in the list returned by getCurrentTrainingRecords
		// empties it. A null argument throws only after the old records are already cleared.
		currentTrainingRecords.clear();
		currentTrainingRecords.addAll(trainingRecords);
	}

	/**
	 * @return Download time
	 */
	public static long getDownloadTime() {
		return downloadTime;
	}

	/**
	 * @param time set Download time
	 */
	public static void setDownloadTime(long time) {
		downloadTime = time;
	}

	/**
	 * @return download file size
	 */
	public static double getDownloadSize() {
		return downloadSize;
	}

	/**
	 * @param size set download File size
	 */
	public static void setDownloadSize(double size) {
		downloadSize = size;
	}

	/**
	 * Wait time to lock in lock function
	 */
	public static final Integer LOCK_TRY_TIME = 10000;

	/**
	 * @return Lock on outbox index
	 */
	public static ReentrantLock getOutboxIndexLock() {
		// Each lock getter returns the same instance for the life of the class, so every thread
		// guarding a given index must take its lock from the same getter.
		return outboxIndexLock;
	}

	/**
	 * @return Lock on inbox index
	 */
	public static ReentrantLock getInboxIndexLock() {
		return inboxIndexLock;
	}

	/**
	 * @return Lock on upload failure index
	 */
	public static ReentrantLock getUploadFailureIndexLock() {
		return uploadFailureIndexLock;
	}

	/**
	 * @return Lock on purge index
	 */
	public static ReentrantLock getPurgeIndexLock() {
		return purgeIndexLock;
	}

	/**
	 * @return Current outbox index message
	 */
	public static IndexMessage getOutboxIndexMessage() {
		return outboxIndexMessage;
	}

	/**
	 * @param outboxIndexMess set outbox index message
	 */
	public static void setOutboxIndexMessage(IndexMessage outboxIndexMess) {
		outboxIndexMessage = outboxIndexMess;
	}

	/**
	 * @return Read lock on read-write lock
	 */
	public static ReadLock getSessionIndexReadLock() {
		return sessionIndexReadLock;
	}

	/**
	 * @return write lock on read-write lock
	 */

	public static WriteLock getSessionIndexWriteLock() {
		// Shares one ReentrantReadWriteLock with the read lock. The write lock waits until all
		// read locks are released, and a thread holding the read lock cannot take the write lock.
		return sessionIndexWriteLock;
	}

	/**
	 * @return Lock on cache index
	 */
	public static ReentrantLock getCacheindexLock() {
		return cacheindexLock;
	}

	/**
	 * @return Lock on temp index
	 */
	public static ReentrantLock getTempindexLock() {
		return tempindexLock;
	}

	/**
	 * @return Lock on download index
	 */
	public static ReentrantLock getDownloadLock() {
		return downloadLock;
	}

	/**
	 * @return total size of upload files
	 */
	public synchronized static Double getTotalSize() {
		// Returns a boxed Double although the field is a primitive, so the result is never null.
		return totalSize;
	}

	/**
	 * @param sizeArg set total size of upload files
	 */
	public synchronized static void setTotalSize(double sizeArg) {
		totalSize = sizeArg;
	}

	/**
	 * @param sizeArg update total file size
	 */

	public synchronized static void updateTotalSize(double sizeArg, boolean addition) {
		// Synchronized on the class like getTotalSize and setTotalSize, so concurrent adds and
		// subtracts are not lost. Nothing clamps the result, so 3.0 minus 5.0 leaves -2.0.
		if (addition) {
			totalSize = totalSize + sizeArg;
		} else {
			totalSize = totalSize - sizeArg;
		}
	}

	/**
	 * @return total size of upload files
	 */
	public static double getUploadFileTotalSize() {
		// uploadSize is kept apart from totalSize; updateTotalSize never changes it.
		return uploadSize;
	}

	/**
	 * @param size set total size of upload files
	 */
	public static void setUploadFileTotalSize(double size) {
		uploadSize = size;
	}

	/**
	 * @return remaining file upload time
	 */
	public static long getRemainingUploadTime() {
		return remainingFileUploadTime;
	}

	/**
	 * @param uploadtime remaining file upload time
	 */
	public static void setRemainingUploadTime(long uploadtime) {
		remainingFileUploadTime = uploadtime;
	}

	/**
	 * @return the isValidCertificate
	 */
	public static boolean isValidCertificate() {
		return isValidCertificate;
	}

	/**
	 * @param validCertificate the isValidCertificate to set
	 */
	public static void setValidCertificate(boolean validCertificate) {
		isValidCertificate = validCertificate;
	}
}
