package com.torsavio.android.sync.glue.dao;

/**
 * An account whose raw contacts are read or written. A null name and a null type stand for the
 * account-less local contacts.
 */
public class AccountToSync {

    private String fName;
    private String fType;
    /**
     * A preverified account is used as configured, without looking for it among the device
     * accounts.
     */
    private boolean fPreverified;
    /**
     * Raw contacts of this account flagged as deleted are removed before reading.
     */
    private boolean fClearDeletedContacts;

    public AccountToSync(String name, String type, boolean preverified, boolean clearDeletedContacts) {
        fName = name;
        fType = type;
        fPreverified = preverified;
        fClearDeletedContacts = clearDeletedContacts;
    }

    public String getName() {
        return fName;
    }

    public void setName(String name) {
        fName = name;
    }

    public String getType() {
        return fType;
    }

    public void setType(String type) {
        fType = type;
    }

    public boolean isPreverified() {
        return fPreverified;
    }

    public boolean isClearDeletedContacts() {
        return fClearDeletedContacts;
    }
}
