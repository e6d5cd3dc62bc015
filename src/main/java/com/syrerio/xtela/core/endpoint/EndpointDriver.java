package com.syrerio.xtela.core.endpoint;

import com.syrerio.xtela.core.framework.event.EventDispatcher;
import com.syrerio.xtela.core.i18n.RBMsg;
import com.syrerio.xtela.core.objectmodel.kernel.DBPersistException;
import com.syrerio.xtela.core.objectmodel.resources.EndPoint;
import com.syrerio.xtela.core.proto.security.basic.BasicHeader;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.task.PollerTask;
import com.syrerio.xtela.core.task.Task;
import com.syrerio.xtela.core.task.TaskMgr;
import com.syrerio.xtela.core.util.AutoStartup;
import com.syrerio.xtela.core.util.TraceService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Driver class responsible for starting up an endpoint agent process.
 * The main() routine processes the command line switches (-inst...,
 * -deinst, -validate, -vhost and -verbose) and then installs,
 * uninstalls, validates a user or runs the endpoint agent.
 * <P>
 */
public class EndpointDriver {

  // conditional trace level for debug/troubleshooting
  private static final int VERBOSE_DEBUGLEVEL = 5;

  private static final String FRAMEWORK_MESSAGES =
    "com.syrerio.xtela.core.mc.FrameworkMessages";

  /**
   * This class uses EndpointTS static logging methods.<P>
   */

  private static ServerAccessMgr svr = null;
  private static String m_installBaseDir;
  private static AutoStartup m_autoStart = null;
  private static EndPoint endpoint = null;
  private static EventUploadTask eventUploader;
  private static AutoUpdateTask autoUpdater;
  private static PollerTask poller;
  private static Vector threads;

  private static String VERSION = "unknown";
  private static String gmtOffset = "+0000";

  private static TraceService traceService = null;

  static {
    traceService = EndpointTS.getTSInstance();
  }

  /**
   * Default auto update interval in minutes, to be used
   * when the endpoint.autoUpdateInterval property is not set.
   */
  private static final int DEFAULT_AUTO_UPDATE_INTERVAL = 1440;

  /**
   * These are returned by getValidUserStatus and become the process exit code for -validate.
   */
  private static final int USER_AUTHENTICATED = 0;
  private static final int USER_ACCESS_DENIED = 1;
  private static final int USER_UNABLE_TO_VALIDATE = 2;

  
  /**
   * Threshold time (two minutes) after which a restarted endpoint
   * management task with a status file is taken as completed.
   */
  private static final long TASK_THRESHOLD_TIME = 120000L;
 

/**
 * Initialize the agent with base directory and version.
 *
 */
  private static void init() throws Exception {

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Entering EndpointDriver::init");

    traceService.log(EndpointTS.CTOR, EndpointTS.MICRO,
		     "EndpointDriver::init, Locale = " + Locale.getDefault().toString());    

    gmtOffset = getGMTOffset();

    // if we don't have the xs.user.dir property already set, we'll set it
    // based on user.dir.

    Properties p = System.getProperties();
    String basedir = p.getProperty("xs.user.dir");
    if( null == basedir ) {
      basedir = p.getProperty("user.dir");
      // Later code reads xs.user.dir, so it is filled from user.dir when absent. m_installBaseDir
      // follows whichever value ends up set.
      p.put("xs.user.dir",basedir);
      System.setProperties(p);
    }

    m_installBaseDir = basedir;

    String logpath = m_installBaseDir + File.separator + "logs" +
      File.separator + "endpoint.log";

    //
    // Wire up standard output and error to the endpoint log file.
    //

    FileOutputStream fos = new FileOutputStream(logpath);

    // Auto flush keeps log output from being lost when System.exit ends the process. The stream is
    // opened without append, so each start replaces the previous endpoint.log.
    PrintStream ps = new PrintStream(fos, true);// Auto flush

     // From here on, stdout and stderr, including printStackTrace output, go to endpoint.log.
     System.setErr(ps);
     System.setOut(ps);


     VERSION = VersionUpdateBundle.getInstance().getString("patchlevel");
     String versionS = AgentPropertyManagerFactory.getInstance().getProperty("endpoint.version");
     // endpoint.version is persisted only when absent or empty, so the logged version can differ
     // from VERSION, which is what run() reports.
     if ((versionS == null) || (versionS.length() == 0))
       {
	 AgentPropertyManagerMutable agt_props =
	   AgentPropertyManagerFactory.getInstanceMutable();
	 versionS = VERSION;
	 agt_props.setProperty("endpoint.version", versionS);
	 agt_props.persist();
       
       }

     EndpointTS.logInfo("Endpoint version " + versionS);

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Leaving EndpointDriver::init");
  }

