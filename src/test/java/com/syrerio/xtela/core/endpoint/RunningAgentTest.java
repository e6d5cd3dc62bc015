package com.syrerio.xtela.core.endpoint;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.msstub.ManagementServer;

import java.io.File;

import org.junit.After;

/**
 * A test that runs the agent of an install tree against the MS stand-in;
 * both are stopped after each test.
 */
public abstract class RunningAgentTest {

    protected ManagementServer ms;
    protected File dir;

    @After
    public void stop() {
        if (dir != null) {
            TestInstall.stopEP(dir);
        }
        if (ms != null) {
            ms.stop();
        }
    }
}
