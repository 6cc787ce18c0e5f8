package com.torsavio.syncml.sdk.transport;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * <code>TransportException</code> is thrown when a {@link Transport} fails to exchange a
 * message. The exception detail tells why, where known: {@link F1Exception#NO_NETWORK_COVERAGE}
 * (1) means there was no mobile network.
 */
public class TransportException extends F1Exception {

    public TransportException() {
        super();
    }

    /**
     * @param message The exception message
     */
    public TransportException(String message) {
        super(message);
    }

    /**
     * @param message The exception message
     * @param cause   nested exception
     */
    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message The exception message
     * @param cause   nested exception
     * @param detail  the exception detail, for example {@link F1Exception#NO_NETWORK_COVERAGE}
     */
    public TransportException(String message, Throwable cause, int detail) {
        super(message, cause, detail);
    }

    /**
     * Returns the name of the exception; subclasses that do not override it report this one.
     */
    protected String getName() {
        return "TransportException";
    }
}
