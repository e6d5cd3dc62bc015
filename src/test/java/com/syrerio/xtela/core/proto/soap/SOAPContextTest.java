/*
 * Exercises contexts from SOAPInitialContextFactory, built by TestInstall.context for a given user
 * and password, against one ManagementServer started for the whole class. Lookups must return
 * proxies whose calls show up in the server's log. Bind, rebind, rename and unbind must change
 * both the context's own cache of proxies and the server, and a freshly built context is used to
 * see the server side. Declared exceptions arrive as thrown, undeclared ones wrapped in
 * RemoteException, and bad credentials fail with AuthenticationException.
 */
package com.syrerio.xtela.core.proto.soap;

import static org.junit.Assert.*;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.core.objectmodel.kernel.XtelaDBException;
import com.syrerio.xtela.core.objectmodel.resources.EndPoint;
import com.syrerio.xtela.core.objectmodel.wcm.TaskParameters;
import com.syrerio.xtela.core.objectmodel.wcm.TaskParametersIF;
import com.syrerio.xtela.core.objectmodel.wcm.apache.ApacheManageTaskParameters;
import com.syrerio.xtela.core.security.Auth;
import com.syrerio.xtela.core.task.TaskMgr;
import com.syrerio.xtela.core.version.Version;
import com.syrerio.xtela.msstub.ManagementServer;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.naming.*;

import org.junit.*;

/** SOAPInitialContextFactory as other programs use it, against the MS stand-in. */
public class SOAPContextTest {

    /**
     * Shared by every test in the class, so each test unbinds the names it binds.
     */
    private static ManagementServer ms;

    /**
     * The entry registers ep-1 with password pw-1. The endpoint lookup below reads its 0x2 back as
     * features 2 and "first endpoint" as its description.
     */
    @BeforeClass public static void start() throws Exception { ms = TestInstall.ms(6001, "ep-1=pw-1;0x2;first endpoint"); }
    @AfterClass public static void stop() { ms.stop(); }

    /**
     * Each call builds a new context, so a binding it sees comes from the server rather than from
     * ctx's cache, as the paired checks below rely on.
     */
    private static Context context(String user, String password) throws NamingException {
        return TestInstall.context(SOAPInitialContextFactory.class, ms, user, password);
    }

    @Test public void lookupGivesProxyWhoseCallsReachTheServer() throws Exception {
        Context ctx = context("admin", "secret");
        Version version = (Version) ctx.lookup("version");
        // The server answers with the version number it was started with, 6001.
        assertEquals(6001, version.getVersion(0));
        assertEquals("build 6001", version.getDisplayString(0));
        TestInstall.awaitLog(ms, "version.getVersion by admin: 0 -> 6001");
        assertSame("a second lookup is answered from the cache", version, ctx.lookup("version"));
        assertSame("a standard Name is taken too", version, ctx.lookup(new CompositeName("version")));

        // As a registered endpoint, a bean comes back: the server's record of the caller.
        TaskMgr taskmgr = (TaskMgr) context("ep-1", "pw-1").lookup("taskmgr");
        EndPoint self = taskmgr.getEndpoint();
        assertEquals("first endpoint", self.getDescription());
        assertEquals(2, self.getFeatures());
    }

    @Test public void bindRebindRenameUnbindChangeServerAndCache() throws Exception {
        Context ctx = context("admin", "secret");
        TaskParameters task = new TaskParameters();
        task.setTaskID("T-1");
        ctx.bind("soaptask", task);
        TaskParametersIF cached = (TaskParametersIF) ctx.lookup("soaptask");
        assertTrue("bind caches a proxy, not the object", Proxy.isProxyClass(cached.getClass()));
        assertEquals("T-1", cached.getTaskID());
        TestInstall.awaitLog(ms, "soaptask.getTaskID by admin -> T-1");
        assertEquals("T-1", ((TaskParametersIF) context("admin", "secret").lookup("soaptask")).getTaskID());
        // The first duplicate bind is refused by ctx's cache, the second, from a fresh context, by
        // the server.
        try { ctx.bind("soaptask", task); fail("bound twice (cache)"); } catch (NameAlreadyBoundException expected) { }
        try { context("admin", "secret").bind("soaptask", task); fail("bound twice (server)"); } catch (NameAlreadyBoundException expected) { }

        task.setTaskID("T-2");
        // Here rebind keeps the cached proxy and only the server's object changes, so the old
        // proxy already reads T-2. The TRMI context instead caches a new proxy.
        ctx.rebind("soaptask", task);
        assertSame("rebind leaves the cached proxy", cached, ctx.lookup("soaptask"));
        assertEquals("T-2", cached.getTaskID());
        assertEquals("T-2", ((TaskParametersIF) context("admin", "secret").lookup("soaptask")).getTaskID());

        // After rename, neither ctx nor a fresh context may find anything under the old name, and
        // the server must answer under the new one.
        ctx.rename("soaptask", "soaptask2");
        assertSame("rename moves the cached proxy", cached, ctx.lookup("soaptask2"));
        assertEquals("the moved proxy calls the new name", "T-2", ((TaskParametersIF) cached).getTaskID());
        TestInstall.assertNotFound(ctx, "soaptask");
        TestInstall.assertNotFound(context("admin", "secret"), "soaptask");
        assertEquals("T-2", ((TaskParametersIF) context("admin", "secret").lookup("soaptask2")).getTaskID());

        ctx.unbind("soaptask2");
        TestInstall.assertNotFound(ctx, "soaptask2");
        TestInstall.assertNotFound(context("admin", "secret"), "soaptask2");

        // the interface is declared on the superclass, TaskParameters
        ApacheManageTaskParameters apache = new ApacheManageTaskParameters();
        apache.setTaskID("T-3");
        ctx.bind("apachetask", apache);
        assertEquals("T-3", ((TaskParametersIF) ctx.lookup("apachetask")).getTaskID());
        ctx.unbind("apachetask");
    }

    @Test public void exceptionsAndCredentials() throws Exception {
        Context ctx = context("admin", "secret");
        try {
            ((Auth) ctx.lookup("auth")).addEndpointToVirtualHost("no-such-uuid", "cn=vhost", "ip", "*");
            fail("no XtelaDBException");
        } catch (XtelaDBException declared) {
            assertEquals("unknown endpoint no-such-uuid", declared.getMessage());
        }
        // The stand-in reads a null resource name into Properties.getProperty: undeclared NullPointerException.
        try {
            ((TaskMgr) ctx.lookup("taskmgr")).getResourceData(null);
            fail("no RemoteException");
        } catch (RemoteException undeclared) {
            // String.valueOf keeps the failure message readable when there is no cause.
            assertTrue(String.valueOf(undeclared.getCause()), undeclared.getCause() instanceof NullPointerException);
        }
        TestInstall.awaitLog(ms, "taskmgr.getResourceData by admin: null -> threw java.lang.NullPointerException");

        // A wrong password and an unknown user are both refused at lookup time; only the unknown
        // user's 401 is checked in the log.
        try { context("admin", "wrong").lookup("version"); fail("wrong password accepted"); } catch (AuthenticationException expected) { }
        try { context("ep-9", "pw-1").lookup("version"); fail("unknown user accepted"); } catch (AuthenticationException expected) { }
        TestInstall.awaitLog(ms, "SOAP 401 for ep-9");
    }
}
