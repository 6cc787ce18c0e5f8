package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;

public class SynchronizationException extends F1Exception {
    
    /**
     * -1 means no reason was given. Only the (String, int) constructor sets a reason.
     */
    private int reason = -1;

    public SynchronizationException() {
        super();
    }

    public SynchronizationException(String message, Throwable t) {
        super(message, t);
    }
    
    public SynchronizationException(String message, int reason) {
        super(message);

        this.reason = reason;
    }
    
    /**
     * Gets the reason code given for this exception.
     * 
     * @return the reason code, or {@code -1} if none was given
     */
    public int getReason() {
        return reason;
    }
    
    /**
     * The name this exception reports, kept as a fixed string.
     */
    protected String getName() {
        return "SynchronizationException";
    }

}
