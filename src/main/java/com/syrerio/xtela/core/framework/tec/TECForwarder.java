/*
 * Forwards events, fetched from a server proxy, to an event server through the native "eif"
 * library. Class loading reads the "tecforward" resource bundle for trace settings, poll interval,
 * config file, server string and EIF log/dump flags, and falls back to a default for each. startup
 * creates the single instance under fgLock; the constructor starts native EIF and a background
 * thread whose run loop fetches "TEC" events, sends any that are non-empty, then waits for the
 * poll interval on the instance monitor. shutdown sets the flag, notifies that monitor, joins for
 * up to 3 seconds, interrupts a thread still alive, then closes EIF. It uses fgInstance and
 * fgForwardThread, so startup must have run first.
 */
package com.syrerio.xtela.core.framework.tec;

import com.syrerio.xtela.core.endpoint.ServerAccessMgr;
import com.syrerio.xtela.core.util.Trace;
import com.syrerio.xtela.core.util.TraceService;

import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TECForwarder implements Runnable
{
	/**
	 * Guards startup and shutdown so that at most one instance, and one native EIF startup, is
	 * created.
	 */
	private static Object fgLock = new Object();

	private static ResourceBundle fgTECForwardResources = null;

	private static TraceService fgTraceService = null;
	private static TECForwarder fgInstance = null;
	private static Thread fgForwardThread = null;

	/**
	 * Set by shutdown while holding the instance monitor. run checks it both at the loop head and
	 * inside its synchronized block.
	 */
	private boolean fShutdownFlag;
	private TECForward fTECForwardProxy;
	private static long fPollInterval = 0;
	private static String fConfigFile = "";
	private static String fServerStr = "";
	private static boolean isLogEnabled = false;
	private static String logFilePath = "";
	private static boolean isDumpEnabled = false;
        
        private static final long DEFAULT_INTERVAL = 60L;
        private static final long MINIMUM_INTERVAL = 10L;
        private static final String DEFAULT_TECSERVER = "@EventServer";

	static
	{
		// Loaded in the static block so that the library is present before any native method below
		// can be called.
		System.loadLibrary("eif");

		fgTECForwardResources = ResourceBundle.getBundle("tecforward");
		String tsClassName;
		try {
			tsClassName = fgTECForwardResources.getString("trace.service");
		}
		catch (MissingResourceException mre) {
			tsClassName = "com.syrerio.xtela.core.util.DefaultTraceService";
		}

		String switchString;

		try {
			switchString = fgTECForwardResources.getString("trace.switches");
		}
		catch (MissingResourceException mre) {
			switchString = "1-8.0";
		}
		boolean timestamp;
		try {
			// Boolean.valueOf gives true only for "true" in any case. Any other value, such as
			// "yes", gives false.
			timestamp = Boolean.valueOf(fgTECForwardResources.getString("trace.timestamp"));
		}
		catch (MissingResourceException mre) {
			timestamp = false;
		}

		try {
                    String interval = fgTECForwardResources.getString("tecforward.pollInterval").trim();
                    // The bundle value is in seconds and values below 10 are raised to 10. For
                    // example, "30" gives 30000 ms and "5" gives 10000 ms. A missing key or a
                    // value that is no number gives 60000 ms.
                    if(Long.valueOf(interval) >= MINIMUM_INTERVAL)
                        fPollInterval = Long.valueOf(interval)*1000; // "*1000" -- converting seconds to milli seconds
                    else
                        fPollInterval = MINIMUM_INTERVAL*1000;
		}
		catch (MissingResourceException | NumberFormatException se) {
			fPollInterval = DEFAULT_INTERVAL*1000; // "*1000" -- converting seconds to milli seconds
		}

		try {
			fConfigFile = fgTECForwardResources.getString("tecforward.configfilename");
			// An empty value is treated the same as a missing key.
			if (fConfigFile == null || fConfigFile.length() == 0) {
				setDefaultTECForwardConfigFile();
			}
		}
		catch (MissingResourceException se) {
			setDefaultTECForwardConfigFile();
		}

		try {
			fServerStr = fgTECForwardResources.getString("tecforward.tecserver");
		}
		catch (MissingResourceException se) {
			fServerStr = DEFAULT_TECSERVER;
		}

		try {
			String logSetting = fgTECForwardResources.getString("tecforward.tecEIFLogEnabled");
			// Only "true" or "yes", ignoring case, turns logging on. Any other value leaves it
			// false.
			if (logSetting.equalsIgnoreCase("true") ||
			    logSetting.equalsIgnoreCase("yes")) {
				isLogEnabled = true;
			}
		}
		catch (MissingResourceException mre) {
			isLogEnabled = false;
		}

		if (isLogEnabled) {
			String userDir = System.getProperty("xs.user.dir");

			// The literal string "null" counts as unset. With no directory, no log path can be
			// built, so logging is switched off. For example, "/opt/ep" gives
			// "/opt/ep/logs/teceif.log" when the separator is "/".
			if (userDir != null && !userDir.equals("null")) {
				logFilePath = new StringBuffer().append(userDir)
					.append(File.separator).append("logs")
					.append(File.separator).append("teceif.log").toString();
			}
			else {
				isLogEnabled = false;
			}
		}

		// The dump flag is read only when logging survived the directory check above, so dumping
		// is never on without a log file.
		if (isLogEnabled) {
			try {
				String dumpSetting = fgTECForwardResources.getString("tecforward.tecEIFDumpEnabled");
				if (dumpSetting.equalsIgnoreCase("true") ||
				    dumpSetting.equalsIgnoreCase("yes")) {
					isDumpEnabled = true;
				}
			}
			catch (MissingResourceException mre) {
				isDumpEnabled = false;
			}
		}

		// The trace service is set up last, so nothing in this static block can log through it.
		fgTraceService = Trace.loadService(tsClassName);
		fgTraceService.setSwitches(switchString);
		fgTraceService.setTimestamp(timestamp);
		fgTraceService.setClass("TECForwarder");
	}

	public native static int startUpEIF(String props, String srv, int mode, boolean enable, String file, boolean dump);
	public native static int sendTECEvent(String event);
        public native static int sendMultpleCRTECEvents(String events);
	public native static int closeUpEIF();

	/**
	 * With "xs.user.dir" unset, the path starts at the separator. For example, on Unix it becomes
	 * "/configuration/tecforward.conf".
	 */
	static void setDefaultTECForwardConfigFile()
	{
		String userDir = System.getProperty("xs.user.dir");

		if (userDir == null) {
			userDir = "";
		}

		fConfigFile = new StringBuffer().append(userDir).append(File.separator).
			append("configuration").append(File.separator).
			append("tecforward.conf").toString();
	}

	public static void startup()
	{
		fgTraceService.log(1, 1,
						   "Entering TECForwarder startup() function");

		synchronized (fgLock)
		{
			fgTraceService.log(4, 2,
							   "just inside startup() synchronized block");
			// A repeated call returns here without creating anything, so native EIF and the thread
			// are started once.
			if (fgInstance != null)
			{
				return;
			}

			fgTraceService.log(4, 2,
							   "about to create TECForwarder object");
			// The constructor runs inside the lock, so another caller cannot see fgInstance as
			// null while EIF is still starting.
			fgInstance = new TECForwarder(ServerAccessMgr.getInstance().getTECForward());
		}

		fgTraceService.log(1, 1,
						   "Leaving TECForwarder startup() function");
	}

	public static void shutdown()
	{
		fgTraceService.log(1, 1,
						   "Entering TECForwarder shutdown() function");
		synchronized (fgLock)
		{
			fgTraceService.log(5, 1,
							   "entering fgLock syncronized block ");
			// Holding the instance monitor is required to call notify. The notify wakes run from
			// its wait so that it does not sleep out the whole poll interval.
			synchronized (fgInstance)
			{
				fgInstance.fShutdownFlag = true;
				fgInstance.notify();
			}
			fgTraceService.log(5, 1,
							   "past fgInstance syncronized block ");

			try
			{
				// Waits at most 3000 ms for run to end.
				fgForwardThread.join(3000);
			}
			catch (InterruptedException e)
			{
				fgTraceService.log(2, 2,
								   "fgForwardThread.join() call threw an InterruptedException: " + e);
			}
			fgTraceService.log(5, 1,
							   "past fgForwardThread.join() block ");

			// Interrupting a thread still blocked in wait makes wait throw. run logs that and
			// loops back, sees the flag set and exits.
			if (fgForwardThread.isAlive())
			{
				fgTraceService.log(5, 3,
								   "BACKGROUND THREAD BEING INTERRUPT()'ed");
				fgForwardThread.interrupt();
			}

			fgTraceService.log(5, 1,
							   "shutting down EIF");
			// EIF is closed after the forward thread has ended or been interrupted.
			closeUpEIF();
		}

		fgTraceService.log(1, 1,
						   "Exiting TECForwarder shutdown() function");
	}

	/**
	 * Private, so the only way to create an instance is through startup, which holds fgLock.
	 */
	private TECForwarder(TECForward tecForwardProxy)
	{
		fTECForwardProxy = tecForwardProxy;

		fgTraceService.log(1, 1,
						   "Entering TECForwarder CTOR");

        fShutdownFlag = false;

        fgTraceService.log(3, 2,
			"Calling native method (teceif.o) startUpEIF("
			+ fConfigFile + ", " + fServerStr + ", 0, "
			+ isLogEnabled + ", " + logFilePath + ", " + isDumpEnabled + ").");

		// Native EIF is started before the background thread, so it is set up before the first
		// send.
		startUpEIF(fConfigFile, fServerStr, 0, isLogEnabled, logFilePath, isDumpEnabled);

		fgTraceService.log(3, 2,
			"CTOR: returned from native method startUpEIF().");

        // Stored in a static field so that shutdown can join and interrupt this thread.
        fgForwardThread = new Thread(this);
        fgForwardThread.start();

		fgTraceService.log(3, 1,
			"CTOR: returned from background thread startup");

        fgTraceService.log(1, 1,
						   "Exiting TECForwarder CTOR");
	}

	public static TECForwarder getInstance()
	{
		return fgInstance;
	}

	public void run()
	{
		String events = null;

		fgTraceService.log(1, 1,
						   "Entering TECForwarder run() method");

		// With no proxy, the thread ends at once, and the join in shutdown returns immediately.
		if (fTECForwardProxy == null)
			return;

		while (!fShutdownFlag)
		{
			try
			{
				// On an IOException this round sends nothing. The loop still waits and then tries
				// again.
				events = fTECForwardProxy.getEvents("TEC");
			}
			catch (IOException ex)
			{
				events = null;
				fgTraceService.log(2, 2,
								   "the getEvents() call threw an IOException: " + ex);
			}

            // The server answers with a string starting with "null" when there is nothing to forward.
            if (events != null && !events.trim().startsWith("null")) {
				fgTraceService.log(6, 3,
							"getEvents() received the event string: " + events);
                // The whole event string is passed in one native call rather than one event at a
                // time.
                sendMultpleCRTECEvents(events);
				fgTraceService.log(7, 2,
					"sendTECEvent() call completed ... events forwarded");
            }

			synchronized (this)
			{
				// Checking the flag while holding the monitor catches a shutdown that notified
				// during getEvents. Without this check, run would start a full wait and miss that
				// notify.
				if (fShutdownFlag)
					break;

				try
				{
					// wait releases the monitor. It returns early on notify from shutdown, or
					// otherwise after fPollInterval, for example 60000 ms by default.
					wait(fPollInterval);
				}
				catch (InterruptedException e)
				{
					fgTraceService.log(2, 2,
						"the getEvents() call threw an InterruptedException: " + e);
				}

			}

			fgTraceService.log(6, 2,"run() waking up from wait() call");
		}

		fgTraceService.log(1, 1,
						   "Exiting TECForwarder run() method");
	}
}
