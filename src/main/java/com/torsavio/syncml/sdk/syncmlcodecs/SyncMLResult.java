/*
 * Models a SyncML Results element: the state it inherits from SyncMLDevInfo plus two ints, msgRef
 * and cmdRef, which stay 0 until set. Its visitor entry point and its equality both build on that
 * inherited behaviour.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

public class SyncMLResult extends SyncMLDevInfo implements VisitableElement {

    private int msgRef;

    private int cmdRef;

    public int getMsgRef() {
        return msgRef;
    }

    public void setMsgRef(int msgRef) {
        this.msgRef = msgRef;
    }

    public int getCmdRef() {
        return cmdRef;
    }

    public void setCmdRef(int cmdRef) {
        this.cmdRef = cmdRef;
    }

    public String name() {
        return "Results";
    }

    public void accept(Visitor visitor) throws IOException {
        visitor.processElement(this);
    }

    /**
     * Extends the inherited hash with cmdRef and then msgRef, each step computing 31 * result +
     * value. equals compares the same two fields after super.equals and an exact class check,
     * which keeps the two methods consistent.
     */
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + cmdRef;
        result = prime * result + msgRef;
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final SyncMLResult other = (SyncMLResult) obj;
        if (cmdRef != other.cmdRef)
            return false;
        if (msgRef != other.msgRef)
            return false;
        return true;
    }
}
