/*
 * Runs EndpointPatch against agent.ini in the shared install's configuration directory, then
 * checks endpoint.properties. Without EncryptedPassword the patch throws PatchException and leaves
 * the file byte for byte as it was. With it, the agent.ini values are written under their endpoint
 * names and the earlier file is kept as endpoint.properties_old. The property manager values and
 * user.dir are saved first and restored in the finally block, so later tests see the install as
 * before.
 */
package com.syrerio.xtela.core.patch.wsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.core.endpoint.AgentPropertyManagerFactory;
import com.syrerio.xtela.core.endpoint.AgentPropertyManagerMutable;
import com.syrerio.xtela.core.patch.PatchException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class EndpointPatchTest {

    /**
     * Every key the patch may write; their values are saved before the run and put back after it.
     */
    private static final String[] KEYS = {"java.naming.provider.url", "java.naming.security.principal",
        "java.naming.security.credentials", "ProxyProto", "ProxyHost", "ProxyPort", "ProxyExceptions",
        "endpoint.version"};

    @Test
    public void copiesAgentIniIntoEndpointPropertiesOrPersistsNothing() throws Exception {
        File install = TestInstall.shared();
        File conf = new File(install, "configuration");
        File ini = new File(conf, "agent.ini");
        File props = new File(conf, "endpoint.properties");
        AgentPropertyManagerMutable apm = AgentPropertyManagerFactory.getInstanceMutable();
        String[] saved = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            saved[i] = apm.getProperty(KEYS[i]);
        }
        // Removing these first means any value found afterwards can only have been written by the
        // patch.
        apm.remove("ProxyPort");
        apm.remove("ProxyExceptions");
        apm.remove("endpoint.version");
        String userDir = System.getProperty("user.dir");
        // The patch runs with user.dir set to the install directory, the tree whose configuration
        // files the assertions read.
        System.setProperty("user.dir", install.getPath());
        try {
            String required = "dbmgmtsrvurl=https://ms.example:8443/\nUUID=0123456789abcdef\n";
            byte[] before = Files.readAllBytes(props.toPath());
            write(ini, required);
            try {
                new EndpointPatch().patch();
                fail("patched without EncryptedPassword");
            } catch (PatchException expected) {
                assertArrayEquals(before, Files.readAllBytes(props.toPath()));
            }

            // ProxyPort is missing: the proxy keys after it are not taken.
            write(ini, required + "EncryptedPassword=c2VjcmV0\nProxyProto=http\nProxyHost=proxy.example\n"
                       + "ProxyExceptions=localhost\n");
            new EndpointPatch().patch();

            Properties p = load(props);
            // dbmgmtsrvurl becomes the provider URL, UUID the principal, and EncryptedPassword the
            // credentials, each copied unchanged.
            assertEquals("https://ms.example:8443/", p.getProperty("java.naming.provider.url"));
            assertEquals("0123456789abcdef", p.getProperty("java.naming.security.principal"));
            assertEquals("c2VjcmV0", p.getProperty("java.naming.security.credentials"));
            assertEquals("http", p.getProperty("ProxyProto"));
            assertEquals("proxy.example", p.getProperty("ProxyHost"));
            assertNull(p.getProperty("ProxyPort"));
            assertNull(p.getProperty("ProxyExceptions"));
            // endpoint.version was removed above and agent.ini has no such key, so the patch
            // itself sets 1.7.
            assertEquals("1.7", p.getProperty("endpoint.version"));
            assertArrayEquals(before, Files.readAllBytes(new File(conf, "endpoint.properties_old").toPath()));
        } finally {
            System.setProperty("user.dir", userDir);
            ini.delete();
            for (int i = 0; i < KEYS.length; i++) {
                if (saved[i] == null) {
                    apm.remove(KEYS[i]);
                } else {
                    apm.setProperty(KEYS[i], saved[i]);
                }
            }
            // persist stores the restored values, so the install keeps its earlier settings for
            // the tests that follow.
            apm.persist();
        }
    }

    private static void write(File f, String text) throws Exception {
        // ISO-8859-1 is also the encoding that Properties.load uses for a stream, as in load
        // below.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Properties load(File f) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }
}
