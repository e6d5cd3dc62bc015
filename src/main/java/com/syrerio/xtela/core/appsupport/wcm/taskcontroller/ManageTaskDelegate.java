/*
 * Wraps one task adapter, built from a numeric adapter type and a task ID, and forwards start,
 * execute and stop to it. The constructor captures the endpoint ID and creates the adapter, and
 * either may end up null. When the adapter is null, every later call logs "Adapter not set."
 * instead of forwarding. A failed start, and any execute that has no adapter or whose adapter
 * throws, sends a failure event through notifyTIMS with the IDs captured at construction; stop
 * never sends it.
 */
package com.syrerio.xtela.core.appsupport.wcm.taskcontroller;

import com.ibm.logging.ConsoleHandler;
import com.ibm.logging.ILogger;
import com.ibm.logging.ILoggerCfg;
import com.ibm.logging.MessageLogger;
import com.ibm.logging.TraceLogger;
import com.syrerio.wcm.jmx_adapter.JMXAdapterException;
import com.syrerio.wcm.jmx_adapter.TaskAdapterIF;
import com.syrerio.wcm.jmx_adapter.TaskAdapterManager;
import com.syrerio.xtela.core.endpoint.ServerAccessMgr;
import com.syrerio.xtela.core.framework.event.EventDispatcher;
import com.syrerio.xtela.core.i18n.RBMsg;
import com.syrerio.xtela.core.objectmodel.wcm.TaskParametersIF;
import com.syrerio.xtela.core.task.ExecutionFailedException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * 
 * Shared start, execute and stop handling for the Apache, IIS, and Websphere
 * manage tasks.
 */
public class ManageTaskDelegate {

    private ILogger msg = new MessageLogger();

    private ILogger trc = new TraceLogger();

    private boolean isLoggingTrc;

    private boolean isLoggingMsg;

    private TaskAdapterIF adapter;
    
    private String epID;
    
    private String tID;        

    public ManageTaskDelegate(String tID, int adapterType) {
        ((ILoggerCfg) msg).addHandler(new ConsoleHandler());
        ((ILoggerCfg) trc).addHandler(new ConsoleHandler());

        // Both flags are set true here and nowhere else in this class, so every isLoggingMsg check
        // below passes.
        isLoggingMsg = true;
        isLoggingTrc = true;

    
        try {
            // An IOException leaves epID null; the check below only logs this, and the null ID is
            // still passed to notifyTIMS on a later failure.
            this.epID = ServerAccessMgr.getInstance().getEndpointID();
        } catch (IOException e) {
            // no-op
        }
        this.tID = tID;
            
        try {
            // On JMXAdapterException the adapter is left null, which start, execute and stop each
            // check before use; the logged item is the wrapped target exception, not the adapter
            // exception itself.
            adapter = TaskAdapterManager.getInstance().createTaskAdapter(adapterType,tID);
        } catch (JMXAdapterException e) {
            adapter = null;
            if (isLoggingMsg) {
                msg.exception(4L, this,
                        "ManageTaskDelegate(ILogger, ILogger, String, int) <ctor>",
                        e.getTargetException());
            }
        }
        
        // Missing IDs are only reported, never rejected, so construction completes even with both
        // IDs empty.
        if((this.epID == null) || this.epID.equals("")) {
            if (isLoggingMsg) {
                msg.message(4L, this,"ManageTaskDelegate(ILogger, ILogger, String, int) <ctor>",
                "Endpoint ID recieved from TIMS for this task is NULL...");
            }
        }
        if((this.tID == null) || this.tID.equals("")) {
            if (isLoggingMsg) {
                msg.message(4L, this,"ManageTaskDelegate(ILogger, ILogger, String, int) <ctor>",
                "Task ID recieved from TIMS for this task is NULL...");
            }            
        }
    }

    /**
     * Called once task is initialized to signal it is about to start.
     * 
     * @return <b>true</b> if successful, <br>
     *         <b>false</b> otherwise.
     */

    public boolean start(TaskParametersIF params) {
        // Ends up false in two cases: no adapter, or the adapter throws JMXAdapterException from
        // start.
        boolean retStatus = true;

        if (adapter != null) {
            try {
                adapter.start(params,null);
            } catch (JMXAdapterException e) {
                retStatus = false;

                if (isLoggingMsg) {
                    msg.message(4L, this, "boolean start()",
                            "Adapter fault.");
                    msg.exception(4L, this, "boolean start()",
                            e.getTargetException());
                }

            }
        } else {
            retStatus = false;
            if (isLoggingMsg) {
                msg.message(4L, this,
                        "boolean start()", "Adapter not set.");
            }
        }

        // Both failure paths reach this single notification, after their own logging.
        if (!retStatus) {
            notifyTIMS(epID,tID);
        }

        return (retStatus);
    }

    /**
     * Execute the task.
     * 
     * @throws ExecutionFailedException if task execution failed.
     */

    public void execute() throws ExecutionFailedException {               
        // Unlike start, a missing adapter here notifies and then returns normally instead of
        // throwing.
        if (adapter != null) {
            try {
                adapter.execute();
            } catch (JMXAdapterException e) {
                if (isLoggingMsg) {
                    msg.message(4L, this, "execute()",
                            "Adapter fault.");
                    msg.exception(4L, this, "execute()",
                            e.getTargetException());
                }

                // Notification comes before the rethrow, so the event is sent even though the
                // caller then sees the failure.
                notifyTIMS(epID,tID);

                // Only the adapter exception's message is carried over, not the exception itself.
                throw new ExecutionFailedException(e.getMessage());
            }
        } else {
            notifyTIMS(epID,tID);

            if (isLoggingMsg) {
                msg.message(4L, this,
                        "execute()", "Adapter not set.");
            }
        }
    }

    /**
     * The <code> stop </code> method is called when the task is no longer
     * required.
     * 
     * @param status
     *            Task exit status.
     */

    public void stop(int status) {

        // Adapter faults during stop are logged only: no event is sent and nothing is thrown to
        // the caller.
        if (adapter != null) {
            try {
                adapter.stop(status);
            } catch (JMXAdapterException e) {
                if (isLoggingMsg) {
                    msg.message(4L, this, "stop(int)",
                            "Adapter fault.");
                    msg.exception(4L, this, "stop(int)",
                            e.getTargetException());
                }
            }
        } else {
            if (isLoggingMsg) {
                msg.message(4L, this,
                        "stop(int)", "Adapter not set.");
            }
        }
    }
    
    /**
     * Notify TIMS that the task failed.
     * @return <b>true</b> if the event was sent, <br>
     * <b>false</b> otherwise.
     */
    private final static boolean notifyTIMS(String endpointID, String taskID) {
    	
    	// Becomes false when notify throws RemoteException or IOException; start and execute
    	// ignore the returned value.
    	boolean status = true;
    	String eventId = "0x141003";
    	EventDispatcher eventDispatcher = ServerAccessMgr.getInstance().getEventDispatcher();
    	
    	try {
	    		// The message is looked up in the event resource bundle under the same event ID
	    		// that is dispatched.
	    		RBMsg i18nMsg = new RBMsg(eventId, "com.syrerio.xtela.core.mc.EventMessageResource");
	    		eventDispatcher.notify(eventId,
	    				0, 
	    				endpointID, 
	    				" ", 
	    				new Date(), 
	    				null, 
	    				"", 
	    				i18nMsg,
	    				taskID, 
	    				null);  
    	} catch (RemoteException e) {
    		status = false;
     	} catch (IOException e) {
    		status = false;
    	} 
    	
    	return status;
    }
}
