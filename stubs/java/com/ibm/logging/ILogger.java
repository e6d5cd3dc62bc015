// Stand-in for the IBM logging toolkit (com.ibm.logging): only what the agent calls. Not the real library.
package com.ibm.logging;

/**
 * Stand-in for the IBM logging toolkit's ILogger: only the calls the agent makes.
 */
public interface ILogger {

    public void message(long type, Object source, String method, String text);

    public void exception(long type, Object source, String method, Throwable t);
}
