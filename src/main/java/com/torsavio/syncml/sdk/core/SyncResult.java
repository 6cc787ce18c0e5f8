/*
 * Records the outcome of a synchronization as an integer code plus the exception behind a failure,
 * along with a match count and a URL. Each fail overload maps one exception type to a code and
 * routes through fail(int, F1Exception). The most recent failure therefore replaces any earlier
 * code and exception. A new result starts as SYNC_SUCCESS, and succeeded tests only for that code.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecException;
import com.torsavio.syncml.sdk.transport.TransportException;

public class SyncResult {
    public static final int SYNC_SUCCESS = 0;
    public static final int SYNC_FAILURE = -1;
    public static final int SYNC_CANCELLED = 1;
    public static final int SYNC_INVALID_LOGIN = 2;
    public static final int SYNC_COMMUNICATION_ERROR = 3;
    public static final int SYNC_PROTOCOL_ERROR = 4;
    public static final int SYNC_INVALID_CONFIGURATION = 5;
    public static final int SYNC_UNKNOWN_RESPONSE = 6;
    public static final int SYNC_DATABASE_ERROR = 7;
    public static final int SYNC_SERVER_BUSY = 8;
    public static final int SYNC_SECURITY_EXCEPTION = 9;
    public static final int SYNC_ITEM_EXISTS = 11;
    public static final int SYNC_TARGET_GONE = 10;
    public static final int SYNC_PAYMENT_REQUIRED = 12;
    public static final int SYNC_PERMISSION_DENIED = 13;
    public static final int SYNC_UNHANDLED_EXCEPTION = 14;
    public static final int SYNC_SERVER_FAILURE = 15;
    public static final int SYNC_SERVER_SYNC_FAILURE = 16;
    public static final int SYNC_UNAUTHORIZED = 17;
    public static final int SYNC_FORBIDDEN = 18;
    public static final int SYNC_SERVICE_UNAVAILABLE = 19;
    public static final int SYNC_URL_CHANGED = 20;

    private int code;
    private int totalMatches;
    private F1Exception exception;
    private String url;


    public SyncResult() {
        code = SYNC_SUCCESS;
    }


    /**
     * Copies only the code and the exception. In the copy, totalMatches starts at 0 and url at
     * null.
     */
    public SyncResult(SyncResult current) {
        code = current.code;
        exception = current.exception;
    }

    public int getCode() {
        return code;
    }


    public void fail(SynchronizationException e) {
        // The exception carries its own result code, so no fixed code is chosen here.
        fail(e.getReason(), e);
    }


    public void fail(TransportException e) {
        fail(SYNC_COMMUNICATION_ERROR, e);
    }


    public void fail(ConfigurationException e) {
        fail(SYNC_INVALID_CONFIGURATION, e);
    }


    public void fail(ProtocolCodecException e) {
        fail(SYNC_PROTOCOL_ERROR, e);
    }


    public void fail(OperationCancelledException e) {
        fail(SYNC_CANCELLED, e);
    }


    public void fail(DatabaseException e) {
        fail(SYNC_DATABASE_ERROR, e);
    }


    public void fail(SecurityException e) {
        // The SecurityException is wrapped in a SynchronizationException so that it fits the
        // F1Exception field.
        fail(SYNC_SECURITY_EXCEPTION, new SynchronizationException("security", e));
    }

    public void fail(int failCode, F1Exception e) {
        // Nothing checks the earlier state. A failure recorded after another replaces it, and
        // passing SYNC_SUCCESS here makes succeeded return true.
        code = failCode;
        exception = e;
    }


    public F1Exception getException() {
        return exception;
    }

    public boolean succeeded() {
        // Only code 0 counts as success, so the positive SYNC_CANCELLED is treated as a failure
        // too.
        return getCode() == SYNC_SUCCESS;
    }

    public int getTotalMatches() {
        return totalMatches;
    }

    public void setTotalMatches(int totalMatches) {
        this.totalMatches = totalMatches;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void fail(HttpException e) {
        // Statuses 403 and 503 have their own result codes. Any other HTTP status is recorded as a
        // communication error.
        if (e.getStatusCode() == 403) {
            fail(SYNC_FORBIDDEN, e);
        }
        else if (e.getStatusCode() == 503) {
            fail(SYNC_SERVICE_UNAVAILABLE, e);
        }
        else {
            fail(SYNC_COMMUNICATION_ERROR, e);
        }
    }
}
