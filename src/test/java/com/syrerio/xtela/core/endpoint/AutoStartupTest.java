/*
 * Runs the agent through bin/startEP against a ManagementServer from TestInstall.ms, then checks
 * that server's call log and the install's log files. Each test first sets the inherited ms.
 * start() then copies an install into the inherited dir, writes credentials and settings, and
 * launches it. served() counts server log lines so a test can tell how many times the agent
 * started or reported a task.
 */
package com.syrerio.xtela.core.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.msstub.ManagementServer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The classes under autostartup.endpoint (TECForwarder, RestartWatchdog, AutoStartJMXAgent), started
 * and stopped by AutoStartup in an agent run through bin/startEP against the MS stand-in.
 */
public class AutoStartupTest extends RunningAgentTest {


    /** Starts the agent with the endpoint's credentials, level 1 trace and more settings (file, key, value). */
    private Process start(String uuid, String... settings) throws Exception {
        dir = TestInstall.copy();
        TestInstall.credentials(dir, ms.getBaseURL(), uuid, "pw");
        TestInstall.set(dir, "configuration/agentstatic.properties", "pollInterval", "1");
        TestInstall.set(dir, "configuration/endpoint.properties", "trace.switches", "1-17.1");
        // Settings come in triples of file, key and value, applied after the defaults so a triple
        // can replace pollInterval or trace.switches; a count that is not a multiple of three ends
        // in an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 3) {
            TestInstall.set(dir, "configuration/" + settings[i], settings[i + 1], settings[i + 2]);
        }
        return TestInstall.startEP(dir);
    }

    /**
     * A substring count over the whole log, so "getEndpoint" also matches a line holding
     * "taskmgr.getEndpoint"; each getEndpoint line is taken as one process start.
     */
    private long served(String call) {
        return ms.getLog().stream().filter(l -> l.contains(call)).count();
    }


    @Test
    public void tecEventsGoToTheEifLogOneALineAndTheWatchdogIsOffWithoutTheStiBit() throws Exception {
        ms = TestInstall.ms(5888, "plain-ep=pw;0x8;plain endpoint");
        TestInstall.feed(ms, "tec/batch1", "line1", "line2");
        // 5 s is below the minimum: the forwarder polls every 10 s
        start("plain-ep", "tecforward.properties", "tecforward.pollInterval", "5");

        TestInstall.awaitLog(ms, "tecforward.getEvents by plain-ep: TEC -> line1\\nline2");
        // The clock starts only after the first poll has been seen and the file checked, so the
        // measured gap is shorter than the poll period: a 10 s period seen up to 2 s late still
        // gives at least 8000 ms.
        long first = System.currentTimeMillis();
        TestInstall.awaitFile(dir, "logs/teceif.log", "line1\nline2\n");
        // Ends at the second getEvents call or after 30 s; hitting the cap makes gap at least
        // 30000, which fails the assert below.
        while (served("tecforward.getEvents") < 2 && System.currentTimeMillis() < first + 30000) {
            Thread.sleep(100);
        }
        long gap = System.currentTimeMillis() - first;
        assertTrue("next poll after " + gap + " ms", gap >= 8000 && gap < 30000);
        TestInstall.awaitLog(ms, "tecforward.getEvents by plain-ep: TEC -> null");
        // The one-second pause gives the forwarder time to write anything after the null answer
        // before the file is compared.
        Thread.sleep(1000);
        // the "null" answer is not forwarded
        assertEquals("line1\nline2\n", TestInstall.read(dir, "logs/teceif.log"));

        TestInstall.awaitFile(dir, "logs/endpoint.log",
            "Leaving RestartWatchdog: not an STI endpoint. Watchdog disabled.",
            "AutoStartJMXAgent: Successfully called TaskAdapter.getInstance()",
            "Autostart: Started com.syrerio.xtela.core.endpoint.AutoStartJMXAgent");
        // No updateTaskMap call and a single getEndpoint mean the endpoint was never restarted.
        assertEquals(0, served("updateTaskMap"));
        assertEquals(1, served("getEndpoint"));
    }

    @Test
    public void watchdogRestartsAnStiEndpointThroughStartEPAfterItsInterval() throws Exception {
        ms = TestInstall.ms(5888, "sti-ep=pw;0x4;sti endpoint");
        Process first = start("sti-ep", "restartendpoint.properties", "endpoint.sti.restartInterval", "1");
        TestInstall.awaitFile(dir, "logs/endpoint.log", "Set to restart endpoint every 1 minutes.");

        // the new process overwrites endpoint.log: keep the old process's last text while waiting
        long end = System.currentTimeMillis() + 150000;
        String old = "";
        // Polls every 20 ms until the restarted process registers (a second getEndpoint) or 150 s
        // pass; old keeps the latest read that shows the shutdown had begun, taken before the new
        // process overwrites the log.
        while (served("getEndpoint") < 2 && System.currentTimeMillis() < end) {
            String text = TestInstall.read(dir, "logs/endpoint.log");
            if (text.contains("Entering EndpointDriver::forceShutDown")) {
                old = text;
            }
            Thread.sleep(20);
        }
        assertEquals(ms.getLog().toString(), 2, served("getEndpoint"));
        TestInstall.awaitLog(ms, "taskmgr.updateTaskMap by sti-ep: , 1 [COMPLETED");
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());

        assertTrue(old, old.contains("RestartWatchdog restarting the endpoint at interval"));
        assertTrue(old, old.contains("Stopped com.syrerio.xtela.core.endpoint.RestartWatchdog"));
        assertTrue(old, old.contains("Stopped com.syrerio.xtela.core.framework.tec.TECForwarder"));
        assertTrue(old, old.contains("EndpointDriver: autostart shutdown complete"));
        assertFalse(old, old.contains("Failed to stop"));
        // the new process runs its own watchdog
        TestInstall.awaitFile(dir, "logs/endpoint.log", "Set to restart endpoint every 1 minutes.");
    }

    @Test
    public void watchdogWithANegativeIntervalWaitsForItsDailyTime() throws Exception {
        ms = TestInstall.ms(5888, "sti-ep=pw;0x4;sti endpoint");
        // Twelve hours ahead of now, so the daily time cannot fall in the 3 s waited below; at
        // 14:xx, hour is 2, restartHourMin becomes 200 and the log reads "2:0".
        int hour = (java.time.LocalTime.now().getHour() + 12) % 24;
        // the interval as a hand-edited file may give it, with a trailing space
        start("sti-ep", "restartendpoint.properties", "endpoint.sti.restartInterval", "-1 ",
              "restartendpoint.properties", "restartHourMin", String.valueOf(hour * 100));
        TestInstall.awaitFile(dir, "logs/endpoint.log", "Set to restart endpoint at " + hour + ":0 daily.");
        Thread.sleep(3000);
        assertEquals(0, served("updateTaskMap"));
        assertEquals(1, served("getEndpoint"));
    }
}
