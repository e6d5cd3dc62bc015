package com.syrerio.xtela.core.objectmodel.wcm.system;

import com.syrerio.xtela.core.objectmodel.wcm.TaskParameters;

/**
 * The parameters of a system management task.
 */
public class SystemManageTaskParameters extends TaskParameters
    implements SystemManageTaskParametersIF {

    public SystemManageTaskParameters() {
    }
}
