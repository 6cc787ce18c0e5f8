/*
 * Holds one SyncML Item: its payload bytes, size, type, parent source and target, and the moreData
 * and fieldLevel flags. Its tag name defaults to "Item" and can be replaced through setName.
 * Equality and hashing cover the inherited SyncMLCommand state plus all eight of its own fields,
 * so two items match only when every field matches and both have exactly the same class.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.utils.ArrayTools;

public class SyncMLItem extends SyncMLCommand {
	private int size;

    private boolean moreData;

    private String type;

    private String parentSource;

    private String parentTarget;

    private boolean fieldLevel;

    /**
     * Unlike the sibling commands, whose name() returns a fixed literal, this name is mutable and
     * starts as "Item".
     */
    private String name = "Item";

    private byte[] binaryData;

    public SyncMLItem() {
        super();
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isMoreData() {
        return moreData;
    }

    public void setMoreData(boolean moreData) {
        this.moreData = moreData;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParentSource() {
        return parentSource;
    }

    public void setParentSource(String parentSource) {
        this.parentSource = parentSource;
    }

    public String getParentTarget() {
        return parentTarget;
    }

    public void setParentTarget(String parentTarget) {
        this.parentTarget = parentTarget;
    }

    public void setFieldLevel(boolean fieldLevel) {
        this.fieldLevel = fieldLevel;
    }

    public boolean isFieldLevel() {
        return fieldLevel;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Returns the binaryData.
     */
    public byte[] getBinaryData() {
        return binaryData;
    }

    /**
     * @param binaryData The binaryData to set.
     */
    public void setBinaryData(byte[] binaryData) {
        this.binaryData = binaryData;
    }

    /**
     * Folds super.hashCode() and then each field in turn as result = 31 * result + fieldHash, with
     * null fields counting as 0. For example, a running result of 2 and a size of 5 give 31 * 2 +
     * 5 = 67 at that step.
     */
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ArrayTools.hashCode(binaryData);
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (fieldLevel ? 1231 : 1237);
        result = prime * result + (moreData ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result
                + ((parentSource == null) ? 0 : parentSource.hashCode());
        result = prime * result
                + ((parentTarget == null) ? 0 : parentTarget.hashCode());
        result = prime * result + size;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /**
     * Checks super.equals first and then the exact runtime class, so a subclass instance never
     * equals a plain SyncMLItem. It then compares binaryData through ArrayTools and the remaining
     * fields one by one, treating two nulls as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final SyncMLItem other = (SyncMLItem) obj;
        if (!ArrayTools.equals(binaryData, other.binaryData))
            return false;
        if (fieldLevel != other.fieldLevel)
            return false;
        if (moreData != other.moreData)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (parentSource == null) {
            if (other.parentSource != null)
                return false;
        } else if (!parentSource.equals(other.parentSource))
            return false;
        if (parentTarget == null) {
            if (other.parentTarget != null)
                return false;
        } else if (!parentTarget.equals(other.parentTarget))
            return false;
        if (size != other.size)
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }
}
