/*
 * Launches the agent through bin/startEP against a ManagementServer and checks, from that server's
 * call log and logs/endpoint.log, how it registers, runs queued tasks and handles restart tasks.
 * install() copies a fresh install into the inherited dir with one-second polling and dispatch,
 * and task() queues a task file on the server. Each test then waits for the matching updateTaskMap
 * lines, where "1 [COMPLETED" and "2 [INCOMPLETE" are the two outcomes checked. Counting
 * getEndpoint lines tells how many agent processes started.
 */
package com.syrerio.xtela.core.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.msstub.ManagementServer;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The running agent, started through bin/startEP against the MS stand-in.
 */
public class EndpointRunTest extends RunningAgentTest {


    /** An install tree with the credentials of the endpoint, polling every second. */
    private File install(String uuid) throws Exception {
        dir = TestInstall.copy();
        TestInstall.credentials(dir, ms.getBaseURL(), uuid, "pw");
        TestInstall.set(dir, "configuration/agentstatic.properties", "pollInterval", "1");
        TestInstall.set(dir, "configuration/agentstatic.properties", "dispatchInterval", "1");
        return dir;
    }

    private void task(String uuid, String id, String taskClass, String params, String... props)
        throws Exception {
        // Four fixed keys come first and the extra key=value props follow, so a task with two
        // props gives a six-line file; parameters names a class under the objectmodel.wcm package.
        String[] lines = new String[props.length + 4];
        lines[0] = "endpoint=" + uuid;
        lines[1] = "taskID=" + id;
        lines[2] = "taskClass=" + taskClass;
        lines[3] = "parameters=com.syrerio.xtela.core.objectmodel.wcm." + params;
        System.arraycopy(props, 0, lines, 4, props.length);
        TestInstall.feed(ms, "tasks/" + id + ".properties", lines);
    }


    @Test
    public void agentReportsItselfAndRunsTheManageTasksThroughTheAdapter() throws Exception {
        ms = TestInstall.ms(5888, "run-ep=pw;0x8;run endpoint");
        // The apache1 resource points to a config file that does not exist, so that task is
        // expected to end incomplete with an event, while the other two complete.
        TestInstall.feed(ms, "resources.properties", "site1=Default Web Site",
                         "apache1=/nonexistent/httpd.conf");
        task("run-ep", "iis-1", "com.syrerio.xtela.core.appsupport.wcm.taskcontroller.IISManageTask",
             "iis.IISManageTaskParameters", "webSiteName=site1", "operation=start");
        task("run-ep", "was-1", "com.syrerio.xtela.core.appsupport.wcm.taskcontroller.WebsphereManageTask",
             "TaskParameters", "webSiteName=server1", "operation=restart");
        task("run-ep", "apache-1", "com.syrerio.xtela.core.appsupport.wcm.taskcontroller.ApacheManageTask",
             "apache.ApacheManageTaskParameters", "webSiteName=apache1", "operation=start");
        TestInstall.startEP(install("run-ep"), "-verbose");

        TestInstall.awaitLog(ms, "getEndpoint", "run-ep");
        // gmtOffset comes from EndpointDriver.getGMTOffset and the address from the local host as
        // this JVM sees it, since the agent runs on the same machine.
        TestInstall.awaitLog(ms, "updateEndpoint", "run-ep", "state=1",
                             "gmtOffset=" + EndpointDriver.getGMTOffset(), "version=1.7",
                             "ipaddress=" + java.net.InetAddress.getLocalHost().getHostAddress());
        TestInstall.awaitLog(ms, "updateTaskMap", "iis-1, 1 [COMPLETED");
        TestInstall.awaitLog(ms, "updateTaskMap", "was-1, 1 [COMPLETED");
        TestInstall.awaitLog(ms, "deliverEvents", "0x141003", "apache-1");
        TestInstall.awaitLog(ms, "updateTaskMap", "apache-1, 2 [INCOMPLETE");
        // The log text that awaitFile returns is reused below to check the trace detail that
        // -verbose turns on.
        String log = TestInstall.awaitFile(dir, "logs/endpoint.log",
            "TaskAdapter[IIS] task iis-1: execute start Default Web Site",
            "TaskAdapter[WebSphere] task was-1: execute restart server1",
            "Apache configuration file not found: /nonexistent/httpd.conf");
        // -verbose details the trace services made after it, such as the JMX agent's
        assertTrue(log, log.contains("AutoStartJMXAgent: Successfully called TaskAdapter.getInstance()"));
    }

