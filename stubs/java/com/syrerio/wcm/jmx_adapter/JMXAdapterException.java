// Stand-in for the web-server management task adapter (com.syrerio.wcm.jmx_adapter): only what the agent calls. Not the real library.
package com.syrerio.wcm.jmx_adapter;

/**
 * Stand-in for the web-server management adapter: a refused adapter call,
 * with the failure that caused it.
 */
public class JMXAdapterException extends Exception {

    private Throwable target;

    public JMXAdapterException(String message, Throwable target) {
        super(message);
        this.target = target;
    }

    public Throwable getTargetException() {
        return target;
    }
}
