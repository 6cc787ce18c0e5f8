/*
 * Immutable record of one country's name, long code, dialing code and SMS prefix, fixed at
 * construction and exposed only through getters.
 */
package com.torsavio.syncml.sdk.am;

public final class CountryInfo {
    private final String name;
    private final String longCode;
    private final String dialingCode;
    private final String smsPrefix;

    /**
     * Values are stored as given, with no check for null or format.
     */
    public CountryInfo(String name, String longCode, String dialingCode,
            String smsPrefix) {

        this.name = name;
        this.longCode = longCode;
        this.dialingCode = dialingCode;
        this.smsPrefix = smsPrefix;
    }

    public String getName() {
        return name;
    }

    public String getLongCode() {
        return longCode;
    }

    public String getDialingCode() {
        return dialingCode;
    }

    public String getSmsPrefix() {
        return smsPrefix;
    }
}
