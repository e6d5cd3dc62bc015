// Stand-in for the web-server management task adapter (com.syrerio.wcm.jmx_adapter): only what the agent calls. Not the real library.
package com.syrerio.wcm.jmx_adapter;

import com.syrerio.xtela.core.objectmodel.wcm.TaskParametersIF;

/**
 * Stand-in for the web-server management adapter: the adapter of one task.
 */
public interface TaskAdapterIF {

    public void start(TaskParametersIF params, Object context) throws JMXAdapterException;

    public void execute() throws JMXAdapterException;

    public void stop(int status) throws JMXAdapterException;
}
