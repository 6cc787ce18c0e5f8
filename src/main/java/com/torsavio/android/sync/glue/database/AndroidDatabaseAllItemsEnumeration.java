/*
 * Enumerates every group item and then every regular item, reading one item ahead so that
 * hasMoreElements can be called any number of times before nextElement consumes it. Group items
 * come from the mobile group DAO with a "g" id prefix, regular ones from the main DAO; each
 * fetched item is attached to the database, has its checksum refreshed, notifies observers, gets
 * modification 1 and is cached.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.NoSuchElementException;

public class AndroidDatabaseAllItemsEnumeration implements DatabaseEnumeration {

	protected AndroidDatabase fDatabase;
	protected AndroidDatabaseItem fFetchedItem;
	protected boolean fHasMoreItems;
	/**
	 * Flips to false once the group DAO returns null and never back, so later calls go straight to
	 * the main DAO.
	 */
	private boolean isGroupItemExist = true; 

	public AndroidDatabaseAllItemsEnumeration(AndroidDatabase database) {
		fDatabase = database;
		fFetchedItem = null;
		fHasMoreItems = true;
	}

	@Override
	public boolean hasMoreElements() throws DatabaseException,
			OperationCancelledException {
		if (fHasMoreItems && (fFetchedItem == null)) {
			AndroidDatabaseItem dbItem;
			// group items come first and get a "g" id prefix
			if(isGroupItemExist){
				dbItem = fDatabase.getMobileGroupDAO().getNextDatabaseItem();
				if(null == dbItem){
					isGroupItemExist = false;
					dbItem = fDatabase.getDAO().getNextDatabaseItem();
				} else
					dbItem.setId("g"+dbItem.getId());
			}else {
				dbItem = fDatabase.getDAO().getNextDatabaseItem();
			}
			if (dbItem != null) {
				// The interrupt check runs only after an item was fetched, so an empty source ends
				// the enumeration without cancelling.
				if ((fDatabase.getInterruptRequestor() != null)
						&& fDatabase.getInterruptRequestor()
								.isInterruptRequested())
					throw new OperationCancelledException();
				dbItem.setDatabase(fDatabase);
				fDatabase.updateItemCrc(dbItem);
				fDatabase.notifyDatabaseObserver(1);
				dbItem.setModification(1);
				fDatabase.cacheDatabaseItem(dbItem);
				fFetchedItem = dbItem;
			} else
				fHasMoreItems = false;
		}
		return (fFetchedItem == null) ? false : true;
	}

	@Override
	public DatabaseItem nextElement() throws DatabaseException,
			OperationCancelledException {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		DatabaseItem dbItem = fFetchedItem;
		// Clearing the look-ahead makes the next hasMoreElements call fetch a new item instead of
		// returning this one again.
		fFetchedItem = null;
		return dbItem;
	}

}
