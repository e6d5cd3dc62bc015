/*
 * Runs the endpoint in a copied install tree and checks what a start leaves behind. One test
 * covers the exit code and log of a start with no server URL. The other covers the unpacking of an
 * update.jar placed in the tree before the start.
 */
package com.syrerio.xtela.core.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerio.xtela.core.TestInstall;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class StartEPTest {

    @Test
    public void startWithoutProviderURLLogsVersionAndExitsWithPingCode() throws Exception {
        File dir = TestInstall.copy();

        // A process exit code keeps only the low eight bits, so the status -2 shows up as 254.
        assertEquals(254, TestInstall.runEP(dir, "-verbose")); // -2: MalformedURLException
        String log = TestInstall.read(dir, "logs/endpoint.log");
        assertTrue(log, log.contains("Endpoint version 1.7"));
        assertTrue(log, log.contains("Status will be -2"));
    }

    @Test
    public void updateJarIsUnpackedBeforeTheNextStart() throws Exception {
        File dir = TestInstall.copy();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "update.jar")));
        jar.putNextEntry(new JarEntry("configuration/versionupdate.properties"));
        jar.write("patchlevel=1.8\n".getBytes("UTF-8"));
        jar.close();

        // The exit code is not checked here; the assertions only look at the files: the jar gone,
        // the status file marked completed, and the jar entry's content in place.
        TestInstall.runEP(dir);

        assertFalse(new File(dir, "update.jar").exists());
        assertTrue(TestInstall.read(dir, "configuration/austatus.properties")
                   .contains("endpoint.autoUpdateStatus=completed"));
        assertEquals("patchlevel=1.8\n", TestInstall.read(dir, "configuration/versionupdate.properties"));
    }
}
