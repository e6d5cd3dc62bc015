package com.syrerio.xtela.core.endpoint;

import com.syrerio.xtela.core.util.Trace;
import com.syrerio.xtela.core.util.TraceService;

import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>Trace service wrapper for enabling endpoint specific tracing
 * through a command-line interface.
 *
 */

public class EndpointTS {

    /**
     * TraceService instances are keyed by class name */
    public final static String DEFAULT_TSCLASSNAME = "Endpoint";

    /* Constants for trace switch settings */
    private static final int SWITCHBASE = 1;
    /**
     * Switch ids run from SWITCHBASE to LASTSWITCH; the bundle-less default covers the whole range
     * "1-17".
     */
    public static final int LASTSWITCH = 17;
    public static final int ENTRYEXIT = SWITCHBASE;
    public static final int THROWEXIT = SWITCHBASE + 1;
    public static final int CTOR = SWITCHBASE + 2;
    public static final int DEBUG = SWITCHBASE + 3;
    public static final int ACCESSOR = SWITCHBASE + 4;
    public static final int MUTATOR = SWITCHBASE + 5;
    public static final int INTERNAL = SWITCHBASE + 6;

    /* Constants for trace level settings */
    public static final int MICRO = 1; // Level for verbose detailed messages
    public static final int DETAIL = 2; // Level for normal detailed messages
    public static final int INFO = 3; // Level for informative messages
    public static final int WARNING = 4; // Level for suspicious conditions
    public static final int ERROR = 5; // Level for error conditions

    /* Constant for suspicious events */
    public static final int SUSPICIOUS = ERROR + 5; // Level for suspicious events

    /* Default properties file resource bundle. */
    private static ResourceBundle fgResources;

    /** Reference to the desired debug level. */
    private static int m_OverridenDebugLevel;

    /** Hash table of TraceService references, keyed by class name. */
    protected static Hashtable m_traceServices;

    /* Trace service initialization */
    static {
        // If the "endpoint" bundle is missing, fgResources stays null and getTraceService builds
        // every service from fixed defaults.
        m_traceServices = new Hashtable();
        fgResources = null;
        m_OverridenDebugLevel = 0;
        try {
            fgResources = ResourceBundle.getBundle("endpoint");
        } catch (MissingResourceException x) {
            x.printStackTrace();
            fgResources = null; // Should not be necessary, but no hurt...
        }
    }

    /** Sets the debug level. */
    public synchronized static void setOverridenDebugLevel(int level) {
        // This only affects trace services created after the call, because getTSInstance caches
        // each service once built.
        m_OverridenDebugLevel = level;
    }

    /**
     * Retrieve a Trace Service instance for Endpoint classes.
     * @return The default Trace Service instance.
     */
    public static synchronized TraceService getTSInstance() {
        // Both overloads lock the class, so nesting them reenters the same lock.
        return getTSInstance(DEFAULT_TSCLASSNAME);
    }

    /**
     * Retrieve a named Trace Service instance.
     * <p>
     * The Trace Service for the given class name is created on first use
     * and cached for later calls.
     *
     * @param classname The class name associated with the trace service
     * @return The trace service instance associated with the given class.
     */
    public static synchronized TraceService getTSInstance(String classname) {
        // Retrieve the cached trace service reference
        TraceService traceService = (TraceService)m_traceServices.get(classname);
        // A class name is configured once, on first request, and the cached instance is returned
        // after that. The key must be non-null because Hashtable rejects null keys.
        if ( traceService == null ) {
            traceService = getTraceService(classname);
            m_traceServices.put(classname, traceService);
        }
        return traceService;
    }

    /**
     * Retrieve a new TraceService instance for the given class name
     * configured from the endpoint resource bundle properties file.
     * @param classname The class name associated with the trace service
     * @return A new trace service instance associated with the class name.
     */
    private static TraceService getTraceService(String classname) {
        TraceService traceservice = null;
        String      servicename = null;
        String      switches = null;
        Integer     firstid = null;
        Integer     lastid = null;
        long        version = 0;
        boolean     timestamp = false;

        // If there is no resource bundle, use pre-defined default values.
        if (fgResources == null) {
            // Load a default implementation of TraceService.
            servicename = "com.syrerio.xtela.core.util.DefaultTraceService";

            // Default trace switches covering all switch ids.
            firstid = new Integer(SWITCHBASE);
            lastid = new Integer(LASTSWITCH);
            // The switch string has the form "first-last.level". With SWITCHBASE 1, LASTSWITCH 17
            // and version 0 this gives "1-17.0".
            switches = firstid.toString() + "-" + lastid.toString() + "." + version;
            timestamp = false;
        }
        else {
            // Retrieve the trace service implementation class
            try {
                servicename = fgResources.getString("trace.service");
            } catch (MissingResourceException mre) {
                // Load a default implementation of TraceService.
                servicename = "com.syrerio.xtela.core.util.DefaultTraceService";
            }

            // Retrieve the trace switch specification string
            // Use the default debug level if a non-default value was not
            // specified on the command-line.
            if ( m_OverridenDebugLevel != 0 ) {
                // A non-zero override, including a negative one, takes precedence over the
                // "trace.switches" property.
                switches = getTraceSwitchesFromDebugLevel(m_OverridenDebugLevel);
            } else {
                try {
                    // A missing key falls back to "1-9.0".
                    switches = fgResources.getString("trace.switches");
                } catch (MissingResourceException mre) {
                    // Default trace switch specification.
                    switches = SWITCHBASE + "-9.0";
                }
            }

            // Retrieve the timestamp flag
            try {
                // Boolean.valueOf is true only for "true" in any case; any other text gives false.
                timestamp = Boolean.valueOf(fgResources.getString("trace.timestamp")).booleanValue();
            } catch (MissingResourceException mre) {
                timestamp = false;
            }
        }

        // Create the proper trace service object based on the resources
        traceservice = Trace.loadService(servicename);
        // The service is fully configured before it is returned and cached by the caller.
        traceservice.setSwitches(switches);
        traceservice.setTimestamp(timestamp);
        traceservice.setClass(classname);
        return traceservice;
    }

