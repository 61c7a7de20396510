package com.dratelio.laptopagent.agent;

/**
 *  
 * Interface Class that consists of agent specific methods install, start, stop, etc..
 *
 */
public interface IAgentLoader {
		
	void startAgent();
	
	void stopAgent();
	
	boolean agentRunning();
	
	/**
	 * path is the installer to run. The Windows loader runs it with "/S".
	 */
	void installAgent(String path);
}
