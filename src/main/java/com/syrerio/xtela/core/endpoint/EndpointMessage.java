package com.syrerio.xtela.core.endpoint;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility to retrieve endpoint messages from the endpoint resource bundle.
 */
public class EndpointMessage {

  /** The endpoint Resource Bundle reference. */
  static ResourceBundle m_rbundle=null;

  static {
    try {
      // A MissingResourceException leaves the bundle null, and every later lookup then returns its
      // key as the text.
      m_rbundle = AgentPropertyManagerFactory.getMessages();
    } catch (MissingResourceException e){
      e.printStackTrace();
    }
  }

  /**
   * Retrieve a message for the given key.
   * @param key The message key to be looked up.
   * @return The message string; or the key itself if not found.
   */
  public static String getMessage(String key) {
    // With no bundle the key stands in for the message, so callers still get text to show or
    // format.
    if ( m_rbundle == null ) {
      EndpointTS.logError("Can't find endpoint messages");
      return key;
    }
    try {
      return m_rbundle.getString(key);
    } catch (MissingResourceException e) {
      // A missing key is logged and the key returned in place of the message.
      EndpointTS.logError(e + " " + key);
      return key;
    }
  }

  /**
   * Retrieve a message for the given key, applying the given argument list.
   * @param key  The message key to be looked up.
   * @param args The array of MessageFormat arguments.
   * @return The message string; or the key itself if not found.
   */
  public static String getMessageFmt(String key, Object[] args) {
    // Look up the message with the given key.
    String msg = getMessage(key);
    // By this point, getMessage() ensures we have a message string.  The
    // following format will be applied to this possibly "fake" message.
    // The "fake" message will just pass through this MessageFormat process.
    return MessageFormat.format(msg, args);
  }
}
