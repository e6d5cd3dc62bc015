package com.syrerio.xtela.core.task;

/**
 * A management task the MS queues for an endpoint.  PollerTask makes it by
 * its class name with its task ID, hands it its parameters and the task
 * manager, runs start() and, when that returns true, execute().
 */
public abstract class Task {

    /** Task states recorded with TaskMgr.updateTaskMap. */
    public static final int COMPLETED = 1;
    public static final int INCOMPLETE = 2;

    private String taskId;
    private Object parameters;
    private TaskMgr taskMgr;

    protected Task() {
    }

    protected Task(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public Object getParameters() {
        return parameters;
    }

    public void setParameters(Object parameters) {
        this.parameters = parameters;
    }

    public TaskMgr getTaskMgr() {
        return taskMgr;
    }

    public void setTaskMgr(TaskMgr taskMgr) {
        this.taskMgr = taskMgr;
    }

    /** Called before execute(); false means execute() is not to run. */
    public abstract boolean start();

    public abstract void execute() throws ExecutionFailedException;

    /** Called when the task is no longer required. */
    public abstract void stop(int status);
}
