package com.dratelio.laptopagent.download;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.util.properties.ConfigProperties;
import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * DownloadManager() : Download Caching to locall hard disk, when an inbound
 * message is received, all the download lists for new software updates are
 * managed through Download Manager. Minimal use of memory , when temp cache is
 * created and used , the inbound message is deleted and only temp caching
 * instance contains the urls
 * 
 * 
 */
public class DownloadManager {

	// Maximum retry 5 before we mark file as corrupt
	private static final int RETRY_LIMIT = 5;

	// Download Manger logger
	private static Logger logger = Utility.getLogger(DownloadManager.class);

	// flag to set whether to download the new files or not
	private boolean isDownloading;

	// Get the name of the ftemp index file where urls and file status are
	// saved, when temp index is deleted this cache is dormant
	private String tempCacheConfig = EntityFactory.getConfProperties()
			.getTempIndexFile();

	// Download message contains the downloadmodel (files url, size, md5sum)
	private DownloadMessage downloadMessage;

	// Core pool size for the thread pool executor
	private static final int RUN_POOL_SIZE = 5;

	// Max pool size of threads for the thread pool executor
	private static final int WAIT_POOL_SIZE = 300;

	// Map from download URL to the future of its submitted download task
	private final ConcurrentHashMap<String, Future<String>> downloadResult = new ConcurrentHashMap<String, Future<String>>();

	// THREAD POOL EXECUTOR - used for scheduling the new downloads
	private static ThreadPoolExecutor threadPool = null;

	/**
	 * DownloadManager() constructor initialised the thread pool and sets initial download attempts as false
	 */
	public DownloadManager() {
		logger.debug("DowloadManager");
		initTempDownload();
		isDownloading = false;
	}

	/**
	 * Stop threads in the thread pool
	 */
	public static final void stopThreadPool() {
		if (threadPool != null && !threadPool.isTerminated()) {
			// shutdownNow interrupts running tasks and drops tasks still queued.
			threadPool.shutdownNow();
		}
	}

	/**
	 * Cancels all submitted download tasks that are not already cancelled.
	 */
	public final void cancelAllTask() {
		if (threadPool != null && !threadPool.isTerminated()
				&& !downloadResult.isEmpty()) {
			Iterator<Future<String>> futures = downloadResult.values()
					.iterator();
			while (futures.hasNext()) {
				Future<String> future = futures.next();
				// Futures that were already cancelled are skipped. cancel on a future that
				// completed normally has no effect.
				if (future.isDone()) {
					if (future.isCancelled()) {
						continue;
					}
				}
				future.cancel(true);
			}
		}
	}

	/**
	 * Deletes the cache directory once every download task has been cancelled
	 * 
	 * @return boolean
	 */

	public final boolean stopDownloading() {
		// Any future that was not cancelled, including one that finished normally, keeps the
		// cache. The cache is deleted only when all were cancelled or none were recorded.
		if (!downloadResult.isEmpty()) {
			Iterator<Future<String>> futures = downloadResult.values()
					.iterator();
			while (futures.hasNext()) {
				Future<String> future = futures.next();
				if (future.isDone()) {
					if (future.isCancelled()) {
						continue;
					}
				}
				return false;
			}
		}
		File cacheFile = new File(EntityFactory.getConfProperties()
				.getCacheDirectory());
		try {
			// This removes the whole cache directory recursively, not just the current downloads.
			FileUtils.deleteDirectory(cacheFile);
			return true;
		} catch (IOException e) {
			logger.error("delete cache failed.", e);
		}
		return false;
	}

	/**
	 * Initialise the thread pool executor
	 */
	private void initTempDownload() {
		logger.debug("Initilizing the DownloadManager");
		// This is reached only from the constructor, before the field is set, so the index is
		// always read from the temp index file.
		if (downloadMessage == null) {
			logger.debug("Temp index file is empty");
			downloadMessage = EntityFactory.getTempIndexRW().readXMLCache();
		} else {
			logger.debug("Temp index contains some URLS");
		}

		// The pool is static and shared by every manager. It is created again only when it is
		// missing or terminated.
		if (threadPool == null || threadPool.isTerminated()) {
			// Initialise the thread pool executor
			threadPool = new DownloadThreadPoolExecutor(RUN_POOL_SIZE,
					WAIT_POOL_SIZE, 0L, TimeUnit.SECONDS,
					new PriorityBlockingQueue<Runnable>(WAIT_POOL_SIZE),
					new AgentDownloadThreadFactory(),
					new AgentRejectedExecutionHandler());
			logger.debug("thread pool is ready.");
			Thread t = new Thread() {
				// The pool is assigned before this thread starts, so the field is set when
				// the constructor returns. The queue is unbounded, so no more than RUN_POOL_SIZE
				// threads run.
				public void run() {
					boolean isComplete = false;
					try {
						// The wait of Integer.MAX_VALUE days keeps this thread alive until the
						// pool shuts down.
						isComplete = threadPool.awaitTermination(
								Integer.MAX_VALUE, TimeUnit.DAYS);
						if (isComplete) {
							logger.debug("thread pool all task completed");
						} else {
							logger.debug("thread pool all task completed");
						}
					} catch (InterruptedException e) {
						logger.error("thread pool error", e);
					}
				}
			};
			t.start();
			logger.debug("thread pool is starting...");
		}
	}

