/*
 * Writes proxy settings through FirewallSocksConfigImplAgent, checks what persist put in the
 * shared install's configuration/endpoint.properties, reads them back into a new instance, and
 * applies them to JVM system properties with FirewallSocksApplyImpl. save() records the agent
 * properties under KEYS before each test. restore() puts them back and clears PROXY_PROPS
 * afterwards, since both the shared install and the system properties outlive the test.
 */
package com.syrerio.xtela.core.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syrerio.xtela.core.TestInstall;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FirewallSocksConfigImplAgentTest {

    private static final String[] PROXY_PROPS = {"socksProxyHost", "socksProxyPort", "http.proxyHost",
        "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts"};
    private static final String[] KEYS = {"java.naming.provider.url", "ProxyProto", "ProxyHost",
        "ProxyPort", "ProxyExceptions"};

    private File props;
    private AgentPropertyManagerMutable apm;
    private final String[] savedKeys = new String[KEYS.length];

    @Before
    public void save() throws Exception {
        props = new File(TestInstall.shared(), "configuration/endpoint.properties");
        apm = AgentPropertyManagerFactory.getInstanceMutable();
        // A key absent before the test is saved as null, which restore() turns into a removal
        // rather than a stored value.
        for (int i = 0; i < KEYS.length; i++) savedKeys[i] = apm.getProperty(KEYS[i]);
    }

    /** Puts the agent properties back and clears the JVM proxy settings: later tests connect to 127.0.0.1. */
    @After
    public void restore() throws Exception {
        // Clearing the system properties in finally runs even when persist throws.
        try {
            for (int i = 0; i < KEYS.length; i++) {
                if (savedKeys[i] == null) apm.remove(KEYS[i]); else apm.setProperty(KEYS[i], savedKeys[i]);
            }
            apm.persist();
        } finally {
            for (String key : PROXY_PROPS) System.clearProperty(key);
        }
    }

    @Test
    public void socksProxyIsPersistedReadBackAndApplied() throws Exception {
        FirewallSocksConfigImplAgent cfg = new FirewallSocksConfigImplAgent();
        cfg.setUseSocks();
        cfg.setSocksInfo("socks.example", 1081);
        cfg.persist();

        assertPersisted("socks", "socks.example", "1081");
        FirewallSocksConfigImplAgent back = new FirewallSocksConfigImplAgent();
        assertTrue(back.isSocks());
        assertEquals("socks.example:1081", back.getSocksHost() + ":" + back.getSocksPort());

        new FirewallSocksApplyImpl().apply(back);
        assertEquals("socks.example:1081",
                     System.getProperty("socksProxyHost") + ":" + System.getProperty("socksProxyPort"));
    }

    @Test
    public void firewallProxyTakesTheServerUrlsProtocolAndSetsHttpAndHttps() throws Exception {
        // The https scheme of this URL becomes ProxyProto, as the file check below shows, while
        // apply still sets both the http and https proxies.
        apm.setProperty("java.naming.provider.url", "https://ms.example:8443/");
        FirewallSocksConfigImplAgent cfg = new FirewallSocksConfigImplAgent();
        cfg.setUseFirewall();
        cfg.setFirewallInfo("proxy.example", 3128);
        // The surrounding spaces are gone by the time http.nonProxyHosts is set.
        cfg.setNonProxyHosts(" localhost|127.0.0.1 ");
        cfg.persist();

        assertPersisted("https", "proxy.example", "3128");
        FirewallSocksConfigImplAgent back = new FirewallSocksConfigImplAgent();
        assertTrue(back.isFirewall());
        assertEquals("proxy.example:3128", back.getFirewallHost() + ":" + back.getFirewallPort());

        new FirewallSocksApplyImpl().apply(back);
        for (String scheme : new String[] {"http", "https"}) {
            assertEquals("proxy.example:3128",
                         System.getProperty(scheme + ".proxyHost") + ":" + System.getProperty(scheme + ".proxyPort"));
        }
        assertEquals("localhost|127.0.0.1", System.getProperty("http.nonProxyHosts"));

        // without a port, a firewall proxy takes the http default
        apm.remove("ProxyPort");
        back.reload();
        assertEquals(8080, back.getFirewallPort());
    }

    @Test
    public void noProxyIsPersistedAndClearsEveryProxyProperty() throws Exception {
        FirewallSocksConfigImplAgent cfg = new FirewallSocksConfigImplAgent();
        cfg.setNoProxy();
        cfg.persist();

        assertPersisted("none", "none", "none");
        FirewallSocksConfigImplAgent back = new FirewallSocksConfigImplAgent();
        assertFalse(back.isProxyUsed());
        // Every proxy property is set to "stale" first, so the null checks show that apply clears
        // each one rather than finding it already unset.
        for (String key : PROXY_PROPS) System.setProperty(key, "stale");
        new FirewallSocksApplyImpl().apply(back);
        for (String key : PROXY_PROPS) assertNull(key, System.getProperty(key));
    }

    @Test
    public void badSettingsAreRefusedBeforeAnythingIsWritten() throws Exception {
        FirewallSocksConfigImplAgent cfg = new FirewallSocksConfigImplAgent();
        // Port 0 is refused by the setter, while a blank firewall host passes setFirewallInfo and
        // is refused only by persist; the file bytes and ProxyHost compared before and after show
        // that the refused persist changed neither the file nor the manager.
        assertThrows(NumberFormatException.class, () -> cfg.setSocksInfo("socks.example", 0));
        byte[] before = Files.readAllBytes(props.toPath());
        String hostBefore = apm.getProperty("ProxyHost");
        cfg.setUseFirewall();
        cfg.setFirewallInfo(" ", 8080);
        assertThrows(IllegalStateException.class, cfg::persist);
        assertArrayEquals(before, Files.readAllBytes(props.toPath()));
        assertEquals(hostBefore, apm.getProperty("ProxyHost"));
    }

    /**
     * Reads the file directly with Properties rather than through the property manager, so it
     * checks what persist wrote to disk; the three values are joined into one string so a failure
     * shows all of them.
     */
    private void assertPersisted(String proto, String host, String port) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(props)) {
            p.load(in);
        }
        assertEquals(proto + " " + host + " " + port,
                     p.getProperty("ProxyProto") + " " + p.getProperty("ProxyHost") + " " + p.getProperty("ProxyPort"));
    }
}
