/*
 * Loads the "agentstatic" bundle once, at class initialization, and hands out that same instance;
 * a missing bundle makes that initialization fail.
 */
package com.syrerio.xtela.core.endpoint;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 *  Holds the "agentstatic" property resource bundle.
 */
public class AgentStaticBundle {
	static PropertyResourceBundle theInstance = null;
	static {
		theInstance =
		(PropertyResourceBundle)
			ResourceBundle.getBundle(
				"agentstatic");
	}
	public static PropertyResourceBundle getInstance() {
		return theInstance;
	}
}
