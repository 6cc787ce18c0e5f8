/*
 * Iterates over the raw contacts of the configured read accounts in ascending _id order and turns
 * each one into a vCard database item with a version and mapped fields. An id cursor lists all
 * matching raw contacts. Fields come from an active page: a raw contacts cursor and a data cursor
 * spanning the ids of up to pageSize consecutive id-cursor entries, requeried once the iteration
 * passes the page end. Callers set the content resolver and call init. They then advance with
 * getNextDatabaseItem, or with getNextDatabaseItemWithoutFields followed by
 * fillCurrentDatabaseItem for the same item.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PeoplePagedCursor {
	/**
	 * Distinct high bits added to a raw contact's version when it is starred or set to send to
	 * voicemail, so changing either flag changes the reported version. Example: a starred contact
	 * at version 7 reports 7 + 0x40000000.
	 */
	public static final int VERSION_ADJUSTMENT_VOICEMAIL = 0x20000000;
	public static final int VERSION_ADJUSTMENT_FAVORITE = 0x40000000;
	private int fPageSize;
	private Cursor fPeopleIdCursor;
	private Cursor fPeopleActivePageCursor;
	private Cursor fDataActivePageCursor;
	/**
	 * Bound as the first and last raw contact ids of the active page in both page queries.
	 */
	private String[] fActivePageWhereStatementParams = new String[2];
	private ContentResolver fContentResolver;
	private MappingProcessor2 fMappingProcessor;
	private Contacts2DAOImpl fDao;
	/**
	 * Positions of the current contact and of the page's last contact in the id cursor; -1 after
	 * invalidation forces a new page on the next move.
	 */
	private int fCurrentIndex;
	private int fPageEndIndex;
	private int fPeopleCount;
	private String fContactsWhereStatement;
	private String fContactsWhereStatementPlusDeleted;
	private boolean fFavoriteSupported;
	private boolean fVoicemailSupported;

	public PeoplePagedCursor(MappingProcessor2 mappingProcessor, Contacts2DAOImpl dao, int pageSize) {
		fMappingProcessor = mappingProcessor;
		// Favorite and voicemail handling are enabled only when the mapping has items for field
		// ids 86 and 87 respectively.
		fFavoriteSupported = mappingProcessor.convertFieldIdToAndroidDBMappingItem(86)!=null;
		fVoicemailSupported = mappingProcessor.convertFieldIdToAndroidDBMappingItem(87)!=null;
		fDao = dao;
		fPageSize = pageSize;
		
        StringBuilder exclusions = new StringBuilder(128);
        StringBuilder exclusionsPlusDeleted = new StringBuilder(64);
		AccountToSync[] readAccounts = mappingProcessor.getReadAccounts();
        boolean appendOrToDeleted = false;
		// Builds "(account or account ...)" over all read accounts; the deleted-rows variant takes
		// only the accounts that clear deleted contacts. Example with one account of type t and
		// name n: "((account_type='t' and account_name='n'))and contact_id is not null".
		if (readAccounts != null && readAccounts.length > 0) {
			exclusions.append('(');
			exclusionsPlusDeleted.append('(');
			for(int i=0; i < readAccounts.length; i++) {
			    if(i > 0) {
			        exclusions.append(" or ");
			    }
			    appendAccountToSelection(readAccounts[i], exclusions);
                if (readAccounts[i].isClearDeletedContacts()) {
                    if (appendOrToDeleted) {
                        exclusionsPlusDeleted.append(" or ");
                    }
                    appendOrToDeleted = true;
                    appendAccountToSelection(readAccounts[i], exclusionsPlusDeleted);
                } 
			}
			exclusions.append(')');
			exclusionsPlusDeleted.append(')');
		}
        // The deleted-rows statement stays null when no read account clears deleted contacts, and
        // init then skips deletion.
        if (appendOrToDeleted) {
            exclusionsPlusDeleted.append(" and deleted=1");
            fContactsWhereStatementPlusDeleted = exclusionsPlusDeleted.toString();
        }
		// Without read accounts the statement is just "contact_id is not null", so raw contacts of
		// every account are read.
		exclusions.append(exclusions.length() > 0 ? "and contact_id is not null" : "contact_id is not null");
        fContactsWhereStatement = exclusions.toString();
	}
	

    // Account names and types are quoted as SQL literals, so single quotes are doubled
    private void appendAccountToSelection(AccountToSync account, StringBuilder exclusions) {
        // A missing name or type is left out of the match; when both are missing, only rows whose
        // account type and name are both null match.
        if(account.getName() != null) {
            if(account.getType() != null) {
                exclusions.append("(account_type='").append(account.getType().replace("'", "''")).append("' and account_name='").append(account.getName().replace("'", "''")).append("')");
            }else {
                exclusions.append("account_name='").append(account.getName().replace("'", "''")).append('\'');
            }
        }else if (account.getType() != null) {
            exclusions.append("account_type='").append(account.getType().replace("'", "''")).append('\'');
        }else {
            exclusions.append("(account_type is null and account_name is null)");
        }
        
    }
	
    
    public void init(boolean modifiedOnly, boolean initHeaderOnly){
        // Closes the previous cursors and resets the page first; flagged rows are deleted only on
        // a full init.
        invalidate();
        if(!initHeaderOnly && fContactsWhereStatementPlusDeleted!=null){
            deleteRowsWithDeletedFlag();
        }
        fPeopleIdCursor = createPeopleIdCursor(modifiedOnly);
        fPeopleCount = fPeopleIdCursor.getCount();

    }
    
    private void deleteRowsWithDeletedFlag(){
        Uri.Builder uriBuilder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
        // With the sync adapter flag set, the provider removes the matching rows outright instead
        // of only marking them deleted.
        uriBuilder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());
        fContentResolver.delete(uriBuilder.build(), fContactsWhereStatementPlusDeleted, null);    
    }
    
	public boolean isInitialized(){
		return (fPeopleIdCursor != null);
	}
	
	/**
	 * Also zeroes fPeopleCount, which init sets again from the new id cursor.
	 */
	public void invalidateActivePage() {
		fCurrentIndex = -1;
		fPageEndIndex = -1;
		fPeopleCount = 0;
		if (fPeopleActivePageCursor != null) {
			fPeopleActivePageCursor.close();
			fPeopleActivePageCursor = null;
		}
		if (fDataActivePageCursor != null) {
			fDataActivePageCursor.close();
			fDataActivePageCursor = null;
		}
	}

	public void invalidate() {
		invalidateActivePage();
		if (fPeopleIdCursor != null) {
			fPeopleIdCursor.close();
			fPeopleIdCursor = null;
		}
	}
	
	private Cursor createPeopleIdCursor(boolean onlyModified){
	    
	    String[] projection;
	    // The modified-only projection puts version at column 1, which
	    // getNextDatabaseItemWithoutFields reads by position. It also adds the starred and
	    // voicemail columns that adjustRawContactVersion looks up by name.
	    if(onlyModified){
	        List<String> projectionAsList = new ArrayList<String>();
	        projectionAsList.add(BaseColumns._ID);
	        projectionAsList.add(RawContacts.VERSION);
			if (fFavoriteSupported)
				projectionAsList.add(ContactsContract.RawContacts.STARRED);
			if (fVoicemailSupported)
				projectionAsList.add(ContactsContract.RawContacts.SEND_TO_VOICEMAIL);

			projection = new String[projectionAsList.size()];
	        projectionAsList.toArray(projection);
	    }else{
	        projection = new String[]{BaseColumns._ID};
	    }
		// Sorting by _id is required: page ranges take the first and last ids of a run of rows,
		// and the page cursors are walked forward in that same order.
		Cursor c = fContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, projection,
				fContactsWhereStatement, null, BaseColumns._ID);
		return c;
	}
	

	
	private boolean moveActivePageToCurrentContact(int currentContactId) throws DatabaseException{
		boolean result = true;
		// Past the page end, a new page covers pageSize contacts, capped at the last contact.
		// Example: page size 50, 120 contacts and index 100 give end 149, capped to 119.
		if(fCurrentIndex > fPageEndIndex){
			fPageEndIndex = fCurrentIndex + fPageSize;
			fPageEndIndex--;
			if(fPageEndIndex>=fPeopleCount){
				fPageEndIndex=fPeopleCount;
				fPageEndIndex--;
			}
		}else if (fPeopleActivePageCursor != null){
			// Inside the page the raw contacts cursor only moves forward, so contacts must be
			// requested in ascending order; data rows of skipped contacts are passed over as well.
			boolean accountFound = false;
			while (!fPeopleActivePageCursor.isAfterLast()) {
				if(fPeopleActivePageCursor.getInt(0) == currentContactId){
					accountFound = true;
					break;
				}else{
					fPeopleActivePageCursor.moveToNext();
				}
			}
			if(accountFound){
			    while (!fDataActivePageCursor.isAfterLast() && fDataActivePageCursor.getInt(1) < currentContactId){
                    fDataActivePageCursor.moveToNext();
                }
				return result;
			}else{
				throw new DatabaseException("active page does not contain contact with id=" + currentContactId);
			}
		}
		Log.d("PeoplePagedCursor", "creating active page: " + fCurrentIndex + "-" + fPageEndIndex);
		// Reads the start id at the current position, jumps to the page end for the end id, then
		// returns to the current position so the next moveToNext continues from there.
		String startPageContactId = fPeopleIdCursor.getString(0);
		if(fPeopleIdCursor.moveToPosition(fPageEndIndex)){
			String endPageContactId = fPeopleIdCursor.getString(0);
			fActivePageWhereStatementParams[0] = startPageContactId;
			fActivePageWhereStatementParams[1] = endPageContactId;
		}else{
			throw new DatabaseException("Cannot create active page: firstIndex=" + fCurrentIndex + ", lastIndex=" + fPageEndIndex);
		}
		fPeopleIdCursor.moveToPosition(fCurrentIndex);
		if(fPeopleActivePageCursor != null){
			try {
				fPeopleActivePageCursor.close();
			} catch (Exception e) {
			}
		}
		fPeopleActivePageCursor = fContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, 
				fMappingProcessor.getRawContactsProjection(), fContactsWhereStatement + " and _id>=? and _id<=?",
				fActivePageWhereStatementParams, null);
		if(fDataActivePageCursor != null){
			try {
				fDataActivePageCursor.close();
			} catch (Exception e) {
			}
		}
		// Data rows are ordered by raw_contact_id, so each contact's rows form one run for the
		// item readers to consume.
		fDataActivePageCursor = fContentResolver.query(ContactsContract.Data.CONTENT_URI, fMappingProcessor.getDataProjection(), 
				fContactsWhereStatement + " and raw_contact_id>=? and raw_contact_id<=?", 
				fActivePageWhereStatementParams, ContactsContract.Data.RAW_CONTACT_ID);
		// position cursor on first list item
        fDataActivePageCursor.moveToNext();
		
		// A new page is left on its first row, which is taken as the current contact; an empty
		// page returns false.
		if ((fPeopleActivePageCursor == null) || (!fPeopleActivePageCursor.moveToNext())){
			result = false;
		}
		return result;
	}
	
	public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException{
		AndroidDatabaseItem dbItem = null;
		if ((fPeopleIdCursor != null) && (fPeopleIdCursor.moveToNext())) {
			fCurrentIndex++;
			int currentContactId = fPeopleIdCursor.getInt(0);
			if(moveActivePageToCurrentContact(currentContactId)){
				dbItem = new AndroidDatabaseItem();
				dbItem.setContentType("text/x-vcard");
				int rawContactVersion = fPeopleActivePageCursor.getInt(MappingProcessor2.RAW_CONTRACTS_TABLE_VERSION_COLUMN);
				rawContactVersion += adjustRawContactVersion(fPeopleActivePageCursor);

				dbItem.setId(Utils.intToString(currentContactId));
				dbItem.setVersion(rawContactVersion);
				// Cleared once per contact, before that contact's raw contact row and data rows
				// are read.
				fDao.clearTypesCounter();
				Vector<DatabaseField> dbFieldsList = new Vector<DatabaseField>();
				fDao.readAndroidDataToDatabaseField(fPeopleActivePageCursor, MappingProcessor2.CONTACTS, dbFieldsList);
				// Consumes data rows up to the current id and stops on the first row of a later
				// contact, leaving it for the next item.
				while(!fDataActivePageCursor.isAfterLast()){
                    int currentDataRawContactId = fDataActivePageCursor.getInt(MappingProcessor2.DATA_TABLE_RAW_CONTACT_ID_COLUMN);
                    if(currentDataRawContactId > currentContactId) break;
                    fDao.readAndroidDataToDatabaseField(fDataActivePageCursor, MappingProcessor2.DATA, dbFieldsList);
                    fDataActivePageCursor.moveToNext();
                }
 
				Utils.appendNameFieldIfNotExists(dbFieldsList);
				dbItem.setFields(dbFieldsList);
			}else{
				// When a page cannot be built, all cursors are closed, so this call and later ones
				// return null.
				invalidate();
			}
		}
		return dbItem;
	}
	
	public AndroidDatabaseItem getNextDatabaseItemWithoutFields() throws DatabaseException {
		AndroidDatabaseItem dbItem = null;
		if ((fPeopleIdCursor != null) && (fPeopleIdCursor.moveToNext())) {
			fCurrentIndex++;
			int currentContactId = fPeopleIdCursor.getInt(0);
			// Column 1 holds version only in the modified-only projection, so this method needs
			// init(true, ...).
			int rawContactVersion = fPeopleIdCursor.getInt(1);
			rawContactVersion += adjustRawContactVersion(fPeopleIdCursor);
			dbItem = new AndroidDatabaseItem();
			dbItem.setId(Utils.intToString(currentContactId));
			dbItem.setVersion(rawContactVersion);
		}  
		return dbItem;
	}

	public void fillCurrentDatabaseItem(AndroidDatabaseItem dbItem) throws DatabaseException {
		// Relies on the fCurrentIndex set by the getNextDatabaseItemWithoutFields call that
		// returned dbItem, so this must follow that call before the iteration advances.
		if(moveActivePageToCurrentContact(Integer.valueOf(dbItem.getId()))){
			fDao.clearTypesCounter();
			Vector<DatabaseField> dbFieldsList = new Vector<DatabaseField>();
			dbItem.setContentType("text/x-vcard");
			long currentContactId = Long.valueOf(dbItem.getId());
			fDao.readAndroidDataToDatabaseField(fPeopleActivePageCursor, MappingProcessor2.CONTACTS, dbFieldsList);
			while(!fDataActivePageCursor.isAfterLast()){
				int currentDataRawContactId = fDataActivePageCursor.getInt(MappingProcessor2.DATA_TABLE_RAW_CONTACT_ID_COLUMN);
				if(currentDataRawContactId > currentContactId) break;
				fDao.readAndroidDataToDatabaseField(fDataActivePageCursor, MappingProcessor2.DATA, dbFieldsList);
				fDataActivePageCursor.moveToNext();
			}
	
			Utils.appendNameFieldIfNotExists(dbFieldsList);
			dbItem.setFields(dbFieldsList);
		}
		else{
			invalidate();
			throw new DatabaseException("Cannot read sqlite fields for item: " + dbItem.getId());
		}
	}


	/**
	 * Name lookups throw when the cursor lacks an enabled starred or voicemail column, so any
	 * cursor passed here must include them.
	 */
	private int adjustRawContactVersion(Cursor rawContactsCursor) {
		int versionAdjustment = 0;
		if (fFavoriteSupported)
			if (rawContactsCursor.getInt(rawContactsCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.STARRED)) != 0)
				versionAdjustment |= VERSION_ADJUSTMENT_FAVORITE;
		if (fVoicemailSupported)
			if (rawContactsCursor.getInt(rawContactsCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SEND_TO_VOICEMAIL)) != 0)
				versionAdjustment |= VERSION_ADJUSTMENT_VOICEMAIL;
		return versionAdjustment;
	}

	
	public int getTotalItems() {
		if(!isInitialized()){
			// Counting lazily uses a header-only init with the plain id projection, which skips
			// deleting flagged rows.
			init(false, true);
		}
		return fPeopleCount;
	}
	
	
	/**
	 * Must be set before init or any query runs.
	 */
	public void setContentResolver(ContentResolver contentResolver) {
		fContentResolver = contentResolver;
	}
	
	protected String getAccountsWhereStatement(){
		return fContactsWhereStatement;
	}
}
