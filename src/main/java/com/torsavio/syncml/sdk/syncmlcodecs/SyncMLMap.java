/*
 * Models the SyncML Map command: name() gives "Map" and accept() passes this object to
 * visitor.processElement.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

public class SyncMLMap extends SyncMLCommand implements VisitableElement {

    public SyncMLMap() {
        super();
    }

    public String name() {
        return "Map";
    }

    public void accept(Visitor visitor) throws IOException {
        visitor.processElement(this);

    }
}
