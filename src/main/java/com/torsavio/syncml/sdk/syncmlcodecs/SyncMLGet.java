/*
 * Models the SyncML Get command: name() gives "Get" and accept() passes this object to
 * visitor.processElement.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

public class SyncMLGet extends SyncMLCommand implements VisitableElement {

    public SyncMLGet() {
        super();
    }

    public String name() {
        return "Get";
    }

    public void accept(Visitor visitor) throws IOException {
        visitor.processElement(this);

    }
}
