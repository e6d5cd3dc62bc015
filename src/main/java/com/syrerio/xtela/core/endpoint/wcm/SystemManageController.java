/*
 * Runs a system management task for this endpoint. Only the "SYSTEM_RESTART" operation does
 * anything: it writes a timestamp keyed by the task UUID into a status file under the
 * "xs.user.dir" directory, then asks the endpoint driver to restart the endpoint. Any other
 * operation is only logged.
 */
package com.syrerio.xtela.core.endpoint.wcm;

import com.syrerio.xtela.core.endpoint.EPManagementTaskStatusDetector;
import com.syrerio.xtela.core.endpoint.EndpointDriver;
import com.syrerio.xtela.core.endpoint.EndpointTS;
import com.syrerio.xtela.core.objectmodel.wcm.system.SystemManageAbstractTask;
import com.syrerio.xtela.core.objectmodel.wcm.system.SystemManageTaskParametersIF;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.util.TraceService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SystemManageController extends SystemManageAbstractTask
{
    /**
     * Set once in the static block below. It is shared by every instance and used only for
     * logging.
     */
    private static TraceService traceService = null;
	
    static
    {
        traceService = EndpointTS.getTSInstance();
    }
	
    public SystemManageController()
    {
    }

    public SystemManageController(String UUID)
	{
    	super(UUID);
    }
	
	public boolean start()
	{
		// The cast requires the task parameters to implement SystemManageTaskParametersIF. The
		// operation is compared with equals, so the match is case-sensitive.
		String operation = ((SystemManageTaskParametersIF) getParameters()).getOperation();
		
		if (operation.equals("SYSTEM_RESTART")) {
			try {
				// Store task info for use upon restart.
	            String userdir = System.getProperties().getProperty("xs.user.dir");
	            EPManagementTaskStatusDetector statusDetector
	                = new EPManagementTaskStatusDetector(userdir);
	            // The IOException is caught on its own so that a failed status write is logged and
	            // the restart below still runs.
	            try {
	                statusDetector.setTimeStampInStatusFile(m_UUID);
	            }
	            catch (IOException ioe) {
	                traceService.log(EndpointTS.CTOR,
	                                 EndpointTS.MICRO,
	                                 "IOException occured while persisting " +
	                                 "the task status: " + ioe.toString());
	            }

				// This runs after the status write has been tried, whether or not it succeeded.
				EndpointDriver.restartEndpoint(m_UUID);
			} catch (ExecutionFailedException efe) {
				traceService.log(EndpointTS.CTOR, EndpointTS.MICRO,
					"SystemManageController: Endpoint restart task failed.");
				// The summary is logged on the CTOR switch and the full stack trace separately on DEBUG.
				StringWriter sw = new StringWriter();
				efe.printStackTrace(new PrintWriter(sw));
				traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO,
					sw.toString());
			}
		}
		else {
			traceService.log(EndpointTS.CTOR, EndpointTS.MICRO,
				"SystemManageController: Unsupport operation - " + operation);
		}
		
		// Every path returns false, including a restart that succeeds.
		return false;
	}
}
