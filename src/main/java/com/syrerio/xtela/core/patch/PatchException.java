package com.syrerio.xtela.core.patch;

/**
 * Thrown when a patch component cannot patch or roll back.
 */
public class PatchException extends Exception {

    public PatchException(Exception cause, String message) {
        super(message, cause);
    }
}
