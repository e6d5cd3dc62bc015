package com.syrerio.xtela.core.task;

import com.syrerio.xtela.core.endpoint.EPManagementTaskStatusDetector;
import com.syrerio.xtela.core.endpoint.EndpointTS;
import com.syrerio.xtela.core.objectmodel.resources.EndPoint;
import com.syrerio.xtela.core.objectmodel.wcm.TaskParametersIF;
import com.syrerio.xtela.core.util.TraceService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Polls the task manager for the tasks queued for this endpoint and runs
 * each through its class, recording the outcome with updateTaskMap.
 */
public class PollerTask implements Runnable {

    private static TraceService traceService = EndpointTS.getTSInstance();

    private TaskMgr taskMgr;
    private EndPoint endpoint;
    private long pollInterval;
    private long stopInterval;
    private boolean keepRunning;
    private Task current;
    private Thread pollThread;
    private final long created = System.currentTimeMillis();

    /**
     * @param pollInterval seconds between two polls
     * @param stopInterval seconds stop() waits for the running task
     */
    public PollerTask(TaskMgr taskMgr, EndPoint endpoint, int pollInterval, long stopInterval) {
        this.taskMgr = taskMgr;
        this.endpoint = endpoint;
        this.pollInterval = pollInterval * 1000L;
        this.stopInterval = stopInterval * 1000L;
    }

    public void run() {
        traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO, "Entering PollerTask::run");
        synchronized (this) {
            keepRunning = true;
            pollThread = Thread.currentThread();
        }
        while (isRunning()) {
            try {
                TaskParametersIF[] tasks = taskMgr.getTasks();
                for (int i = 0; tasks != null && i < tasks.length && isRunning(); i++) {
                    runTask(tasks[i]);
                }
            }
            catch (Exception e) {
                EndpointTS.logError("PollerTask: polling failed: " + e);
            }
            synchronized (this) {
                if (keepRunning) {
                    try {
                        wait(pollInterval);
                    }
                    catch (InterruptedException ie) {
                        keepRunning = false;
                    }
                }
            }
        }
        synchronized (this) {
            pollThread = null;
            notifyAll();
        }
        traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO, "Leaving PollerTask::run");
    }

    private synchronized boolean isRunning() {
        return keepRunning;
    }

    /**
     * Runs one task and records its outcome.  A task whose status file
     * was written before this poller was made restarted this endpoint;
     * it is recorded as completed and not run again.  A newer status
     * file is left by a restart that failed, and the task runs again.
     */
    private void runTask(TaskParametersIF params) throws Exception {
        String taskId = params.getTaskID();
        EPManagementTaskStatusDetector statusDetector =
            new EPManagementTaskStatusDetector(System.getProperty("xs.user.dir"));
        if (statusDetector.isStatusFilePresent(taskId)
            && statusDetector.getTimeStampFromStatusFile(taskId) < created) {
            EndpointTS.logInfo("Task " + taskId + " restarted this endpoint, marking it completed");
            taskMgr.updateTaskMap(taskId, Task.COMPLETED);
            new File(System.getProperty("xs.user.dir") + File.separator + "logs" +
                     File.separator + taskId + ".restart").delete();
            return;
        }

        EndpointTS.logInfo("Running task " + taskId + " (" + params.getTaskClass() + ")");
        int state = Task.INCOMPLETE;
        try {
            Task task = (Task) Class.forName(params.getTaskClass())
                .getConstructor(new Class[] { String.class })
                .newInstance(new Object[] { taskId });
            task.setParameters(params);
            task.setTaskMgr(taskMgr);
            synchronized (this) {
                current = task;
            }
            if (task.start()) {
                task.execute();
                state = Task.COMPLETED;
            }
        }
        catch (Exception e) {
            EndpointTS.logError("Task " + taskId + " failed: " + e);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, sw.toString());
        }
        finally {
            synchronized (this) {
                current = null;
            }
        }
        EndpointTS.logInfo("Task " + taskId + " state " + state);
        taskMgr.updateTaskMap(taskId, state);
    }

    /**
     * Ends polling and passes the reason to the running task, waiting at
     * most stopInterval for the poller to finish, unless the poller
     * itself asked to stop.
     */
    public synchronized void stop(int reason) {
        keepRunning = false;
        if (current != null) {
            current.stop(reason);
        }
        notifyAll();
        long end = System.currentTimeMillis() + stopInterval;
        while (pollThread != null && pollThread != Thread.currentThread()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            }
            catch (InterruptedException ie) {
                break;
            }
        }
    }
}
