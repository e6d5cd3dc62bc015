/*
 * Patch step that copies connection settings from configuration/agent.ini under "user.dir" into
 * the mutable agent property store. It maps "dbmgmtsrvurl", "UUID" and "EncryptedPassword" to the
 * JNDI provider URL, principal and credentials, and copies optional proxy keys. It then sets
 * "endpoint.version" and persists. Any exception becomes a PatchException.
 */
package com.syrerio.xtela.core.patch.wsm;

import com.syrerio.xtela.core.endpoint.AgentPropertyManagerFactory;
import com.syrerio.xtela.core.endpoint.AgentPropertyManagerMutable;
import com.syrerio.xtela.core.patch.PatchComponent;
import com.syrerio.xtela.core.patch.PatchException;

import java.io.File;
import java.io.FileInputStream;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class EndpointPatch
    implements PatchComponent
{
    public EndpointPatch()
    {
    }
    
    public void patch() throws PatchException
    {
        // Change property URL, UUID, and password to those defined in
        // agent.ini.
	try {            
               // Retrieve password from agent.ini.
            String endpointPath = System.getProperty("user.dir");
            String confPath = endpointPath + File.separator + "configuration"
                    + File.separator + "agent.ini";
            FileInputStream propStream = new FileInputStream(confPath);
	    ResourceBundle iniBundle;
	    try {
	        // The finally block closes the stream even when parsing throws.
	        iniBundle = new PropertyResourceBundle(propStream);
	    } finally {
	        propStream.close();
	    }

            // Now, change properties, including password.
	    AgentPropertyManagerMutable apm =
                AgentPropertyManagerFactory.getInstanceMutable();
	    // If any of these three keys is missing, getString throws MissingResourceException. The
	    // outer catch turns that into a PatchException before persist, so nothing is saved.
	    apm.setProperty("java.naming.provider.url",
                 iniBundle.getString("dbmgmtsrvurl"));
	    apm.setProperty("java.naming.security.principal",
                 iniBundle.getString("UUID"));
	    apm.setProperty("java.naming.security.credentials",
                 iniBundle.getString("EncryptedPassword"));
	    // The proxy keys are set one by one. If a later key such as "ProxyPort" is missing, the
	    // earlier ones stay set and are still persisted.
	    try {
                apm.setProperty("ProxyProto", iniBundle.getString("ProxyProto"));
                apm.setProperty("ProxyHost", iniBundle.getString("ProxyHost"));
                apm.setProperty("ProxyPort", iniBundle.getString("ProxyPort"));
	        apm.setProperty("ProxyExceptions", iniBundle.getString("ProxyExceptions"));

	    }
	    catch (MissingResourceException mre) {
                // Proxy settings are optional.
	    }

            apm.setProperty("endpoint.version", "1.7");
            // Reached only after all three required keys were set.
            apm.persist();
        }
	catch (Exception e) {
            throw new PatchException(e, "Got exception during patch.");
        }
    }
    
    /**
     * Does nothing, so the properties written by patch are not undone.
     */
    public void rollback() throws PatchException
    {
    }
}
