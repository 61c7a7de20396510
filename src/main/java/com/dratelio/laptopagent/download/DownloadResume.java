/*
 * Background loop that resumes pending downloads. Every sleepInterval milliseconds it checks
 * whether no download is active (download time 0, total size 0.0) and the agent status is idle.
 * When all three hold, it recalculates the download size and starts the download manager with
 * resume set to true. The interval is read once from configuration in a static initializer.
 */
package com.dratelio.laptopagent.download;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.GlobalVariables;

import java.util.Random;

import org.apache.log4j.Logger;

/**
 * <p>
 * Thread that run continuously to get around any pending downloads.
 *
 */
public class DownloadResume implements Runnable {

	private static Logger logger = Utility.getLogger(DownloadResume.class);
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes; used when the configured value is not a number.
	 */
	private static final long SLEEP_DEFAULT = 10 * 60 * 1000;
	private static long sleepInterval;

	static {
		try {
			sleepInterval = Long.parseLong(
					EntityFactory.getConfProperties().getDownloadResumeIntervel());
		} catch (NumberFormatException nfe) {
			sleepInterval = SLEEP_DEFAULT;
			logger.error(nfe.getMessage());
		} catch (NullPointerException npe) {
			logger.error(npe.getMessage());
		}
	}

	@Override
	public final void run() {
		logger.debug("run()");
		// A random suffix keeps the names of several instances apart in logs.
		Thread.currentThread().setName("DownloadResume@" + new Random().nextInt());
		while (true) {
			try {
				if (GlobalVariables.getDownloadTime() == 0 && GlobalVariables
						.getTotalSize().doubleValue() == 0.0 && AgentStatus.getAgentStatus()
						.equals(AgentStatus.Agent.idle.toString())){
					EntityFactory.getDownloadManager().calcualteDownloadSize();
					logger.debug("Resume started");
					EntityFactory.getDownloadManager().startDownload(true);
				}
				Thread.sleep(sleepInterval);
			} catch (Exception e) {
				logger.error("Thread interuppted" + e.getMessage());
			}
		} // end while
	}
}
