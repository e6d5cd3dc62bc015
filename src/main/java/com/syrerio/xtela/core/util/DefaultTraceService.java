package com.syrerio.xtela.core.util;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Default trace service: writes enabled messages to System.out.
 * <p>
 * Switch specs have the form "first-last.level" (e.g. "1-9.4") or
 * "switch.level" (e.g. "3.2"), several may be separated by commas.
 */
public class DefaultTraceService implements TraceService {

	/** Enabled switch id to minimum level. */
	private final Map<Integer, Integer> switches = new HashMap<Integer, Integer>();
	private boolean timestamp = false;
	private String className = "";

	public DefaultTraceService() {
	}

	public synchronized boolean log(int traceSwitch, int level, String msg) {
		if (!checkSwitchLevel(traceSwitch, level)) {
			return false;
		}
		StringBuffer line = new StringBuffer();
		if (timestamp) {
			line.append(new Date().toString()).append(' ');
		}
		line.append(className).append(": ").append(msg);
		// Read System.out each time, it may have been redirected since.
		PrintStream out = System.out;
		out.println(line.toString());
		out.flush();
		return true;
	}

	public synchronized boolean checkSwitchLevel(int traceSwitch, int level) {
		Integer min = switches.get(Integer.valueOf(traceSwitch));
		return min != null && level >= min.intValue();
	}

	public synchronized void setSwitches(String spec) {
		switches.clear();
		if (spec == null) {
			return;
		}
		StringTokenizer st = new StringTokenizer(spec, ",");
		while (st.hasMoreTokens()) {
			parseSpec(st.nextToken().trim());
		}
	}

	/** Parses one "first-last.level" or "switch.level" spec; ignores it if malformed. */
	private void parseSpec(String spec) {
		int dot = spec.indexOf('.');
		if (dot < 0 || spec.indexOf('.', dot + 1) >= 0) {
			return;
		}
		try {
			String range = spec.substring(0, dot).trim();
			int level = Integer.parseInt(spec.substring(dot + 1).trim());
			int first;
			int last;
			int dash = range.indexOf('-');
			if (dash < 0) {
				first = Integer.parseInt(range);
				last = first;
			} else {
				first = Integer.parseInt(range.substring(0, dash).trim());
				last = Integer.parseInt(range.substring(dash + 1).trim());
			}
			for (int i = first; i <= last; i++) {
				switches.put(Integer.valueOf(i), Integer.valueOf(level));
			}
		} catch (NumberFormatException e) {
			// unparsable spec enables nothing
		}
	}

	public synchronized void setTimestamp(boolean timestamp) {
		this.timestamp = timestamp;
	}

	public synchronized void setClass(String className) {
		this.className = className;
	}
}
