package com.syrerio.xtela.core.endpoint;

import com.syrerio.xtela.core.util.FixupTextFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class wraps the java Properties class and provides a utility to
 * persist changes out to 'configuration/endpoint.properties' under the
 * directory given by xs.user.dir (falling back to user.dir).<p>
 *
 * Changes made with the setters only affect the in-memory properties until
 * {@link #persist()} is called.
 *
 * @see AgentPropertyManager
 */
public class AgentPropertyManagerMutable extends AgentPropertyManager {

    /**
     * This protected constructor assumes a readable properties file
     * exists under 'configuration' subdirectory of xs.user.dir.
     * The class provides a mechanism to read key/values, making changes
     * to values and persisting new key/values.
     */
    protected AgentPropertyManagerMutable() throws IOException, FileNotFoundException {
        super();
    }

    /**
     * Sets a property to a new value in memory.
     * @param key    Key of the property, required.
     * @param value  New value of the property, required.
     * @return       The previous value of the property, or null if none.
     */
    public String setProperty(final String key, final String value) {
        return (String)m_props.put(key, value);
    }

    /**
     * Sets a property to a new integer value in memory, stored as a string.
     * @param key    Key of the property, required.
     * @param value  New value of the property, required.
     */
    public void setProperty(final String key, final int value) {
        m_props.put(key, Integer.toString(value));
    }
    
    /**
     * Removes key and its value from the in-memory properties.
     * @param key key of the property, required.
     * @return The removed value, or null if the key was not present.
     */
    public String remove(final String key) {
        return (String) m_props.remove(key);
    }

    /**
     * Persist the current state of AgentPropertyManagerMutable to disk.
     */
    public synchronized void persist() throws IOException {
        // The target directory is xs.user.dir when set, otherwise user.dir; the file is always
        // configuration/endpoint.properties beneath it.
        final String usrDir = System.getProperty("user.dir");
        final String fName = System.getProperty("xs.user.dir", usrDir) +
                             File.separator + "configuration" + File.separator +
                             "endpoint.properties";
        final String fOldName = fName + "_old";
        final String fNewName = fName + "_new";

        // Properties are written to a separate _new file first, so a failed write leaves the
        // current file untouched.
        final File newFile = new File(fNewName);
        final OutputStream oStream = new BufferedOutputStream(new FileOutputStream(newFile));
        final StringBuffer sbuf = new StringBuffer();
        sbuf.append(" [");
        sbuf.append("endpoint.properties");
        sbuf.append("] written by ");
        sbuf.append(this.getClass().getName());
        // store adds the header text as a comment line, followed by a timestamp comment line.
        try {
            m_props.store(oStream, sbuf.toString());
            oStream.flush();
        } finally {
            oStream.close();
        }

        // The _new file is both source and target here, so it is rewritten in place before the
        // swap.
        FixupTextFile.localizeEndLines(fNewName, fNewName);
        final File fileCurr = new File(fName);
        final File fileOld = new File(fOldName);

        // Perform our switch of current to old
        fileOld.delete();
        
        // The current file must already exist; otherwise this rename fails and the _new file is
        // left behind.
        if (!fileCurr.renameTo(fileOld)) {
            throw new IOException("Rename failed: " + fName + " to " + fOldName);
        }
        // Between these two renames no file exists under the current name; if this rename fails,
        // only the _old copy remains.
        if (!newFile.renameTo(fileCurr)) {
            throw new IOException("Rename failed: " + fNewName + " to " + fName);
        }
    }
}
