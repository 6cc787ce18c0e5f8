/*
 * Constants for sync broadcasts: two Intent action strings, one extra key and three int values for
 * that extra, with no behaviour of their own.
 */
package com.torsavio.android.sync.notifications;

/**
 * Constants used to send sync broadcasts.
 */
public interface Notifications {
    /* BroadcastIntent actions */
    public static final String ACTION_SYNC_PENDING = "com.torsavio.android.sync.notifications.ACTION_SYNC_PENDING";
    public static final String ACTION_RETRY_PENDING = "com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING";

    /* BroadcastIntent extras */
    public static final String EXTRA_SYNC_TYPE = "com.torsavio.android.sync.extra.SYNC_TYPE";

    /* Values of EXTRA_SYNC_TYPE */
    public static final int EXTRA_SYNC_TYPE_SCHEDULED = 2;
    /**
     * With the value 2 above, these are the values defined for EXTRA_SYNC_TYPE; none is defined
     * here for 0 or 1.
     */
    public static final int EXTRA_SYNC_TYPE_SAS = 3;
    public static final int EXTRA_SYNC_TYPE_SCHEDULED_FORCED = 4;
}
