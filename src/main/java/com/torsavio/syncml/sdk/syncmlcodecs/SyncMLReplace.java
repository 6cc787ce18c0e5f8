/*
 * Models the SyncML Replace command on SyncMLModificationCommand; accept() hands it to the visitor
 * and lets IOException or OperationCancelledException propagate.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

public class SyncMLReplace extends SyncMLModificationCommand implements
        VisitableElement {

    public String name() {
        return "Replace";
    }

    public void accept(Visitor visitor) throws IOException,
            OperationCancelledException {
        visitor.processElement(this);
    }
}
