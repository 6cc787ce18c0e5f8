/*
 * Declares the client entry point that runs a sync and reports its progress.
 */
package com.torsavio.syncml.sdk.core;

public interface ClientCore {
	public SyncResult synchronize();
	
	public void setProgressListener(ProgressListener progressListener);
}
