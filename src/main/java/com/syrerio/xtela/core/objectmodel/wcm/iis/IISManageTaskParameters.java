package com.syrerio.xtela.core.objectmodel.wcm.iis;

import com.syrerio.xtela.core.objectmodel.wcm.TaskParameters;

/**
 * The parameters of an IIS management task.
 */
public class IISManageTaskParameters extends TaskParameters {

    public IISManageTaskParameters() {
    }
}
