package com.syrerio.xtela.core.objectmodel.wcm;

/**
 * The parameters of a management task, with the ID of the task and the
 * class that runs it.
 */
public interface TaskParametersIF {

    public String getTaskID();

    public String getTaskClass();
}
