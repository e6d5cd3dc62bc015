package com.syrerio.xtela.core.appsupport;

import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.core.util.MIMETranslator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This class takes one or more files, in the form of File objects, and puts
 * them into MIME encoded form. This is useful for sending the output of this adapter
 * to a remote MIME aware process.
 */
public class FileUploadOutputStreamAdapter
{
	/**
	 * Null if the constructor was given a null stream; every write method then fails with a
	 * NullPointerException.
	 */
	private OutputStream m_ostream;
	
	/**
	 * UUID. Used for MIME boundary separation, etc...
	 */
	private String m_uuid = "";

	private String m_task_id = "";
	
	private final String BOUNDARYPREFIX = "---------------------------";
	private final String MULTIPARTTERMINATE = "--";

	/**
	 * store mime translator to convert from filename to mime type
	 */
	private static final MIMETranslator m_mimetypes = new MIMETranslator();
	//  The length of the system line separator in characters
	//  (not bytes!)
	private static final int m_lineSeparatorLength = System.getProperty("line.separator").length();


	/**
	 * Create a FileUploadOutputStreamAdapter that has an OutputStream where data 
	 * will be written.
	 * @param task_id Task ID sent in the MIME headers
	 * @param s OutputStream to be used as written destination for MIME representation
	 */
	public FileUploadOutputStreamAdapter(String task_id, OutputStream s)
	{
		// store a simple value for m_task_id
		if(task_id != null && task_id.length() > 0)
			m_task_id = task_id;
			
		if(s != null)
			m_ostream = s;
	}

	/**
	 * Write a file to the OutputStream set for this class
	 * @param f File object to write
	 * @return true if file is written, false otherwise
	 */
	public boolean writeFile(File f) throws IOException
	{
		// writeFiles assigns its own UUID before writing anything, so the boundary used comes from
		// that call.
		m_uuid = CommonUUID.newUUID();
		
		// True only if the single file was copied to the end; an IOException propagates instead of
		// returning false.
		if(writeFiles(new File[]{f}) == 1)
			return true;
		else
			return false;
	}

	/**
	 * Write a series of files to the OutputStream
	 * @param files File object reference of file to write
	 * @return number of files written
	 */
	public int writeFiles(File[] files) throws IOException
	{
		long filelengths[];
		String filenames[];
		BufferedInputStream is = null;
		int cntWritten = 0;
		
		// A fresh boundary per message. It must be set before writeMimeHeaders, because the
		// Content-Type header and the measured lengths both use m_uuid.
		m_uuid = CommonUUID.newUUID();
		
		//  Get the filenames and lengths of all the files sent in
		filenames = new String[files.length];
		filelengths = new long[files.length];
		for(int i = 0; i < files.length; i++)
		{
			filenames[i] = files[i].getName();
			// Lengths are taken once, before anything is written. The declared Content-length is
			// built from them, so a file that changes size afterwards breaks the count.
			filelengths[i] = files[i].length();
		}

		//  Create all the top-level MIME message headers
		writeMimeHeaders(filenames, filelengths);

		//  Add each piece of content to the MIME message
		for(int i = 0; i < files.length; i++)
		{
			// These headers must match the ones measured in writeMimeHeaders byte for byte, or the
			// declared total is wrong.
			writeMultiPartHeaders(filenames[i], filelengths[i], false);
			//  Make a buffered input stream to read from the file
			is = new BufferedInputStream(new FileInputStream(files[i]));
			if(is != null)
				{
					try
					{
						//  Read everything from the FIS and write to the output stream
						while(is.available() > 0)
							m_ostream.write(is.read());
						//  Indicate file was written properly
						cntWritten++;
						
					}
					finally
					{
						//  Close the FIS since that shouldn't close the output stream...
						is.close();
					}
				}
		}
		// Reached only when every file was copied. An IOException from any file leaves without
		// writing the closing boundary.
		terminateMultiPartMessage(false);
		return cntWritten;
	}
	
