package com.torsavio.syncml.sdk.transport;

/**
 * Thrown when the server does not answer in time.
 */
public class ConnectionTimeoutException extends TransportException {

    public ConnectionTimeoutException() {
        super();
    }

    protected String getName() {
        return "ConnectionTimeoutException";
    }
}
