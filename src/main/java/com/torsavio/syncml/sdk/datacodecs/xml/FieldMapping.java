/*
 * Immutable triple that links a tag ID, which XmlCodec resolves through its elements map, to a
 * database field ID. It also holds the bit flags XmlCodec tests.
 */
package com.torsavio.syncml.sdk.datacodecs.xml;

public final class FieldMapping {
    private final int fieldId;
    private final int fieldDbId;
    private final int flags;

    public FieldMapping(int fieldId, int fieldDbId, int flags) {
        this.fieldId = fieldId;
        this.fieldDbId = fieldDbId;
        this.flags = flags;
    }

    public int getDbId() {
        return fieldDbId;
    }

    public int getFieldId() {
        return fieldId;
    }

    public int getFlags() {
        return flags;
    }
    
}
