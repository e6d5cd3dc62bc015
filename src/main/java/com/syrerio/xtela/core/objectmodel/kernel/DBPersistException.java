package com.syrerio.xtela.core.objectmodel.kernel;

/**
 * Thrown by the MS when a change cannot be persisted.
 */
public class DBPersistException extends Exception {

    public DBPersistException(String message) {
        super(message);
    }
}
