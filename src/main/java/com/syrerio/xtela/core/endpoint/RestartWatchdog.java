package com.syrerio.xtela.core.endpoint;

import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.util.TraceService;

import java.util.Calendar;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Restarts the endpoint either after restartInterval minutes or daily at the HHMM time in
 * m_restartHourMin. It runs only on STI-capable endpoints.
 */
public class RestartWatchdog implements Runnable
{
    static int             m_restartHourMin = 0;
    static int             m_hour;
    static int             m_min;
    static boolean         m_operating = true;

    private static RestartWatchdog m_runnableInstance = null;

    private static Thread m_threadInstance = null;

    private static TraceService traceService = null;

    // Vars used to control RestartWatchdog
    private static int restartInterval = 0;
    private static boolean stiCapable = false;

    // Properties keys (read from the restartendpoint resource bundle)
    // Absolute time
    private static final String ABSOLUTE_TIME_KEY = "restartHourMin";
    // Relative time
    private static final String PROP_KEY = "endpoint.sti.restartInterval";

    static
    {
        // Uses the shared default endpoint trace service.
        traceService = EndpointTS.getTSInstance();
    }

    public static synchronized void startup()
    {
    	traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO, "Entering RestartWatchdog startup() method");

    	// Start with the relative restart interval
    	try
    	{
    		// A missing bundle or key, or a value that is no number, leaves restartInterval at 0,
    		// which selects the daily absolute time.
    		String val = ResourceBundle.getBundle("restartendpoint").getString(PROP_KEY);
            restartInterval = Integer.parseInt(val.trim());
    	}
    	catch (MissingResourceException | NumberFormatException e)
    	{
    		traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "Endpoint" + PROP_KEY + " missing.");
    	}

        // Get ABSOLUTE_TIME if relative time is not set
    	if (restartInterval <= 0)
    	{
    		try
    		{
    			// The daily time is read only when no positive interval is set.
    			m_restartHourMin = Integer.parseInt(ResourceBundle.getBundle("restartendpoint").getString(ABSOLUTE_TIME_KEY).trim());
    		}
    		catch (MissingResourceException | NumberFormatException e)
    		{
    			traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "Endpoint" + ABSOLUTE_TIME_KEY + " missing.");
    		}
    	}

        // Parse the m_restartHourMin (which is synonymous with ABSOLUTE_TIME)
        m_min = m_restartHourMin % 100;
        // HHMM is split by 100: 230 gives 2:30, and the default 0 gives midnight.
        m_hour = m_restartHourMin / 100;

        if (restartInterval > 0)
        	traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "Set to restart endpoint every " + restartInterval + " minutes.");
        else
        	traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "Set to restart endpoint at " + m_hour + ":" + m_min + " daily.");

        // Find out if Endpoint is sti-capable (feature bit 4)
        if ((EndpointDriver.getEndpoint().getFeatures() & 4) != 0)
        	stiCapable = true;

        m_runnableInstance = new RestartWatchdog();
        m_threadInstance = new Thread(m_runnableInstance);
        m_threadInstance.start();

        traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO, "Leaving RestartWatchdog startup() method");
    }

    public void run()
    {
    	traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO, "Entering RestartWatchdog run() method");
    	// Don't bother running if not STI capable
        if (!stiCapable)
        {
        	traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO, "Leaving RestartWatchdog: not an STI endpoint. Watchdog disabled.");
          	return;
        }
    	// Only a positive interval takes this branch; zero or a negative one selects the daily time.
    	if (restartInterval > 0)
    	{
        	long currentTime = 0;
        	long deadline = System.currentTimeMillis() + restartInterval * 60L * 1000;
    		while (m_operating)
    		{
    			// Have I reached endpoint restart time?
    			currentTime = System.currentTimeMillis();
    			// The deadline is checked once a minute, so the restart can come up to a minute
    			// late.
    			if (currentTime >= deadline)
    			{
    				traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "RestartWatchdog restarting the endpoint at interval: " + new Date(currentTime).toString() );
                    // m_operating is cleared first, so the loop ends after this pass whether the
                    // restart succeeds or fails. A failure is not retried.
                    m_operating = false;
                    try
                    {
                    	EndpointDriver.restartEndpoint("");
                    }
                    catch (ExecutionFailedException e1)
                    {
                    	traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "RestartWatchdog failed to restart endpoint:" + e1.getMessage());
                    }
    			}
                // Sleep for a minute
                try
                {
                    Thread.sleep(60 * 1000);
                }
                catch (InterruptedException e)
                {
                	traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "RestartWatchdog interrupted while sleeping.");
                }
    		}
    	}
    	else
    	{
	        Calendar cal = Calendar.getInstance();
	        int hour = cal.get(Calendar.HOUR_OF_DAY);
	        int min = cal.get(Calendar.MINUTE);
	        // If started within the target minute, wait a minute so a startup at that time does
	        // not restart immediately.
	        if (hour == m_hour && min == m_min)
	        {
	            try
	            {
	                Thread.sleep(60 * 1000);
	            }
	            catch (InterruptedException e)
	            {
	            	traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "RestartWatchdog interrupted while sleeping.");
	            }
	        }

	        while (m_operating)
	        {
	            cal = Calendar.getInstance();
	            hour = cal.get(Calendar.HOUR_OF_DAY);
	            min = cal.get(Calendar.MINUTE);
	            if (hour == m_hour && min == m_min)
	            {
	    			traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "RestartWatchdog restarting the endpoint at " + hour + ":" + min);
	                m_operating = false;
	                try
	                {
	                    EndpointDriver.restartEndpoint("");
	                }
	                catch (ExecutionFailedException e)
	                {
	                	traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "RestartWatchdog failed to restart endpoint:" + e.getMessage());
	                }
	            }
	            try
	            {
	                // Polling every 30 seconds guarantees the target minute is seen at least once.
	                Thread.sleep(30 * 1000);
	            }
	            catch (InterruptedException e)
	            {
	            	traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, "RestartWatchdog interrupted while sleeping.");
	            }
	        }
    	}
    	traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO, "Leaving RestartWatchdog run() method");
    }

    public static void shutdown()
    {
    	traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO, "Entering RestartWatchdog shutdown() method");
        m_operating = false;
        // Must follow startup(), which creates the thread. The interrupt wakes the sleep, and the
        // cleared flag then ends the loop. When the watchdog's own restart is shutting the endpoint
        // down, this runs on the watchdog thread: interrupting it would make later shutdown
        // callbacks (TECForwarder's join) fail, so it is not interrupted then.
        if (m_threadInstance != Thread.currentThread())
            m_threadInstance.interrupt();
        traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO, "Leaving RestartWatchdog shutdown() method");
    }

}
