/*
 * Points user.dir at a temporary directory holding a logs folder, so a detector made with a null
 * base directory writes and finds its t1.restart file there. user.dir is restored in finally
 * because later tests in the same JVM read it.
 */
package com.syrerio.xtela.core.endpoint;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class EPManagementTaskStatusDetectorTest {

    /** PollerTask makes the detector with xs.user.dir, null when the agent runs without it. */
    @Test
    public void withoutABaseDirectoryStatusFilesAreInTheLogsOfUserDir() throws Exception {
        File dir = Files.createTempDirectory("userdir").toFile();
        new File(dir, "logs").mkdir();
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.getPath());
        try {
            EPManagementTaskStatusDetector detector = new EPManagementTaskStatusDetector(null);
            detector.setTimeStampInStatusFile("t1");
            assertTrue(new File(dir, "logs/t1.restart").exists());
            assertTrue(detector.isStatusFilePresent("t1"));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
