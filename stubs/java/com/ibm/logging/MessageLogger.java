// Stand-in for the IBM logging toolkit (com.ibm.logging): only what the agent calls. Not the real library.
package com.ibm.logging;

import java.util.Vector;

/**
 * Stand-in for the IBM logging toolkit's MessageLogger: hands each message
 * and exception to its handlers as one line.
 */
public class MessageLogger implements ILogger, ILoggerCfg {

    private Vector handlers = new Vector();

    public void addHandler(ConsoleHandler handler) {
        handlers.addElement(handler);
    }

    public void message(long type, Object source, String method, String text) {
        publish(type, source, method, text);
    }

    public void exception(long type, Object source, String method, Throwable t) {
        publish(type, source, method, String.valueOf(t));
    }

    private void publish(long type, Object source, String method, String text) {
        String record = "[" + type + "] " + (source == null ? "" : source.getClass().getName() + ".")
            + method + ": " + text;
        for (int i = 0; i < handlers.size(); i++) {
            ((ConsoleHandler) handlers.elementAt(i)).write(record);
        }
    }
}
