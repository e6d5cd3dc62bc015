package com.syrerio.xtela.core.util;

/**
 * A trace service logs messages by switch and level.
 */
public interface TraceService {

	/**
	 * Logs a message when the switch is enabled at the given level.
	 * @return true if the message was written.
	 */
	boolean log(int traceSwitch, int level, String msg);

	/**
	 * @return true if the switch is enabled and level is at or above its level.
	 */
	boolean checkSwitchLevel(int traceSwitch, int level);

	/**
	 * Sets the enabled switches, e.g. "1-9.4" or "3.2", comma separated.
	 */
	void setSwitches(String spec);

	void setTimestamp(boolean timestamp);

	void setClass(String className);
}
