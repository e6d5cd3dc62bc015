/*
 * Loads the "versionupdate" bundle once, during class initialization, and getInstance returns that
 * stored bundle.
 */
package com.syrerio.xtela.core.endpoint;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 *  Holds the "versionupdate" property resource bundle.
 */
public class VersionUpdateBundle {
	static PropertyResourceBundle theInstance = null;
	static {
		// If the bundle is missing, getBundle throws and class initialization fails; the cast
		// expects a properties-file bundle.
		theInstance =
		(PropertyResourceBundle)
			ResourceBundle.getBundle(
				"versionupdate");
	}
	public static PropertyResourceBundle getInstance() {
		return theInstance;
	}
}
