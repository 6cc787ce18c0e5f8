/*
 * Holds the fixed property values and option bits for the Versit codecs: status, activity and
 * sensitivity strings, plus behaviour flags.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

public final class VersitConstants {

    // Versit property value constants
    public static final String STATUS_COMPLETED = "COMPLETED";
    /**
     * The value contains a space, not a hyphen.
     */
    public static final String STATUS_NEEDS_ACTION = "NEEDS ACTION";

    public static final String ACTIVITY_MESSAGE = "MESSAGE";
    public static final String ACTIVITY_CALL = "CALL";
    public static final String ACTIVITY_EVENT = "EVENT";
    public static final String ACTIVITY_APPOINTMENT = "APPOINTMENT";
    public static final String ACTIVITY_ANNIVERSARY = "ANNIVERSARY";
    public static final String ACTIVITY_TODO = "TODO";

    public static final String SENSITIVITY_PUBLIC = "PUBLIC";
    public static final String SENSITIVITY_PRIVATE = "PRIVATE";
    public static final String SENSITIVITY_CONFIDENTIAL = "CONFIDENTIAL";

    // behavior flags
    public static final int OPTION_2ND_MULTIPLE_AS_XREF2 = 0x0001;
    /**
     * Each option uses its own bit, so options can be combined with bitwise OR and tested with
     * AND.
     */
    public static final int OPTION_DECODE_DATE_UTC = 0x0002;
}
