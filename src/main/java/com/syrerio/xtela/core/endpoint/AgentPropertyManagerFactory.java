package com.syrerio.xtela.core.endpoint;

import java.io.IOException;
import java.util.ResourceBundle;

/**
 * Hands out the shared agent property manager and the agent bundles.
 */
public class AgentPropertyManagerFactory {

    /** The one shared instance, created on first use. */
    private static AgentPropertyManagerMutable theInstance = null;

    /**
     * @return the shared agent property manager.
     */
    public static synchronized AgentPropertyManager getInstance() throws IOException {
        return getInstanceMutable();
    }

    /**
     * @return the shared agent property manager, with setters and persist().
     */
    public static synchronized AgentPropertyManagerMutable getInstanceMutable() throws IOException {
        if (theInstance == null) {
            theInstance = new AgentPropertyManagerMutable();
        }
        return theInstance;
    }

    /**
     * @return the "agentstatic" bundle.
     */
    public static ResourceBundle getInstanceAgentStatic() {
        return AgentStaticBundle.getInstance();
    }

    /**
     * @return the "endpointmsgs" bundle.
     */
    public static ResourceBundle getMessages() {
        return ResourceBundle.getBundle("endpointmsgs");
    }
}
