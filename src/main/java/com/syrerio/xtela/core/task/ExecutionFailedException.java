package com.syrerio.xtela.core.task;

/**
 * Thrown when a task could not do its work.
 */
public class ExecutionFailedException extends Exception {

    public ExecutionFailedException(String message) {
        super(message);
    }
}
