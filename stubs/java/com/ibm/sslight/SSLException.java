// Stand-in for IBM SSLight: only what the agent calls. Not the real library.
package com.ibm.sslight;

import java.io.IOException;

/**
 * Stand-in for IBM SSLight's SSLException: an I/O failure of an SSL connection.
 */
public class SSLException extends IOException {

    public SSLException(String message) {
        super(message);
    }
}
