package com.syrerio.xtela.core.objectmodel.wcm.websphere;

import com.syrerio.xtela.core.task.Task;

/**
 * The base of the task that manages this kind of web server.
 */
public abstract class WebsphereManageAbstractTask extends Task {

    public WebsphereManageAbstractTask(String taskId) {
        super(taskId);
    }
}
