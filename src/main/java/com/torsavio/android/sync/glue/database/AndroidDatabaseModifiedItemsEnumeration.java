/*
 * Enumerates only the items that differ from the data snapshot: group items first, then regular
 * items, then ids the snapshot holds beyond the database's crc cache. An item without a snapshot
 * entry gets modification 1, an item whose version differs from the stored high half has its
 * checksum recomputed and gets 2 only if that also differs, and snapshot-only ids come back as new
 * items with 4. Items left at 0 are still cached but skipped, and each hasMoreElements call loops
 * until one qualifying item is found.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;

import java.util.Enumeration;

public class AndroidDatabaseModifiedItemsEnumeration extends
		AndroidDatabaseAllItemsEnumeration {
	private boolean isGroupExists = true;
	/**
	 * Built once, on the first call that finds no remaining modified group or regular item, and
	 * drained by later calls.
	 */
	private Enumeration<String> fDeletedIdsEnum = null;
	public AndroidDatabaseModifiedItemsEnumeration(AndroidDatabase db) {
		super(db);
	}

	@Override
	public boolean hasMoreElements() throws DatabaseException,
			OperationCancelledException {
		if (fHasMoreItems && (fFetchedItem == null)) {
			AndroidDatabaseItem dbItem;
			// Each pass fetches one group item, adds the "g" prefix its snapshot id uses, and
			// breaks out as soon as one is modified; an exhausted group DAO ends this loop for
			// good.
			while(isGroupExists){
				dbItem = fDatabase.getMobileGroupDAO().getNextDatabaseItem();
				if(null == dbItem){
					isGroupExists = false;
					break;
				}
				dbItem.setId("g"+dbItem.getId());
				if ((fDatabase.getInterruptRequestor() != null)
						&& fDatabase.getInterruptRequestor()
								.isInterruptRequested())
					throw new OperationCancelledException();
				try {
					Long fullCrc = fDatabase.getDataSnapshot().getCrc(dbItem);
					if (fullCrc == null) {
						dbItem.setModification(1);
						fDatabase.updateItemCrc(dbItem);
					} else {
						// stored value holds the version in the high 32 bits
		                int oldVersion = (int)(fullCrc >> 32);
						// Checksums are recomputed only when versions differ: for a stored
						// 0x000000030000ABCD and item version 4 the checksum is recomputed, and if
						// it is still 0xABCD the item keeps modification 0 and updateSnapshot is
						// called instead of reporting it.
						if (oldVersion != dbItem.getVersion()) {
							int oldCrc = fullCrc.intValue();
							fDatabase.updateItemCrc(dbItem);
							if (dbItem.getCrc() != oldCrc) {
								dbItem.setModification(2);
							} else {
								fDatabase.updateSnapshot(dbItem);
							}
						} 
					}
				} catch (DataSnapshotException ex) {
					throw new DatabaseException("failed to check item modification",ex);
				}
				dbItem.setDatabase(fDatabase);
				fDatabase.notifyDatabaseObserver(1);
				fDatabase.cacheDatabaseItem(dbItem);
				if (dbItem.modification() != 0) {
					fFetchedItem = dbItem;
					break;
				}
			} 
			while(!isGroupExists){
				// Regular items arrive without fields; fillCurrentDatabaseItem loads them only
				// where a checksum must be computed, always before updateItemCrc.
				dbItem = fDatabase.getDAO().getNextDatabaseItemWithoutFields();
				if (dbItem == null) 
					break;
				if ((fDatabase.getInterruptRequestor() != null)
						&& fDatabase.getInterruptRequestor()
								.isInterruptRequested())
					throw new OperationCancelledException();
				try {
					Long fullCrc = fDatabase.getDataSnapshot().getCrc(dbItem);
					if (fullCrc == null) {
						dbItem.setModification(1);
						fDatabase.getDAO().fillCurrentDatabaseItem(dbItem);
						fDatabase.updateItemCrc(dbItem);
					} else {
		                int oldVersion = (int)(fullCrc >> 32);
						if (oldVersion != dbItem.getVersion()) {
							fDatabase.getDAO().fillCurrentDatabaseItem(dbItem);
							int oldCrc = fullCrc.intValue();
							fDatabase.updateItemCrc(dbItem);
							if (dbItem.getCrc() != oldCrc) {
								dbItem.setModification(2);
							} else {
								fDatabase.updateSnapshot(dbItem);
							}
						} 
					}
				} catch (DataSnapshotException ex) {
					throw new DatabaseException("failed to check item modification",ex);
				}
				dbItem.setDatabase(fDatabase);
				fDatabase.notifyDatabaseObserver(1);
				fDatabase.cacheDatabaseItem(dbItem);
				if (dbItem.modification() != 0) {
					fFetchedItem = dbItem;
					break;
				}
			}
			// items in the snapshot but no longer in the database are reported as deleted
			if (fFetchedItem == null) {
				if (fDeletedIdsEnum == null) {
					try {
						// Ids the snapshot holds beyond the elements of the crc cache are the ones
						// reported as deleted.
						fDeletedIdsEnum = fDatabase.getDataSnapshot().missing(
								fDatabase.getCrcCache().elements());
					} catch (DataSnapshotException ex) {
						throw new DatabaseException("failed to get missing items",ex);
					}
				}
				if (fDeletedIdsEnum.hasMoreElements()) {
					// A deleted item carries only its id, its database and modification 4, with no
					// fields, version or checksum.
					AndroidDatabaseItem dbItem1 = new AndroidDatabaseItem(fDatabase);
					dbItem1.setId(fDeletedIdsEnum.nextElement());
					dbItem1.setModification(4);
					fDatabase.cacheDatabaseItem(dbItem1);
					fFetchedItem = dbItem1;
				} 
			}
			if (fFetchedItem == null) {
				// Stays false afterwards, so later calls return false without touching the DAOs or
				// the snapshot.
				fHasMoreItems = false;
			}
		}
		return (fFetchedItem == null) ? false : true;
	}
	
}
