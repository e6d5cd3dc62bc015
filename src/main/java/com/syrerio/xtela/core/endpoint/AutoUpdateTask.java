/*
 * Runs a background loop that polls a remote AutoUpdate service, found through a JNDI lookup, for
 * updates to this endpoint and applies them. Each pass reads the patch level from
 * versionupdate.properties in three places: the server's properties directory, the backup copy and
 * the endpoint's configuration. It uses these to choose between restoring files from backup and
 * downloading. A download waits a random delay, may first fetch, back up for, run and extract an
 * autoupdater jar, then writes update.jar and restarts the endpoint. Progress is kept in
 * austatus.properties, which the constructor reads at the next start to report the previous
 * update's outcome.
 */
package com.syrerio.xtela.core.endpoint;

import com.syrerio.xtela.core.autoupdate.AutoUpdate;
import com.syrerio.xtela.core.autoupdate.AutoUpdateData;
import com.syrerio.xtela.core.util.JarUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class AutoUpdateTask implements Runnable {

	/**
	 * Polling period in minutes; run converts it to milliseconds each pass.
	 */
	private int period;

	/**
	 * Volatile so that a call to stop from another thread is seen by the run loop at its next
	 * check.
	 */
	private volatile boolean keepRunning;

	private AutoUpdate update;

	/**
	 * Filled by recurseDirectoriesForFiles and read by restoreFilesFromBackupDirectory; it must be
	 * a fresh Vector before each restore, because the constructor never creates it.
	 */
	private Vector backupFileVector;

	private static final int UPDATE_RETRY_COUNT = 3;

	/**
	 * Fifteen minutes in milliseconds, slept after each digest mismatch before retrying.
	 */
	private static final long RETRY_PERIOD = 15 * 60 * 1000;

	private String baseDirectory;

	/**
	 * Resolved against the parent of baseDirectory, with backslash separators, so the path only
	 * matches on Windows.
	 */
	private static final String TIMS_PROP_DIR = "ManagementServer\\Tims\\lib\\properties";

	/**
	 * Values of PROP_KEY in austatus.properties; COMPLETED and FAILED are also used as values of
	 * EXEC_PROP_KEY.
	 */
	private static final String COMPLETED = "completed";

	private static final String FAILED = "failed";

	private static final String NOT_CHANGED = "unchanged";

	private static final String PROP_DIR = "configuration";

	private static final String PROP_FILE = "austatus.properties";

	private static final String PROP_KEY = "endpoint.autoUpdateStatus";
	
	private static final String EXEC_PROP_KEY = "endpoint.autoUpdaterExecution";

	/**
	 * Static and loaded once by the constructor; changeStatus changes it and rewrites the whole
	 * file from it, so every key loaded at startup is kept.
	 */
	private static Properties properties;
	
	/**
	 * Set when moving a file into aubackup fails; this stops the backup loop and leads to a
	 * restore instead of running the jar.
	 */
	private boolean moveFailed;

        private File baseDirectoryFile;

        private static final String AU_BACKUP_DIR = "aubackup";
        private static final String BACKUP_DIR = "backup";
        /**
         * These three fields are recomputed at the start of every run pass and are null when their
         * properties file cannot be read.
         */
        private String ENDPOINT_VERSION = null;
        private String BACKUP_VERSION = null;
        private String TIMS_VERSION = null;
  
        /**
         * Copy buffer shared by every rollBack call on this instance, including recursive ones,
         * which run one after another.
         */
        public byte[] buffer = new byte[1024];
        public int bytesRead;
        /**
         * Prefix directory name that rollBack strips from backup paths; it must be set through
         * setBackUpDir before each rollBack.
         */
        public String BACKUP_DIR_NAME=null;
	/**
	 * Cleared by downloadAutoUpdater on a failed backup or when retries run out; run checks it to
	 * decide whether downloadUpdate runs.
	 */
	private boolean downloadingAutoUpdaterSuccessful ;
	
        /**
         * Looks up the service and reports the outcome of the previous update before run starts;
         * if the lookup throws NamingException, keepRunning stays false and run returns at once.
         */
        public AutoUpdateTask(int period, String baseDirectory) {
        this.period = period;
        this.baseDirectory = baseDirectory;
 	moveFailed = false;
	baseDirectoryFile = new File(baseDirectory);
	downloadingAutoUpdaterSuccessful = true;
		
	    // look up the AutoUpdate service through the TRMI JNDI context
	    Context context;
	    try {
	    	// The shared environment from ServerAccessMgr is modified in place to add the TRMI
	    	// factory class.
	    	Hashtable jndiEnv = ServerAccessMgr.getInstance().getJNDIEnv();
            jndiEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.syrerio.xtela.core.proto.trmi.TRMIInitialContextFactory");	        
			EndpointTS.logInfo("Getting TRMI Initial Context Factory");
			
	        context = new InitialContext(jndiEnv);
			EndpointTS.logInfo("Looking up AutoUpdate in TRMI JNDI Context");
	        update = (AutoUpdate) context.lookup("autoupdate");
	        
	        if ( update != null)
	        	EndpointTS.logInfo( "AutoUpdate Context Lookup succeeded");
	        else
	        	EndpointTS.logInfo( "AutoUpdate Context Lookup failed.");
	        
	        // Failures reading the status file, such as a missing file, are only logged here and
	        // do not stop the task from running.
	        try {
	        	properties = new Properties();
	        	File fl = new File(baseDirectory + File.separator
	        			+ PROP_DIR + File.separator + PROP_FILE);
	        	InputStream in1 = new BufferedInputStream(new FileInputStream(fl));
	        	try {
	        		properties.load(in1);
	        	} finally {
	        		in1.close();
	        	}
	        	String status = properties.getProperty(PROP_KEY);
	        	EndpointTS.logInfo("Got status as: " + status);
	        	// COMPLETED and FAILED are reported as success and failure; each report resets the
	        	// file to unchanged/completed so the same result is not sent again on a later
	        	// start.
	        	if(status.equals(COMPLETED)) {
	        		update.udpateSuccessful(true);
	        		changeStatus(NOT_CHANGED, COMPLETED);
	        	}
	        	if(status.equals(FAILED)) {
	        		update.udpateSuccessful(false);
	        		changeStatus(NOT_CHANGED, COMPLETED);
	        	}
	        	// The pair unchanged/failed is what downloadUpdate writes just before restarting,
	        	// so finding it still here means no other outcome was recorded, and it is reported
	        	// as a failure.
	        	if(status.equals(NOT_CHANGED)) {
	        		String execution = properties.getProperty(EXEC_PROP_KEY);
	        		EndpointTS.logInfo("Got " +EXEC_PROP_KEY + " value as: " +execution);
	        		if(execution.equals(FAILED)) {
		        		update.udpateSuccessful(false);
		        		changeStatus(NOT_CHANGED, COMPLETED);
	        		}
	        	}
	        } catch(Exception ce) {
	        	EndpointTS.logInfo("Exception occured while " +
	        			"notifying TIMS in constructor: " + ce.toString());
	        }
	        keepRunning = true;
	    } catch (NamingException ne) {
	    	EndpointTS.logInfo("NamingException occured in constructor: " +ne.toString());
	    	ne.printStackTrace();
	        keepRunning = false;
	    }
    }

	/**
	 * Each pass refreshes the three patch levels, acts on them if the service offers an update,
	 * then sleeps out the rest of the period until stop or an interrupt ends the loop.
	 */
	public void run() {

		while (keepRunning) {

			long interval =    period * 60 * 1000;
			long time = 0;

			// determine TIMS level
	        try {
		     	// The server properties directory sits beside baseDirectory, under its parent
		     	// directory.
		     	String s = new File(baseDirectory).getParent();
		        TIMS_VERSION = getPatchId(new File( s + File.separator + TIMS_PROP_DIR ));
		        EndpointTS.logInfo("The TIMS_VERSION = " + TIMS_VERSION );
	        } catch (IOException ex) {
	            TIMS_VERSION = null;
	            EndpointTS.logInfo("Cannot Open versionupdate.properties of the backup directory");
	        }            	 
	             
	 // retrieve the version in the backup directory

            try {
          	    BACKUP_VERSION = getPatchId(new File(baseDirectory + File.separator + BACKUP_DIR + File.separator + PROP_DIR));	    
	            EndpointTS.logInfo("The BACKUP_VERSION = " + BACKUP_VERSION );
			} catch (IOException ex) {
			            BACKUP_VERSION = null; 
			            EndpointTS.logInfo("Cannot Open versionupdate.properties of the backup directory");
		    }
                                                        
	// retrieve the version in the Endpoint directory

            try {
		       ENDPOINT_VERSION = getPatchId(new File(baseDirectory + File.separator + PROP_DIR));
	           EndpointTS.logInfo("The ENDPOINT_VERSION = " + ENDPOINT_VERSION );
	        } catch (IOException ex) {
	      	   ENDPOINT_VERSION = null; 
	           EndpointTS.logInfo("Cannot Open versionupdate.properties of the Endpoint/configuration directory");
	        }    				

			try {

				// The remote call may throw; any exception in this block is reported to the
				// service as a failed update.
				if (update.isUpdateAvailable()) {
					
					// first, roll back any part downloaded updates prior to downloading the new update
					if ( (BACKUP_VERSION != null) && (!BACKUP_VERSION.equals("")) && 
				         ( BACKUP_VERSION.equals(TIMS_VERSION) ) && (ENDPOINT_VERSION == null || !ENDPOINT_VERSION.equals(TIMS_VERSION)) ) {
	            	    // perform roll back
						setBackUpDir( BACKUP_DIR );
				        rollBack( new File(baseDirectory + File.separator + BACKUP_DIR) );
	                    EndpointTS.logInfo("Roll back the Endpoints from backup directory..");
	                        			
				        setBackUpDir( AU_BACKUP_DIR );
				        rollBack( new File(baseDirectory + File.separator + AU_BACKUP_DIR) );
	                    EndpointTS.logInfo("Roll back the Endpoints from aubackup directory..");			
					} else {					
					// A download happens only when the endpoint's level differs from the server's
					// or cannot be read.
					if ( ENDPOINT_VERSION == null || !ENDPOINT_VERSION.equals(TIMS_VERSION) ) { 
						// The remainder of nextLong by interval lies strictly between minus and
						// plus interval, so its absolute value is a delay in [0, interval); with a
						// period of 60 this spreads endpoints across one hour.
						time = Math.abs((new Random(System
								.currentTimeMillis())).nextLong()
								% interval);
	
						Date when = new Date(System.currentTimeMillis() + time);
	
						EndpointTS.logInfo("Update available: Will update at "
								+ when);
	
						Thread.sleep(time);
	
						// Holds the same lock as changeStatus, so status writes cannot interleave
						// with the download.
						synchronized(this) {

							if ( update.isNewAutoUpdaterAvailable()) {	
								// Reset before each autoupdater attempt so that a failure from an
								// earlier pass does not block this one.
								downloadingAutoUpdaterSuccessful = true;
								downloadAutoUpdater();
							    if ( downloadingAutoUpdaterSuccessful == true )	{	
							    	downloadUpdate();
							    } else {					
									// Send the Failure Event
							        update.udpateSuccessful(false);
							    } 

							} else {	
	 	                    	downloadUpdate();
							}
						 }
					} 
				 }
				} else {
					EndpointTS.logInfo("No update avaialable from TIMS");
				}				
			} catch (Exception e) {
				try {
					EndpointTS.logInfo("Before calling updateSuccessfull()");
					update.udpateSuccessful(false);
					EndpointTS.logInfo("After calling updateSuccessfull()");
				} catch(Exception ee) {
					EndpointTS.logInfo("Exception occured while notifying TIMS in run() " +ee.toString());
					ee.printStackTrace();
				}
				EndpointTS.logInfo("Exception occured in run() " +e.toString());
				e.printStackTrace();
			}
			try {
				// Subtracting the random delay keeps each pass close to one period; an interrupt
				// ends the loop.
				Thread.sleep(interval-time);
			} catch (InterruptedException ie) {
				keepRunning = false;
			}
		}
	}	

    /**
     * Returns the patchlevel value, or null when the key is absent; a missing or unreadable file
     * throws IOException, which each caller turns into a null version.
     */
    public String getPatchId(File dir) throws IOException
    {
    	Properties properties = new Properties();
    	InputStream in = new FileInputStream( dir + File.separator + "versionupdate.properties" );
    	try {
    		properties.load(in);
    	} finally {
    		in.close();
    	}
        return properties.getProperty("patchlevel");
    }
	
	/**
	 * Copies every file under src back into baseDirectory by overwriting, keeping its relative
	 * path and recursing into subdirectories; backup files are left in place.
	 */
	public void rollBack( File src ) // rolls back the files from the backup directory which were overwritten
    {
  	// get all of the files in the backup directory
	     File[] files = src.listFiles();
         
         // listFiles returns null when src is missing or is not a directory.
         if (files == null ) {
        	EndpointTS.logInfo("The backup directories don't exist");
        	return;
        }	
	    	    
		 for (int i = 0; i < files.length; i++) {
		     if ( files[i].isDirectory() ) {
		       rollBack(files[i]);
		     } 
	       else {

	    	// strip the files from the backup directory and place them in the baseDirectory
	        StringBuffer fileName = new StringBuffer(files[i].toString().substring((new StringBuffer(baseDirectory+getBackUpDir()+File.separator)).length()) );	
		    StringBuffer slashedFile =  (new StringBuffer(baseDirectory + File.separator)).append(fileName);
		    File fileSlash = new File( slashedFile.toString() );

		    // The target's parent directory is not created here; if it is missing, opening the
		    // stream fails and the file is logged and skipped.
		    try (FileInputStream fis  = new FileInputStream(files[i]);
		         FileOutputStream fos = new FileOutputStream(fileSlash))
		       {
		        EndpointTS.logInfo( files[i] + "replaced by " + fileSlash);
		      
		        while((bytesRead = fis.read(buffer)) != -1)
		        fos.write(buffer, 0, bytesRead);
		    } 
		    
	        catch (FileNotFoundException fne) {
	        	EndpointTS.logInfo("Could not restore " + fileSlash + ": " + fne);
	        }
		    catch (IOException ioe) {
		    	EndpointTS.logInfo("Could not restore " + fileSlash + ": " + ioe);
		    }
	     }     
        }
    }                  

    void setBackUpDir(String s) {
    	 BACKUP_DIR_NAME=s;
    }
        
    String getBackUpDir() {
    	return BACKUP_DIR_NAME;
    }
    
	/**
	 * Sets both keys in the shared properties and rewrites austatus.properties from them.
	 */
	private synchronized void changeStatus(String statusId, String execution) throws IOException {
		properties.setProperty(PROP_KEY, statusId);
		properties.setProperty(EXEC_PROP_KEY, execution);
		EndpointTS.logInfo("Changing status to: " + statusId );
		EndpointTS.logInfo("Changing "+EXEC_PROP_KEY +" to: " + execution );
		File fl = new File(baseDirectory + File.separator + PROP_DIR
				+ File.separator + PROP_FILE);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(fl));
		StringBuffer state = new StringBuffer();
		state.append(" [");
		state.append(PROP_FILE);
		state.append("] written by ");
		state.append(this.getClass().getName());
		properties.store(out, state.toString());
		out.flush();
		out.close();
	}

	/**
	 * The loop checks the flag only at the top of each pass, so it ends after the current pass,
	 * including its sleep.
	 */
	public void stop(int reason) {
		keepRunning = false;

	}

	/**
	 * This method takes path (with '/' as path separator) and a File object for
	 * base directory o create all neccessary directories corresponding to the
	 * path and returns the filename.
	 * 
	 * @param pathname
	 *            the path
	 * @param file
	 *            the base directory
	 * @return the filename corresponding to the path(pathname). If the base
	 *         directory is not a directory, empty string will be returned.
	 */
	public static String createDirectories(String pathname, File file) {
		// The early return needs both a non-directory base and a non-null path; for lib/sub/a.jar
		// it creates base/lib/sub and returns a.jar.
		if (!file.isDirectory() && pathname != null)
			return "";

		StringTokenizer st = new StringTokenizer(pathname, "/");
		String totalFileName = "";
		int count = st.countTokens();
		for (int i = 0; i < count - 1; i++) {
			totalFileName = totalFileName + File.separator + st.nextToken();
		}
		String fileName = st.nextToken().trim();
		File createFile = new File(file, totalFileName);
		createFile.mkdirs();

		return fileName;
	}

	/**
	 * This method return directory structure of the pathname passed to it. It
	 * will separate directory structure and filename from the pathname and
	 * return the directory structure. It will use file.separator character of
	 * the OS to construct the directory structure
	 * 
	 * @param pathname
	 *            the path
	 * @return the directory part of the pathname
	 */
	private static String getFilePath(String pathname) {
		// Keeps every token but the last, joined with the platform separator: lib/sub/a.jar
		// becomes lib\sub on Windows, and a single-segment name becomes the empty string.
		StringTokenizer st = new StringTokenizer(pathname, "/");
		String totalFileName = "";
		int count = st.countTokens();
		for (int i = 0; i < count - 1; i++) {
			if (totalFileName.equals("")) {
				totalFileName = totalFileName + st.nextToken();
			} else {
				totalFileName = totalFileName + File.separator + st.nextToken();
			}
		}
	 
		return totalFileName.trim();
	}

	/**
	 * This method moves files to the backup directory
	 * @param pathname
	 * @param backUpDir
	 * @param baseDirectory
	 * @return true if the file was moved
	 */
	private static boolean moveFile(String pathname, File backUpDir,
			File baseDirectory) {

	    // With a null base the source path is relative to the process working directory.
	    if ( baseDirectory == null)
		 {
		    //move file to backup directory
		    String fileName = createDirectories(pathname, backUpDir);
		    EndpointTS.logInfo("Moving "+ fileName+" to the backup directory");
		    String filePathName = getFilePath(pathname);

			File currentFile = new File(filePathName + File.separator
					+ fileName);		
			File newFile = new File(backUpDir.toString()
					+ File.separator + filePathName, fileName);
			return currentFile.renameTo(newFile);
		
		
		}
	    else
	       {
			    //move file to backup directory
			    String fileName = createDirectories(pathname, backUpDir);
			    String filePathName = getFilePath(pathname);
			    EndpointTS.logInfo("Moving "+ fileName+" to the backup directory from base directory " + baseDirectory.toString());
				File currentFile = new File(baseDirectory.toString()
						+ File.separator + filePathName + File.separator
						+ fileName);
				File newFile = new File(backUpDir.toString()
						+ File.separator + filePathName, fileName);

			// An older backup copy is deleted first, because renameTo can fail when the target
			// exists.
			if (newFile.exists()) {
				newFile.delete();
			}
			return currentFile.renameTo(newFile);
			
		}
	}				


	
	/**
	 * This method restores files from backup directory
	 */
	private void restoreFilesFromBackupDirectory(File baseDirectory,
			File backupDirectory) {

		// Fills backupFileVector with every file under backupDirectory and moves each back to the
		// same relative path; renameTo results are not checked.
		recurseDirectoriesForFiles(backupDirectory);
		 
	    if ( baseDirectory == null)
	    {
            EndpointTS.logInfo("Restoring files from the backup directory: " + backupDirectory.toString());

		    // restore files from the backup directory
	       backupFileVector.trimToSize();
		    File[] files = new File[backupFileVector.size()];
		    String[] filePaths = new String[backupFileVector.size()];
		    String backupPathName = backupDirectory.toString();
			
		    for (int count = 0; count < files.length; count++) {
			   files[count] = (File) backupFileVector.elementAt(count);
		    	String filePathName = files[count].toString();
		    	// Dropping the backup path plus one separator leaves the relative path, which is
		    	// used here against the working directory.
		    	filePaths[count] = filePathName.substring((backupPathName.length() + 1));
		    	files[count].renameTo(new File(filePaths[count]));
		    }
	    }
	    else
	    {
                EndpointTS.logInfo("Restoring files from the backup directory: " + backupDirectory.toString() + " base directory: " + baseDirectory.toString());

		    // restore files from the backup directory
	       backupFileVector.trimToSize();
		    File[] files = new File[backupFileVector.size()];
		    String[] filePaths = new String[backupFileVector.size()];
		    String backupPathName = backupDirectory.toString();
		    String baseDirectoryPathName = baseDirectory.toString();
		    
		    for (int count = 0; count < files.length; count++) {
			   files[count] = (File) backupFileVector.elementAt(count);
		    	String filePathName = files[count].toString();
		    	// For backup C:\ep\aubackup and file C:\ep\aubackup\lib\a.jar this leaves
		    	// lib\a.jar, which is then placed under the base directory.
		    	filePathName = filePathName.substring((backupPathName.length() + 1));
		    	filePaths[count] = baseDirectoryPathName + File.separator + filePathName;
		    	files[count].renameTo(new File(filePaths[count]));
		    }
	    }	    
	}

	/**
	 * This method verifies the digest of the content and returns true or false
	 * depending on the comparison.
	 * 
	 * @param data
	 *            Update or AutoUpdater Data
	 * @return The comparison result - true, if the digests are the same, false
	 *         otherwise.
	 */
	private boolean verifyDigest(AutoUpdateData data)
			throws NoSuchAlgorithmException {

		byte[] digest = data.getDigest();
		byte[] jardata = data.getJarData();
		// Hashes the whole jar and compares the result with the digest sent alongside it; the
		// algorithm name SHA selects SHA-1 in the standard providers.
		MessageDigest md = MessageDigest.getInstance("SHA");
		md.update(jardata);
		byte[] digest2 = md.digest();

		EndpointTS.logInfo("Comparing the digests...");
		if (MessageDigest.isEqual(digest, digest2)) {
			return true;
		}
		return false;

	}
	
	/**
	 * This method writes the update jar to the base directory
	 * 
	 * @param data
	 *            Update
	 */
	private void downloadJarData(AutoUpdateData data)
			throws IOException {

		EndpointTS.logInfo("Downloading update jar...");
		// Overwrites any existing update.jar in baseDirectory.
		FileOutputStream fo = new FileOutputStream(baseDirectory
				+ File.separator + "update.jar");
		byte[] dataBuffer = data.getJarData();
		fo.write(dataBuffer, 0, dataBuffer.length);
		fo.close();

		EndpointTS.logInfo("Wrote update.jar, size = " + dataBuffer.length);

	}
	
	/**
	 * This method writes the autoupdater jar to the base directory
	 * 
	 * @param data
	 *            Update
	 */
	private void downloadAutoUpdaterJarData(AutoUpdateData data)
			throws IOException {

		EndpointTS.logInfo("Downloading autoupdater.jar...");
		// Overwrites any existing autoupdater.jar in baseDirectory.
		FileOutputStream fo = new FileOutputStream(baseDirectory
				+ File.separator + "autoupdater.jar");
		byte[] dataBuffer = data.getJarData();
		fo.write(dataBuffer, 0, dataBuffer.length);
		fo.close();

		EndpointTS.logInfo("Wrote autoupdater.jar, size = " + dataBuffer.length);

	}		


        private void addToBackupFileList(File file) {
		backupFileVector.add(file);
	}

	private boolean isWithinBaseDirectory(String entryName) throws IOException {
		// Both paths are made canonical, which resolves .. and symbolic links, so an entry such as
		// ../x fails the check.
		String base = new File(baseDirectory + File.separator).getCanonicalPath();
		String target = new File(baseDirectory + File.separator + entryName).getCanonicalPath();
		// The trailing separator keeps a sibling such as C:\ep2 from matching the base C:\ep by
		// prefix alone.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		// The second test accepts an entry that resolves to the base directory itself.
		return target.startsWith(base) || (target + File.separator).equals(base);
	}

        private void recurseDirectoriesForFiles(File file) {

		// Collects files depth-first into backupFileVector; directories themselves are not added.
		String[] fileList = file.list();
		File tempFile = null;

		for (int count = 0; count < fileList.length; count++) {
			tempFile = new File(file, fileList[count]);

			if (tempFile.isFile()) {
		            addToBackupFileList(tempFile);
		        }

			if (tempFile.isDirectory()) {

				recurseDirectoriesForFiles(tempFile);
			}
		}
	}

	
	/**
	 * Fetches the autoupdater, retrying only on digest mismatch, then backs up the files its
	 * entries would overwrite into aubackup. It runs the jar, extracts its non-class files over
	 * the base directory and deletes it. If a backup move fails, the backed-up files are restored
	 * and downloadingAutoUpdaterSuccessful is cleared.
	 */
	protected void downloadAutoUpdater() throws Exception {

		boolean loop = true;
		int count = 0;

		while (count < UPDATE_RETRY_COUNT && loop) {
			AutoUpdateData updaterData = update.getAutoUpdater();
			byte[] dataBuffer = updaterData.getJarData();

			// An empty or missing jar means there is no autoupdater; the flag is left as it was,
			// so run goes on to downloadUpdate.
			if (dataBuffer == null || dataBuffer.length == 0) {

				// No AutoUpdater available
				loop = false;
			} else {

				if (verifyDigest(updaterData)) {
					EndpointTS.logInfo("Digest comparison successful...");
					loop = false;
					
					// Write the autoupdater jar
					downloadAutoUpdaterJarData(updaterData);
					count++;
					
				    

				    // backup any files with the same name prior to executing the auto updater.
				    File autoUpdaterJAR = new File(baseDirectory + File.separator + "autoupdater.jar");
	   			    JarFile jarFile = new JarFile(autoUpdaterJAR,true);
	   			    try {
	                
					// Backup existing files
	                EndpointTS.logInfo("Backing up the files present in the autoupdater.jar...");
	                moveFailed = false;

	                Enumeration e = jarFile.entries();
				    // Stops at the first failed move; files already moved stay in aubackup until
				    // the restore below.
				    while (moveFailed!=true && e.hasMoreElements()) {
				    	JarEntry entry = (JarEntry)e.nextElement();
				    	if (!isWithinBaseDirectory(entry.getName())) {
				    		EndpointTS.logInfo("Skipping the entry outside the base directory: " + entry.getName());
				    		continue;
				    	}
				    	String entryName = entry.getName();				    	

					    File backUpDirectory = new File(baseDirectory + File.separator + AU_BACKUP_DIR);
					    if (!backUpDirectory.exists())
					        backUpDirectory.mkdir();

	
							// back up file, if it already exists
						    if (((new File(baseDirectory + File.separator + entryName)).exists()) && (!entryName.endsWith("/")) ) {
	
						    	boolean status = moveFile(entryName, backUpDirectory, baseDirectoryFile);
						    	if (!status ) {
	                                EndpointTS.logInfo("Moving/backingup of files failed, calling moveFailed() ");
						    		moveFailed=true;
						    		// Closing and deleting the jar here makes the restore branch
						    		// below run.
						    		jarFile.close();
	            		            EndpointTS.logInfo("Deleting autoupdater.jar JAR file ");
							    	autoUpdaterJAR.delete();
							    	downloadingAutoUpdaterSuccessful = false;
							    } 
						    }		
				    } 
				    
	                // Execute the jar if the backup succeeded, otherwise restore the backed-up files
				    if ( moveFailed!=true ) {
					    try {
                            EndpointTS.logInfo("Executing the autoupdater.jar...");
					    	// A failed execution is only logged; extraction still goes ahead.
					    	JarUtils.executeJar(autoUpdaterJAR);
					    } catch (Exception exexcept) {
                            EndpointTS.logInfo("Execution of the autoupdater.jar file failed: " + exexcept.toString());
					    }

						Enumeration en = jarFile.entries();
						while (en.hasMoreElements()) {
				    	    JarEntry entry =(JarEntry)en.nextElement();
				    	    if (!isWithinBaseDirectory(entry.getName())) {
				    	    	EndpointTS.logInfo("Skipping the entry outside the base directory: " + entry.getName());
				    	    	continue;
				    	    }
						    String entryName = entry.getName();
			
						    // Directory entries are created one level at a time, except META-INF/.
						    if ((entryName.endsWith("/")) && (!entryName.equals("META-INF/")))
					    	   new File(baseDirectory + File.separator + entry.getName()).mkdir();
				 	        else 
						    if ((!entryName.equals("META-INF/MANIFEST.MF")) && (!entryName.equals("META-INF/")) && (!entryName.endsWith(".class")) ) { 					    
			                        File file = new File(baseDirectory + File.separator + entryName);
    					        FileOutputStream fout = new FileOutputStream(file);
						        try {
						        	JarUtils.extractEntry(jarFile,entry,fout);
						        } finally {
						        	fout.close();
						        }
						        EndpointTS.logInfo("Extracted the file: " + entry);
						    } 
		                }
				     
			            jarFile.close();
			            EndpointTS.logInfo("Deleting the autoupdater.jar JAR file...");
		                autoUpdaterJAR.delete();
		               } else { 
                           // rollBack the files
                           backupFileVector = new Vector();      
	                
                           File backupDir = new File(baseDirectory + File.separator + AU_BACKUP_DIR);
                           EndpointTS.logInfo("Restoring files from the aubackup directory..");
                           restoreFilesFromBackupDirectory(baseDirectoryFile, backupDir);
			               downloadingAutoUpdaterSuccessful = false; 
		               }
	   			    } finally {
	   			    	jarFile.close();
	   			    }
				} else {	
					
					EndpointTS.logInfo("Digest comparison failed....not downloading the AutoUpdater");
					// After three mismatches the autoupdater is counted as failed, and run then
					// reports failure instead of downloading the update.
					Thread.sleep(RETRY_PERIOD);
					count++;
					if (count == UPDATE_RETRY_COUNT) {
						loop = false;
						EndpointTS.logInfo("Exceeded download retry count. Tried " +
				        		"downloading " + UPDATE_RETRY_COUNT +" times");
                        downloadingAutoUpdaterSuccessful = false;			
	                } else
						EndpointTS.logInfo("Trying to download AutoUpdater again.....");
				} 
			}
		}
	}		

	
	/**
	 * Fetches the update and retries up to three times on digest mismatch; on a match it writes
	 * update.jar, marks the status and restarts the endpoint.
	 */
	protected void downloadUpdate() throws Exception {
		boolean loop = true;
		int count = 0;
		while (count < UPDATE_RETRY_COUNT && loop) {
			AutoUpdateData updateData = update.getUpdate();
			
			if (verifyDigest(updateData)) {
				EndpointTS.logInfo("Digest comparison successful...");
				loop = false;
				// Download the update jar
				downloadJarData(updateData);				
				
				// Written before the restart so that, unless another status is recorded first, the
				// constructor reports a failure at the next start.
				changeStatus(NOT_CHANGED, FAILED);
				EndpointDriver.restartEndpoint("AUTOUPDATE");
				
				count++;
			} else {	
				EndpointTS.logInfo("Digest comparison failed....not downloading the endpoint updates");
				Thread.sleep(RETRY_PERIOD);
				count++;
				if (count == UPDATE_RETRY_COUNT) {
					loop = false;
					EndpointTS.logInfo("Exceeded download retry count. Tried " +
			        		"downloading " + UPDATE_RETRY_COUNT +" times");
				 	
                    EndpointTS.logInfo("Sending Failure Event");
					// After three mismatches the failure is reported here, and run's own failure
					// report is not triggered because no exception is thrown.
					update.udpateSuccessful(false);
		        
		        } else
					EndpointTS.logInfo("Trying to download endpoint updates again.....");
			} 
		}
	}

}
