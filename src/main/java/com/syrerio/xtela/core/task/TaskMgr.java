package com.syrerio.xtela.core.task;

import com.syrerio.xtela.core.framework.event.TWXMEvent;
import com.syrerio.xtela.core.objectmodel.kernel.DBPersistException;
import com.syrerio.xtela.core.objectmodel.resources.EndPoint;
import com.syrerio.xtela.core.objectmodel.wcm.TaskParametersIF;

import java.rmi.RemoteException;

/**
 * The MS task manager, looked up as "taskmgr".  It answers for the
 * endpoint whose credentials the call carries.
 */
public interface TaskMgr {

    /** The calling endpoint's own resource. */
    public EndPoint getEndpoint() throws RemoteException;

    public void updateEndpoint(EndPoint endpoint) throws RemoteException;

    /** Records the state (Task.COMPLETED, Task.INCOMPLETE) of a task. */
    public void updateTaskMap(String taskId, int state)
        throws RemoteException, DBPersistException;

    /** The resource data the MS keeps under the given name. */
    public String getResourceData(String name) throws RemoteException;

    public void deliverEvents(TWXMEvent[] events) throws RemoteException;

    /** The tasks queued for the calling endpoint, each with its ID and task class. */
    public TaskParametersIF[] getTasks() throws RemoteException;
}
