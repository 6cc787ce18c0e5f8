/*
 * Declares the contract for reading and writing items in a native Android store on behalf of the
 * SyncML layer. Items come back one at a time after `initNativeEnum`, whose two flags select the
 * set walked, either with fields or without them. Writes come in single-item and `Vector` batch
 * forms. The string constants are property keys for configuring an implementation.
 */
package com.torsavio.android.sync.glue.dao;

import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.Vector;

public interface AndroidDAO {

    /**
     * A plain literal key, unlike the two pid keys below, so it does not change if the interface
     * is moved.
     */
    public static final String PAGE_SIZE = "pageSize";
    /**
     * Built from the interface's fully qualified name, so this is
     * "com.torsavio.android.sync.glue.dao.AndroidDAO/pid"; renaming or moving the interface
     * changes the key.
     */
    public static final String ANDROID_CONTACTS_DAO_PID = AndroidDAO.class.getName() + "/pid";

    /**
     * Resolves to "com.torsavio.android.sync.glue.dao.AndroidDAO/grouppid", differing from the
     * contacts pid key only by its suffix.
     */
    public static final String ANDROID_GROUPCONTACTS_DAO_PID = AndroidDAO.class.getName() + "/grouppid";

    public void initNativeEnum(boolean getAll, boolean deleted) throws DatabaseException;

    public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException;

    public AndroidDatabaseItem getNextDatabaseItemWithoutFields() throws DatabaseException;

    /**
     * Only the single-item form returns a `DatabaseItem`; the batch overload returns nothing.
     */
    public DatabaseItem add(DatabaseItem item) throws DatabaseException;

    public void add(Vector<DatabaseItem> items) throws DatabaseException;

    public void delete(Vector<DatabaseItem> items) throws DatabaseException;

    public void deleteNativeItem(String nativeId) throws DatabaseException;

    /**
     * The target is named by `nativeId` apart from the new item, and a `DatabaseItem` is returned
     * as with single add.
     */
    public DatabaseItem replace(String nativeId, DatabaseItem item) throws DatabaseException;

    public void replace(Vector<DatabaseItem> items) throws DatabaseException;

    public void open();

    public void close();

    public void clear() throws DatabaseException;

    public int getTotalItems();

    /**
     * Returns a single account, while `AndroidDBMapping` offers an array of write accounts.
     */
    public AccountToSync getWriteAccount();

    public int getMaxItemSize();

    public boolean isUsingUtcDates();

    public Vector<DatabaseSupportedField> getSupportedFields();

    public void fillCurrentDatabaseItem(AndroidDatabaseItem databaseItem) throws DatabaseException;
}
