package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

/**
 * SyncML protocol visitable element.
 */
public interface VisitableElement {
    /**
     * Double dispatch.
     *
     * @param visitor object capable of processing this element.
     * @throws IOException when serialization failure occurs.
     */
    void accept(Visitor visitor) throws IOException, OperationCancelledException;
}
