/*
 * Extends SyncMLStatus with a nextAnchor string and includes it in hashCode and equals on top of
 * the inherited ones.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

public class SyncMLStatusAlert extends SyncMLStatus {
    private String nextAnchor;

    public String getNextAnchor() {
        return nextAnchor;
    }

    public void setNextAnchor(String nextAnchor) {
        this.nextAnchor = nextAnchor;
    }

    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((nextAnchor == null) ? 0 : nextAnchor.hashCode());
        return result;
    }

    /**
     * A null nextAnchor equals only another null one. An object of any other class, including a
     * further subclass, never compares equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final SyncMLStatusAlert other = (SyncMLStatusAlert) obj;
        if (nextAnchor == null) {
            if (other.nextAnchor != null)
                return false;
        } else if (!nextAnchor.equals(other.nextAnchor))
            return false;
        return true;
    }
}
