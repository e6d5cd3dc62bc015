/*
 * Starts the JMX task adapter manager by requesting its instance, and reports each outcome through
 * a trace service that is obtained once when the class loads.
 */
package com.syrerio.xtela.core.endpoint;

import com.syrerio.wcm.jmx_adapter.JMXAdapterException;
import com.syrerio.wcm.jmx_adapter.TaskAdapterManager;
import com.syrerio.xtela.core.util.TraceService;

public class AutoStartJMXAgent {

    private static TraceService traceService = null;

    static {
        // Set in the static initializer, so the trace service is already assigned before the first
        // call to startup.
        traceService = EndpointTS.getTSInstance("AutoStartJMXAgent");
    }

    /**
     * Always returns true. An exception or a null instance is only logged on the DEBUG switch, so
     * callers cannot detect failure.
     */
    public static boolean startup() {
        traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "Invoking TaskAdapterManager.getInstance()");
        TaskAdapterManager adapterInstance = null;
        try {
            // The returned instance is kept only for the null check below and is not stored.
            adapterInstance = TaskAdapterManager.getInstance();
        } catch (JMXAdapterException anException) {
            traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "Caught a JMXAdapterException:" + anException.getMessage());
            // Eat this exception.
            return true;
        }
        if (adapterInstance != null) {
            traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "Successfully called TaskAdapter.getInstance()");
        } else {
            traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "TaskAdapterManager.getInstance() returned a NULL instance.");
        }
        return true;
    }
}
