package com.syrerio.xtela.core.objectmodel.wcm;

/**
 * The parameters every management task carries.  They travel over SOAP as
 * a bean, so each property has a getter and a setter.
 */
public class TaskParameters implements TaskParametersIF {

    private String taskID;
    private String taskClass;
    private String operation;
    private String webSiteName;

    public TaskParameters() {
    }

    public String getTaskID() { return taskID; }
    public void setTaskID(String taskID) { this.taskID = taskID; }
    public String getTaskClass() { return taskClass; }
    public void setTaskClass(String taskClass) { this.taskClass = taskClass; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getWebSiteName() { return webSiteName; }
    public void setWebSiteName(String webSiteName) { this.webSiteName = webSiteName; }

    public String toString() {
        return getClass().getName() + "[task=" + taskID + ", operation=" + operation +
            ", webSiteName=" + webSiteName + "]";
    }
}