    /**
     * Trace Levels
     *
     *   1,  micro,  Verbose detailed messages
     *   2,  detail, Normal detailed messages
     *   3,  info,   Informative messages
     *   4,  warning,Suspicious conditions
     *   5,  error,  Error conditions
     */
    private static String getTraceSwitchesFromDebugLevel(int debugLevel){
        // Compute trace switches from debugLevel ('warning' for level 0).
        String switches = null;

        // A higher debug level gives a lower, more verbose trace level: 0 gives "1-9.4", 1 gives
        // "1-9.3", 2 gives "1-9.2", and 3 or more gives "1-9.1". A negative level gives "1.9.0",
        // which has no dash range.
        if ( debugLevel < 0 ) {
            switches = SWITCHBASE + ".9.0";
        } else if ( debugLevel == 0 ) {
            switches = SWITCHBASE + "-9." + WARNING;
        } else if ( debugLevel == 1 ) {
            switches = SWITCHBASE + "-9." + INFO;
        } else if ( debugLevel == 2 ) {
            switches = SWITCHBASE + "-9." + DETAIL;
        } else {
            switches = SWITCHBASE + "-9." + MICRO;
        }

        return switches;
    }

    /**
     * Get the trace switch settings based on the debug level in the properties file
     */
    private static String getTraceSwitchesFromDebugLevel(){
        // Reads "debugLevel" from the bundle. Any exception, whether a missing key, a non-numeric
        // value or a null bundle, yields "1-9.4", the same as level 0.
        String debugLevelString = null;
        int debugLevel = 0;
        try {
            debugLevelString = fgResources.getString("debugLevel");
            debugLevel = Integer.parseInt(debugLevelString);
        } catch (Exception e) {
            e.printStackTrace();
            return String.valueOf(SWITCHBASE) + "-9." + String.valueOf(WARNING);
        }
        return getTraceSwitchesFromDebugLevel(debugLevel);
    }

    /* Tracing convenience methods */
    /**
     * Check to see if trace is enabled at or above the given trace level.
     * @param level The trace level to be tested.
     * @return true if trace is enabled at the given trace level.
     */
    public static boolean isTracingAt(int level) {
        // Only switch SWITCHBASE (ENTRYEXIT) of the default service is tested.
        return getTSInstance().checkSwitchLevel(SWITCHBASE, level);
    }

    /**
     * Tracing method that logs a message for the given class and switch.
     * @param className Used to identify which trace service to use.
     * @param traceSwitch Switch value used for subdividing trace messages.
     * @param traceLevel Used to determine the severity of the message.
     * @param data The message to be traced.
     * @return The value returned from the trace service. */
    public static boolean log(String className, int traceSwitch, int traceLevel, String data) {
        // The first call for a class name creates and caches its own trace service.
        return getTSInstance(className).log(traceSwitch, traceLevel, data);
    }

    /**
     * Tracing method that logs a message for the given switch and level.
     * @param traceSwitch Switch value used for subdividing trace messages.
     * @param traceLevel Used to determine the severity of the message.
     * @param data The message to be traced.
     * @return The value returned from the trace service. */
    public static boolean log(int traceSwitch, int traceLevel, String data) {
        return getTSInstance().log(traceSwitch, traceLevel, data);
    }

    /**
     * Tracing method that logs an error message.
     * @param data The message to be traced.
     * @return The value returned from the trace service. */
    public static boolean logError(String data) {
        // The level helpers all log on the INTERNAL switch of the default service.
        return getTSInstance().log(INTERNAL, ERROR, data);
    }

    /**
     * Tracing method that logs a warning message.
     * @param data The message to be traced.
     * @return The value returned from the trace service. */
    public static boolean logWarning(String data) {
        return getTSInstance().log(INTERNAL, WARNING, data);
    }

    /**
     * Tracing method that logs an informative message.
     * @param data The message to be traced.
     * @return The value returned from the trace service. */
    public static boolean logInfo(String data) {
        return getTSInstance().log(INTERNAL, INFO, data);
    }

    /**
     * Tracing method that logs a detailed message.
     * @param data The message to be traced.
     * @return The value returned from the trace service. */
    public static boolean logDetail(String data) {
        return getTSInstance().log(INTERNAL, DETAIL, data);
    }
}
