package com.syrerio.xtela.core.objectmodel.wcm.apache;

import com.syrerio.xtela.core.task.Task;

/**
 * The base of the task that manages this kind of web server.
 */
public abstract class ApacheManageAbstractTask extends Task {

    public ApacheManageAbstractTask(String taskId) {
        super(taskId);
    }
}
