/*
 * Walks a database's records lazily, taking all records on a full sync and only the modified ones
 * otherwise. Incoming add, replace, create and delete calls go to that same record list. itemSent
 * appends each sent id to an in-memory byte buffer, and commitRecords later reads the ids back and
 * calls mark(false) on each record. The record list and the buffer are built on the first call to
 * hasMoreRecords, nextRecord or any edit method, so itemSent throws if it runs before any of
 * these.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class FlatDatabaseTraverser implements DatabaseTraverser {
	private final SyncDatabase db;
	private DatabaseItemList dbRecords;
	private DatabaseEnumeration dbRecordsEnum;
	private DatabaseItem lastItem;
	/**
	 * When true, the next nextRecord returns lastItem again instead of advancing the enumeration.
	 */
	private boolean rewinded;
	
	/**
	 * Holds the ids written back to back with writeUTF, and idStatusCacheCount tells commitRecords
	 * how many ids to read back.
	 */
	private ByteArrayOutputStream idStatusCache;
	private int idStatusCacheCount;

	public FlatDatabaseTraverser(SyncDatabase database) {
		db = database;
	}

	public boolean hasMoreRecords() throws DatabaseException, OperationCancelledException {
		ensureInitialized();
		// A pending rewind counts as a remaining record even after the enumeration is exhausted.
		return rewinded || dbRecordsEnum.hasMoreElements();
	}

	public DatabaseItem nextRecord() throws DatabaseException, OperationCancelledException {
		ensureInitialized();
		if (!rewinded) {
			lastItem = dbRecordsEnum.nextElement();
		} else {
			rewinded = false;
		}
		return lastItem;
	}
	
	/**
	 * Only one step back is kept, so a second call without a nextRecord in between throws.
	 */
	public void rewindToPreviousRecord() {
		if (rewinded) {
			throw new IllegalStateException("rewindToPreviousRecord is called twice");
		}
		rewinded = true;
	}
	
	/**
	 * Each part is built once and later calls leave it untouched, so the full-sync choice is fixed
	 * when the traverser is first used.
	 */
	private void ensureInitialized() throws DatabaseException {
		if (idStatusCache == null) {
			idStatusCache = new ByteArrayOutputStream();
			idStatusCacheCount = 0;
		}
		if (dbRecords == null) {
			// full sync walks all records, otherwise only the modified ones
			dbRecords = db.isFullSync() ? db.getDb().getRecords() : db.getDb().getModifiedRecords();
			dbRecordsEnum = dbRecords.items();
			rewinded = false;
		}
	}

	private DatabaseItemList getSafeRecordsList() throws DatabaseException {
		ensureInitialized();
		return dbRecords;
	}

	public DatabaseItem add(byte[] data, String type, String parentId) throws DatabaseException {
		return getSafeRecordsList().add(data, type, parentId);
	}

	public DatabaseItem replace(String id, byte[] data, boolean fieldLevel, String parentId) throws DatabaseException {
		return getSafeRecordsList().replace(id, data, fieldLevel);
	}

	public void delete(String id, String parentId) throws DatabaseException {
		getSafeRecordsList().delete(id);
	}

	public void commitRecords() {
		if (idStatusCache != null) {
			// Replays the ids in the order they were written. For example, after itemSent("a") and
			// itemSent("b") the count is 2, so mark(false) is called on record a and then on
			// record b.
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(idStatusCache.toByteArray()));
			for (int i = 0; i < idStatusCacheCount; i++) {
				try {
					getSafeRecordsList().get(din.readUTF()).mark(false);
				} catch (IOException e) {
					throw new RuntimeException("Failed to commit record: "+e.toString());
				} catch (DatabaseException e) {
				}
			}
		}
	}

	public void itemSent(String id) {
		if (idStatusCache == null) {
			throw new IllegalStateException("status hashtable is null");
		}
		
		try {
			// writeUTF writes a two-byte length before the bytes, so the ids can be read back one
			// by one without separators.
			new DataOutputStream(idStatusCache).writeUTF(id);
			idStatusCacheCount++;
		} catch (IOException e) {
			throw new RuntimeException("Failed to save status: "+e.toString());
		}
	}

	public DatabaseItem create(String target, byte[] data, String type, String parentId) throws DatabaseException {
		return getSafeRecordsList().create(target, data, type, parentId);
	}

	public void executeAddBatchRecords(Vector dbAddRecords) throws DatabaseException {
		getSafeRecordsList().add(dbAddRecords);
	}

	public void executeReplaceBatchRecords(Vector dbReplaceRecords) throws DatabaseException {
		getSafeRecordsList().replace(dbReplaceRecords);
	}

	public void executeDeleteBatchRecords(Vector dbDeleteRecords) throws DatabaseException {
		getSafeRecordsList().delete(dbDeleteRecords);
	}
}
