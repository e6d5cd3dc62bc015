/*
 * Maps an endpoint management task ID to a properties file named "<taskID>.restart" under the
 * "logs" folder of a base directory, and writes or reads back a millisecond timestamp and the task
 * ID in it. Both read methods open the file directly and throw FileNotFoundException if it is
 * absent, so isStatusFilePresent is the way to test for it without opening it. The two write
 * methods produce the same file content, so either one creates a file that both getters can read.
 * The base directory is a static field shared by every instance and set by the most recent
 * constructor call.
 */
package com.syrerio.xtela.core.endpoint;

import com.syrerio.xtela.core.util.TraceService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class EPManagementTaskStatusDetector {
    /**
     * Static, so constructing another instance with a different baseDir also redirects file access
     * for every existing instance.
     */
    private static String baseDirectory;
    private static final String LOGS_DIRECTORY = "logs";
    private static final String FILE_SUFFIX = ".restart";
    private static TraceService traceService = EndpointTS.getTSInstance();
    
    /**
     *  Endpoint Management task timestamp key --
     *  the value written is System.currentTimeMillis().
     */
    private static final String TIME_STAMP_KEY = "endpoint.managementTask.timeStamp";
    
    /**
     *  Task ID key
     */
    private static final String TASK_ID_KEY = "endpoint.managementTask.taskID";
    
    /**
     * 
     * Uses user.dir/logs as base directory when baseDir is null.
     * 
     */
    public EPManagementTaskStatusDetector(String baseDir){
                // A non-null baseDir is used as given, with no check that it exists.
                if(baseDir != null){
                        baseDirectory = baseDir;
                }else{
                	// The methods below append "logs", so with user.dir "/opt/ep" a task "42"
                	// resolves to "/opt/ep/logs/42.restart".
                	baseDirectory = System.getProperty("user.dir");
                	traceService.log(EndpointTS.CTOR, EndpointTS.MICRO, 
                		        "Base directory parameter is null, using user.dir system property");          	
                }
    }
    
    public  boolean isStatusFilePresent(String taskID) throws IOException{
        if(taskID != null){                
            // Builds the same path as every other method here; no method in this class creates the
            // logs folder.
            File statusFile = new File(new StringBuffer().append(baseDirectory).append(File.separator)
                            .append(LOGS_DIRECTORY).append(File.separator).append(taskID).append(FILE_SUFFIX).toString());
            // Only checks existence, never opens the file, and is not synchronized, unlike the
            // other methods.
            return statusFile.exists();
        }else{
            traceService.log(EndpointTS.CTOR, EndpointTS.MICRO, 
            			"EPManagementTaskStatusDetector::isStatusFilePresent() -> Task ID is null...");
        }
        // Reached only for a null taskID, which is logged rather than thrown.
        return false;
    }
    
    /**
     * Returns 0 both for a null taskID and for a file without the timestamp key, so a 0 result
     * does not tell these cases apart.
     */
    public  synchronized long getTimeStampFromStatusFile(String taskID) throws IOException{
        if(taskID != null){
            File statusFile = new File(new StringBuffer().append(baseDirectory).append(File.separator).append(LOGS_DIRECTORY)
            		          .append(File.separator).append(taskID).append(FILE_SUFFIX).toString());
            Properties properties = new Properties();
            // Throws FileNotFoundException, an IOException, when the status file does not exist.
            InputStream in = new BufferedInputStream(new FileInputStream(statusFile));
            try {
                properties.load(in);
            } finally {
                in.close();
            }
    	
            String timeStampValue = properties.getProperty(TIME_STAMP_KEY);
            if(timeStampValue != null){
                // A non-numeric value makes parseLong throw NumberFormatException, which is not an
                // IOException.
                return Long.parseLong(timeStampValue);
            }else{
                return 0L;
            }
        }else{
            traceService.log(EndpointTS.CTOR, EndpointTS.MICRO, 
					"EPManagementTaskStatusDetector::getTimeStampFromStatusFile() -> Task ID is null...");
        }
        return 0L;
    }
    
    /**
     * Replaces the whole file with a fresh timestamp and the task ID; a null taskID is ignored
     * without logging.
     */
    public synchronized void setTimeStampInStatusFile(String taskID) throws IOException{
        if(taskID != null){
            File statusFile = new File(new StringBuffer().append(baseDirectory).append(File.separator).append(LOGS_DIRECTORY)
                            .append(File.separator).append(taskID).append(FILE_SUFFIX).toString());
            Properties properties = new Properties();
            long timestamp = System.currentTimeMillis();
            properties.setProperty(TIME_STAMP_KEY, Long.toString(timestamp));
            properties.setProperty(TASK_ID_KEY, taskID);
            // FileOutputStream truncates any existing file and throws if the logs folder is
            // missing.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(statusFile));
            // For task "42" the header is " [42.restart] written by " followed by this class's
            // full name, which store writes as a leading comment line.
            StringBuffer header = new StringBuffer();
            header.append(" [");
            header.append(taskID).append(FILE_SUFFIX);
            header.append("] written by ");
            header.append(this.getClass().getName());
            try {
                properties.store(out, header.toString());
                out.flush();
            } finally {
                out.close();
            }
        }
    }
    
    /**
     * Writes exactly what setTimeStampInStatusFile writes, including a new timestamp, so calling
     * it also resets the stored time.
     */
    public synchronized void setTaskIdInStatusFile(String taskID) throws IOException{
        if(taskID != null){
            File statusFile = new File(new StringBuffer().append(baseDirectory).append(File.separator).append(LOGS_DIRECTORY)
            				.append(File.separator).append(taskID).append(FILE_SUFFIX).toString());
            Properties properties = new Properties();
            long timestamp = System.currentTimeMillis();
            properties.setProperty(TIME_STAMP_KEY, Long.toString(timestamp));
            properties.setProperty(TASK_ID_KEY, taskID);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(statusFile));
            StringBuffer header = new StringBuffer();
            header.append(" [");
            header.append(taskID).append(FILE_SUFFIX);
            header.append("] written by ");
            header.append(this.getClass().getName());
            try {
                properties.store(out, header.toString());
                out.flush();
            } finally {
                out.close();
            }
        }
    }
    
    /**
     * Returns the stored task ID, or null when the key is missing; as with the timestamp getter,
     * the file must exist.
     */
    public synchronized String  getTaskIdFromStatusFile(String taskID) throws IOException{
        if(taskID != null){
            File statusFile = new File(new StringBuffer().append(baseDirectory).append(File.separator).append(LOGS_DIRECTORY)
                            .append(File.separator).append(taskID).append(FILE_SUFFIX).toString());
            Properties properties = new Properties();
            InputStream in = new BufferedInputStream(new FileInputStream(statusFile));
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            return properties.getProperty(TASK_ID_KEY);
        }else{
            traceService.log(EndpointTS.CTOR, EndpointTS.MICRO, 
					"EPManagementTaskStatusDetector::getTaskIdFromStatusFile() -> Task ID is null...");
        }
        // A null taskID yields a single space rather than null, so a null check alone will not
        // catch this case.
        return " ";
    }
}
