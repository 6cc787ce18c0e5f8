/*
 * Models a SyncML Sync command whose children must be visitable, together with numberOfChanges,
 * availableSlots and a per-instance set of counters. addElement checks each child before passing
 * it to the inherited addElement, and accept() hands the whole command to the visitor.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

public class SyncMLSync extends SyncMLCommand implements VisitableElement {

    private int numberOfChanges;

    private int availableSlots;

    /**
     * Each Sync gets its own ItemStats, and getItemStats returns that same live object, so changes
     * made through its setters show on this Sync. It is left out of hashCode and equals.
     */
    private ItemStats stats = new ItemStats();

    /**
     * As an inner class, each instance belongs to an enclosing SyncMLSync. The counters start at 0
     * and the setters overwrite rather than add, so counting one more add needs setAdds(getAdds()
     * + 1).
     */
    public class ItemStats {
        private int adds = 0;

        private int deletes = 0;

        private int moves = 0;

        private int replaces = 0;

        public int getAdds() {
            return adds;
        }

        public int getDeletes() {
            return deletes;
        }

        public int getMoves() {
            return moves;
        }

        public int getReplaces() {
            return replaces;
        }

        public void setAdds(int adds) {
            this.adds = adds;
        }

        public void setDeletes(int deletes) {
            this.deletes = deletes;
        }

        public void setMoves(int moves) {
            this.moves = moves;
        }

        public void setReplaces(int replaces) {
            this.replaces = replaces;
        }
    }

    public SyncMLSync() {
        super();
    }

    public String name() {
        return "Sync";
    }

    public void accept(Visitor visitor) throws OperationCancelledException,
            IOException {

        visitor.processElement(this);
    }

    public int getNumberOfChanges() {
        return numberOfChanges;
    }

    public void setNumberOfChanges(int numberOfChanges) {
        this.numberOfChanges = numberOfChanges;
    }

    /**
     * Throws IllegalArgumentException for any command that does not implement VisitableElement, so
     * every child added here can later be given to a visitor. A null element is rejected too,
     * because null is an instance of no type.
     */
    public void addElement(SyncMLCommand element) {
        if (!(element instanceof VisitableElement)) {
            throw new IllegalArgumentException(
                    "element should implement VisitableElement interface");
        }
        super.addElement(element);
    }

    public int getAvailableSlots() {
        return availableSlots;
    }

    public void setAvailableSlots(int availableSlots) {
        this.availableSlots = availableSlots;
    }

    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + availableSlots;
        result = prime * result + numberOfChanges;
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final SyncMLSync other = (SyncMLSync) obj;
        if (availableSlots != other.availableSlots)
            return false;
        if (numberOfChanges != other.numberOfChanges)
            return false;
        return true;
    }

    public ItemStats getItemStats() {
        return stats;
    }
}
