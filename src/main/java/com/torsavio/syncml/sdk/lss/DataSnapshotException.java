package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * <code>DataSnapshotException</code> is thrown when a data snapshot
 * operation fails.
 *
 */
public class DataSnapshotException extends F1Exception {

    public DataSnapshotException() {
    }

    /**
     * Constructor of <code>DataSnapshotException</code>
     *
     * @param message The exception message
     */
    public DataSnapshotException(String message) {
        super(message);
    }

    /**
     * Constructor of <code>DataSnapshotException</code> with nested
     * exception
     *
     * @param message The exception message
     * @param cause   nested exception
     */
    public DataSnapshotException(String message, Throwable cause) {
        // Keeps the cause; SimpleDataSnapshot wraps every SettingsStorageException this way.
        super(message, cause);
    }

    /**
     * Overrides the F1Exception getName hook to identify this exception type.
     */
    @Override
    protected String getName() {
        return "DataSnapshotException";
    }

}
