// Stand-in for the IBM logging toolkit (com.ibm.logging): only what the agent calls. Not the real library.
package com.ibm.logging;

/**
 * Stand-in for the IBM logging toolkit's ConsoleHandler: writes each record
 * to the console (System.out as it is at the moment of the call).
 */
public class ConsoleHandler {

    public void write(String record) {
        System.out.println(record);
        System.out.flush();
    }
}
