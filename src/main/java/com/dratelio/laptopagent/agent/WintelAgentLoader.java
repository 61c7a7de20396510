/*
 * Runs Windows commands that install, start, stop and query a service named DeviceManagementAgent,
 * waiting for each to finish. Exit codes are never read: an IOException is only logged, and an
 * interrupt is logged and sets the thread's interrupt flag again.
 */
package com.dratelio.laptopagent.agent;

import com.dratelio.laptopagent.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class WintelAgentLoader implements IAgentLoader {
	/** logger */
	private static Logger logger = Utility.getLogger(WintelAgentLoader.class);

	/** (non-Javadoc)
	 * @see com.dratelio.laptopagent.agent.IAgentLoader#installAgent(java.lang.String)
	 */
	@Override
	public final void installAgent(String path) {
		logger.info("installAgent: path = " + path);
		// The array form passes the path as one argument even if it has spaces, with "/S" as the
		// second.
		String cmd[] = { path, "/S" };
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			// Blocks until the process ends; since the exit code is ignored, "Agent installed" is
			// logged even if the process failed.
			p.waitFor();
			logger.info("Agent installed");
		} catch (IOException e) {
			logger.error("File is not correct format" + e.getMessage());
		} catch (InterruptedException e) {
			logger.error("Interrupt occured" + e.getMessage());
			Thread.currentThread().interrupt();
		}
	}

	/** (non-Javadoc)
	 * @see com.dratelio.laptopagent.agent.IAgentLoader#startAgent()
	 */
	@Override
	public final void startAgent() {
		logger.info("startAgent");
		try {
			Process p = Runtime.getRuntime().exec(
					"net start DeviceManagementAgent");
			p.waitFor();
		} catch (IOException e) {
			logger.error("File is not correct format" + e.getMessage());
		} catch (InterruptedException e) {
			logger.error("Interrupt occured" + e.getMessage());
			Thread.currentThread().interrupt();
		}

		// Logged even after a failure, because the catches do not return.
		logger.info("Agent Started");
	}

	/** (non-Javadoc)
	 * @see com.dratelio.laptopagent.agent.IAgentLoader#stopAgent()
	 */
	@Override
	public final void stopAgent() {
		logger.info("stopAgent");
		try {
			Process p = Runtime.getRuntime().exec(
					"net stop DeviceManagementAgent");
			p.waitFor();
		} catch (IOException e) {
			logger.error("File is not correct format" + e.getMessage());
		} catch (InterruptedException e) {
			logger.error("Interrupt occured" + e.getMessage());
			Thread.currentThread().interrupt();
		}
		logger.info("Agent stopped");
	}
	
	/** (non-Javadoc)
	 * @see com.dratelio.laptopagent.agent.IAgentLoader#agentRunning()
	 */
	@Override
	public final boolean agentRunning() {
		String line;
		// Reads up to three characters after the first colon of the STATE line and trims them; for
		// "STATE : 1 STOPPED" this gives " 1 " then "1", so the method returns false.
		int stateLength = 3;
		try {
			Process p = Runtime.getRuntime().exec("sc query DeviceManagementAgent");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			line = reader.readLine();
			while (line != null) {
				// State code 1 means the service is stopped
				if (line.trim().startsWith("STATE")) {
					if(line.trim().substring(line.trim().indexOf(":") + 1,
							line.trim().indexOf(":") + stateLength + 1).trim()
							.equals("1")) {
						logger.debug("Agent is not running");
						return false;
						
					}
				}
				line = reader.readLine();
			}
			}
		} catch (IOException e) {		
			logger.error("Unable to query agent status. ", e);
		}	
		
		// Reached when no STATE line shows 1, including when the query throws or prints no STATE
		// line, so an unknown state counts as running.
		return true;
	}
}
