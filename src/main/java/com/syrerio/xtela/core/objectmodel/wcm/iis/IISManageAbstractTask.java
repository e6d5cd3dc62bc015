package com.syrerio.xtela.core.objectmodel.wcm.iis;

import com.syrerio.xtela.core.task.Task;

/**
 * The base of the task that manages this kind of web server.
 */
public abstract class IISManageAbstractTask extends Task {

    public IISManageAbstractTask(String taskId) {
        super(taskId);
    }
}
