/*
 * Reads class names from the bundle key "autostartup." plus the given name and calls each class's
 * public static no-argument startup() in list order. doShutdown() then calls shutdown() on the
 * classes that started, in reverse order, so it pairs with one doStartup(). Failures are only
 * traced.
 */
package com.syrerio.xtela.core.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Starts and stops the classes listed under "autostartup.&lt;name&gt;"
 * in a resource bundle, by calling their static startup() and
 * shutdown() methods.
 */
public class AutoStartup {

	private final ResourceBundle settings;
	private final String name;
	/**
	 * Holds the classes whose startup() returned normally, in start order.
	 */
	private final Vector<Class<?>> started = new Vector<Class<?>>();

	/**
	 * Stays null until setTracer() is called, and until then trace() drops every message.
	 */
	private TraceService tracer = null;
	private int traceSwitch;
	private int infoLevel;
	private int errorLevel;

	public AutoStartup(ResourceBundle settings, String name) {
		this.settings = settings;
		this.name = name;
	}

	public void setTracer(TraceService ts, int traceSwitch, int errorLevel, int infoLevel) {
		this.tracer = ts;
		this.traceSwitch = traceSwitch;
		this.infoLevel = infoLevel;
		this.errorLevel = errorLevel;
	}

	/**
	 * Returns the value under key split on commas and whitespace,
	 * empty entries dropped.
	 */
	public Vector<String> getPropertyStringVectorInternal(String key, boolean trim)
		throws MissingResourceException {
		String value = settings.getString(key);
		Vector<String> v = new Vector<String>();
		// Example: "a.B, c.D\n e.F" gives a.B, c.D and e.F, because runs of delimiters yield no
		// empty tokens.
		StringTokenizer st = new StringTokenizer(value, ", \t\r\n\f");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (trim) {
				s = s.trim();
			}
			if (s.length() > 0) {
				v.addElement(s);
			}
		}
		return v;
	}

	/** Calls startup() on every listed class; a failing class does not stop the others. */
	public void doStartup() {
		Vector<String> classes;
		try {
			// A missing key throws MissingResourceException, which is traced at error level, and
			// then nothing starts.
			classes = getPropertyStringVectorInternal("autostartup." + name, true);
		} catch (Exception e) {
			trace(errorLevel, "No autostartup classes for " + name + ": " + e);
			return;
		}
		for (int i = 0; i < classes.size(); i++) {
			String className = classes.elementAt(i);
			try {
				trace(infoLevel, "Starting " + className);
				Class<?> c = Class.forName(className);
				Method m = c.getMethod("startup", new Class<?>[0]);
				if (!Modifier.isStatic(m.getModifiers())) {
					throw new NoSuchMethodException(className + ".startup() is not static");
				}
				// invoke with a null target works only because the check above ensured startup()
				// is static.
				m.invoke(null, new Object[0]);
				// A class is recorded only after invoke returns, so a class whose startup() threw
				// is never shut down.
				started.addElement(c);
				trace(infoLevel, "Started " + className);
			} catch (Throwable t) {
				trace(errorLevel, "Failed to start " + className + ": " + t);
			}
		}
	}

	/** Calls shutdown() on the started classes, in reverse order. */
	public void doShutdown() {
		for (int i = started.size() - 1; i >= 0; i--) {
			Class<?> c = started.elementAt(i);
			Method m;
			try {
				m = c.getMethod("shutdown", new Class<?>[0]);
			} catch (Throwable t) {
				// A class without a public shutdown() is skipped without any trace.
				continue;
			}
			if (!Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			try {
				trace(infoLevel, "Stopping " + c.getName());
				m.invoke(null, new Object[0]);
				trace(infoLevel, "Stopped " + c.getName());
			} catch (Throwable t) {
				trace(errorLevel, "Failed to stop " + c.getName() + ": " + t);
			}
		}
		// Clearing the list means a second doShutdown() calls nothing.
		started.removeAllElements();
	}

	private void trace(int level, String msg) {
		if (tracer != null) {
			tracer.log(traceSwitch, level, msg);
		}
	}
}
