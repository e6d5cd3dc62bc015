package com.syrerio.xtela.core.security;

/**
 * Thrown when the MS refuses the credentials of a caller.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }
}
