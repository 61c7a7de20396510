package com.dratelio.laptopagent.purgeprocess;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.service.EntityFactory;

import java.util.Random;

import org.apache.log4j.Logger;

/**
 * <p>
 * A daemon process that periodically purges post notification files, the outbox, inbox and session indexes, the cache
 * and the extracted cache files, and checks whether the agent was upgraded.
 * </p>
 */
public class Purge implements Runnable {

	// private variable related to timing of the thread
	private static final long SLEEP_DEFAULT = 600000; // 10 mins
	private static long sleepInterval;

	// Get the Logger
	private static Logger logger = Utility.getLogger(Purge.class);
	
	private static Caching cache = new Caching();

	// Get the sleep interval
	static {
		logger = Utility.getLogger(Purge.class);
		try {
			// Only a non-numeric value falls back to SLEEP_DEFAULT (600000 ms, 10 minutes).
			final long sleepTime = Long.parseLong(EntityFactory.getConfProperties().getPurgeSleepTime());
			sleepInterval = sleepTime;
		} catch (final NumberFormatException ex) {
			sleepInterval = SLEEP_DEFAULT;
			logger.error("Unable to get the sleep time");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		try {
			// The random suffix gives each started purge thread its own name.
			Thread.currentThread().setName("PurgeProcess@" + new Random().nextInt());
			while (true) {
				logger.info("Purge Process Work Started");
				try {
					PurgeFunctions.purgePostNotifyFiles();
					// A failing step skips the steps after it in this pass; the exception is
					// logged and every step runs again after the sleep.
					PurgeFunctions.purgeOutboxIndex();
					PurgeFunctions.purgeInboxIndex();
					PurgeFunctions.purgeSessionIndex(true);
					cache.clearCache();
					PurgeFunctions.purgeCacheExtractedFiles(true);
					PurgeFunctions.checkAgentUpgraded();
				} catch (Exception e) {
					logger.error(e);
					logger.debug("", e);
				}
				logger.info("Purge Process Work Completed");
				// An interrupt during this sleep leaves the loop and ends the thread for good.
				Thread.sleep(sleepInterval);
			}
		} catch (final InterruptedException ex) {
			logger.error("Thread interuppted");
		}
	}

}
