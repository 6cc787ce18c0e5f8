/*
 * Holds one immutable entry of a statically defined tag table, pairing a name and integer tag id
 * with sub-field ids, parameter names and an options value, all set once here and read back
 * through getters.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

/**
 * 
 * Entry type used when defining value object descriptors statically.
 */
final class StaticTagEntry {
    /**
     * The two arrays are kept as passed, so the caller and every getter caller share them, and no
     * argument is checked for null.
     */
    public StaticTagEntry(String name, int tagId, int[] subFields, String[] params, int options) {
        this.name = name;
        this.tagId = tagId;
        this.subFields = subFields;
        this.params = params;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public int getTagId() {
        return tagId;
    }

    public int getOptions() {
        return options;
    }

    public  String[] getParams() {
        return params;
    }

    
    public int[]  getSubFields() {
        return subFields;
    }

    private final String name;
    private final int tagId;
    private final int[] subFields;
    private final String[] params;
    private final int options;

}
