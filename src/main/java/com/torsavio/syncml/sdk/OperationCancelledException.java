package com.torsavio.syncml.sdk;

/**
 * <code>OperationCancelledException</code> is thrown by a progress callback when the user has
 * cancelled the running operation.
 */
public class OperationCancelledException extends F1Exception {

    public OperationCancelledException() {
        super();
    }

    /**
     * The name this exception reports, kept as a fixed string.
     */
    protected String getName() {
        return "OperationCancelledException";
    }
}