	/**
	 * Write the contents of a file, in the form of an array of bytes, to the
	 * OutputStream for this class
	 * @param b the contents of a file to write
	 * @param filename the name of the file that is being written
	 * @return true if successful, false otherwise
	 */
	public boolean writeFileContents(byte[] b, String filename) throws IOException
	{
		m_uuid = CommonUUID.newUUID();
		
		//  Only need one set of MIME headers for one contents
		writeMimeHeaders(new String[]{filename}, new long[]{b.length});

		//  Add the only bit of content to the MIME message
		writeMultiPartHeaders(filename, b.length, false);

		//  The data request is MIME encoded when returned
		m_ostream.write(b);

		//  End the content
		terminateMultiPartMessage(false);
		// Always true; a failure surfaces as an IOException instead.
		return true;
	}
	
	
	/**
	 *  Write the MIME headers at the beginning of the file
	 *
	 *@param  filenames     an array of filenames
	 *@param  filelengths   an array of lengths of each file
	 */
	void writeMimeHeaders(String[] filenames, long[] filelengths)
	{
		// Autoflush makes each println reach m_ostream at once, ahead of file bytes that are
		// written straight to the stream.
		PrintWriter out = new PrintWriter(m_ostream, true);
		long multipartLength = 0;	// Count how many bytes the multipart message is
		
		//  Need to have same number of lengths as files
		if(filenames.length != filelengths.length)
			throw new NullPointerException();
		
		// All sizes here are counted in chars. They equal bytes only while the text encodes at one
		// byte per char.
		out.println("Content-Type: " + "multipart/form-data; boundary=" + 
				BOUNDARYPREFIX + m_uuid);

		// Empty when the constructor was given no task ID.
		out.println("X-Tivoli-Internet-MgmtServer-TaskID: " + m_task_id);

		// Figure out how long the entire multipart message is going to be
		for(int i = 0; i < filenames.length; i++)
			multipartLength += calculateMultiPartContentLength(filenames[i], filelengths[i]);
		// Include the termination characters
		multipartLength += terminateMultiPartMessage(true);
		// Write out the length of the content
		out.println("Content-length: " + (multipartLength - m_lineSeparatorLength));
	}

	/**
	 * Figure out how long the entire content, with multipart header will be.
	 * @param filename Filename (to write convert to content-type)
	 * @param filelength Length of the file
	 * @return Length of headers and multipart stuff when done with file
	 */
	long calculateMultiPartContentLength(String filename, long filelength)
	{
		// Measures the headers without writing them, so nothing reaches the stream during length
		// calculation.
		return (filelength + writeMultiPartHeaders(filename, filelength, true));
	}

	/**
	 * Write the MIME multi-part headers for each file.
	 *
	 *@param  filename      File name for content
	 *@param  filesize 	  Size of the file in bytes	
	 *@param  measureOnly   If true only measure how long the multipart headers
	 *			will be, rather than writing them
	 *@return   			The number of bytes in the multipart headers
	 *					that will be used in the MIME message
	 */
	long writeMultiPartHeaders(String filename, long filesize, boolean measureOnly)
	{
		String partHeader = null;
		PrintWriter out = null;
		int multipartSize = 0;	// Count bytes of multipart stuff
		// Counts the blank line written before each boundary.
		multipartSize += m_lineSeparatorLength;
		
		//  Make a PrintWriter if we're actually writing stuff out
		if(!measureOnly)
		{
			out = new PrintWriter(m_ostream, true);
			out.println();
		}
		partHeader = BOUNDARYPREFIX + m_uuid;
		multipartSize += (partHeader.length() + m_lineSeparatorLength);
		if(out != null)
			out.println(partHeader);
		
		partHeader = "Content-Disposition: form-data; filename=\"" + filename + "\"";
		multipartSize += (partHeader.length() + m_lineSeparatorLength);
		if(out != null)
			out.println(partHeader);
		
		partHeader = "Content-Type: " + m_mimetypes.getMIMETypeforFilename(filename);
		multipartSize += (partHeader.length() + m_lineSeparatorLength);
		if(out != null)
			out.println(partHeader);
		
		// A negative size leaves out the Content-length line. Measuring and writing both follow
		// this rule, so the totals stay in step.
		if(filesize >= 0)
		{
			partHeader = "Content-length: " + filesize;
			multipartSize += (partHeader.length() + m_lineSeparatorLength);
			if(out != null)
				out.println(partHeader);
		}
		
		if(out != null)
			out.println();
		
		multipartSize += m_lineSeparatorLength;  //  Add a blank line after each multi-part header
		
		return multipartSize;
	}
	/**
	 * Marks the end of a multipart message, can be used to measure
	 * how long the MIME message is
	 * @param measureOnly if true, do not write the end characters, just 
	 * 		return how long they would be
	 * @return Size of termination message
	 */
	long terminateMultiPartMessage(boolean measureOnly)
	{
		String termination = BOUNDARYPREFIX + m_uuid + MULTIPARTTERMINATE;
		int terminationLength = (termination.length() + m_lineSeparatorLength);
		// Measuring returns before a writer is made, so nothing is written.
		if(measureOnly) return terminationLength;
		PrintWriter out = new PrintWriter(m_ostream, true);
		out.println(termination);
		return terminationLength;
	}

}
