package com.syrerio.xtela.core.objectmodel.wcm.system;

import com.syrerio.xtela.core.objectmodel.wcm.TaskParametersIF;

/**
 * The parameters of a system management task.
 */
public interface SystemManageTaskParametersIF extends TaskParametersIF {

    /** The operation asked for, e.g. SYSTEM_RESTART. */
    public String getOperation();
}
