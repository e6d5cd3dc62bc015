package com.syrerio.xtela.core.util;

/**
 * Loads trace service implementations by class name.
 */
public class Trace {

	/**
	 * Instantiates the named TraceService class; falls back to a
	 * DefaultTraceService if it cannot be loaded.
	 */
	public static TraceService loadService(String className) {
		if (className != null) {
			try {
				return (TraceService) Class.forName(className.trim()).newInstance();
			} catch (Throwable t) {
				// fall through to the default
			}
		}
		return new DefaultTraceService();
	}
}
