package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * This class lists SyncML sync Alert Modes.
 */

public final class SyncModes
{
	/**
	 * Sync Alert Code: Two-way sync by client
	 */
	public static final int SML_ALERT_TWOWAY_BY_CL = 200;

    /**
     * Alias of SML_ALERT_TWOWAY_BY_CL. Both are 200, so a switch cannot list the two as separate
     * cases.
     */
    public static final int FASTSYNC = 200;

	/**
	 * Sync Alert Code: Slow sync by client
	 */
	public static final int SML_ALERT_SLOWSYNC_BY_CL = 201;

    /**
     * Alias of SML_ALERT_SLOWSYNC_BY_CL, value 201. The other short names below pair with the code
     * just above them in the same way.
     */
    public static final int FULLSYNC = 201;

	/**
	 * Sync Alert Code: One-way sync from client
	 */
	public static final int SML_ALERT_ONEWAY_FROMCLN_BY_CL = 202;

    public static final int ONEWAY_FROM_CLIENT = 202;

	/**
	 * Sync Alert Code: Refresh sync from client
	 */
	public static final int SML_ALERT_REFRESH_FROMCLN_BY_CL = 203;

    public static final int REFRESH_FROM_CLIENT = 203;

	/**
	 * Sync Alert Code: One-way sync from server
	 */
	public static final int SML_ALERT_ONEWAY_FROMSRV_BY_CL = 204;

    public static final int ONEWAY_FROM_SERVER = 204;

	/**
	 * Sync Alert Code: Refresh sync from server
	 */
	public static final int SML_ALERT_REFRESH_FROMSRV_BY_CL = 205;

    public static final int REFRESH_FROM_SERVER = 205;

    /**
	 * Sync Alert Code: Suspend sync
	 */
	public static final int SML_ALERT_SYNC_SUSPEND = 224;

	/**
	 * Sync Alert Code: Resume sync
	 */
	public static final int SML_ALERT_SYNC_RESUME = 225;

	/**
	 * Sync Alert Code: Remote search
	 */
	public static final int SML_ALERT_REMOTE_SEARCH = 260;
}
