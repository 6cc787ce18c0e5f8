/*
 * Holds the description of one supported data field as plain properties: a name, parameter and
 * value vectors, size and occurrence limits, sub-field text, occurrence entries and a truncation
 * flag. Nothing is validated. Unset ints read as 0, the flag as false and references as null.
 * Vectors and arrays are stored and returned as the same objects the caller passed.
 */
package com.torsavio.syncml.sdk.core;

import java.util.Vector;

public class SupportedField {
    private String name;
    private Vector params;
    private Vector values;
    private int maxSize;
    private String subFields;
    private int maxOccurs;
    private Vector propsOccurs;
    private boolean mayTruncate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vector getParams() {
        return params;
    }

    public void setParams(Vector params) {
        this.params = params;
    }

    public Vector getValues() {
        return values;
    }

    public void setValues(Vector values) {
        this.values = values;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public String getSubFields() {
        return subFields;
    }

    public void setSubFields(String subFields) {
        this.subFields = subFields;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public Vector getPropsOccurs() {
        return propsOccurs;
    }

    public void setPropsOccurs(Vector propsOccurs) {
        this.propsOccurs = propsOccurs;
    }

    public boolean mayTruncate() {
        return mayTruncate;
    }

    public void setMayTruncate(boolean truncate) {
        this.mayTruncate = truncate;
    }

    /**
     * Pairs an array of parameter strings with an occurrence count. The array is kept by
     * reference, so changes the caller makes to it later show through getParams.
     */
    public static class FieldOccurrences {
        private final String params[];
        private final int occurs;

        public FieldOccurrences(String[] params, int occurs) {
            this.params = params;
            this.occurs = occurs;

        }

        public final int getOccurs() {
            return occurs;
        }

        public final String[] getParams() {
            return params;
        }

    }
}
