package com.torsavio.syncml.sdk.am;

/**
 * One billing option of an account management answer, as a key and its value.
 */
public final class BillingOption {
    private final String key;
    private final String value;

    public BillingOption(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
