package com.syrerio.xtela.core.appsupport.wcm.taskcontroller;

import com.syrerio.xtela.core.objectmodel.wcm.TaskParametersIF;
import com.syrerio.xtela.core.objectmodel.wcm.websphere.WebsphereManageAbstractTask;
import com.syrerio.xtela.core.task.ExecutionFailedException;

/**
 * The WebsphereManageTask class is a Task Instance Object.
 *
 *  <p>
 *  WebsphereManageTask extends
 *  <code>WebsphereManageAbstractTask</code> and provides
 *  an implementation with methods for handling start, execute, and stop
 *  for the Websphere management service.
 *
 */

public class WebsphereManageTask extends WebsphereManageAbstractTask {

    private ManageTaskDelegate delegate;
    /**
     *  Sole constructor.
     *
     */
    public WebsphereManageTask(String taskId) {
        super(taskId);
        // 7 is the Websphere adapter type
        delegate = new ManageTaskDelegate(taskId,
                7);
    }

    /**
     *  Called once task is initialized to signal it is about to start.
     *
     *@return  <b>true</b> if successful, <br>
     *      <b>false</b> otherwise.
     */
    public boolean start() {
        // Unlike the Apache and IIS tasks, no resource data is looked up; the parameters go to the
        // delegate unchanged. The cast fails with ClassCastException if they are not
        // TaskParametersIF.
        return delegate.start((TaskParametersIF) getParameters());
    }

    /**
     * Execute the task.
     *
     * @throws ExecutionFailedException if task execution failed.
     */
    public void execute() throws ExecutionFailedException {
	delegate.execute();
    }

    /**
     *  The <code> stop </code> method is called when the task is no longer required.
     *
     *@param  status  Task exit status.
     */
    public void stop(int status) {
        delegate.stop(status);
    }

}
