package com.syrerio.xtela.core.endpoint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Read access to the agent properties in 'configuration/endpoint.properties'
 * under the directory given by xs.user.dir (falling back to user.dir).
 *
 * @see AgentPropertyManagerMutable
 * @see AgentPropertyManagerFactory
 */
public class AgentPropertyManager {

    protected Properties m_props;

    /**
     * Loads the properties file; it must exist and be readable.
     */
    protected AgentPropertyManager() throws IOException, FileNotFoundException {
        final String fName = System.getProperty("xs.user.dir", System.getProperty("user.dir")) +
                             File.separator + "configuration" + File.separator +
                             "endpoint.properties";
        m_props = new Properties();
        final InputStream in = new BufferedInputStream(new FileInputStream(fName));
        try {
            m_props.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * @return the value of the property, or null if none.
     */
    public String getProperty(final String key) {
        return m_props.getProperty(key);
    }

    /**
     * @return the value of the property, or defaultValue if none.
     */
    public String getProperty(final String key, final String defaultValue) {
        return m_props.getProperty(key, defaultValue);
    }
}
