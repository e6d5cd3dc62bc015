// Stand-in for the IBM logging toolkit (com.ibm.logging): only what the agent calls. Not the real library.
package com.ibm.logging;

/**
 * Stand-in for the IBM logging toolkit's TraceLogger: logs like MessageLogger.
 */
public class TraceLogger extends MessageLogger {
}
