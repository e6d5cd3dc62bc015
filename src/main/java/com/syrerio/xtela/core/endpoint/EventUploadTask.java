/*
 * Drains the buffered event dispatcher on a fixed period and forwards the gathered events to the
 * task manager. run() holds the object lock while fetching and delivering, and sleeps outside it
 * so stop() can take the lock between cycles. eventList is cleared only after a delivery succeeds,
 * so events from a failed delivery are kept for the next attempt.
 */
package com.syrerio.xtela.core.endpoint;

import com.syrerio.xtela.core.framework.event.BufferedEventDispatcher;
import com.syrerio.xtela.core.framework.event.TWXMEvent;
import com.syrerio.xtela.core.objectmodel.resources.EndPoint;
import com.syrerio.xtela.core.task.TaskMgr;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.naming.NamingException;

public class EventUploadTask implements Runnable
{
    private int          period;
    private int          failurePeriod;
    private boolean      keepRunning;
    private BufferedEventDispatcher    dispatcher;
    private ArrayList eventList;
    private TaskMgr           taskMgr;

    private static int BUFFER_THRESHOLD = 1024;

    /**
     * Both periods arrive in seconds and are stored in milliseconds; for example, 30 becomes
     * 30000.
     */
    public EventUploadTask(EndPoint eInfo, int seconds, int failureSeconds) throws NamingException {
        period = seconds * 1000;
        failurePeriod = failureSeconds * 1000;

        dispatcher = ((BufferedEventDispatcher)(ServerAccessMgr.getInstance().getEventDispatcher()));
        taskMgr = (TaskMgr)ServerAccessMgr.getInstance().getContext().lookup("taskmgr");
        // The capacity leaves 100 slack over the threshold, because a whole batch is appended
        // whenever the list is still below it.
        eventList = new ArrayList(BUFFER_THRESHOLD + 100);
        keepRunning = false;
    }

    public synchronized void stop(int reason) {
        keepRunning = false;
    }


    public void run() {
        keepRunning = true;
        TWXMEvent evArray[];

        while ( keepRunning ) {
            int sleeptime = period;
            synchronized(this) {
                try {
                    evArray = dispatcher.getEvents();

                    // if buffer is not filled up to threshold
                    // add current event array to buffer
                    if(eventList.size() < BUFFER_THRESHOLD) {
                        // Once failed deliveries have left 1024 or more events waiting, a newly
                        // fetched batch is not added. With 1000 waiting, a batch of 200 is added
                        // and the list grows to 1200.
                        for(int i=0; i<evArray.length; i++){
                            eventList.add(evArray[i]);
                        }
                    }
                    // send buffer to TM
                    if(eventList.size() > 0) {
                        TWXMEvent eventObjs[] = new TWXMEvent[eventList.size()];
                        for(int i=0; i<eventObjs.length; i++)
                            eventObjs[i] = (TWXMEvent)eventList.get(i);
                        taskMgr.deliverEvents(eventObjs);
                        eventList.clear();
                    }
                } catch (RemoteException e) {
                    System.err.println
                        ("EventUploadTask: "+e.getMessage());
                    // After a failed delivery the loop waits failurePeriod instead of period, then
                    // retries with the retained list.
                    sleeptime = failurePeriod;
                }
            }

            try {
                // Sleep outside the synchronized block.
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the loop.
                keepRunning = false;
            }
        }
    }
}
