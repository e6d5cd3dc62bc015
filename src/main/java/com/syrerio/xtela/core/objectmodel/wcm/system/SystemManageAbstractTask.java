package com.syrerio.xtela.core.objectmodel.wcm.system;

import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.task.Task;

/**
 * The base of the task that manages the endpoint's system.  Its work is
 * done in start(); execute() and stop() have nothing to do.
 */
public abstract class SystemManageAbstractTask extends Task {

    /** The task ID. */
    protected String m_UUID;

    public SystemManageAbstractTask() {
    }

    public SystemManageAbstractTask(String UUID) {
        super(UUID);
        m_UUID = UUID;
    }

    public void execute() throws ExecutionFailedException {
    }

    public void stop(int status) {
    }
}
