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
