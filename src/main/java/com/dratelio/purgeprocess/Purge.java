/*
 * Runs an endless loop on a thread named PurgeProcess: each pass purges expired post notification
 * files, outbox index entries and session index entries, clears the cache, then sleeps for an
 * interval read from configuration.
 */
package com.dratelio.purgeprocess;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.download.Caching;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Background task that periodically purges expired post notification logs,
 * outbox index entries and session index entries, and clears the cache.
 */
public class Purge implements Runnable {
		
	private static long sleepInterval = 600000L;
	private static Logger logger = Utility.getLogger(Purge.class);
	private static Properties properties = null;
	private static Caching cache = new Caching();
	
	public Purge() {
	}
		
	static {
		properties = Utility.getConfigProperties();
		logger = Utility.getLogger(Purge.class);
		// Replaces the 600000 default; Thread.sleep treats it as milliseconds.
		sleepInterval = Long.parseLong(properties.getProperty("PURGE_SLEEP_TIME"));
	}
    
	
	@Override
	public final void run() {
        try {
            Thread.currentThread().setName("PurgeProcess");
            while(true) {
            	logger.info("Purge Process Work Started");            
                try {
                    PurgeFunctions.purgePostNotifyFiles();
				    PurgeFunctions.purgeOutboxIndex();	
                    // False removes only expired sessions without outbox messages, instead of
                    // forcing removal regardless of age.
                    PurgeFunctions.purgeSessionIndex(false);
					cache.clearCache();
                } catch (Exception e) {
                    // An exception here skips the remaining steps of this pass but keeps the loop
                    // running.
                    logger.error(e);
                } 
                logger.info("Purge Process Work Completed\n\n");
                // An interrupt during sleep leaves the loop through the outer catch, ending the
                // thread.
                Thread.sleep(sleepInterval);
            }
        } catch (InterruptedException e) {
            logger.error("Thread interuppted");
        }
	}
    
}
