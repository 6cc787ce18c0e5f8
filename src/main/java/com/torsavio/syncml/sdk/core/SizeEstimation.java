package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;

/**
 * Estimates the encoded size, in bytes, of SyncML elements, so a message can be kept under the
 * server's maximum message size.
 */
public interface SizeEstimation {

    public int estimate(SyncMLDocument document) throws OperationCancelledException;

    public int estimate(SyncMLItem item);

    public int estimate(SyncMLModificationCommand mod);

    public int estimate(SyncMLSync sync);

    public int estimate(SyncMLStatus status);

    public int estimate(SyncMLMap map);

    public int estimate(SyncMLMapItem item);
}