	// Getter and setter methods
	public final DownloadMessage getDownloadMessage() {
		return downloadMessage;
	}

	public final void setDownloadMessage(DownloadMessage downloadMessage) {
		this.downloadMessage = downloadMessage;
	}

	public final boolean isDownloading() {
		return isDownloading;
	}

	public final void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}

	/**
	 * This method is used to handle one downloading task. First; check the file
	 * in the cache directory in CacheConfig file. If not exist, try to download
	 * from Server. If it exists in the cache dir, update total size and return
	 * the cached file path
	 * 
	 * @param urlPath
	 * @param size
	 * @param checkSum
	 * @param lifespan
	 * @param deviceType 
	 */
	public final String download(String urlPath, long size, String checkSum,
			String lifespan, String remove, String deviceType) {

		String cacheFilePath = null;
		Caching cacheConfig = new Caching();
		Download downloadManager = new Download();

		// Remove the cached file when the status asks for deletion
		if("delete".equals(remove)) {
			// A delete request returns the URL itself, not a cached path.
			cacheConfig.deleteCachedFile(urlPath);
		return urlPath;
		}

		try {
		   cacheFilePath = cacheConfig.getCachedFilePath(urlPath, false);
			//If file does not exist in cache ,try downloading it
			if (cacheFilePath == null) {
				// Get a file name to save the temp file
				cacheFilePath = cacheConfig.getDownloadFilePath(urlPath, deviceType);
				cacheFilePath = UtilityFunctions.fileNameAppend(new File(cacheFilePath), "Cipher");
				downloadMessage.getDownloadMessage().get(
						urlPath).setLocalpath(cacheFilePath);
				// The local path is saved before downloading so a later run finds the partial
				// file; calcualteDownloadSize then counts only its missing bytes.
				EntityFactory.getTempIndexRW().writeEncrypted(downloadMessage);

				// Try to download file from server, all files are encryted in
				// the server side
				downloadManager.downloadFile(urlPath, cacheFilePath, size);

				// Once the download is finished successfully, validate the SHA1
				// of downloaded encrypted file
				if (downloadManager.validate(cacheFilePath, size, checkSum)) {	
					// Lock the cache config file and then update
					GlobalVariables.getDownloadLock().lock();
					cacheConfig.updateCacheConfig(cacheFilePath, urlPath,
							lifespan, remove, deviceType);
					GlobalVariables.getDownloadLock().unlock();
				} else {
					// Each retry resumes from the current file length and passes 0, so
					// downloadToLocal adds the new end offset to the total again.
					for (int i = 0; i < RETRY_LIMIT; i++) {
						downloadManager.resume(urlPath, cacheFilePath,
								new File(cacheFilePath).length(), 0);
						if (downloadManager.validate(cacheFilePath, size,
								checkSum)) {
							// Update the cache config with the validated file
							GlobalVariables.getDownloadLock().lock();
							cacheConfig.updateCacheConfig(cacheFilePath,
									urlPath, lifespan, remove, deviceType);
							GlobalVariables.getDownloadLock().unlock();
							// This returns as soon as a retry validates.
							return cacheFilePath;
						}
					}
					cacheFilePath = null;
				}
			} else {
				// Add one file to the total size
				downloadManager.synchronizeDownloadTime(size, 0);
			}
		} finally {
			// The finally block releases the lock if updateCacheConfig threw while holding it.
			if (GlobalVariables.getDownloadLock().isHeldByCurrentThread()) {
				GlobalVariables.getDownloadLock().unlock();
			}
		}
		return cacheFilePath;
	}

	/**
	 * This method uses TLS protocol to check for the correct certificates
	 * 
	 * @param urlPath -the url to download the file
	 * @return https connect - with the trusted certificates
	 */

	public static HttpsURLConnection getHttpsConnection(String urlPath) {
		HttpsURLConnection httpsConn = null;
		try {

			// Set the default SSLContext
			// Custom code for PROXY uses TLS protocol for communication
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Null trust managers mean the platform defaults are used. An empty key manager array
			// means no client certificate is sent.
			sslcontext.init(new KeyManager[0], (TrustManager[]) null,
					new SecureRandom());
			// This replaces the JVM-wide default SSL context on every call.
			SSLContext.setDefault(sslcontext);
			URL url = new URL(urlPath);
			ConfigProperties conProps = EntityFactory.getConfProperties();
			httpsConn = (HttpsURLConnection) url
					.openConnection(conProps.getProxy());
			httpsConn.setSSLSocketFactory(sslcontext.getSocketFactory());
			// Hostname is checked by the default hostname verifier
			httpsConn.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					// This delegates to the default verifier, so the result matches default
					// hostname checking.
					return HttpsURLConnection.getDefaultHostnameVerifier()
							.verify(hostname, session);
				}
			});
		} catch (NoSuchAlgorithmException e) {
			logger.error("Error in HTTPs connection : " + e.getMessage());
		} catch (MalformedURLException e) {
			logger.error("Error in HTTPs connection : " + e.getMessage());
		} catch (KeyManagementException e) {
			logger.error("Error in HTTPs connection : " + e.getMessage());
		} catch (IOException e) {
			logger.error("Error in HTTPs connection : " + e.getMessage());
		}
		// The result is null when context setup, URL parsing or opening the connection fails.
		return httpsConn;
	}

	/**
	 * This method adds an download URL to the pending URLlist
	 * 
	 * @param urlPath
	 *            - URL path of file to be downloaded
	 * @param size
	 *            - Size of the downloaded file
	 * @param checkSum
	 *            - Sha1Sum for the downloaded file
	 * @param lifespan
	 *            - Lifespan of the file
	 * @param remove
	 *            - Status of the file
	 * @param messagePath
	 * @param deviceType
	 */
	public final void addDownload(String urlPath, long size, String checkSum,
			String lifespan, String remove, String messagePath, String deviceType) {
		// startDownload locks the same object, so adding and starting never interleave.
		synchronized (downloadMessage) {
			String downloadURL = null;
			try {
				// If encoding fails, downloadURL stays null, and ConcurrentHashMap rejects a null
				// key with NullPointerException.
				downloadURL = URIUtil.encodeQuery(urlPath);
			} catch (URIException e) {
			  logger.error(e.getMessage());
			}
			// A repeated URL is not added again; only its message path is appended below.
			if (!downloadMessage.getDownloadMessage().containsKey(downloadURL)) {
				DownloadModel downloadModel = new DownloadModel();
				downloadModel.setFilesize(size);
				downloadModel.setMd5sum(checkSum);
				downloadModel.setExpiration(lifespan);
				downloadModel.setStatus(remove);
				downloadModel.setDownloadURL(downloadURL);
				// The priority is random, from 0 to 999.
				downloadModel.setPriority(new Random().nextInt(1000));
				downloadModel.setDeviceType(deviceType);
				if (messagePath != null) {
					ArrayList<String> messageList = new ArrayList<String>();
					messageList.add(messagePath);
					downloadModel.setMessageList(messageList);
				}
				// Size is added only for a new URL, so a duplicate request never counts twice.
				GlobalVariables.updateTotalSize(size, true);
				logger.debug(" Total file size " + size + " DownloadURL " + downloadURL);
				downloadMessage.getDownloadMessage().put(downloadURL,
						downloadModel);

				// Writing temp cache index before downloading
				EntityFactory.getTempIndexRW().writeEncrypted(downloadMessage);
			} else {
				// A duplicate with no message path changes nothing and writes nothing.
				if (messagePath != null) {
					if (downloadMessage.getDownloadMessage()
							.get(downloadURL).getMessageList() == null) {
						ArrayList<String> messageList = new ArrayList<String>();
						downloadMessage.getDownloadMessage()
								.get(downloadURL).setMessageList(messageList);
					}
					downloadMessage.getDownloadMessage().get(
							downloadURL).getMessageList().add(messagePath);
					EntityFactory.getTempIndexRW()
							.writeEncrypted(downloadMessage);
				}
			}
		}
		return;
	}

	/**
	 * This method first checks if the file to be downloaded is already in cache
	 * , if so no need to download it again
	 */
	public final void calcualteDownloadSize() {
		Set<String> downloadMessageSet = downloadMessage.getDownloadMessage()
				.keySet();
		Caching caching = new Caching();

		ArrayList<String> missingSwList = EntityFactory.getUserCriteria()
				.getMissingSoftwareDeviceTypes();
		// ConcurrentHashMap iterators are weakly consistent, so removing entries inside this loop
		// is allowed.
		for (String url : downloadMessageSet) {
			DownloadModel downloadMessageEntry = downloadMessage
					.getDownloadMessage().get(url);
			// Files already cached add nothing to the total.
			if (caching.getCachedFilePath(url, false) != null) {
				downloadMessage.getDownloadMessage().remove(url);
			} else if (missingSwList.size() > 0
					&& missingSwList
							.contains(downloadMessageEntry.getDeviceType()) == false) {
				String tempfile = downloadMessageEntry.getLocalpath();
				if (tempfile != null) {
					File temp = new File(tempfile);
					if (temp.exists()) {
						temp.delete();
					}
				}
				downloadMessage.getDownloadMessage().remove(url);
			} else {
				// Add to the total size
				if (downloadMessageEntry.getLocalpath() != null
						&& new File(downloadMessageEntry.getLocalpath())
								.exists()) {
					// Only the missing bytes count. A 10000-byte file with 4000 bytes on disk adds
					// 6000.
					double newsize = downloadMessageEntry.getFilesize()
							- new File(downloadMessageEntry.getLocalpath())
									.length();
					GlobalVariables.updateTotalSize(newsize, true);
				} else {
					GlobalVariables.updateTotalSize(
							downloadMessageEntry.getFilesize(), true);
				}
			}
		}
		// The pruned index is persisted so dropped entries do not return on the next load.
		EntityFactory.getTempIndexRW().writeEncrypted(downloadMessage);
	}

	/**
	 * This method starts the downloading of the new files and submits the
	 * download threads to the thread pool executor
	 * 
	 * @param threadReq
	 *            - is set to be true when new files have to be downloaded
	 */
	public final void startDownload(boolean threadReq) {
		synchronized (downloadMessage) {
			isDownloading = true;

			// Get the list of all pending files
			Set<String> downloadMessageSet = downloadMessage
					.getDownloadMessage().keySet();

			// Get the caching instance to cache the downloaded files
			Caching caching = new Caching();

			// Holds the urls corresponding to completed task of downloading
			ArrayList<String> completedUrl = new ArrayList<String>();
			Upload response = new Upload();
			DownloadModel downloadMessageEntry = null;
			for (String url : downloadMessageSet) {
				downloadMessageEntry = downloadMessage
						.getDownloadMessage().get(url);
				// Entries already flagged are skipped, so calling this again never submits a URL
				// twice.
				if (downloadMessageEntry.isDownloading() == false) {
					if (caching.getCachedFilePath(url, false) == null) {
						// The flag is set before submission so a concurrent pass cannot pick the
						// same entry.
						downloadMessageEntry.setDownloading(true);
						DownloadRunnable thread = new DownloadRunnable(
								downloadMessageEntry);
						MessageUpdator updator = new MessageUpdator();
						thread.addObserver(updator);

						Thread wthread = AgentDownloadThreadFactory
								.newDownloadThread(thread);

						// Tihs where threads are submitted to the threadpool
						// executor
						Future<String> future = threadPool.submit(wthread, "OK");
						// The result key is the entry's encoded URL. A later submit for the same
						// URL replaces the earlier future.
						downloadResult.put(
								downloadMessageEntry.getDownloadURL(), future);
					} else {
						// The file is already cached: write its pending
						// messages to the inbox and mark the url as completed
						if (downloadMessageEntry.getMessageList() != null) {
							for (String messagePath : downloadMessageEntry
									.getMessageList()) {
								XMLMessage message = EntityFactory
										.getMessageProcesser()
										.parseEncryptMessage(
												new File(messagePath));
								response.updateResponseHeader(message);
								EntityFactory.getInboxMessageService()
										.writeInboxMessage(message,
												new File(messagePath));
							}
						}
						// A cached file is passed with false, the same flag used for received
						// bytes.
						GlobalVariables.updateTotalSize(
								downloadMessageEntry.getFilesize(), false);
						completedUrl.add(url);
					}
				}
			}

			// Removal happens after the loop so the set being iterated is not changed by this
			// pass.
			for (String url : completedUrl) {
				logger.debug("DownloadManager");
				logger.debug("completed URLS" + url);
				downloadMessage.getDownloadMessage().remove(url);
			}
			if (downloadMessage == null
					|| downloadMessage.getDownloadMessage() == null) {
				new File(tempCacheConfig).delete();
			} else if (downloadMessage.getDownloadMessage().size() == 0) {
				new File(tempCacheConfig).delete();
			} else {
				EntityFactory.getTempIndexRW().writeEncrypted(downloadMessage);
			}
			isDownloading = false;
		}

		return;
	}

	/**
	 * Waits for every submitted download task and logs its result
	 */

	public final void getDownloadResultList() {
		Set<String> keyList = downloadResult.keySet();
		Iterator<String> keyListIt = keyList.iterator();
		while (keyListIt.hasNext()) {
			String key = keyListIt.next();
			try {
				Future<String> result = downloadResult.get(key);
				// get blocks until that task ends. A cancelled task makes get throw
				// CancellationException, which is not caught here.
				logger.debug(result.get());
			} catch (InterruptedException e) {
				logger.error((new StringBuilder()).append(key).append(
						": InterruptedException.").toString(), e);
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException e) {
				logger.error((new StringBuilder()).append(key).append(
						": ExecutionException.").toString(), e);
			}
		}
	}
}
