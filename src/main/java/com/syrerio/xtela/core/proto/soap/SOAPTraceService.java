package com.syrerio.xtela.core.proto.soap;

import com.syrerio.xtela.core.util.Trace;
import com.syrerio.xtela.core.util.TraceService;

/**
 * Trace services for the SOAP/TRMI client classes, driven by the
 * soap.debugLevel system property.
 */
public class SOAPTraceService {

	private static final String DEFAULT_SERVICE = "com.syrerio.xtela.core.util.DefaultTraceService";

	/**
	 * @return a trace service for className: all levels on switches 1-9 when
	 *         soap.debugLevel is above 0, otherwise only the errors (switch 2)
	 *         such as a failed SOAP mapping registry.
	 */
	public static TraceService getTraceService(String className) {
		TraceService ts = Trace.loadService(DEFAULT_SERVICE);
		ts.setClass(className);
		ts.setTimestamp(false);
		ts.setSwitches(getDebugLevel() > 0 ? "1-9.1" : "2.2");
		return ts;
	}

	/**
	 * @return the soap.debugLevel system property, 0 when unset or not a number.
	 */
	public static int getDebugLevel() {
		String s = System.getProperty("soap.debugLevel");
		if (s == null) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
