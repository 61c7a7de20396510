package com.dratelio.laptopagent.agent;

public final class AgentLoaderFactory {
	/** Private constructor. */
	private AgentLoaderFactory() {
	}
	
	/** agentLoader. */
	private static IAgentLoader agentLoader = null;
	
	/**
	 * Method to return agentloader instance.
	 *
	 * @return IAgentLoader object
	 */
	public static IAgentLoader getAgentLoader() {
		if (agentLoader == null) {
			// The loader is created on the first call. On non-Windows systems it stays null and
			// null is returned.
			if (System.getProperty("os.name").contains("Windows")) {
				agentLoader = new WintelAgentLoader();
			}			
		}
		return agentLoader;		
	}	
}
