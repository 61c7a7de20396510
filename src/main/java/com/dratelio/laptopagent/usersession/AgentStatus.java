/*
 * Keeps process-wide agent state in static volatile fields: job, agent and server status, last
 * update time, remaining download and upload time, and a client-closed flag. Setters take enum
 * values, but the status getters return the enum name as a string, so callers such as RegisterURL
 * compare against `toString()` of a constant. Volatile makes each single read or write visible
 * across threads. A check followed by a write, as in `setAgentStatus`, is not one atomic step.
 */
package com.dratelio.laptopagent.usersession;

import com.dratelio.laptopagent.Utility;

import java.util.Date;

import org.apache.log4j.Logger;

public final class AgentStatus {
	
	
	private static Logger logger = Utility
			.getLogger(AgentStatus.class);
	
	/**
	 * Private constructor, since every member is static and there is nothing to instantiate.
	 */
	private AgentStatus()
	{}
	
	public enum Job  {
		 unknown, 
		 complete,
		 scheduled,
		 running,
		 error;
	}
	public enum Agent  {
		 unknown, 
		 idle,
		 transmitting,
		 receiving,
		 initializing,
		 release;
		}
	public enum Server  {
		 unknown, 
		 connected,
		 disconnected,
		 available,
		 unavailable;
		}
	
	/**
	 * The defaults until a setter runs are job complete, agent idle and server disconnected.
	 */
	private static volatile Job jobStatus=Job.complete;
	private static volatile Agent  agentStatus=Agent.idle;
	private static volatile Server serverStatus=Server.disconnected;
	/**
	 * The setter stores the caller's Date object and the getter hands that same object back, with
	 * no copy made.
	 */
	private static volatile Date lastUpdate = new Date(System.currentTimeMillis());
	private static volatile double downloadtime= 0.0;
	private static volatile double uploadtime= 0.0;
	private static volatile boolean isClientClosed=false;
	
	public static String getJobStatus() {
		return jobStatus.toString();
	}
	public static void setJobStatus(Job other) {
		AgentStatus.jobStatus = other;
	}
	
	public static String getAgentStatus() {
		return agentStatus.toString();
		
	}
	public static void setAgentStatus(Agent other) {
		// While initializing, only a release request changes the status (to idle)
		if (getAgentStatus().equals(Agent.initializing.toString())) {
			if (other.toString().equals(Agent.release.toString())) {
				logger.debug("Agent turned to idle mode from initializing mode");
				AgentStatus.agentStatus = Agent.idle;
			}
			return;
		}
		// Outside initializing, any value is stored as given, including `release` itself.
		AgentStatus.agentStatus = other;
	}
	
	public static String getServerStatus() {
		return  serverStatus.toString();
	}
	public static void setServerStatus(Server other) {
		AgentStatus.serverStatus = other;
	}
	public static Date getLastUpdate() {
		return lastUpdate;
	}
	public static void setLastUpdate(Date other) {
		AgentStatus.lastUpdate = other;
	}
	public static void setRemainingDownloadTime(double downloadStatus) {
			downloadtime =downloadStatus; 
	}
	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public static Double getRemainingDownloadTime() {
			return downloadtime; 
	}
	public static void setUploadTime(double remainingTime) {
		uploadtime=remainingTime;
	}
	public static double getUploadTime() {
		return uploadtime;
	}
	public static boolean isClientClosed() {
		return isClientClosed;
	}
	public static void setClientClosed(boolean isClientClose) {
		isClientClosed = isClientClose;
	}

}
