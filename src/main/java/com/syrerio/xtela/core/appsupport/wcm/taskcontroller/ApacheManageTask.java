package com.syrerio.xtela.core.appsupport.wcm.taskcontroller;

import com.syrerio.xtela.core.endpoint.EndpointTS;
import com.syrerio.xtela.core.objectmodel.wcm.apache.ApacheManageAbstractTask;
import com.syrerio.xtela.core.objectmodel.wcm.apache.ApacheManageTaskParameters;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.task.TaskMgr;

/**
 * The ApacheManageTask class is a Task Instance Object.
 *
 *  <p>
 *  ApacheManageTask extends <code>ApacheManageAbstractTask</code> and provides
 *  an implementation with methods for handling start, execute, and stop
 *  for the Apache management service.
 *
 *@see    ApacheManageAbstractTask
 */

public class ApacheManageTask extends ApacheManageAbstractTask {

    private ManageTaskDelegate delegate;
    /**
     *  Sole constructor.
     *
     * @param taskId Name of task
     */
    public ApacheManageTask(String taskId) {
        super(taskId);
        // 5 is the Apache adapter type
        delegate = new ManageTaskDelegate(taskId,
                5);
    }

		/**
     *  Called once task is initialized to signal it is about to start.
     *
     *@return  <b>true</b> if successful, <br>
     *      <b>false</b> otherwise.
     */
    public boolean start() {
        // The cast fails with ClassCastException if the parameters are not
        // ApacheManageTaskParameters.
        ApacheManageTaskParameters params = (ApacheManageTaskParameters) getParameters();
        TaskMgr manager = getTaskMgr();
        try {
	    		// Resolves the config file path from resource data keyed by web site name. A
	    		// failure is logged and start goes on with the path left as it was.
	    		params.setPathToConfigFile(manager.getResourceData(params.getWebSiteName()));
	    } catch (Exception e) {
            	EndpointTS.logError("ApacheManageTask: no resource data for " + params.getWebSiteName() + ": " + e);
      }
      // False means the delegate has already sent the failure event.
      return delegate.start(params);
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
