/*
 * Adds the path of the server's configuration file to the common task parameters as one more bean
 * property.
 */
package com.syrerio.xtela.core.objectmodel.wcm.apache;

import com.syrerio.xtela.core.objectmodel.wcm.TaskParameters;

/**
 * The parameters of an Apache management task.
 */
public class ApacheManageTaskParameters extends TaskParameters {

    private String pathToConfigFile;

    public ApacheManageTaskParameters() {
    }

    public String getPathToConfigFile() { return pathToConfigFile; }
    public void setPathToConfigFile(String pathToConfigFile) { this.pathToConfigFile = pathToConfigFile; }

    /**
     * Appends to the parent's text; because the parent prints getClass().getName(), this
     * subclass's name appears in the output.
     */
    public String toString() {
        return super.toString() + "[pathToConfigFile=" + pathToConfigFile + "]";
    }
}
