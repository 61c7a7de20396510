package com.dratelio.laptopagent.service;

/**
 * @custom.category creates LaptopAgentAPI objects
 * @custom.methodtype factory
 */
public final class LaptopAgentFactory {
    /**
     * Private constructor.
     */
    private LaptopAgentFactory() {
    }

    /**
     * creates the AgentAPI object
     * @custom.return AgentAPI object
     * @custom.parameter string requested version, not used
     */
    public static AgentAPI getAgentAPI(final String string) {
        
        // The argument is ignored. Each call returns a new object, but all of them share the
        // static properties and EntityFactory instances.
        AgentAPI api = new LaptopAgentAPI();
       
        return api;
    }
}