  //
  // deleteEpitaphFile()
  //

  private static void deleteEpitaphFile() {

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Entering EndpointDriver::deleteEpitaphFile");

    //
    // Remove any old "InstMsg.txt" file left from an earlier attempt.
    //

    String failedFile = m_installBaseDir + File.separator + "InstMsg.txt";

    try {
      File f = new File(failedFile);
      boolean deleteFailed = false;

      if( f.exists() ) {
	deleteFailed = !(f.delete());
      }

      if( deleteFailed ) {
	EndpointTS.
	  logError("Note:  Could not delete old copy of " +
		   failedFile +
		   " May not cleanly detect install problems.");
      }

    } catch( Exception ex ) {

      //
      // Trace out our stack and carry on.
      //

      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      traceService.log(EndpointTS.DEBUG,
		       EndpointTS.MICRO,
		       sw.toString());

    }

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Leaving EndpointDriver::deleteEpitaphFile");
  }

  /**
   * Write an endpoint agent epitaph string in a plain text file and
   *  exit the JVM with the specified exitCode data.
   * <P>
   * @param epitaph a vitally important final state description of the agent
   * @param exitCode the code to leave behind us when we tiptoed away.
   */
  private static void writeEpitaphAndDie(String epitaph, int exitCode) {

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Entering EndpointDriver::writeEpitaphAndDie");

    String failedFile = null ;
    // Avoids a doubled separator when the base directory already ends in one: "/opt/ep/" gives
    // "/opt/ep/InstMsg.txt".
    if (m_installBaseDir.charAt( m_installBaseDir.length() - 1 ) == File.separatorChar) {
        failedFile = m_installBaseDir + "InstMsg.txt" ;
    }
    else {
        failedFile = m_installBaseDir + File.separator + "InstMsg.txt" ;
    }

    EndpointTS.logDetail("About to write a message in: " + failedFile);

    try {
      File f = new File(failedFile);
      BufferedWriter bw = new BufferedWriter(new FileWriter(f));
      bw.write(epitaph);
      bw.flush();
      bw.close();
    }
    catch( Exception e ) {

      //
      // Unlike the deleteEpitaphFile() method, we report a failed
      // write as an error, along with what we tried to say.
      //

      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      traceService.log(EndpointTS.DEBUG,
		       EndpointTS.MICRO,
		       sw.toString());

      EndpointTS.logError("Note: Unable to write error to " +
			  failedFile);
      EndpointTS.logError("Tried to say: " + epitaph);

    }
    finally {
      traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                       "Leaving EndpointDriver::writeEpitaphAndDie");
      // The exit is in finally, so the JVM ends with exitCode whether or not the file was written.
      exit(exitCode);
    }

  }

  /**
   * Register a fresh install of this endpoint with the MS so that
   * a resource can be created for us.  If the MS returns an epitaph
   * describing an installation failure, it is written out and the
   * JVM exits.
   * <P>
   * @param endpointName the endpoint type given with the -inst switch
   * @param type true for a WCM endpoint install
   * @param collectors the virtual host names to associate the endpoint with
   */
  protected static void install(String endpointName,
				boolean type,
				Vector collectors)
    throws Exception {

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Entering EndpointDriver::installEndpointType:"
                     +endpointName);

    deleteEpitaphFile();

    boolean isTEC = false;

    // Only the "UT" type checks for TEC forwarding; other types register with isTEC false.
    if(  endpointName.equals("UT") ) {
      isTEC = isTECFowarder();
    }

    // Register the endpoint.  This returns a message if installation
    // fails, null otherwise

    String epitaph =  svr.registerNewEndpoint(endpointName, isTEC, type);

    if( null != epitaph ) {
      EndpointTS.logError("Endpoint registration failure.");
      // exit does not return, so a failed registration stops here and no virtual host associations
      // are made.
      writeEpitaphAndDie(epitaph,-1);
    }

    // Set collector associations

    String[] vhosts = new String[collectors.size()];
    for(int i = 0; i < collectors.size(); i++) {
      vhosts[i] = (String)collectors.elementAt(i);
    }

    svr.addEndpointToVirtualHosts(vhosts);

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Leaving EndpointDriver::installEndpointType");
  }

  /**
   * Deregister this agent with the MS.  If the MS cannot be pinged,
   * the JVM exits with the ping result code.
   * <P>
   */
  public static void uninstall() throws Exception {

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Entering EndpointDriver::uninstall");

    ServerAccessMgr.PingResult pr = svr.testPing();

    // A failed ping exits with the ping's own code, and the endpoint is not deregistered.
    if( 0 != pr.getResultCode() ) {
        EndpointTS.logError("Ping result: " + pr.getHumanMessage());
	traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                         "Leaving EndpointDriver::uninstall");
        exit(pr.getResultCode());
    }

    svr.notifyEndpointDeinstall();

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Leaving EndpointDriver::uninstall");
  }

  //
  // getGMTOffset
  //

  /**
   * Get the GMT offset for this endpoint, including any daylight
   * saving offset.
   * <P>
   *
   * @return a signed four digit String detailing the GMT offset
   *
   */

  static String getGMTOffset() {
		
    traceService.log(EndpointTS.ENTRYEXIT,
                     EndpointTS.MICRO,
                     "Entering EndpointDriver::getGMTOffset");
    
    Calendar now = Calendar.getInstance();
    // The sum is in milliseconds, and the division by 36000 gives hundredths of an hour, not hours
    // and minutes. So +5:30 gives 19800000 / 36000 = 550, sent as "+0550", and +5:45 gives 575,
    // sent as "+0575".
    int gmtOff = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
    
    // turn milliseconds into hundredths of an hour.
    gmtOff = gmtOff / 36000;
    // The sign is split off before padding so that -3:30, which is -350, comes out as "-0350"
    // rather than "0-350".
    boolean negative = false;
    String timeString;
    
    // keep the sign apart and work with the absolute value
		
    if( gmtOff < 0 ) {
      negative = true;
      gmtOff = gmtOff * (-1);
    }
		
    timeString = Integer.toString(gmtOff);
		
    // pad to four digits
		
    while( timeString.length() < 4 ) {
      timeString = "0" + timeString;
    }
		
    if( negative ) {
      timeString = "-" + timeString;
    }
    else {
      timeString = "+" + timeString;
    }

    traceService.log(EndpointTS.ENTRYEXIT,
                     EndpointTS.MICRO,
                     "Leaving EndpointDriver::getGMTOffset:"
                     +timeString);
		
    return(timeString);
  }


  //
  // getEndpoint()
  //

  /**
  * Get the endpoint resource cached by this class.  It is null
  * until EndpointDriver.run() has fetched it.
  *<P>
  */

  public static EndPoint getEndpoint() {
    return endpoint;
  }


  //
  // run()
  //

  /**
   * Begin the normal operating of the endpoint agent.  This
   * method will only be called if all validation and other
   * installation issues have been resolved.  This method will
   * block for most of the instances entire life span.
   * <P>
   */
  public static void run() throws Exception {

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Entering EndpointDriver::run");


    // Wait until the MS is available.
    int status = svr.blockUntilMSAvailable();
    // The MS must be reachable before initContext and lookupServices, and those must run before
    // getTaskMgr. A nonzero status becomes the exit code.
    if( 0 != status ) {
      exit(status);
    }

    try {
      svr.initContext();
      svr.lookupServices();
    }
    catch( IOException ioe ) {
        EndpointTS.logError("IOException setting agent credentials "+ioe.toString());
        ioe.printStackTrace();
	
	StringWriter sw = new StringWriter();
	ioe.printStackTrace(new PrintWriter(sw));
	traceService.log(EndpointTS.DEBUG,
			 EndpointTS.MICRO,
			 sw.toString());
	
        exit (-1);
    }

    TaskMgr tm = svr.getTaskMgr();

    String endpointid = svr.getEndpointID();

    try {

      endpoint = tm.getEndpoint();

      EndpointTS.
        logDetail("Got endpoint resource UUID="+endpointid +
                " descr:"+endpoint.getDescription());

      // Record our current IP address in the endpoint resource.

      endpoint.setIpaddress(svr.getOurIPAddress());

      //
      // Refresh the dynamic properties (state, GMT offset and
      // version) and send the updated endpoint to the task manager.
      // 

      endpoint.refreshDynamicProperties(1,
                                        gmtOffset,
                                        VERSION);

      tm.updateEndpoint(endpoint);
    }
    catch( Exception ex ) {
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      traceService.log(EndpointTS.DEBUG,
		       EndpointTS.MICRO,
		       sw.toString());
      EndpointTS.logError("Couldn't access endpoint resource UUID " + 
			  endpointid + ": " + ex);
      exit(-1);
    }

    //
    // Now that we have a valid resource and generic initialization
    // has been completed, we're going to let the autostart support
    // begin its work.
    //

    m_autoStart = new AutoStartup( AgentPropertyManagerFactory.
				   getInstanceAgentStatic(),
				   "endpoint" );
    m_autoStart.setTracer(EndpointTS.getTSInstance("Autostart"),
			  EndpointTS.INTERNAL, EndpointTS.ERROR, EndpointTS.INFO);
    m_autoStart.doStartup();

   
   //
    // Create sub-agent services.
    //

    threads = new Vector();


    //
    // Create a new EventUploaderTask
    //

    ResourceBundle rbStatic = AgentStaticBundle.getInstance();
    // A missing or non-numeric dispatchInterval, failureInterval or pollInterval throws, which
    // main turns into exit -1. Only stopInterval has a fallback.
    int dispatchInterval = Integer.parseInt(
	       rbStatic.getString("dispatchInterval"));
    int failureInterval = Integer.parseInt(
	       rbStatic.getString("failureInterval"));

    eventUploader = new EventUploadTask(endpoint,
					dispatchInterval,
					failureInterval);

    // EventUploadTask runs in its own thread.

    Thread t = new Thread(eventUploader);
    t.start();
    // Threads are kept so forceShutDown can interrupt them.
    threads.addElement(t);


    //
    // Create a new AutoUpdateTask
    //

    AgentPropertyManager agt_props = AgentPropertyManagerFactory.getInstance();
    String autoupdate = agt_props.getProperty("endpoint.update");

    String autoUpdateIntervalMinutes =
          agt_props.getProperty("endpoint.autoUpdateInterval");

    int autoUpdateInterval = DEFAULT_AUTO_UPDATE_INTERVAL;

    // 1440 minutes is one day. A non-numeric endpoint.autoUpdateInterval throws instead of falling
    // back to that default.
    if (autoUpdateIntervalMinutes != null)
      autoUpdateInterval = Integer.parseInt(autoUpdateIntervalMinutes);

    EndpointTS.logDetail("Got endpoint.autoUpdateInterval value as "
                         +autoUpdateInterval
                         +" minutes");

    // Auto update only runs when endpoint.update is "true".

    if (null != autoupdate && autoupdate.equals("true")) {
      // The comparison above is case-sensitive, so "TRUE" leaves auto update off and autoUpdater
      // null.
      autoUpdater = new AutoUpdateTask(autoUpdateInterval,
				       m_installBaseDir);
      t = new Thread(autoUpdater);
      t.start();
      threads.addElement(t);
    }

    int pollInterval = 
      Integer.parseInt(rbStatic.getString("pollInterval"));
    

    //
    // The poller runs on the current thread.
    //

    long stopInterval = 60L;
    try {
      stopInterval = 
	Long.parseLong(rbStatic.getString("stopInterval"));
    }
    catch( Exception e ) {
      // use default
    }

    poller = new PollerTask(tm,endpoint,pollInterval,stopInterval);
    // run() blocks here until the poller returns.
    poller.run();

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Leaving EndpointDriver::run");

  }

  /**
   * Mainline of the endpoint agent.
   */
  public static void main( String[] args ) {

    String installType = null;
    boolean doInstall = false;
    boolean doDeinstall = false;
    boolean validate = false;
    boolean wcm = false;
    boolean bVerbose = false;

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Entering EndpointDriver::main");

    Vector vhosts = new Vector();

    //
    // Process the command line switches.
    //

    for( int i = 0; i < args.length; i++ ) {

      // -validate stops the scan, so any switch after it is ignored. It also takes precedence over
      // -inst and -deinst below.
      if( "-validate".equalsIgnoreCase(args[i]) ) {
        validate = true;
        break;
      }
      else if( "-verbose".equals(args[i]) ) {
        bVerbose = true;
      }
      else if( args[i].toLowerCase().startsWith("-inst") ) {
        if( null == installType ) {
          installType  = args[i].substring(5).toUpperCase();
        }

	if ( args[i].trim().toLowerCase().endsWith("wcm"))
	  wcm = true;

        doInstall = true;
      }
      else if( "-deinst".equals(args[i]) ) {
        doDeinstall = true;
      }
      else if( args[i].equals("-vhost")) {
        // The following argument is taken as the host name and skipped. Repeating -vhost adds more
        // hosts.
        i++; //next arg is virtual host name
        vhosts.addElement(args[i]);
      }
    }

    if (bVerbose)
    {
      EndpointTS.setOverridenDebugLevel(VERBOSE_DEBUGLEVEL);
    }

    try {

      try {
        //
        // Set up the base directory, log file and version.
        //

        init();

        EndpointTS.log(EndpointTS.ENTRYEXIT, EndpointTS.INFO, "Endpoint started. " +
                       (new Date()).toString() );

        EndpointTS.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                       "BaseDir: " + m_installBaseDir);

        dumpSysPropsAndArgs(args);

        //
        // Set up networking through the ServerAccessMgr singleton.
        //

        svr = ServerAccessMgr.getInstance();
        svr.initNetworking();
      }
      catch (Throwable e) {
        // Outside validation, an init failure goes to the outer handler and exits -1. During
        // validation it exits with USER_UNABLE_TO_VALIDATE, so the caller still gets a validation
        // status.
        if( !validate ) {
          throw e;
        }
	System.err.println("Init Exception: "+e.getMessage());
        exit(USER_UNABLE_TO_VALIDATE);
      }

      // Only one action runs, in this order of precedence: validate, install, deinstall. With none
      // of these switches the agent runs.
      if( validate ) {

        int status = getValidUserStatus();
        exit(status);

      }
      else if( doInstall ) {

        install(installType,wcm,vhosts);

      }
      else if( doDeinstall ) {

        uninstall();

      }
      else {

        run();

      }

    } catch( Throwable t ) {

      t.printStackTrace();
      EndpointTS.logError("Fatal error: " + t);

      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      traceService.log(EndpointTS.DEBUG,
		       EndpointTS.MICRO,
		       sw.toString());

      exit(-1);

    }

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Leaving EndpointDriver::main");
    // Reached only after install, uninstall or a returned run(), since validation always exits
    // above.
    exit(0);
  }

  private static void dumpSysPropsAndArgs(String[] args) {

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Entering EndpointDriver::dumpSysPropsAndArgs");

    // Get some introductory system info out before we launch the 
    // agent into the stratosphere
    
    if( null != args ) {
      EndpointTS.logDetail("args... ");
      for( int i = 0; i < args.length; i++ ) {
	EndpointTS.logDetail("got arg: " + args[i]);
      }
      EndpointTS.logDetail("...end of args");
    }

    EndpointTS.logDetail("sysprops...");

    Properties p = System.getProperties();
    Enumeration keys = p.propertyNames();
    String key, value;

    while( keys.hasMoreElements() ) {

      key = (String)keys.nextElement();
      value = null;

      // The install password value is never written to the log.
      if( !key.equals("xs.install.password") ) {
	value = p.getProperty(key);
      } else {
	value = "[encoded]";
      }

      EndpointTS.logDetail(key+"="+value);

    }

    EndpointTS.logDetail("...end of sysprops.");   

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Leaving EndpointDriver::dumpSysPropsAndArgs");
  }



  // synchronized with forceShutDown: when another thread shuts down, main, whose poller that
  // stopped, waits here instead of ending the JVM during the autostart shutdown callbacks.
  private static synchronized void exit(int exitCode) {

    EndpointTS.log(EndpointTS.ENTRYEXIT, EndpointTS.INFO,
      "About to exit JVM:  Status will be " + exitCode);

    System.exit(exitCode);

    //
    // System.exit never returns normally; wait here in case it does.
    //

    try {
      // Callers such as install() and uninstall() rely on exit not returning. The sleep keeps them
      // from continuing past it.
      Thread.sleep(Integer.MAX_VALUE);
    } catch (Exception e) { }

  }

  //
  // forceShutDown
  //

  /**
   * Stop the sub-agent tasks and threads, run the autostart shutdown
   * callbacks and exit the JVM with the given code.
   * <P>
   */

  public static synchronized void forceShutDown(int exitCode) {

    EndpointTS.logInfo("Entering EndpointDriver::forceShutDown, " +
		       "Shutdown requested.");

    // Each task is null if run() never created it, hence the checks. The order is: the upload and
    // update tasks are stopped, their threads interrupted, then the poller stopped, then autostart
    // callbacks run, then the JVM exits.
    if( null != eventUploader ) {
      eventUploader.stop(2);
      EndpointTS.logInfo("EventUploadTask stopped.");
    }
    
    if( null != autoUpdater ) {
      autoUpdater.stop(2);
      EndpointTS.logInfo("AutoUpdateTask stopped.");
    }

    for( int i = 0; i < threads.size(); i++ ) {
      ((Thread)threads.elementAt(i)).interrupt();
    }

    if( null != poller ) {      
      poller.stop(2);
      EndpointTS.logInfo("Poller stopped.");
    }

    if( null != m_autoStart ) {
      EndpointTS.logInfo("EndpointDriver: autostart shutdown callbacks started");
      m_autoStart.doShutdown();
      EndpointTS.logInfo("EndpointDriver: autostart shutdown complete");    
    }

    EndpointTS.logInfo("Leaving EndpointDriver::forceShutDown");

    exit(exitCode);

  }

  

  /**
   * Start a new Endpoint process via the startEP script, record the
   * state of the management task and shut this Endpoint down.  If the
   * new process cannot be started, the task is marked INCOMPLETE, a
   * failure event is sent and ExecutionFailedException is thrown.
   * <P>
   */

  public static void restartEndpoint(String managementTaskID) 
    throws ExecutionFailedException {

    try {
    
      EndpointTS.logInfo("Restart requested");

      //
      // Launch the startEP script from the bin directory.
      //

      String[] cmdarray = {
	m_installBaseDir + File.separator + "bin" + File.separator + "startEP", 
	m_installBaseDir
      };

      // The new process is launched before the task state is recorded and before this one shuts
      // down. The install directory is passed to the script as its argument.
      Runtime.getRuntime().exec(cmdarray);

      //
      // Update this management task status in the database
      //
      try {

	EndpointTS.logInfo("The endpoint start daemon has been started successfully for task : " +
	                   managementTaskID);

	//
	// for WCM Endpoints, a status file is checked for on the file system.
	//

	if ((endpoint.getFeatures() & 0x20) !=0) {
	  //
	  // if it is not an auto update task, get the status file
	  // of the operation
	  //
	  
	  if(! managementTaskID.equals("AUTOUPDATE")) {

	    EndpointTS.logInfo("EndPoint is a WCM Endpoint, checking for status file..");
	    EPManagementTaskStatusDetector statusDetector = 
	                    new EPManagementTaskStatusDetector(m_installBaseDir);
	    long currentTime = System.currentTimeMillis();
	    if (statusDetector.isStatusFilePresent(managementTaskID)) {
	      
	      // A status file older than TASK_THRESHOLD_TIME marks the task COMPLETED, and a newer one
	      // marks it INCOMPLETE. A file stamped 90000 ms ago leaves the task INCOMPLETE, while one
	      // stamped 150000 ms ago makes it COMPLETED.
	      if (currentTime - statusDetector.getTimeStampFromStatusFile(managementTaskID) 
	        	> TASK_THRESHOLD_TIME) {
		svr.getTaskMgr().updateTaskMap(managementTaskID,Task.COMPLETED);
	      }
	      else {
		//time threshold has not been exceeded, 
		//mark the status as incomplete
		EndpointTS.logInfo("Task threshold time is not exceeded..");
		svr.getTaskMgr().updateTaskMap(managementTaskID,Task.INCOMPLETE);
	      }
	    }
	    else {
	      //no status file, mark this task as completed
	      EndpointTS.logInfo("Task status file not present..");
	      svr.getTaskMgr().updateTaskMap(managementTaskID,Task.COMPLETED);
	    }
	  }
	  else {
	    //if autoupdate task , then mark it as complete
	    svr.getTaskMgr().updateTaskMap(managementTaskID,Task.COMPLETED);
	  }

	}
	else {

	  //
	  // for other endpoints
	  //
	 
	  svr.getTaskMgr().updateTaskMap(managementTaskID,Task.COMPLETED);
	}
      }
      catch (DBPersistException e) {
      
	StringWriter sw = new StringWriter();
	e.printStackTrace(new PrintWriter(sw));
	traceService.log(EndpointTS.DEBUG,
			 EndpointTS.MICRO,
			 sw.toString());
	EndpointTS.logError("Problem updating the task state to COMPLETED for the endpoint restart task : " +
	                    managementTaskID);
      }
      catch (RemoteException remoteExp) {
	
	StringWriter sw = new StringWriter();
	remoteExp.printStackTrace(new PrintWriter(sw));
	traceService.log(EndpointTS.DEBUG,
			 EndpointTS.MICRO,
			 sw.toString());
	EndpointTS.logError("Problem updating the task state to COMPLETED for the endpoint restart task : " +
	                    managementTaskID);
      }

      // forceShutDown exits the JVM, so everything below runs only when exec threw IOException or
      // SecurityException and no new process was started. Database and remote errors above are
      // only logged and do not stop the shutdown.
      forceShutDown(0);
    } 
    catch (IOException ioe) {
      //log this and change the management task status to incomplete
      EndpointTS.logError("IO Problem in restartEndpoint(): " + ioe.getMessage());
      StringWriter sw = new StringWriter();
      ioe.printStackTrace(new PrintWriter(sw));
      traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO, sw.toString());
    }
    catch (SecurityException se) {
      //log this and change the management task status to incomplete
      EndpointTS.logError("restartEndpoint(): subprocess creation not allowed" + se);
      StringWriter sw = new StringWriter();
      se.printStackTrace(new PrintWriter(sw));
      traceService.log(EndpointTS.DEBUG, EndpointTS.MICRO,sw.toString());
    } 

    //set the endpoint management task status to INCOMPLETE
    try {
      svr.getTaskMgr().updateTaskMap(managementTaskID,Task.INCOMPLETE);
    }
    catch (DBPersistException e) {
      
      EndpointTS.logError("Problem updating the task state to INCOMPLETE for the endpoint restart task : " +
	                    managementTaskID);
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      traceService.log(EndpointTS.DEBUG,
		       EndpointTS.MICRO,
		       sw.toString());
    }
    catch (RemoteException remoteExp) {
    
      EndpointTS.logError("Problem updating the task state to INCOMPLETE for the endpoint restart task : " +
	                    managementTaskID);
      StringWriter sw = new StringWriter();
      remoteExp.printStackTrace(new PrintWriter(sw));
      traceService.log(EndpointTS.DEBUG,
		       EndpointTS.MICRO,
		       sw.toString());
     
    }

    //
    // Send WCMTASKEXECFAILED event for managementTaskID
    //
    try {
      EventDispatcher dispatcher = ServerAccessMgr.getInstance().getEventDispatcher();
      String exceptionName = "ExecutionFailureException";
      String from = "EndpointDriver.restartEndpoint()";
      String type = "";
      // An empty task ID is sent as "0" in the message parameters, while the raw ID is still
      // passed as the event's own task field.
      if( managementTaskID.equals("") ) {
	type = "0";
      }
      else {
	type = managementTaskID;
      }
      Serializable params[] = { exceptionName, from, type };    

      RBMsg msg =
	new RBMsg("msg_105",FRAMEWORK_MESSAGES,params);
      
      Date dateNow = new Date(System.currentTimeMillis());
      String stoken = "";
      dispatcher.notify("0x141004",
		  10,
		  svr.getEndpointID(),
		  "EndpointDriver.restartEndpoint()",
		  dateNow,
		  null,
		  stoken,
		  msg,
		  managementTaskID,
		  "");
    }
    catch(Exception e) {
      EndpointTS.logError("Problem sending the WCMTASKEXECFAILED event for task: " +
			  managementTaskID);
    }

    throw new ExecutionFailedException("Endpoint Management Task Failure: Endpoint not restarted.");
  }

  public static boolean isAlive()
  {
    EndpointTS.logDetail("Someone asked if we're alive and yes, we are.");
    return true;
  }

  /**
   * Is this endpoint set up to perform Tivoli Enterprise Console
   * event forwarding?
   * <P>
   */
  private static boolean isTECFowarder() {

    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Entering EndpointDriver::isTECFowarder");

    // This sets m_autoStart as a side effect; run() creates its own instance later.
    m_autoStart =
    new AutoStartup(AgentPropertyManagerFactory.getInstanceAgentStatic(),
                     "endpoint");
    
    Enumeration pairs = null;
    
    try {
      pairs = m_autoStart.getPropertyStringVectorInternal(
                                                          "autostartup.endpoint",
                                                          true).elements();
    }
    catch( Exception e ) {
      EndpointTS.logError("Problem reading AutoStartup parameters: " + e);
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      traceService.log(EndpointTS.DEBUG,
		       EndpointTS.MICRO,
		       sw.toString());
    }
    
    if (pairs != null)    
    {
      while( pairs.hasMoreElements() )
      {
        String pair = (String)pairs.nextElement();
        
        // Any entry containing "tec.TECForwarder" counts. A failed read leaves pairs null, and the
        // method returns false.
        if(( pair.indexOf("tec.TECForwarder") != -1 ))
        {
          return true;
        }
      }
    }
    
    traceService.log(EndpointTS.ENTRYEXIT, EndpointTS.MICRO,
                     "Leaving EndpointDriver::isTECFowarder");
    return false;
    
  }

  /**
   * Attempts to validate a user against the MS.  For this to succeed,
   * several JVM parameters must be set: xs.msurl, xs.install.username
   * and xs.install.password.  If successful, 0 is returned, otherwise:
   *   1:  Access denied - Invalid username or password
   *   2:  Unable to validate - some other error
   */
  static int getValidUserStatus() {

    String msurlParam = System.getProperty("xs.msurl");
    String baseURL;

    // A missing server URL returns 2, but a missing user name or password returns 1. main exits
    // with these values, so they are the process status seen by whoever runs -validate.
    if (msurlParam == null)
    {   
      traceService.log( EndpointTS.DEBUG,
                        EndpointTS.MICRO,
                        "xs.msurl needs to reference the server's URL.");
      
      return USER_UNABLE_TO_VALIDATE;
    }
    else {
      msurlParam = msurlParam.trim();
      baseURL = msurlParam;
    }

    String installuser = System.getProperty("xs.install.username");

    if (installuser == null) {
      traceService.log( EndpointTS.DEBUG,
							    EndpointTS.MICRO,
							    "xs.install.username needs to reference a username to validate.");

      return  USER_ACCESS_DENIED;

    }

    String password = System.getProperty("xs.install.password");
	if(password ==null) {
      traceService.log( EndpointTS.DEBUG,
							    EndpointTS.MICRO,
							    "xs.install.password needed to to authenticate user.");

      return  USER_ACCESS_DENIED;
	}    

    try {
	  // The servlet name is appended directly, so xs.msurl must end with '/' for the URL to reach
	  // the servlet.
	  URL identURL = new URL(baseURL + "IdentServlet");
	  URLConnection uc = identURL.openConnection();	  

	  //  Add Authorization header
	  BasicHeader auth = new BasicHeader();
	  auth.setUserName(installuser);
	  auth.setPassword(password);
	  uc.setRequestProperty("Authorization", auth.construct());

      uc.connect();

      if (uc instanceof HttpURLConnection) {
        int response = ((HttpURLConnection) uc).getResponseCode();
        if (response == HttpURLConnection.HTTP_OK) {
		  traceService.log( EndpointTS.DEBUG,
  						    EndpointTS.MICRO,
						    "User authenticated");

          return USER_AUTHENTICATED;
        }
		else if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
		  traceService.log( EndpointTS.DEBUG,
  						    EndpointTS.MICRO,
						    "Access denied");

          return USER_ACCESS_DENIED;
		}
		else {
		  traceService.log( EndpointTS.DEBUG,
  						    EndpointTS.MICRO,
						    "Unable to validate, response code=" + response);
		  return USER_UNABLE_TO_VALIDATE;
		}

      }
	  else {
        return USER_UNABLE_TO_VALIDATE;
	  }
    }
    catch (FileNotFoundException ex) {
		  // A FileNotFoundException from the connection is reported as access denied. Any other
		  // failure, like a non-HTTP connection above, gives 2.
		  traceService.log( EndpointTS.DEBUG,
  						    EndpointTS.MICRO,
						    "Access denied");
      return USER_ACCESS_DENIED;
    }
    catch (Throwable ex) {
		  traceService.log( EndpointTS.DEBUG,
  						    EndpointTS.MICRO,
						    "Connection exception: " + ex.getMessage());
      return USER_UNABLE_TO_VALIDATE;
    } 
  }


} 

// end of class EndpointDriver