    @Test
    public void systemRestartRestartsTheEndpointOnceAndIsThenCompleted() throws Exception {
        ms = TestInstall.ms(5888, "wcm-ep=pw;0x28;wcm endpoint");
        task("wcm-ep", "sys-1", "com.syrerio.xtela.core.endpoint.wcm.SystemManageController",
             "system.SystemManageTaskParameters", "operation=SYSTEM_RESTART");
        install("wcm-ep");
        TestInstall.set(dir, "configuration/endpoint.properties", "trace.switches", "1-17.1");
        Process first = TestInstall.startEP(dir);

        // within the two-minute threshold a WCM endpoint's restart task stays incomplete
        TestInstall.awaitLog(ms, "updateTaskMap", "sys-1, 2 [INCOMPLETE");
        assertTrue(first.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
        // the new process recognises the task by its status file and does not run it again
        TestInstall.awaitLog(ms, "updateTaskMap", "sys-1, 1 [COMPLETED");
        // Two starts in all show the restart happened once, not once per run of the task.
        long starts = ms.getLog().stream().filter(l -> l.contains("getEndpoint")).count();
        assertEquals(2, starts);

        task("wcm-ep", "sys-2", "com.syrerio.xtela.core.endpoint.wcm.SystemManageController",
             "system.SystemManageTaskParameters", "operation=SYSTEM_HALT");
        TestInstall.awaitFile(dir, "logs/endpoint.log", "Unsupport operation - SYSTEM_HALT");
        TestInstall.awaitLog(ms, "updateTaskMap", "sys-2, 2 [INCOMPLETE");
        // The count stays at two, so the unsupported halt started no further process.
        assertEquals(2, ms.getLog().stream().filter(l -> l.contains("getEndpoint")).count());
    }

    @Test
    public void restartThatCannotRunStartEPIsIncompleteAndReported() throws Exception {
        ms = TestInstall.ms(5888, "run-ep=pw;0x8;run endpoint");
        TestInstall.startEP(install("run-ep"));
        TestInstall.awaitLog(ms, "updateEndpoint", "run-ep");
        // Made non-executable only after the agent is up, so the agent itself started and only the
        // restart task's run of startEP fails; setExecutable(false, false) clears the bit for all
        // users and returns true only if the change took.
        assertTrue(new File(dir, "bin/startEP").setExecutable(false, false));

        task("run-ep", "restart-1", "com.syrerio.xtela.core.endpoint.wcm.SystemManageController",
             "system.SystemManageTaskParameters", "operation=SYSTEM_RESTART");

        TestInstall.awaitLog(ms, "updateTaskMap", "restart-1, 2 [INCOMPLETE");
        TestInstall.awaitLog(ms, "deliverEvents", "0x141004", "restart-1");
        // the re-queued task runs again (the driver and the poller record each run): the status
        // file of the failed restart is no proof of a restart
        List<String> outcomes = Collections.emptyList();
        // Collects the restart-1 updateTaskMap lines every 200 ms until there are four, one says
        // COMPLETED, or 60 s pass; stopping early on COMPLETED lets the assert below report it.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
             && outcomes.size() < 4 && !outcomes.toString().contains("[COMPLETED]"); Thread.sleep(200)) {
            outcomes = ms.getLog().stream().filter(l -> l.contains("updateTaskMap") && l.contains("restart-1, "))
                .collect(Collectors.toList());
        }
        assertFalse(outcomes.toString(), outcomes.toString().contains("[COMPLETED]"));
        assertEquals(outcomes.toString(), 4, outcomes.size());
        String log = TestInstall.awaitFile(dir, "logs/endpoint.log", "IO Problem in restartEndpoint()");
        // without -verbose the trace keeps to its settings (no level 1 details)
        assertFalse(log, log.contains("Invoking TaskAdapterManager"));
    }
}
