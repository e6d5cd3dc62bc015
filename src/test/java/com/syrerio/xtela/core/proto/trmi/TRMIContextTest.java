/*
 * Exercises contexts from TRMIInitialContextFactory against one ManagementServer started for the
 * whole class, in the same shape as the SOAP test. It checks that lookups give proxies whose calls
 * reach the server log, and follows bind, rebind, rename and unbind both through the binding
 * context's cache and through a fresh context. It also covers exception and credential handling.
 * The bound objects are the test's own classes, and the autoupdate lookup shows a serialized
 * object coming back from the server.
 */
package com.syrerio.xtela.core.proto.trmi;

import static org.junit.Assert.*;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.core.autoupdate.AutoUpdate;
import com.syrerio.xtela.core.objectmodel.kernel.XtelaDBException;
import com.syrerio.xtela.core.security.Auth;
import com.syrerio.xtela.core.task.TaskMgr;
import com.syrerio.xtela.core.version.Version;
import com.syrerio.xtela.msstub.ManagementServer;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.naming.*;

import org.junit.*;

/** TRMIInitialContextFactory as other programs use it, against the MS stand-in (same JVM, same class path). */
public class TRMIContextTest {

    /** What the test binds: TRMI sends it serialized, the proxy speaks its interface. */
    public interface Ticket { String getId(); }
    /**
     * Serializable so it can be sent when bound; toString gives the object a readable form.
     */
    public static class SimpleTicket implements Ticket, Serializable {
        private final String id;
        public SimpleTicket(String id) { this.id = id; }
        public String getId() { return id; }
        public String toString() { return "ticket " + id; }
    }
    /**
     * Declares no interface itself, so the proxy for it has to take Ticket from SimpleTicket.
     */
    public static class SubTicket extends SimpleTicket {
        public SubTicket(String id) { super(id); }
    }

    private static ManagementServer ms;

    /**
     * Shared by all tests here. The ep-1 entry is registered with features 0, and each test
     * unbinds the names it binds.
     */
    @BeforeClass public static void start() throws Exception { ms = TestInstall.ms(6002, "ep-1=pw-1;0;first endpoint"); }
    @AfterClass public static void stop() { ms.stop(); }

    private static Context context(String user, String password) throws NamingException {
        return TestInstall.context(TRMIInitialContextFactory.class, ms, user, password);
    }

    @Test public void lookupGivesProxyWhoseCallsReachTheServer() throws Exception {
        Context ctx = context("ep-1", "pw-1");
        Version version = (Version) ctx.lookup("version");
        assertEquals(6002, version.getVersion(0));
        assertEquals("build 6002", version.getDisplayString(0));
        // Only the getDisplayString call is awaited in the log; its line carries the caller, the
        // argument and the result.
        TestInstall.awaitLog(ms, "version.getDisplayString by ep-1: 0 -> build 6002");
        assertSame("a standard Name is taken too", version, ctx.lookup(new CompositeName("version")));

        // A serialized object comes back: the update jar the MS offers.
        TestInstall.feed(ms, "update/update.jar", "jar bytes");
        AutoUpdate autoupdate = (AutoUpdate) ctx.lookup("autoupdate");
        assertTrue(autoupdate.isUpdateAvailable());
        assertEquals("jar bytes\n", new String(autoupdate.getUpdate().getJarData(), "UTF-8"));
    }

    @Test public void bindRebindRenameUnbindChangeServerAndCache() throws Exception {
        // Runs as the install user, not as the registered endpoint ep-1.
        Context ctx = context("admin", "secret");
        ctx.bind("ticket", new SimpleTicket("A-1"));
        Ticket cached = (Ticket) ctx.lookup("ticket");
        assertTrue("bind caches a proxy, not the object", Proxy.isProxyClass(cached.getClass()));
        assertEquals("A-1", ((Ticket) context("admin", "secret").lookup("ticket")).getId());
        TestInstall.awaitLog(ms, "ticket.getId by admin -> A-1");
        // Only the server side of a duplicate bind is checked here, through a fresh context.
        try { context("admin", "secret").bind("ticket", new SimpleTicket("A-0")); fail("bound twice"); }
        catch (NameAlreadyBoundException expected) { }

        ctx.rebind("ticket", new SimpleTicket("A-2"));
        Ticket rebound = (Ticket) ctx.lookup("ticket");
        // Unlike the SOAP context, rebind here replaces the cached proxy, and the new one reads
        // A-2.
        assertNotSame("rebind caches a new proxy", cached, rebound);
        assertEquals("A-2", rebound.getId());
        assertEquals("A-2", ((Ticket) context("admin", "secret").lookup("ticket")).getId());

        ctx.rename("ticket", "ticket2");
        assertSame("rename moves the cached proxy", rebound, ctx.lookup("ticket2"));
        assertEquals("the moved proxy calls the new name", "A-2", ((Ticket) rebound).getId());
        // The old name must be gone from ctx's cache and from the server alike, while the server
        // serves the new one.
        TestInstall.assertNotFound(ctx, "ticket");
        assertEquals("A-2", ((Ticket) context("admin", "secret").lookup("ticket2")).getId());
        TestInstall.assertNotFound(context("admin", "secret"), "ticket");

        ctx.unbind("ticket2");
        TestInstall.assertNotFound(ctx, "ticket2");
        TestInstall.assertNotFound(context("admin", "secret"), "ticket2");

        // the interface is declared on the superclass
        ctx.bind("subticket", new SubTicket("B-1"));
        assertEquals("B-1", ((Ticket) ctx.lookup("subticket")).getId());
        // Rebinding a subclass object must also resolve the interface through the superclass.
        ctx.rebind("subticket", new SubTicket("B-2"));
        assertEquals("B-2", ((Ticket) ctx.lookup("subticket")).getId());
        ctx.unbind("subticket");
    }

    @Test public void exceptionsAndCredentials() throws Exception {
        Context ctx = context("admin", "secret");
        try {
            ((Auth) ctx.lookup("auth")).addEndpointToVirtualHost("no-such-uuid", "cn=vhost", "ip", "*");
            fail("no XtelaDBException");
        } catch (XtelaDBException declared) {
            assertEquals("unknown endpoint no-such-uuid", declared.getMessage());
        }
        TaskMgr taskmgr = (TaskMgr) ctx.lookup("taskmgr");
        // The install user is no endpoint: the stand-in's own RemoteException (declared) arrives unwrapped.
        try { taskmgr.getEndpoint(); fail("no RemoteException"); } catch (RemoteException declared) {
            assertEquals("caller admin is not a registered endpoint", declared.getMessage());
        }
        // The stand-in reads a null resource name into Properties.getProperty: undeclared NullPointerException.
        try { taskmgr.getResourceData(null); fail("no RemoteException"); } catch (RemoteException undeclared) {
            // The server's NullPointerException arrives as the RemoteException's cause rather than
            // being thrown itself.
            assertTrue(String.valueOf(undeclared.getCause()), undeclared.getCause() instanceof NullPointerException);
        }

        // Only a wrong password is tried here, and the refusal must be logged as a 401 for ep-1.
        try { context("ep-1", "wrong").lookup("version"); fail("wrong password accepted"); } catch (AuthenticationException expected) { }
        TestInstall.awaitLog(ms, "TRMI 401 for ep-1");
    }
}
