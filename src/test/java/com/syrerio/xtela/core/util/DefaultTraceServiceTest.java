/*
 * Checks how DefaultTraceService reads a switch spec and what its log writes. A spec of the form
 * first-last.level enables the switches in that range from that level up, as the cases below show.
 * An enabled message goes to System.out as the class name, a colon and the text.
 */
package com.syrerio.xtela.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DefaultTraceServiceTest {

    @Test
    public void switchSpecEnablesItsRangeFromItsLevelOn() {
        TraceService ts = Trace.loadService("com.syrerio.xtela.core.util.DefaultTraceService");
        ts.setSwitches("1-9.4");

        assertTrue(ts.checkSwitchLevel(1, 4));
        assertTrue(ts.checkSwitchLevel(9, 5));
        // Level 3 is below the spec's 4, and switch 10 is past the range's end at 9, so both are
        // off.
        assertFalse(ts.checkSwitchLevel(9, 3));
        assertFalse(ts.checkSwitchLevel(10, 5));

        ts.setSwitches("1-17.0");
        assertTrue(ts.checkSwitchLevel(17, 0));
        assertFalse(ts.checkSwitchLevel(18, 5));
    }

    @Test
    public void logWritesEnabledMessagesWithTheClassNameToTheCurrentOut() {
        TraceService ts = new DefaultTraceService();
        ts.setSwitches("1-9.3");
        ts.setClass("Autostart");
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            assertTrue(ts.log(7, 3, "started"));
            // Level 2 is below 3, so log returns false and writes nothing, which the exact
            // comparison below confirms.
            assertFalse(ts.log(7, 2, "detail"));
        } finally {
            System.setOut(old);
        }
        assertEquals("Autostart: started" + System.lineSeparator(), out.toString());
    }
}
