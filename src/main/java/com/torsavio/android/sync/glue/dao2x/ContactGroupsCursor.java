/*
 * Reads the device's contact groups for the configured read accounts and turns each row into an
 * AndroidDatabaseItem. The constructor builds two SQL selections once: one that limits every query
 * to those accounts, and one that finds rows flagged deleted for accounts set to clear deleted
 * contacts. A resolver must be set before init or getTotalItems. init closes any open cursor, can
 * purge flagged rows, and opens a new cursor that getNextDatabaseItem walks row by row.
 * ContactGroup2DAOImpl drives it and reuses the account selection in its clear.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ContactGroupsCursor
{
    /**
     * Field id under which the group title travels in each item's fields.
     */
    public static final int ID_GROUP_TITLE = 503;

    /**
     * Position of title in the projection that createGroupCursor builds as _id, version, title.
     */
    private int GROUP_TITLE_INDEX_IN_CURSOR = 2;

    private MappingProcessor2 fMappingProcessor;
    private Cursor fGroupCursor;
    /**
     * The account selection plus a non-null _id check, used by every query and by the DAO's clear.
     */
    private String fGroupsWhereStatement;
    /**
     * Stays null unless some read account clears deleted contacts, and only then can init purge
     * flagged rows.
     */
    private String fGroupWhereStatementPlusDeleted;
    private ContentResolver fContentResolver;

    /**
     * Reset to -1 by invalidate and advanced once for each row read.
     */
    private int fCurrentIndex;

    /**
     * Row count of the cursor opened by the last init.
     */
    private int fGroupCount;

    private ContactGroup2DAOImpl fGroupdao;

    public ContactGroupsCursor(MappingProcessor2 mappingProcessor, ContactGroup2DAOImpl dao)
    {
        fMappingProcessor = mappingProcessor;

        fGroupdao = dao;

        StringBuilder selection = new StringBuilder(128);
        StringBuilder selectionForDelete = new StringBuilder(64);

        AccountToSync[] readAccounts = mappingProcessor.getReadAccounts();
        boolean hasAccountsToClearDeletedGroups = false;

        // With no read accounts, both selections stay empty, so queries only require a non-null
        // _id.
        if (readAccounts != null && readAccounts.length > 0)
        {
            selection.append('(');
            selectionForDelete.append('(');

            for (int i = 0; i < readAccounts.length; i++)
            {
                // Account clauses are joined with or. For example, an account with name n and type
                // t plus one with only type x give ((account_type='t' and account_name='n') or
                // account_type='x').
                if (i > 0)
                {
                    selection.append(" or ");
                }
                appendAccountToSelection(readAccounts[i], selection);

                // Only accounts that clear deleted contacts go into the delete selection, which
                // keeps its own separator flag.
                if (readAccounts[i].isClearDeletedContacts())
                {
                    if (hasAccountsToClearDeletedGroups)
                    {
                        selectionForDelete.append(" or ");
                    }

                    hasAccountsToClearDeletedGroups = true;
                    appendAccountToSelection(readAccounts[i], selectionForDelete);
                }
            }
            selection.append(')');
            selectionForDelete.append(')');
        }

        if (hasAccountsToClearDeletedGroups)
        {
            // If only the first account above clears deleted contacts, this yields
            // ((account_type='t' and account_name='n')) and deleted=1.
            selectionForDelete.append(" and deleted=1");
            fGroupWhereStatementPlusDeleted = selectionForDelete.toString();
        }

        // With accounts, attaches directly to the closing parenthesis. For example, "(account_name='a')and _id is
        // not null".
        selection.append(selection.length() > 0 ? "and _id is not null" : "_id is not null");
        fGroupsWhereStatement = selection.toString();
    }

    //Returns total No of Groups
    public int getTotalItems()
    {
        if (!isInitialized())
        {
            // A count-only init skips the purge of flagged rows and leaves the cursor open for
            // later reads.
            init(false, true); // Do not do recursion, pass true..
        }
        return fGroupCount;
    }

    public boolean isInitialized()
    {
        return fGroupCursor != null;
    }

    public void init(boolean modifiedRecords, boolean onlyCalculateRecordsCount)
    {
        // Closes the previous cursor so that only one is open at a time.
        invalidate();

        if (!onlyCalculateRecordsCount && fGroupWhereStatementPlusDeleted != null)
        // If the caller is not only interested in getting the number of groups
        // but actually wants to start sync, groups with the
        // Deleted Flag are deleted
        {
            deleteRowsWithDeletedFlag();
        }

        //Creates Cursor for Groups
        fGroupCursor = createGroupCursor(modifiedRecords);

        //Finds No of Groups in Cursor
        fGroupCount = fGroupCursor.getCount();

    }

    private Cursor createGroupCursor(boolean modifiedRecords)
    {

        List<String> projectionAsList = new ArrayList<String>();

        projectionAsList.add("_id");
        projectionAsList.add("version");

        projectionAsList.add("title");

        // Kept in step with the projection order built above.
        GROUP_TITLE_INDEX_IN_CURSOR = 2;
        String[] projection = new String[projectionAsList.size()];
        projectionAsList.toArray(projection);

        //Only Groups in the Given Account will be considered for Sync
        Cursor c = fContentResolver.query(ContactsContract.Groups.CONTENT_URI, projection, fGroupsWhereStatement, null,
                ContactsContract.Groups._ID);
        return c;

    }

    public void invalidate()
    {
        fCurrentIndex = -1;
        if (fGroupCursor != null)
        {
            fGroupCursor.close();
            fGroupCursor = null;
        }
    }

    //Function to Delete all the Groups with deleted=1
    private void deleteRowsWithDeletedFlag()
    {
        Uri.Builder builder = ContactsContract.Groups.CONTENT_URI.buildUpon();
        // Marked as a sync adapter call, so the provider removes flagged rows outright instead of
        // only flagging them.
        builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());
        fContentResolver.delete(builder.build(), fGroupWhereStatementPlusDeleted, null);
    }

    public void setContentResolver(ContentResolver contentResolver)
    {
        fContentResolver = contentResolver;
    }

    public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException
    {
        AndroidDatabaseItem dbItem;
        // Returns null when init has not run, after invalidate, or once the rows are used up.
        if ((fGroupCursor != null) && fGroupCursor.moveToNext())
        {
            fCurrentIndex++;

            int groupId = fGroupCursor.getInt(0); //ContactsContract.Groups._ID is at index(0)of cursor.

            dbItem = new AndroidDatabaseItem();

            dbItem.setContentType("text/x-f1-mobilecontactgroup");

            int groupVersion = fGroupCursor.getInt(1); // ContactsContract.Groups.VERSION is at index(1) of cursor.

            dbItem.setId(Utils.intToString(groupId));
            dbItem.setVersion(groupVersion);
            Vector<DatabaseField> dbFieldsList = new Vector<DatabaseField>();
            int dbFieldId;
            String dbFieldValue;

            dbFieldId = ID_GROUP_TITLE;
            /*Group Name is at index 2 of the cursor
            Add Group Name is Part of Field List*/
            dbFieldValue = fGroupCursor.getString(GROUP_TITLE_INDEX_IN_CURSOR);

            // An empty title is sent as a null value.
            if (LangUtils.isEmpty(dbFieldValue))
            {
                dbFieldValue = null;
            }
            DatabaseFieldImpl result = new DatabaseFieldImpl(dbFieldId, dbFieldValue);
            dbFieldsList.add(result);
            Utils.appendNameFieldIfNotExists(dbFieldsList);

            dbItem.setFields(dbFieldsList);
        }
        else
        {
            dbItem = null;
        }
        return dbItem;
    }

    /**
     * Matches on whichever of name and type are set. With neither set, only rows whose two account
     * columns are both null match.
     */
    private void appendAccountToSelection(AccountToSync account, StringBuilder selection)
    {
        if (account.getName() != null)
        {
            if (account.getType() != null)
            {
                selection.append("(account_type='").append(escape(account.getType())).append("' and account_name='")
                        .append(escape(account.getName())).append("')");
            }
            else
            {
                selection.append("account_name='").append(escape(account.getName())).append('\'');
            }
        }
        else if (account.getType() != null)
        {
            selection.append("account_type='").append(escape(account.getType())).append('\'');
        }
        else
        {
            selection.append("(account_type is null and account_name is null)");
        }
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escape(String value)
    {
        // For example, it's becomes it''s.
        return value.replace("'", "''");
    }

    /**
     * The read-account selection that ContactGroup2DAOImpl uses to delete all synced groups in
     * clear.
     */
    public String getAccountsWhereStatement()
    {
        return fGroupsWhereStatement;
    }

}
