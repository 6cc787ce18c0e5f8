/*
 * Models the SyncML Move command on SyncMLModificationCommand; SyncMLElements registers its tag
 * only for version 2 or more.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

public class SyncMLMove extends SyncMLModificationCommand implements
        VisitableElement {

    public String name() {
        return "Move";
    }

    public void accept(Visitor visitor) throws IOException,
            OperationCancelledException {
        visitor.processElement(this);
    }
}
