/*
 * Polled by NetworkConnection after each 250 ms wait; returning true cancels the pending request.
 */
package com.torsavio.syncml.sdk.am;

public interface InterruptRequestor {
    boolean isInterruptRequested();
}
