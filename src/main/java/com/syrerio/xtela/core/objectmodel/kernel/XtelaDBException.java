package com.syrerio.xtela.core.objectmodel.kernel;

/**
 * Thrown by the MS when its repository cannot do what was asked.
 */
public class XtelaDBException extends Exception {

    public XtelaDBException(String message) {
        super(message);
    }
}
