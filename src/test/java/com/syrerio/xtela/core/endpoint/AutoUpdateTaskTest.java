package com.syrerio.xtela.core.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.msstub.ManagementServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * AutoUpdateTask as EndpointDriver starts it: the agent runs through bin/startEP with
 * endpoint.update=true and a one-minute interval (so its random wait is under 60 s) against
 * the MS stand-in, which offers the update.jar and autoupdater.jar of its update/ folder.
 */
public class AutoUpdateTaskTest extends RunningAgentTest {

    private static final String OLD_CONF = "configuration/tecforward.conf";


    /** The autoupdater's Main-Class: run in the install directory, it leaves a marker there. */
    public static class Marker {
        public static void main(String[] args) throws Exception {
            Files.write(Paths.get("autoupdater.ran"), "ran\n".getBytes("UTF-8"));
        }
    }


    /** A jar of name/content pairs; with a mainClass, also that class, named in the manifest. */
    private static byte[] jar(Class<?> mainClass, Object... entries) throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass.getName());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bo, mf)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry((String) entries[i]));
                out.write(((String) entries[i + 1]).getBytes("UTF-8"));
            }
            if (mainClass != null) {
                String name = mainClass.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                out.write(mainClass.getResourceAsStream("/" + name).readAllBytes());
            }
        }
        return bo.toByteArray();
    }

    /** The stand-in offering the jars given, and an install tree auto-updating every minute. */
    private void install(byte[] update, byte[] updater, String lastStatus) throws Exception {
        ms = TestInstall.ms(5888, "au-ep=pw;0x8;auto update endpoint");
        if (update != null) TestInstall.feed(ms, "update/update.jar", update);
        if (updater != null) TestInstall.feed(ms, "update/autoupdater.jar", updater);
        dir = TestInstall.copy();
        TestInstall.credentials(dir, ms.getBaseURL(), "au-ep", "pw");
        TestInstall.set(dir, "configuration/endpoint.properties", "endpoint.update", "true");
        TestInstall.set(dir, "configuration/endpoint.properties", "endpoint.autoUpdateInterval", "1");
        TestInstall.set(dir, "configuration/austatus.properties", "endpoint.autoUpdateStatus", lastStatus);
    }

    /** Waits up to 150 s for a line of the stand-in with all the texts; gives its index. */
    private int await(String... texts) throws Exception {
        return TestInstall.awaitLogIndex(ms, 150, texts);
    }

    @Test
    public void updateWithNewAutoUpdaterIsAppliedByStartEPAndReportedByTheNewProcess() throws Exception {
        String outside = "../au-outside-" + System.nanoTime() + ".txt";
        install(jar(null, "configuration/versionupdate.properties", "patchlevel=1.8\n", "lib/extra.txt", "extra\n"),
                jar(Marker.class, OLD_CONF, "# tecforward.conf of the autoupdater\n", outside, "out\n"),
                "failed");
        String oldConf = TestInstall.read(dir, OLD_CONF);
        Process first = TestInstall.startEP(dir);

        int lookup = await("context.lookup by au-ep: autoupdate", "AutoUpdate");
        int lastFailed = await("autoupdate.udpateSuccessful by au-ep: false");   // from austatus at start
        int updater = await("autoupdate.getAutoUpdater", "autoupdater.jar: ");
        int update = await("autoupdate.getUpdate", "update.jar: ");
        int restart = await("taskmgr.updateTaskMap", "AUTOUPDATE");
        int done = await("autoupdate.udpateSuccessful by au-ep: true", "update done");
        assertTrue(ms.getLog().toString(),
                   lookup < lastFailed && lastFailed < updater && updater < update && update < restart && restart < done);
        // the old process exits after restartEndpoint; the new one, started by startEP, reported the success
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
        assertEquals(2, ms.getLog().stream().filter(l -> l.contains("taskmgr.getEndpoint")).count());

        // the autoupdater: its file backed up, its Main-Class run, its non-class entries unpacked, itself gone
        assertEquals(oldConf, TestInstall.read(dir, "aubackup/" + OLD_CONF));
        assertEquals("# tecforward.conf of the autoupdater\n", TestInstall.read(dir, OLD_CONF));
        assertEquals("ran\n", TestInstall.read(dir, "autoupdater.ran"));
        assertFalse(new File(dir, "com").exists());
        assertFalse(new File(dir, outside).exists());
        assertFalse(new File(dir, "autoupdater.jar").exists());
        // the update: applied by startEP before the new JVM, which read its status as completed
        assertFalse(new File(dir, "update.jar").exists());
        assertEquals("patchlevel=1.8\n", TestInstall.read(dir, "configuration/versionupdate.properties"));
        assertEquals("extra\n", TestInstall.read(dir, "lib/extra.txt"));
        TestInstall.awaitFile(dir, "logs/endpoint.log", "Got status as: completed");
        TestInstall.awaitFile(dir, "configuration/austatus.properties", "endpoint.autoUpdateStatus=unchanged",
                              "endpoint.autoUpdaterExecution=completed");
    }

    @Test
    public void failedBackupRestoresTheMovedFilesAndReportsTheUpdateFailed() throws Exception {
        install(jar(null, "lib/extra.txt", "extra\n"),
                jar(Marker.class, OLD_CONF, "# tecforward.conf of the autoupdater\n", "bin/startEP", "#!/bin/sh\n"),
                "unchanged");
        String oldConf = TestInstall.read(dir, OLD_CONF);
        // tecforward.conf moves to aubackup/configuration fine; bin/startEP cannot, aubackup/bin being a file
        Files.createDirectories(new File(dir, "aubackup").toPath());
        Files.write(new File(dir, "aubackup/bin").toPath(), "in the way\n".getBytes("UTF-8"));
        Process agent = TestInstall.startEP(dir);

        int updater = await("autoupdate.getAutoUpdater", "autoupdater.jar: ");
        int failed = await("autoupdate.udpateSuccessful by au-ep: false", "update failed");
        assertTrue(updater < failed);
        assertEquals(oldConf, TestInstall.read(dir, OLD_CONF));
        assertFalse(new File(dir, "aubackup/" + OLD_CONF).exists());
        assertTrue(TestInstall.read(dir, "bin/startEP").startsWith("#!/bin/bash"));
        assertFalse(new File(dir, "autoupdater.ran").exists());
        assertFalse(new File(dir, "autoupdater.jar").exists());
        // no update downloaded, no restart
        assertFalse(ms.getLog().toString(),
                    ms.getLog().stream().anyMatch(l -> l.contains("getUpdate") || l.contains("AUTOUPDATE")));
        assertFalse(new File(dir, "update.jar").exists());
        assertTrue(agent.isAlive());

        // the next run, with nothing in the way, backs up, runs the autoupdater and fetches the update
        Files.delete(new File(dir, "aubackup/bin").toPath());
        assertTrue(await("autoupdate.getUpdate", "update.jar: ") > failed);
        assertEquals("ran\n", TestInstall.read(dir, "autoupdater.ran"));
    }

    @Test
    public void anUpdateIsFetchedWhenTheEndpointsVersionFileIsGone() throws Exception {
        install(null, null, "unchanged");
        TestInstall.startEP(dir);
        await("autoupdate.isUpdateAvailable by au-ep -> false");
        Files.delete(new File(dir, "configuration/versionupdate.properties").toPath());
        TestInstall.feed(ms, "update/update.jar", jar(null, "configuration/versionupdate.properties", "patchlevel=1.8\n"));
        int update = await("autoupdate.getUpdate", "update.jar: ");
        // the new process, started by startEP, reports the update
        assertTrue(await("autoupdate.udpateSuccessful by au-ep: true", "update done") > update);
    }
}
