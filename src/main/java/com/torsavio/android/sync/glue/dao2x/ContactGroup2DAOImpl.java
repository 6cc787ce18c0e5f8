/*
 * Keeps Android contact groups in step with sync items. It reads groups through a
 * ContactGroupsCursor and writes inserts, title updates and deletes to the Contacts provider as
 * batched ContentProviderOperations. start must run first to obtain the Android context, the
 * mapping processor and the cursor. open must run before add, because every insert carries the
 * write account that open picks. add, replace and delete share fBatchOperations and fValues: each
 * clears the list, queues one operation per item, applies a batch whenever the next item could
 * push it past MAX_QUERY_SIZE, and then writes ids back onto the items. Because that state is
 * shared, one instance handles one batch call at a time.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.ArrayList;
import java.util.Vector;

public class ContactGroup2DAOImpl implements AndroidDAO, BundleActivator
{
    /**
     * Ceiling on operations per applyBatch call; isMaxBatchSize compares the queued count plus the
     * next item's estimate against it.
     */
    private static final int MAX_QUERY_SIZE = 490;
    /**
     * Version given to each item as it is queued for insert.
     */
    private static final int INITIAL_GROUP_VERSION = 1;

    /**
     * Supplies the read accounts that the cursor filters on and the write accounts that open
     * chooses from.
     */
    private MappingProcessor2 fMappingProcessor;
    private ContentResolver fContentResolver;
    private Context fAndroidContext;
    private ContactGroupsCursor fGroupCursor;
    /**
     * Scratch values reused for every item; addToBatch and addToReplaceBatch clear it before
     * filling it.
     */
    private ContentValues fValues = new ContentValues();
    /**
     * Pending operations shared by add, replace and delete; each of them clears the list on entry,
     * after each applied batch and on exit.
     */
    private ArrayList<ContentProviderOperation> fBatchOperations = new ArrayList<ContentProviderOperation>();

    /**
     * Set by open; it is null until then, or when no configuration matches, and in either case
     * addToBatch throws.
     */
    private AccountToSync fWriteAccount;
    private boolean fExactMatch;

    @Override
    public void start(BundleContext context) throws Exception
    {
        fAndroidContext = (Context) context.getService(Context.class.getName());
        setContentResolver(fAndroidContext.getContentResolver());
        fMappingProcessor = (MappingProcessor2) context.getService(MappingProcessor2.class.getName());
        // Built only after both services are fetched, because its constructor reads the read
        // accounts from the mapping processor at once.
        fGroupCursor = new ContactGroupsCursor(fMappingProcessor, this);

    }

    @Override
    public void stop(BundleContext context) throws Exception
    {

    }

    @Override
    public void deleteNativeItem(String Groupid) throws DatabaseException
    {
        // Matches the given string exactly against the groups _id column, without stripping a
        // leading letter as addToDeleteBatch does.
        Uri.Builder dataBuilder = ContactsContract.Groups.CONTENT_URI.buildUpon();
        getContentResolver().delete(dataBuilder.build(), "_id=?", new String[] { Groupid });
    }

    @Override
    public DatabaseItem add(DatabaseItem dbItem) throws DatabaseException
    {
        // Not in use, see add( Vector dbItems ) below.
        return null;
    }

    @Override
    public void add(Vector<DatabaseItem> databaseItems) throws DatabaseException
    {
        // Drops any operations left from an earlier call so they are not applied with this set.
        fBatchOperations.clear();

        int index;
        ContentProviderResult[] results = null;
        Vector<String> GroupIds = new Vector<String>();
        int size = databaseItems.size();

        for (index = 0; index < size; index++)
        {
            // When the next item could overflow the batch, the queued operations are applied first
            // and their new ids collected, and then this item starts a fresh batch.
            if (isMaxBatchSize((databaseItems.get(index))))
            {
                try
                {
                    // The count passed here is used only in the debug line.
                    results = executeBatch(index - 1, results);
                    // Appends ids in result order, so GroupIds stays in the same order as
                    // databaseItems.
                    findGroupId(results, GroupIds);
                    fBatchOperations.clear();
                }
                catch (DatabaseException e)
                {
                    throw new DatabaseException("ContactGroup2DAOimpl:Unable to add item in Batch ", e);
                }
                // Ends without assigning any ids when the provider yields no results.
                if (results == null)
                {
                    return;
                }
                addToBatch(databaseItems.get(index));
            }
            else
            {
                //Fills Values with Title of the Group
                addToBatch(databaseItems.get(index));
            }
        }

        // Insert any remaining records into batch
        if (!fBatchOperations.isEmpty())
        {
            try
            {
                results = executeBatch(size, results);
                findGroupId(results, GroupIds);
                fBatchOperations.clear();
            }
            catch (DatabaseException e)
            {
                throw new DatabaseException("ContactGroup2DAOimpl to add item in Batch ", e);
            }
            if (results == null)
            {
                return;
            }
        }
        //Setting the Group Id's for each GroupItem
        AndroidDatabaseItem androidDbItem;
        // Each item queued exactly one insert, so the n-th collected id belongs to the n-th item.
        for (index = 0; index < size; index++)
        {
            androidDbItem = (AndroidDatabaseItem) databaseItems.get(index);
            // For example, a new row 17 gives the item the id g17.
            androidDbItem.setId("g" + GroupIds.get(index));
        }
        fBatchOperations.clear();
    }

    /**
     * Keeps only results whose uri path contains groups, for example a result uri ending in
     * /groups/17 yields 17. It appends these to the given vector, returns that same vector and
     * prints the time taken.
     */
    private Vector<String> findGroupId(ContentProviderResult[] results, Vector<String> GroupIds)
    {
        long start = System.currentTimeMillis();
        long GroupId;
        int size = results.length;
        //Find the GroupId of the Inserted Groups
        for (int i = 0; i < size; i++)
        {
            if (results[i].uri != null && results[i].uri.getPath().contains("groups"))
            {
                GroupId = ContentUris.parseId(results[i].uri);
                GroupIds.add(Long.toString(GroupId));
            }
        }
        System.out.println("Get GroupId()" + (System.currentTimeMillis() - start) + "ms");
        return GroupIds;
    }

    /**
     * Counts the next item as one operation plus one per field. For example, 488 queued operations
     * and an item with 2 fields give 491, which is over 490, so the batch is applied first. An
     * item with null fields counts as 1.
     */
    private boolean isMaxBatchSize(DatabaseItem databaseItem)
    {
        int nextGroupQueryCount = 1;

        if (databaseItem.getFields() != null)
        {
            nextGroupQueryCount += databaseItem.getFields().size();
        }
        return (fBatchOperations.size() + nextGroupQueryCount) > MAX_QUERY_SIZE;
    }

    @Override
    public void clear() throws DatabaseException
    {
        Uri.Builder GroupBuilder = ContactsContract.Groups.CONTENT_URI.buildUpon();
        //Delete all Groups of the accounts to sync
        fContentResolver.delete(GroupBuilder.build(), fGroupCursor.getAccountsWhereStatement(), null);
        // The cursor is dropped because the rows it pointed at are gone.
        fGroupCursor.invalidate();
    }

    @Override
    public void close()
    {
        // Closes the group cursor and discards any values left from the last item.
        fGroupCursor.invalidate();
        fValues.clear();
    }

    @Override
    public void fillCurrentDatabaseItem(AndroidDatabaseItem dbItem) throws DatabaseException
    {
        // This method is not used.

    }

    @Override
    public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException
    {
        // Returns null when the cursor was never initialised or has no rows left.
        return fGroupCursor.getNextDatabaseItem();
    }

    @Override
    public AndroidDatabaseItem getNextDatabaseItemWithoutFields() throws DatabaseException
    {
        return null;
    }

    @Override
    public int getTotalItems()
    {
        // The cursor has no resolver until one is handed to it, so it is given one before each
        // count or enumeration.
        fGroupCursor.setContentResolver(fContentResolver);
        return fGroupCursor.getTotalItems();
    }

    @Override
    public AccountToSync getWriteAccount()
    {
        return fWriteAccount;
    }

    @Override
    public void initNativeEnum(boolean modifiedRecords, boolean onlyCalculateContactsCount) throws DatabaseException
    {
        fGroupCursor.setContentResolver(fContentResolver);
        // A full enumeration, with onlyCalculateContactsCount false, also purges rows flagged
        // deleted for the accounts set to clear them.
        fGroupCursor.init(modifiedRecords, onlyCalculateContactsCount);
    }

    @Override
    public boolean isUsingUtcDates()
    {
        return false;
    }

    @Override
    public void open()
    {
        // Chooses the account whose name and type addToBatch writes into every insert.
        fWriteAccount = findCorrectAccount(fMappingProcessor.getWriteAccounts());
    }

    @Override
    public DatabaseItem replace(String groupId, DatabaseItem dbItem) throws DatabaseException
    {
        // Not in use, see replace( Vector dbItems ) below.
        return null;
    }

    protected ContentResolver getContentResolver()
    {
        return fContentResolver;
    }

    public void setContentResolver(ContentResolver contentResolver)
    {
        fContentResolver = contentResolver;
    }

    protected AccountToSync findCorrectAccount(AccountToSync[] writeAccounts)
    {
        // Returns the first configuration that is preverified or has neither name nor type.
        // Otherwise it returns the first one whose set name and type both equal a device account's,
        // after copying that device account's name and type onto it, as Contacts2DAOImpl does.
        // Returns null when nothing matches.
        Account[] accounts = AccountManager.get(fAndroidContext).getAccounts();

        // Find a device account matching the name and type of the AccountToSync configuration
        for (AccountToSync sync : writeAccounts)
        {

            if (sync.isPreverified() || (sync.getName() == null && sync.getType() == null))
            {
                return sync;
            }
            for (Account deviceAccount : accounts)
            {
                if ((sync.getName() == null || deviceAccount.name.equals(sync.getName()))
                        && (sync.getType() == null || deviceAccount.type.equals(sync.getType())))
                {
                    // Fills in whichever of name and type the configuration left null, so inserts
                    // carry both account columns.
                    sync.setName(deviceAccount.name);
                    sync.setType(deviceAccount.type);
                    return sync;
                }
            }
        }

        return null;
    }

    /**
     * Looks up one group's title by numeric id. It returns an empty string when the query gives no
     * cursor or no row, and Integer.valueOf throws NumberFormatException for an id with a letter
     * prefix such as g17.
     */
    private String getGroupNameById(String id)
    {
        Cursor groupsCursor;
        String groupName = "";

        groupsCursor = fContentResolver.query(ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI,
                Integer.valueOf(id).intValue()), new String[] { ContactsContract.Groups.TITLE }, null, null, null);

        if (groupsCursor != null)
        {
            try
            {
                if (groupsCursor.moveToFirst())
                {
                    groupName = groupsCursor.getString(0);
                }
            }
            finally
            {
                groupsCursor.close();
            }
        }
        return groupName;
    }

    /**
     * Applies every queued operation in one provider call and returns the results. The incoming
     * results argument is overwritten, and both checked provider exceptions are wrapped as
     * DatabaseException.
     */
    private ContentProviderResult[] executeBatch(int noOfGroups, ContentProviderResult[] results)
            throws DatabaseException
    {
        try
        {
            long start = System.currentTimeMillis();
            results = fContentResolver.applyBatch(ContactsContract.AUTHORITY, fBatchOperations);
            debug("ContentResolver.applyBatch() : query=" + fBatchOperations.size() + ",groups=" + noOfGroups
                    + ",time=" + (System.currentTimeMillis() - start) + " ms");
            return results;
        }
        catch (RemoteException e)
        {
            throw new DatabaseException("ContactGroup2DAOImpl:Unable to Execute Batch ", e);
        }
        catch (OperationApplicationException e)
        {
            throw new DatabaseException("ContactGroup2DAOImpl:Unable to Execute Batch ", e);
        }
    }

    public void debug(String message)
    {
        System.out.println("Groups Batch:- ContactGroup2DAOImpl:" + message);
    }

    private void addToBatch(DatabaseItem databaseItem) throws DatabaseException
    {
        long startTime = System.currentTimeMillis();
        String grpTitle;
        int fieldId;

        // Cleared first so that no column from the previous item carries over.
        fValues.clear();

        // Needs open to have found a write account.
        if (fWriteAccount == null)
        {
            throw new DatabaseException("Cannot add Groups. No correct accounts found");
        }

        fValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, fWriteAccount.getType());
        fValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, fWriteAccount.getName());
        // The source id is the current time in milliseconds written in base 36; for example, 1000
        // would give rs.
        fValues.put(ContactsContract.Groups.SOURCE_ID, Long.toString(System.currentTimeMillis(), 36));

        Vector<DatabaseField> serverFields = databaseItem.getFields();

        // Fields other than the title are ignored, so an item without a title field is inserted
        // with only its account and source id.
        for (DatabaseField databaseField : serverFields)
        {
            fieldId = databaseField.getId();

            //Only the Title field is mapped
            if (ContactGroupsCursor.ID_GROUP_TITLE == fieldId)
            {
                grpTitle = (String) databaseField.getValue();
                fValues.put(ContactsContract.Groups.TITLE, grpTitle);
                //Make Group as Visible
                fValues.put(ContactsContract.Groups.GROUP_VISIBLE, "1");
            }

        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Groups.CONTENT_URI);
        builder.withValues(fValues);
        fBatchOperations.add(builder.build());
        debug("addToBatch():FieldMapping: " + (System.currentTimeMillis() - startTime) + " ms");

        ((AndroidDatabaseItem) databaseItem).setVersion(INITIAL_GROUP_VERSION);

    }

    /**
     * Updates group titles in batches in the same way as add, but collects no ids. Afterwards each
     * item takes its target as its id, so g17 stays g17.
     */
    @Override
    public void replace(Vector<DatabaseItem> databaseItems) throws DatabaseException
    {
        int index;
        ContentProviderResult[] results = null;
        Vector<String> GroupIds = new Vector<String>();
        int size = databaseItems.size();
        fBatchOperations.clear();
        for (index = 0; index < size; index++)
        {
            if (isMaxBatchSize((databaseItems.get(index))))
            {
                try
                {
                    // The count is used only in the debug line.
                    results = executeBatch(index - 1, results);
                    fBatchOperations.clear();
                }
                catch (DatabaseException e)
                {
                    throw new DatabaseException("ContactGroup2DAOImpl:Unable to add item in Batch ", e);
                }
                if (results == null)
                {
                    return;
                }
                addToReplaceBatch(databaseItems.get(index));
            }
            else
            {
                /* Fills the Values with GroupId and Title of Group
                to be replace */
                addToReplaceBatch(databaseItems.get(index));
            }
        }
        if (!fBatchOperations.isEmpty())
        {
            try
            {
                results = executeBatch(size, results);
                fBatchOperations.clear();
            }
            catch (DatabaseException e)
            {
                throw new DatabaseException("ContactGroup2DAOImpl:Unable to replace item in Batch ", e);
            }
            if (results == null)
            {
                return;
            }
        }
        AndroidDatabaseItem androidDbItem;
        for (index = 0; index < size; index++)
        {
            androidDbItem = (AndroidDatabaseItem) databaseItems.get(index);
            // The target keeps its leading letter, matching the ids that add hands out.
            androidDbItem.setId(androidDbItem.getTarget());
        }
        fBatchOperations.clear();
    }

    private void addToReplaceBatch(DatabaseItem databaseItem) throws DatabaseException
    {
        int fieldId;
        String grpName;
        fValues.clear();
        String GroupId = databaseItem.getTarget();
        // Drops the leading letter of the target, so g17 becomes 17 for the _id selection.
        String group = GroupId.substring(1, GroupId.length());
        Vector<DatabaseField> serverFields = databaseItem.getFields();
        for (DatabaseField databaseField : serverFields)
        {
            fieldId = databaseField.getId();
            // Only the title is set, so other columns of the group are left as they are.
            if (ContactGroupsCursor.ID_GROUP_TITLE == fieldId)
            {
                grpName = (String) databaseField.getValue();
                fValues.put(ContactsContract.Groups.TITLE, grpName);
            }
        }
        // This resolves to the same groups table as Groups.CONTENT_URI, built here from the
        // authority uri.
        Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "groups");
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri)
                .withSelection(ContactsContract.Groups._ID + "=?", new String[] { group }).withValues(fValues);
        fBatchOperations.add(builder.build());
    }

    /**
     * Deletes groups in batches in the same way as add. Afterwards each item's id becomes its
     * index followed by 1, for example index 0 gives 01 and index 12 gives 121.
     */
    @Override
    public void delete(Vector<DatabaseItem> databaseItems) throws DatabaseException
    {
        fBatchOperations.clear();

        int size = databaseItems.size();
        int index;

        for (index = 0; index < size; index++)
        {
            if (isMaxBatchSize((databaseItems.get(index))))
            {
                //If More than Max limit Execute it and clear the Values
                ContentProviderResult[] results = null;
                try
                {
                    results = executeBatch(index - 1, results);
                    fBatchOperations.clear();
                }
                catch (DatabaseException e)
                {
                    throw new DatabaseException("ContactGroup2DAOImpl:Unable to delete item in Batch ", e);
                }
                if (results == null)
                {
                    return;
                }
                addToDeleteBatch(databaseItems.get(index));
            }

            else
            {
                AndroidDatabaseItem delItem = (AndroidDatabaseItem) databaseItems.get(index);
                //Fills the Values with GroupId
                addToDeleteBatch(delItem);
            }
        }

        //Execute the Left out ContentValues
        if (!fBatchOperations.isEmpty())
        {
            ContentProviderResult[] results = null;
            try
            {
                results = executeBatch(size, results);
                fBatchOperations.clear();
            }
            catch (DatabaseException e)
            {
                throw new DatabaseException("ContactGroup2DAOImpl:Unable to delete item in Batch ", e);
            }
            if (results == null)
            {
                return;
            }
        }
        AndroidDatabaseItem androidDbItem;
        for (index = 0; index < size; index++)
        {
            androidDbItem = (AndroidDatabaseItem) databaseItems.get(index);
            // For example, the third item, at index 2, gets the id 21.
            androidDbItem.setId(index + "1");
        }
        fBatchOperations.clear();
    }

    private void addToDeleteBatch(DatabaseItem databaseItem) throws DatabaseException
    {
        long startTime = System.currentTimeMillis();

        // Marked as a sync adapter call, so the provider removes the row instead of only setting
        // its deleted flag.
        Uri.Builder builder = ContactsContract.Groups.CONTENT_URI.buildUpon();
        String groupId = databaseItem.getTarget();
        // Strips the leading letter, so g17 becomes 17.
        String group = groupId.substring(1, groupId.length());
        ContentProviderOperation.Builder builderForBatch = ContentProviderOperation.newDelete(builder
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString()).build());

        builderForBatch.withSelection(ContactsContract.Groups._ID + " = ? ", new String[] { group });
        fBatchOperations.add(builderForBatch.build());
        debug("addToDeleteBatch():FieldMapping: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    @Override
    public int getMaxItemSize()
    {
        return 0;
    }

    /**
     * Advertises only the group title, capped at 32 characters, and builds a new vector on every
     * call.
     */
    @Override
    public Vector<DatabaseSupportedField> getSupportedFields()
    {
        final int MAX_GROUP_NAME_LEN = 32;
        DatabaseSupportedField dsf = new DatabaseSupportedField(ContactGroupsCursor.ID_GROUP_TITLE, MAX_GROUP_NAME_LEN,
                1, true);
        Vector<DatabaseSupportedField> mSupportedFields = new Vector<DatabaseSupportedField>();
        mSupportedFields.addElement(dsf);
        return mSupportedFields;

    }

}
