package com.syrerio.xtela.core.appsupport.wcm.taskcontroller;

import com.syrerio.xtela.core.endpoint.EndpointTS;
import com.syrerio.xtela.core.objectmodel.wcm.iis.IISManageAbstractTask;
import com.syrerio.xtela.core.objectmodel.wcm.iis.IISManageTaskParameters;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.task.TaskMgr;

/**
 * The IISManageTask class is a Task Instance Object.
 *
 *  <p>
 *  IISManageTask extends <code>IISManageAbstractTask</code> and provides
 *  an implementation with methods for handling start, execute, and stop
 *  for the IIS management service.
 *
 *@see    IISManageAbstractTask
 */

public class IISManageTask extends IISManageAbstractTask {

	  private ManageTaskDelegate delegate;

    /**
     *  Sole constructor.
     *
     * @param taskId Name of task
     */
    public IISManageTask(String taskId) {
        super(taskId);
        // 3 is the IIS adapter type
        delegate = new ManageTaskDelegate(taskId,
                3);
    }

		/**
     *  Called once task is initialized to signal it is about to start.
     *
     *@return  <b>true</b> if successful, <br>
     *      <b>false</b> otherwise.
     */
    public boolean start() {
        // The cast fails with ClassCastException if the parameters are not
        // IISManageTaskParameters.
        IISManageTaskParameters params = (IISManageTaskParameters) getParameters();
        TaskMgr manager = getTaskMgr();
        try {
	    		// Replaces the web site name with the resource data stored under it. On any
	    		// exception, which is logged, the name stays as given.
	    		params.setWebSiteName(manager.getResourceData(params.getWebSiteName()));
	    			} catch (Exception e) {
            EndpointTS.logError("IISManageTask: no resource data for " + params.getWebSiteName() + ": " + e);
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
