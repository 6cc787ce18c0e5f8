package com.torsavio.android.sync.glue.utils;

/**
 * Callback the stream wrappers ask when a read or write fails, to tell a broken connection from a
 * missing mobile network.
 */
public interface IOStreamCallbackInterface {

	/**
	 * Returns true when the mobile data connection is up. On false the wrappers report the failure
	 * as a TransportException with detail 1 (no mobile network).
	 */
	public boolean checkMobileNetwork();
}
