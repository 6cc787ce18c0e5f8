/*
 * Binds one configured sync dataclass to its Database and routes record reads, writes, batches and
 * commits through a DatabaseTraverser. The constructor opens the database named by the dataclass
 * source, reads both anchors once and installs a flat traverser. The sync mode decides whether
 * records are sent at all, whether the run counts as full and how the database is reset. When the
 * database supports hierarchy, a parent map translates source parent ids into local target ids for
 * items that arrive later.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;

import java.util.Hashtable;
import java.util.Vector;

class SyncDatabase extends SyncSettings.SyncDataclass {
    private final Database db;
    /**
     * Both anchors are read once when the object is built and never refreshed. updateAnchor writes
     * back the next anchor captured here.
     */
    private final String anchor;
    private final String nextAnchor;

    /**
     * Starts equal to the dataclass sync mode but changes only through setSyncMLSyncMode. It can
     * therefore differ from syncMode, which setSyncMode updates.
     */
    private int syncMLsyncMode;
    private DatabaseTraverser traverser;

    /**
     * Null when the database lacks hierarchy support. The parent-map methods then do nothing, and
     * lookupParent relies only on the item's parent target.
     */
    private Hashtable parentMap;

    public SyncDatabase(SyncSettings.SyncDataclass dc, DatabaseFactory databaseFactory) throws ConfigurationException, DatabaseException {
        super(dc.getSyncMode(), dc.getSource(), dc.getTarget());
        this.db = databaseFactory.getDatabase(getSource());
        this.anchor = db.getAnchor();
        this.nextAnchor = db.getNextAnchor();

        this.syncMode = dc.getSyncMode();
        this.syncMLsyncMode = syncMode;

        traverser = new FlatDatabaseTraverser(this);

        if (db.supportsHierarchy()) {
            parentMap = new Hashtable();
        }
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public int getSyncMLSyncMode() {
        return syncMLsyncMode;
    }

    public void setSyncMLSyncMode(int syncMLSyncMode) {
        this.syncMLsyncMode = syncMLSyncMode;
    }

    public String getAnchor() {
        return anchor;
    }

    public String getNextAnchor() {
        return nextAnchor;
    }

    public void close() throws DatabaseException {
        db.close();
    }

    public void resetTimeout(int seconds) {
        db.setOperationsTimeout(seconds);
    }

    public boolean hasMoreRecords() throws DatabaseException, OperationCancelledException {
        // Modes 205 and 204 report no records without consulting the traverser.
        if (syncMode == 205 ||
            syncMode == 204) {
            return false;
        }
        return traverser.hasMoreRecords();
    }

    boolean isFullSync() {
        // Modes 201, 205 and 203 count as full. Every other value, including 204, does not.
        return syncMode == 201 || syncMode == 205 || syncMode == 203;
    }

    public DatabaseItem nextRecord() throws DatabaseException, OperationCancelledException {
        return traverser.nextRecord();
    }

    public void rewindToPreviousRecord() {
        traverser.rewindToPreviousRecord();
    }

    public void updateAnchor() throws DatabaseException {
        db.setAnchor(nextAnchor);
    }

    public void processStatus(SyncMLStatus status) {
        // A status with null or empty data is ignored. Otherwise the data must be numeric, or
        // Integer.parseInt throws NumberFormatException.
        if (status.getData() == null || status.getData().length() == 0) {
            return;
        }

        int code = Integer.parseInt(status.getData());
        // Only codes 200, 201 and 211 mark an item as sent, and the traverser is given the status
        // source reference.
        if (code == 200 || code == 201 || code == 211) {
            traverser.itemSent(status.getSourceRef());
        }
    }

    public String replaceRecord(String remoteId, byte[] data, String type, boolean isFieldLevel, String parentId) throws DatabaseException {
        String result;
        try {
            // When the item is not found, a plain replace adds the data as a new record instead. A
            // field-level replace rethrows the exception.
            result = traverser.replace(remoteId, data, isFieldLevel, parentId).getId();
        }
        catch (ItemNotFoundException e) {
            if (isFieldLevel) {
                throw e;
            }
            result = addRecord(data, type, parentId);
        }
        return result;
    }

    public String addRecord(byte[] data, String type, String parentId) throws DatabaseException {
        return traverser.add(data, type, parentId).getId();
    }

    public DatabaseItem createAddRecord(String remoteId, byte[] data, String type, String parentId) throws DatabaseException {
        return traverser.create(remoteId, data, type, parentId);
    }

    public void executeAddItemsBatch(Vector databaseItems) throws DatabaseException {
        traverser.executeAddBatchRecords(databaseItems);
    }

    public void executeReplaceItemsBatch(Vector databaseItems) throws DatabaseException {
        traverser.executeReplaceBatchRecords(databaseItems);
    }

    public void executeDeleteItemsBatch(Vector databaseItems) throws DatabaseException {
        traverser.executeDeleteBatchRecords(databaseItems);
    }

    public void deleteRecord(String cid, String parentId) throws DatabaseException {
        traverser.delete(cid, parentId);
    }

    public void commitRecords(boolean bOptimization) {
        // False commits through the traverser. True asks the database directly to commit client
        // records, bypassing the traverser.
        if (!bOptimization) {
            traverser.commitRecords();
        } else {
            db.commitClientRecords();
        }
    }

    public void resetDatabase() throws DatabaseException {
        // Mode 205 clears the database, and any other mode calls reset. This reads the current
        // syncMode, so a value set with setSyncMode applies here.
        if (getSyncMode() == 205) {
            db.clear();
        } else {
            db.reset();
        }
    }

    public boolean supportsFieldLevel() {
        return db.supportsFieldLevel();
    }

    public Vector getContentTypes() {
        return db.getContentTypes();
    }

    public int getMaxItemSize() {
        return db.getMaxItemSize();
    }

    public Vector getSupportedFields(ContentType type) throws DatabaseException {
        return db.getSupportedFields(type);
    }

    public boolean supportsHierarchy() {
        return db.supportsHierarchy();
    }

    public void addParentMap(String sourceParentId, String targetId) {
        // A later mapping for the same source parent id replaces the earlier one.
        if (parentMap != null) {
            parentMap.put(sourceParentId, targetId);
        }
    }

    public void resetParentMap() {
        if (parentMap != null) {
            parentMap.clear();
        }
    }

    /**
     * An explicit parent target wins. Otherwise the parent source is looked up in parentMap. The
     * result is null when neither yields an id, including when the source id is unmapped.
     */
    public String lookupParent(SyncMLItem add) {
        String result = null;
        if (add.getParentTarget() != null) {
            result = add.getParentTarget();
        } else if (parentMap != null && add.getParentSource() != null) {
            result = (String) parentMap.get(add.getParentSource());
        }
        return result;
    }

    Database getDb() {
        return db;
    }
}
