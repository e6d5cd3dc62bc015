/*
 * Runs the endpoint through TestInstall.runEP in a copied install tree, against ManagementServer
 * instances that TestInstall.ms starts with a given version number. The tests check exit codes,
 * the files a run leaves behind, and what reaches the server's log. One test drives
 * ServerAccessMgr in-process instead, through the shared install and the mutable property manager.
 * Each server is stopped in a finally block, so a failed assertion does not leave it running for
 * later tests.
 */
package com.syrerio.xtela.core.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.core.objectmodel.kernel.XtelaDBException;
import com.syrerio.xtela.msstub.ManagementServer;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

public class InstallSwitchesTest {

    /**
     * Binds a socket to port 0 so the system picks a free port, closes it, and returns an http URL
     * to that port on the loopback address. The runs below use it as a server address with no
     * listener.
     */
    private static String closedURL() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return "http://127.0.0.1:" + s.getLocalPort() + "/";
    }

    @Test
    public void validateExitsWithTheUserStatus() throws Exception {
        ManagementServer ms = TestInstall.ms(5888);
        try {
            File dir = TestInstall.copy();
            String url = "-Dxs.msurl=" + ms.getBaseURL();
            // Exit 0 needs both the install user and the password to be accepted. A wrong password
            // or a missing username gives 1. An unset server URL, or one with nothing listening,
            // gives 2.
            assertEquals(0, TestInstall.runEP(dir, url, "-Dxs.install.username=admin",
                                              "-Dxs.install.password=secret", "-validate"));
            assertEquals(1, TestInstall.runEP(dir, url, "-Dxs.install.username=admin",
                                              "-Dxs.install.password=wrong", "-validate"));
            assertEquals(1, TestInstall.runEP(dir, url, "-Dxs.install.password=secret", "-validate"));
            assertEquals(2, TestInstall.runEP(dir, "-Dxs.install.username=admin",
                                              "-Dxs.install.password=secret", "-validate"));
            assertEquals(2, TestInstall.runEP(dir, "-Dxs.msurl=" + closedURL(),
                                              "-Dxs.install.username=admin",
                                              "-Dxs.install.password=secret", "-validate"));
        } finally {
            ms.stop();
        }
    }

    @Test
    public void installIsRefusedByAnOldServerAndByTheLicenceCheck() throws Exception {
        ManagementServer old = TestInstall.ms(5000);
        ManagementServer current = TestInstall.ms(5888);
        try {
            File dir = TestInstall.copy();
            // A server at version 5000 is refused with 255. InstMsg.txt must be read right after
            // this run, because the next run in the same tree replaces it.
            assertEquals(255, TestInstall.runEP(dir, "-Dxs.msurl=" + old.getBaseURL(),
                "-Dxs.install.username=admin", "-Dxs.install.password=secret", "-instUT"));
            String msg = TestInstall.read(dir, "InstMsg.txt");
            assertTrue(msg, msg.startsWith("Failure: Endpoint requires compatibility with a newer TIMS"));
            assertTrue(msg, msg.contains("5000"));

            // Against the 5888 server the -instWCM run fails on the licence check, and
            // endpoint.properties must not have gained a principal entry.
            assertEquals(255, TestInstall.runEP(dir, "-Dxs.msurl=" + current.getBaseURL(),
                "-Dxs.install.username=admin", "-Dxs.install.password=secret", "-instWCM",
                "-vhost", "cn=vh1;dn"));
            assertTrue(TestInstall.read(dir, "InstMsg.txt").startsWith("TIMS is not licensed"));
            assertFalse(TestInstall.read(dir, "configuration/endpoint.properties")
                        .contains("java.naming.security.principal"));

            // no install user: the fatal-error path, after the old message was removed
            assertEquals(255, TestInstall.runEP(dir, "-Dxs.msurl=" + current.getBaseURL(),
                "-Dxs.install.password=secret", "-instUT"));
            assertFalse(new File(dir, "InstMsg.txt").exists());
        } finally {
            old.stop();
            current.stop();
        }
    }

    @Test
    public void virtualHostEntriesOfBothShapesReachTheServer() throws Exception {
        // The extra entry registers user vh-ep with password vh-pw, the identity that the
        // properties set below give the endpoint.
        ManagementServer ms = TestInstall.ms(5888, "vh-ep=vh-pw;0x8;vhost endpoint");
        try {
            TestInstall.shared();
            AgentPropertyManagerMutable props = AgentPropertyManagerFactory.getInstanceMutable();
            props.setProperty("java.naming.provider.url", ms.getBaseURL());
            props.setProperty("java.naming.security.principal", "vh-ep");
            props.setProperty("java.naming.security.credentials", new Crypto().encrypt("vh-pw", "vh-ep"));
            ServerAccessMgr svr = ServerAccessMgr.getInstance();
            svr.initContext();

            // Entries of two and of three semicolon-separated parts reach the server with their
            // parts as separate logged fields. The single-part cn=three entry must not appear in
            // the log, which is checked once the other two have arrived.
            svr.addEndpointToVirtualHosts(new String[] { "cn=one;dn", "cn=two;regex;web.*", "cn=three" });

            TestInstall.awaitLog(ms, "addEndpointToVirtualHost", "vh-ep", "cn=one", "dn");
            TestInstall.awaitLog(ms, "addEndpointToVirtualHost", "vh-ep", "cn=two", "regex", "web.*");
            for (String line : ms.getLog()) {
                assertFalse(line, line.contains("cn=three"));
            }

            // Setting UUID on the singleton makes the next call go out for an endpoint the server
            // does not know, which it rejects with XtelaDBException. The field is not put back
            // afterwards.
            svr.UUID = "unknown-ep";
            try {
                svr.addEndpointToVirtualHosts(new String[] { "cn=one;dn" });
                fail("an unknown endpoint was associated");
            } catch (XtelaDBException expected) {
            }
        } finally {
            ms.stop();
        }
    }

    @Test
    public void deinstDeletesThePrincipalOnlyWhenTheServerAnswers() throws Exception {
        ManagementServer ms = TestInstall.ms(5888, "de-ep=de-pw;0x8;deinst endpoint");
        try {
            File dir = TestInstall.copy();
            // With the credentials pointing at a port with no listener, -deinst exits 2 and no
            // deletePrincipal call may reach the server. Rewriting them to the live server then
            // gives exit 0 and the call.
            TestInstall.credentials(dir, closedURL(), "de-ep", "de-pw");
            assertEquals(2, TestInstall.runEP(dir, "-deinst"));
            assertFalse(ms.getLog().toString().contains("deletePrincipal"));

            TestInstall.credentials(dir, ms.getBaseURL(), "de-ep", "de-pw");
            assertEquals(0, TestInstall.runEP(dir, "-deinst"));
            TestInstall.awaitLog(ms, "deletePrincipal", "de-ep");
        } finally {
            ms.stop();
        }
    }
}
