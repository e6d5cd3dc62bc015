// Stand-in for the web-server management task adapter (com.syrerio.wcm.jmx_adapter): only what the agent calls. Not the real library.
package com.syrerio.wcm.jmx_adapter;

import com.syrerio.xtela.core.objectmodel.wcm.TaskParameters;
import com.syrerio.xtela.core.objectmodel.wcm.TaskParametersIF;
import com.syrerio.xtela.core.objectmodel.wcm.apache.ApacheManageTaskParameters;

import java.io.File;

/**
 * Stand-in for the web-server management adapter of the maker's other
 * product.  No web server is managed: each adapter reports on System.out
 * what each call asked of which server, and refuses what it cannot serve
 * (an unknown server type, an Apache configuration file that does not
 * exist, no web site name, an operation other than start, stop or restart).
 */
public class TaskAdapterManager {

    private static TaskAdapterManager instance;

    public static synchronized TaskAdapterManager getInstance() throws JMXAdapterException {
        if (instance == null) {
            instance = new TaskAdapterManager();
        }
        return instance;
    }

    /**
     * @param type 3 IIS, 5 Apache, 7 WebSphere
     */
    public TaskAdapterIF createTaskAdapter(int type, String taskId) throws JMXAdapterException {
        String server = type == 3 ? "IIS" : type == 5 ? "Apache" : type == 7 ? "WebSphere" : null;
        if (server == null) {
            throw refuse("no adapter for server type " + type);
        }
        return new Adapter(server, taskId);
    }

    static JMXAdapterException refuse(String why) {
        return new JMXAdapterException(why, new IllegalArgumentException(why));
    }

    static class Adapter implements TaskAdapterIF {

        private String server;
        private String taskId;
        private String operation;
        private String target;

        Adapter(String server, String taskId) {
            this.server = server;
            this.taskId = taskId;
        }

        public void start(TaskParametersIF params, Object context) throws JMXAdapterException {
            report("start " + params);
            if (!(params instanceof TaskParameters)) {
                throw refuse("no parameters for " + server);
            }
            operation = ((TaskParameters) params).getOperation();
            target = ((TaskParameters) params).getWebSiteName();
            if (params instanceof ApacheManageTaskParameters) {
                target = ((ApacheManageTaskParameters) params).getPathToConfigFile();
                if (target == null || !new File(target).isFile()) {
                    throw refuse("Apache configuration file not found: " + target);
                }
            }
            else if (target == null || target.length() == 0) {
                throw refuse("no web site name for " + server);
            }
        }

        public void execute() throws JMXAdapterException {
            if (operation == null || !(operation.equalsIgnoreCase("start") ||
                operation.equalsIgnoreCase("stop") || operation.equalsIgnoreCase("restart"))) {
                report("execute refused: operation " + operation);
                throw refuse("unsupported operation " + operation + " for " + server);
            }
            report("execute " + operation + " " + target);
        }

        public void stop(int status) throws JMXAdapterException {
            report("stop " + status);
        }

        private void report(String what) {
            System.out.println("TaskAdapter[" + server + "] task " + taskId + ": " + what);
        }
    }
}
