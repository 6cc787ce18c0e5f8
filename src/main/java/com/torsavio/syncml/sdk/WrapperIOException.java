package com.torsavio.syncml.sdk;

import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;

/**
 * Carries a {@link TransportException} through stream methods that may only throw
 * <code>IOException</code>. {@link #getCause()} gives the wrapped exception back.
 */
public class WrapperIOException extends IOException {

    /**
     * @param cause the transport failure to carry
     */
    public WrapperIOException(TransportException cause) {
        super(cause);
    }
}
