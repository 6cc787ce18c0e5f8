/*
 * Bit flags describing a field's kind and features; TEXT_FIELD is 0, meaning no bit is set.
 */
package com.torsavio.syncml.sdk.database;

public final class DatabaseFieldFlags {

    public static final int TEXT_FIELD = 0;

    public static final int COLLECTION_FIELD = 1;

    public static final int DATE_FIELD = 2;

    public static final int DATETIME_FIELD = 4;

    public static final int RECURRENCE_FIELD = 8;
    
    public static final int NUMERIC_FIELD = 16;
    
    public static final int CAN_REPEAT = 32;

    public static final int BINARY_FIELD = 64;
    
    public static final int XVAL = 128;
    
    public static final int XREF2_SUPPORT = 256;
    
    /**
     * Equals CAN_REPEAT | XREF2_SUPPORT, that is 32 + 256.
     */
    public static final int CAN_REPEAT_XREF2_SUPPORT = 288;

    public static final int BOOLEAN_FIELD = 2048;

}
