/*
 * Maps SyncML contact items to and from the Android contacts provider: each item becomes one
 * raw_contacts row plus data rows, with field ids translated into tables, mimetypes, columns and
 * value types by a MappingProcessor2 fetched in start. Writes are queued as
 * ContentProviderOperations in fBatchOperations and applied with applyBatch, either once per item
 * (add, replace) or in chunks kept under MAX_QUERY_SIZE (the Vector overloads of add, replace and
 * delete). Reads go through a PeoplePagedCursor built in start with this object, while
 * readAndroidDataToDatabaseField turns one cursor row into fields. The scratch ContentValues, the
 * type counter and the operation list are instance fields reused across calls, so start must run
 * first and open must pick a write account before anything is added.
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
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.format.Time;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.utils.VersitDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Serves both as the DAO and as the bundle activator; the framework's start call wires up the
 * context, resolver, mapping processor and paged cursor that every other method uses.
 */
public class Contacts2DAOImpl implements AndroidDAO, BundleActivator {

  /**
   * Date patterns tried when reading text date columns (value types 4, 6 and 8) and used when
   * writing them; the three types differ only in which pattern is tried first and which one is
   * written.
   */
  private static final String DATE_FORMAT_YYYYMMDD = "yyyyMMdd";
  private static final String DATE_FORMAT_MMDDYYYY = "MM/dd/yyyy";
  private static final String DATE_FORMAT_MMM_DD_YYYY = "MMM dd yyyy";
  private static final String DATE_FORMAT_EEEMMMDDYYYY = "EEE-MMM-dd-yyyy";
  private static final String DATE_FORMAT_EEE_MMM_DD_YYYY = "EEE MMM dd yyyy";
  /**
   * The yyyy-MM-dd pattern: tried first for value type 4 and written for it.
   */
  private static final String DATE_FORMAT_Samsung = "yyyy-MM-dd";
  /**
   * Page size handed to the PeoplePagedCursor when the service reference gives no "pageSize"
   * property.
   */
  public static final int DEFAULT_PAGE_SIZE = 100;
  private Context fAndroidContext;
  private ContentResolver fContentResolver;
  /**
   * Account chosen by open; new raw contacts and new groups are written under its name and type,
   * and adding contacts fails while it is null.
   */
  private AccountToSync fWriteAccount;
  /**
   * Pending provider operations; back references point at positions in this list, so an item's raw
   * contact insert must be queued before its data inserts. Every batch path clears it after
   * applying or on failure.
   */
  private ArrayList <ContentProviderOperation> fBatchOperations = new ArrayList<ContentProviderOperation>();
  /**
   * Scratch column values for the row being built; cleared before or after each field so values of
   * one row do not carry into the next.
   */
  private ContentValues fValues = new ContentValues();
  /**
   * Name and organization columns gathered across all fields of one item, so that several name or
   * organization fields end up in a single data row inserted after the field loop.
   */
  private ContentValues fNameValues = new ContentValues();
  private ContentValues fOrgValues = new ContentValues();
  private MappingProcessor2 fMappingProcessor;
  private PeoplePagedCursor fPeoplePagedCursor;
  /**
   * Counts, per mapping item object (by identity, not equals), how many fields a read has
   * produced, checked against the item's limit; cleared by clearTypesCounter before each item and,
   * for subitems, at each composite row in fillSubfields.
   */
  private IdentityHashMap<AndroidDBMappingItem2, Integer> fTypesCounter =
      new IdentityHashMap<AndroidDBMappingItem2, Integer>();
  /**
   * One formatter shared by all date reads and writes; getSimpelDateFormat switches its pattern,
   * so a returned instance holds its pattern only until the next call.
   */
  private SimpleDateFormat fSimpleDateFormat;
  private boolean fExactMatch; // Set by getFieldFromServer: whether the last device field has an exact match among the server fields
  /**
   * Static and shared by all instances; added to the current time in milliseconds to form a source
   * id and kept within 0..999.
   */
  static int srcIdIncr = 0;
  /**
   * Upper bound on queued operations in the batched add, replace and delete; an item that would
   * push the estimate past it makes the current batch run first.
   */
  private static final int MAX_QUERY_SIZE = 490;

  /**
   * Must run before any other method: it looks up the Android context and the mapping processor as
   * services, takes the content resolver from the context and builds the paged cursor.
   */
  public void start(BundleContext context) throws Exception {
    fAndroidContext = (Context) context.getService(Context.class.getName());
    setContentResolver(fAndroidContext.getContentResolver());
    fMappingProcessor = (MappingProcessor2) context.getService(MappingProcessor2.class.getName());
    // initiating peoplePagedCursor here...
    ServiceReference referenceToMyself = context.getServiceReferenceByPid(ANDROID_CONTACTS_DAO_PID);
    // Example: a reference whose "pageSize" property is 50 gives pages of 50; a missing reference
    // or a missing property keeps 100.
    int pageSize = DEFAULT_PAGE_SIZE;
    if ( referenceToMyself != null )
    {
        Integer pageSizeFromProperties = (Integer)referenceToMyself.getProperty("pageSize");
        if ( pageSizeFromProperties != null )
        {
            pageSize = pageSizeFromProperties.intValue();
        }
    }
    // The cursor receives this DAO along with the mapping processor, so it is created only after
    // fMappingProcessor is set.
    fPeoplePagedCursor = new PeoplePagedCursor( fMappingProcessor, this, pageSize);
  }

  public void stop(BundleContext context) throws Exception {
  }

  /**
   * Removes one contact immediately, outside the batch: first the raw contact row by _ID, then its
   * data rows by RAW_CONTACT_ID, both matched against the given id string.
   */
  public void deleteNativeItem(String contactId) {	  
	  Uri.Builder builder = RawContacts.CONTENT_URI.buildUpon(); 
	  // The sync-adapter flag makes the provider delete the raw contact row outright instead of
	  // only marking it deleted for a later sync.
	  builder = builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
		        Boolean.TRUE.toString());
	  Uri.Builder dataBuilder = Data.CONTENT_URI.buildUpon();
	  getContentResolver().delete(builder.build(), RawContacts._ID+" = ? ",
			  new String[] { contactId });
	  getContentResolver().delete(dataBuilder.build(),
	          Data.RAW_CONTACT_ID + "=?", 
	          new String[] { contactId });
	  // The paged read state is invalidated because the set of contacts has changed.
	  fPeoplePagedCursor.invalidate();
  }

  /**
   * Updates the raw contact with the given id to match dbItem; on success the item's id is set to
   * that id by updateNativeItem.
   */
  public DatabaseItem replace(String id , DatabaseItem dbItem) throws DatabaseException {
    try {
      updateNativeItem(dbItem, id);
    } catch (Exception exc) {
      // Drops operations queued before the failure so the next call starts with an empty batch.
      fBatchOperations.clear();
				throw new DatabaseException("DatabaseItem add(DatabaseItem dbItem) " + exc.toString(), exc);
    }
    fPeoplePagedCursor.invalidate();
    return dbItem;

  }
  /**
   * Creates a new raw contact: createNativeItem queues its insert at position 0, then
   * updateNativeItem queues the data rows, which point back to that insert, and applies them all
   * in one batch.
   */
  public DatabaseItem add(DatabaseItem dbItem) throws DatabaseException {
    // Runs outside the try so a missing write account surfaces as its own DatabaseException before
    // anything is queued.
    createNativeItem();
    try {
      updateNativeItem(dbItem, null);
    } catch (Exception exc) {
      fBatchOperations.clear();
	throw new DatabaseException("DatabaseItem add(DatabaseItem dbItem) " + exc.toString(), exc);
    }
    fPeoplePagedCursor.invalidate();
    return dbItem;
  }

  /**
   * Queues the raw_contacts insert for a new contact with the write account and a generated source
   * id; when the batch is empty, addToBatchInsert puts no RAW_CONTACT_ID on it and it becomes
   * operation 0 that later rows point back to.
   */
  protected void createNativeItem() throws DatabaseException {
    fValues.clear();
    if (fWriteAccount == null)
    {
        throw new DatabaseException("Cannot add contact. No correct accounts found");
    }
    fValues.put(RawContacts.ACCOUNT_TYPE, fWriteAccount.getType());
    fValues.put(RawContacts.ACCOUNT_NAME, fWriteAccount.getName());
    // a rolling counter is added to the time so that source ids created in the same millisecond differ
    if (srcIdIncr > 999)
    {
      srcIdIncr = 0;
    }
    // Example: at time 5000 ms with the counter at 999 the id is "5999" and the counter becomes
    // 1000; the next call resets it to 0 first, giving the time plus 0.
    fValues.put(RawContacts.SOURCE_ID, Long.toString(System.currentTimeMillis() + srcIdIncr++));
    addToBatchInsert(RawContacts.CONTENT_URI, fValues, null);
  }

  /**
   * Deletes, as sync adapter, every raw contact matched by the where clause that the paged cursor
   * builds for the accounts, then invalidates the cursor.
   */
  public void clear() {
	  Uri.Builder builder = RawContacts.CONTENT_URI.buildUpon(); 
	  builder = builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
		        Boolean.TRUE.toString());
    fContentResolver.delete(builder.build(), fPeoplePagedCursor.getAccountsWhereStatement(), null);    
    fPeoplePagedCursor.invalidate();
  }
  
  /**
   * Add specified {@link Uri}, values into {@link #fBatchOperations} to
   * mark as "new insert" row, with back-reference to the first operation
   * when rawContactId is null and the batch is not empty
   * 
   * @param uri content uri being adding 
   * @param values values
   * @param rawContactId parent raw contact id -- if null, the raw contact inserted by the first operation is assumed
   */
  private void addToBatchInsert(Uri uri, ContentValues values, String rawContactId) {
      ContentProviderOperation.Builder builder = ContentProviderOperation
              .newInsert(uri).withValues(values);

      // Three cases: no id and a non-empty batch link the row to the result of operation 0; a
      // given id is written directly; no id and an empty batch add no raw contact column, which is
      // how createNativeItem queues the raw contact itself.
      if (rawContactId == null && !fBatchOperations.isEmpty()) {
          // Assume caller is inserting into RawContacts when not otherwise
          // specified
          builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
      } else if (rawContactId != null) {
          // Assume caller is inserting under raw_contact_id=rawContactId
          builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
      }
      fBatchOperations.add(builder.build());
  }
  
  /**
   * Add update statement based on given uri, rowIdColumnName, and rowIdColumnValue into
   * fBatchOperations.
   * @param uri table uri of the row to update
   */
  private void addUpdateStatement(Uri uri, String rowIdColumnName, String rowIdColumnValue) {    
        // The update takes the current fValues, so callers fill fValues for the row before
        // calling. Example: column _ID with value "42" selects the row whose _ID is 42.
        fBatchOperations
        .add(ContentProviderOperation
                .newUpdate(uri)
                .withSelection(rowIdColumnName + "=?",
                        new String[] { rowIdColumnValue })
                .withValues(fValues).build());
  }
  
  /**
   * Add data delete statement to fBatchOperations
   * 
   * @param dataRowId data row id
   */
  private void addDataDeleteStatement(String dataRowId) {    
      // Queues removal of one data row by its _ID.
      fBatchOperations
          .add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                  .withSelection(ContactsContract.Data._ID + "=?",
                      new String[] { dataRowId }).build());
  }

  
  /**
   * Execute all operations from {@link #fBatchOperations}
   * @return the first row ID of a successful ContentProviderOperation
   * @throws RemoteException
   * @throws OperationApplicationException
   */
  private String doBatchInsert() throws RemoteException, OperationApplicationException {
      // Applies the whole queue in one applyBatch call and returns the id parsed from the first
      // result's uri; in the single-item add that first operation is the raw contact insert, so
      // the result is the new raw contact id. Null when the queue is empty or the first result has
      // no uri.
      String result = null;
      
      if (!fBatchOperations.isEmpty()) {
          try {
              debug("ContentResolver.doBatchInsert() : query=" + fBatchOperations.size());
                 ContentProviderResult[] results =
                      fContentResolver.applyBatch(ContactsContract.AUTHORITY, fBatchOperations);
                if (results.length != 0 && results[0].uri != null) {
                    result = Long.toString(ContentUris.parseId(results[0].uri));
                }          
          } finally {
              // clear the retained list of operations
              fBatchOperations.clear();
          }
      }
      return result;
  }

  /**
   * Builds and applies every operation needed to make one contact match dbItem: with a null
   * rawContactId all fields become inserts tied to operation 0; otherwise each existing data row
   * is first compared with the server fields, and only the server fields left unmatched are
   * inserted afterwards.
   */
  protected void updateNativeItem(DatabaseItem dbItem, String rawContactId) throws RemoteException, OperationApplicationException {
    clearTypesCounter();

    // Adds default fields to the item's own field vector, so they are compared and written as if
    // the server had sent them.
    addDefaultDatabaseFields(dbItem.getFields());    
    Vector<DatabaseField> fieldsFromServer = null;
    
    if (rawContactId == null) {
        // adding new contact
        fieldsFromServer = dbItem.getFields();
    } else {
        // updating existing contact
        Cursor dataCursor = fContentResolver.query(Data.CONTENT_URI, fMappingProcessor.getDataProjection(), 
                Data.RAW_CONTACT_ID + "=?", new String[] {rawContactId}, Data.RAW_CONTACT_ID);
        // A copy, because replaceAndroidDataToDatabaseField removes matched fields from it while
        // the item's own vector must stay whole.
        fieldsFromServer = new Vector<DatabaseField>();
        for (Object item : dbItem.getFields()) {
            fieldsFromServer.add((DatabaseField)item);
        }
        Vector<DatabaseField> toReadFieldsFromDevice = new Vector<DatabaseField>();
        try {
            // Each pass reads one device data row, queues an update or delete for it and removes
            // the server fields it matched; the scratch list is emptied so each row starts fresh.
            while (dataCursor.moveToNext()) {
                replaceAndroidDataToDatabaseField(dataCursor, "data", 
                        toReadFieldsFromDevice, fieldsFromServer);
                toReadFieldsFromDevice.clear();
            }
        } finally {
            dataCursor.close();
        }
    }
    
    // From here fieldsFromServer holds only fields with no device row to pair with (or every field
    // for a new contact); each becomes a data insert or a raw_contacts update.
    fValues.clear();
    fNameValues.clear();
    fOrgValues.clear();
    int version=0;
    for (DatabaseField dbField : fieldsFromServer) {
      int fieldId = dbField.getId();
      // fields 86 and 87 are flags stored as bits of the contact version
      if(86 == fieldId)
      {
        if(((Boolean) dbField.getValue()).booleanValue())
        {
          // 0x40000000 is bit 30 and 0x20000000 is bit 29; example: both flags true give
          // 0x60000000, which is later ORed into the initial version of a new contact. The flag
          // fields must hold Boolean values.
          version |= 0x40000000;
        }
      }
      if(87 == fieldId)
      {
        if(((Boolean) dbField.getValue()).booleanValue())
        {
          version |= 0x20000000;
        }
      }      
      // Fields without a mapping are skipped, and so are the flag fields when they have none.
      AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(fieldId);
      if (androidMappedItem != null) {
        Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, androidMappedItem.getTable());
        // raw_contacts-mapped fields change columns of the contact row itself rather than adding a
        // data row.
        if ("raw_contacts".equals(androidMappedItem.getTable())) {
          if (androidMappedItem.getRestrictions() != null)
          {
            for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
            	// Restrictions flagged isAccessData are left out of the written values; the others
            	// are fixed column values that this field implies.
            	if(!mrestriction.isAccessData()){
            		fValues.put(mrestriction.getColumnName(), mrestriction.getValue());      
            	}
            }
          }
            fillInValuesDependingOnComplexity(dbField, androidMappedItem);
          
          ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri)
          .withSelection(RawContacts._ID+"=?", new String[] {rawContactId})
          .withValues(fValues);
          // For a new contact the id is not known yet: the back reference replaces selection
          // argument 0 with the id returned by operation 0, the raw contact insert.
          if(rawContactId == null)  
          {
            builder.withSelectionBackReference(0, 0);
          } 
          fBatchOperations.add(builder.build());
        } else if ("data".equals(androidMappedItem.getTable())) {
          // Data rows get their mimetype plus every restriction column, so that a later read of
          // the row passes checkItemRestrictions for the same mapping item.
          fValues.put(Data.MIMETYPE, androidMappedItem.getMimeType());
          if (androidMappedItem.getRestrictions() != null)
          {
            for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
              fValues.put(mrestriction.getColumnName(), mrestriction.getValue());      
            }
          }

          // Group memberships are rewritten as a whole: on update every membership row of the
          // contact is deleted, then one row per category name is inserted with the group id found
          // or created by title.
          if("vnd.android.cursor.item/group_membership".equals(androidMappedItem.getMimeType())) {
            if (rawContactId != null) {
              fBatchOperations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                  .withSelection(Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?",
                      new String[] { rawContactId, androidMappedItem.getMimeType() }).build());
            }
            for (String category : (Vector<String>)dbField.getValue())
            {
              // Example: categories "A" and "B" queue two inserts, each carrying the group id of
              // its title in the mapped data column.
              fValues.put(androidMappedItem.getDataColumnName(), getOrCreateGroupId(category));              
              addToBatchInsert(uri, fValues, rawContactId);              
            }
            // Cleared here because continue skips the clear at the end of the loop.
            fValues.clear();
            continue;
          }
          
          fillInValuesDependingOnComplexity(dbField, androidMappedItem);
                    
          // Name and organization columns are held back and merged, so each of these two mimetypes
          // yields at most one new data row per contact.
          if ("vnd.android.cursor.item/name".equals(androidMappedItem.getMimeType())) {
        	  fNameValues.putAll(fValues);
        	  fValues.clear();
          } else if ("vnd.android.cursor.item/organization".equals(androidMappedItem.getMimeType())) {
        	  fOrgValues.putAll(fValues);
        	  fValues.clear();
          } else {          
              addToBatchInsert(uri, fValues, rawContactId);
          }
        }
        fValues.clear();
      }
    }
    
    // The merged rows are queued after all other inserts and still point to the same contact.
    if (fNameValues.size() > 0) {    	
    	addToBatchInsert(Data.CONTENT_URI, fNameValues, rawContactId);
    }
    
    if (fOrgValues.size() > 0) {
    	addToBatchInsert(Data.CONTENT_URI, fOrgValues, rawContactId);
    }
    
    // For an update the returned value is not used; the item keeps rawContactId as its id.
    String id = doBatchInsert();
    
    AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem)dbItem; 
    //When creating a new contact set the id and the initial version.
    //When updating a contact just set the id.
    
	if (rawContactId == null) {
      androidDbItem.setId(id);
      // Example: initial version v with only flag 86 set gives v | 0x40000000.
      androidDbItem.setVersion(fMappingProcessor.getInitialContactVersion() | version);
    } else {
      androidDbItem.setId(rawContactId);      
    }
  }
  
  /**
   * Return the Android system ID for this group.  If the
   * group does not exist, it will be created.
   * 
   * @return system ID of group specified by name
   */
  private long getOrCreateGroupId(String groupName) {
      // Looks up a group by title among all groups the resolver returns, without filtering by
      // account; if none matches, a visible group is created under the write account. The id comes
      // from the cursor's first column or is parsed from the insert uri, and when several groups
      // share the title the first row returned wins.
      long result = -1;

      Cursor groupsCursor =
          fContentResolver.query(Groups.CONTENT_URI,
              Utils.addIDtoProjection(new String[0]), Groups.TITLE + "=?", new String[] {
                  groupName }, null);

      try {
          if (groupsCursor != null && groupsCursor.moveToNext()) {
              result = groupsCursor.getLong(0);              
          } else {              
              // if group is not found, create it
              ContentValues cv = new ContentValues();
              cv.put(Groups.ACCOUNT_NAME, fWriteAccount.getName());
              cv.put(Groups.ACCOUNT_TYPE, fWriteAccount.getType());
              cv.put(Groups.GROUP_VISIBLE, "1");
              cv.put(Groups.TITLE, groupName);            
              Uri group = fContentResolver.insert(Groups.CONTENT_URI, cv);
              result = ContentUris.parseId(group);
          }
      } finally {
          groupsCursor.close();
      }
      return result;
  }
  
  
  /**
   * Appends each default field whose id is not yet present; the vector passed in is changed in
   * place, and a default whose id is already listed, including one just appended, is skipped.
   */
  protected void addDefaultDatabaseFields(Vector<DatabaseField> fields) {
    Set<DatabaseField> defaultDatabaseFields = fMappingProcessor.getDefaultDatabaseFields();
    for (DatabaseField defaultDatabaseField : defaultDatabaseFields) {
      if(getDatabaseFieldById(defaultDatabaseField.getId(), fields) == null) {
        fields.add(defaultDatabaseField);
      }
    }
  }

  /**
   * Writes one field into fValues: a composite field with a value has each subfield mapped by its
   * own id together with the parent id, while a plain field, or a composite whose value is null,
   * goes straight to addNativeField.
   */
  private void fillInValuesDependingOnComplexity(DatabaseField dbField,
      AndroidDBMappingItem2 androidMappedItem) {
    // An empty composite (ORG:;;;) has a null value: it is written as an empty simple field.
    if(androidMappedItem.hasSubitems() && dbField.getValue() != null) {
      Vector<DatabaseField> masterDbFieldSubFields = (Vector<DatabaseField>) dbField.getValue();
      for (DatabaseField dbSubField : masterDbFieldSubFields) {
        AndroidDBMappingItem2 androidSubMappedItem = 
          fMappingProcessor.convertFieldIdToAndroidDBMappingItem(dbSubField.getId(), dbField.getId());
        // Subfields with no mapping under this parent are dropped without notice.
        if (androidSubMappedItem != null) {
          addNativeField(dbSubField, androidSubMappedItem);
          
          // The parent's writable restriction columns are put again after each subfield; the
          // values are the same each time, so the result equals putting them once.
          if (androidMappedItem.getRestrictions() != null)
          {
          	for (MappingRestriction mSubRestriction : androidMappedItem.getRestrictions()) {
          		if(!mSubRestriction.isAccessData()){
          			fValues.put(mSubRestriction.getColumnName(), mSubRestriction.getValue());      
          		}
          	}
          }    
        }
      }
    } else {
      addNativeField(dbField, androidMappedItem);
    }
  }
  
  /**
   * Starts a read pass: the two flags go to the cursor unchanged, after it receives the current
   * resolver.
   */
  public void initNativeEnum(boolean modifiedRecords, boolean onlyCalculateContactsCount) {
    fPeoplePagedCursor.setContentResolver(fContentResolver);
    fPeoplePagedCursor.init(modifiedRecords, onlyCalculateContactsCount);
  }

  public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException {
    return fPeoplePagedCursor.getNextDatabaseItem();
  }
  
  public AndroidDatabaseItem getNextDatabaseItemWithoutFields() throws DatabaseException {
    return fPeoplePagedCursor.getNextDatabaseItemWithoutFields();
  }

  public void fillCurrentDatabaseItem(AndroidDatabaseItem dbItem)
      throws DatabaseException {
    fPeoplePagedCursor.fillCurrentDatabaseItem(dbItem);
  }

  protected ContentResolver getContentResolver() {
    return fContentResolver;
  }

  /**
   * Called by start; the paged cursor is handed the resolver again in initNativeEnum and
   * getTotalItems, so a resolver set later still reaches it.
   */
  public void setContentResolver(ContentResolver contentResolver) {
    fContentResolver = contentResolver;
  }

  /**
   * Lists one supported field for each item that is not a subitem and has no children, and one for
   * each composite item together with its children's ids; subitems without children are not listed
   * on their own. Limits come from each item.
   */
  public Vector<DatabaseSupportedField> getSupportedFields() {
    Vector<DatabaseSupportedField> fields = new Vector<DatabaseSupportedField>();
    Collection<AndroidDBMappingItem2> items = fMappingProcessor.getAllItems();
    int[] subfields;
    
    for (AndroidDBMappingItem2 adbItem : items) {
      if(adbItem.isNotSubitem()){
        if(!adbItem.hasSubitems()) {
          // non complex and non sub item
          fields.addElement(new DatabaseSupportedField(adbItem.getId(), new int[]{}, 0, adbItem.getLimit(), true));
        }
      }
      if(adbItem.hasSubitems()) {
        //complex item
        subfields = getChildren(adbItem, items);
        fields.addElement(new DatabaseSupportedField(adbItem.getId(), subfields, 0, adbItem.getLimit(), true));
      }
    }
    return fields;
  }
  
  /**
   * Collects, in collection order, the ids of subitems whose parent id equals the parent's id,
   * scanning all items for each parent.
   */
  private int[] getChildren(AndroidDBMappingItem2 parentItem, Collection<AndroidDBMappingItem2> items) {
    List<AndroidDBMappingItem2> result = new ArrayList<AndroidDBMappingItem2>();
    
    for (AndroidDBMappingItem2 childItem : items) {
      if (childItem.isSubitem() && parentItem.getId() == childItem.getParentId()) {
        result.add(childItem);
      }
    }
    
    int[] subItems = new int[result.size()];
    for (int i = 0; i < result.size(); i++ ) {
      subItems[i] = result.get(i).getId();
    }
    return subItems;
  }

  /**
   * Counts through the paged cursor after giving it the current resolver.
   */
  public int getTotalItems() {
    fPeoplePagedCursor.setContentResolver(fContentResolver);
    return fPeoplePagedCursor.getTotalItems();
  }

  /**
   * Resets read state and scratch values; pending operations in fBatchOperations are left as they
   * are.
   */
  public void close() {
    fPeoplePagedCursor.invalidate();
    fValues.clear();
    fNameValues.clear();
    fOrgValues.clear();
  }
  
  /**
   * Must be called before any add: it picks the write account from the mapping processor's list,
   * and a null result makes contact creation throw.
   */
  public void open()
  {
      fWriteAccount = findCorrectAccount(fMappingProcessor.getWriteAccounts());
  }
  
  /**
   * Walks the configured entries in order and returns the first usable one: a preverified entry,
   * or one with neither name nor type, is returned as it is; otherwise the first device account
   * matching the entry's set name and type fills it in. Null when no entry fits.
   */
  protected AccountToSync findCorrectAccount(AccountToSync[] writeAccounts)
  {
    Account accounts[] = AccountManager.get(fAndroidContext).getAccounts();
    for (AccountToSync sync : writeAccounts) {
      if (sync.isPreverified() || ((sync.getName() == null) && (sync.getType() == null)))
          return sync;
      for (Account account : accounts) {
          // A device account must match the name and the type that the entry sets, and the entry is
          // overwritten with that account's name and type. Example: an entry with only type "x"
          // takes the name and type of the first device account of type "x".
          if ((sync.getName() == null || account.name.equals(sync.getName()))
              && (sync.getType() == null || account.type.equals(sync.getType()))) {
              sync.setName(account.name);
              sync.setType(account.type);
              return sync;
          }
      }      
    }
    return null;
  }
  
  /**
   * Reads one cursor row into fields using every mapping item registered for the row's mimetype
   * and returns that mimetype; raw_contacts rows carry no mimetype and use the items registered
   * under null.
   */
  public String readAndroidDataToDatabaseField(Cursor cursor, String tableName, Vector<DatabaseField> dbFieldsList)
  {
    String mimetype = null;
    if (!"raw_contacts".equals(tableName))
    {
        // Column 2 of the data projection is read as the row's mimetype.
        mimetype = cursor.getString(2);
    }
    List<AndroidDBMappingItem2> items = fMappingProcessor.getItems(mimetype);
    if (items != null) {
      for (AndroidDBMappingItem2 mappedItem : items) {
    	  readNextField(cursor, mappedItem, mimetype, dbFieldsList);
      }
    }
    return mimetype;
  }

/**
 * Adds the field one mapping item yields from the current row when the row passes the item's
 * restrictions, the item's id is not -1 and its limit is not reached. Each accepted row raises the
 * item's count, even a composite one with no subfields, so a limit of 2 lets two rows of that kind
 * through and skips the third.
 */
private void readNextField(Cursor cursor, AndroidDBMappingItem2 mappedItem,
		String mimetype, Vector<DatabaseField> dbFieldsList) {
	if (checkItemRestrictions(cursor, mappedItem)) {
	  int masterDbFieldId = mappedItem.getId();
	  if ((masterDbFieldId != -1)
		  && !isDatabaseFieldLimitReached(mappedItem)) {
		if (mappedItem.hasSubitems()) {
		  Vector<DatabaseField> subfields = new Vector<DatabaseField>();
		  // A composite field is added only when at least one subfield was read.
		  fillSubfields(cursor, subfields, mimetype, masterDbFieldId);
		  if (subfields.size() > 0) {
			addDatabaseField(dbFieldsList, masterDbFieldId, subfields);
		  }
		  incrementTypeCount(mappedItem);
		} else if (masterDbFieldId == 502) {
		  // categories field: group ids are collected as group names
		  String groupName = getGroupNameById(cursor.getString(mappedItem.getColumnIndex()));
		  // All membership rows of a contact collect into one field 502 holding a list of titles,
		  // created on the first row; example: rows for two groups add both titles to that single
		  // field.
		  DatabaseField categoriesField = getDatabaseFieldById(502, dbFieldsList);
		  if (categoriesField == null) {
	        categoriesField = addDatabaseField(dbFieldsList, 502, new Vector<String>());
		  }
		  ((Vector<String>)categoriesField.getValue()).add(groupName);
		  incrementTypeCount(mappedItem);
		} else {
		  addDatabaseField(dbFieldsList, masterDbFieldId, cursor, mappedItem);
		  incrementTypeCount(mappedItem);
		}
	  }
	}
}
  
    /**
     * Converts the mapped column of the current row to the object for its value type and adds it
     * as a field; a null result (empty string, missing or unparsable date) adds nothing and
     * returns null.
     */
    private DatabaseField addDatabaseField(Vector<DatabaseField> dbFields, 
        int dbFieldId, Cursor cursor, AndroidDBMappingItem2 mapping) {
	
	    Object value = null;
	    switch (mapping.getValueType()) {   
	    	
	      case 1: // string
	        String strValue = cursor.getString(mapping.getColumnIndex());
	    	// Empty strings count as missing, so they never produce a field.
	    	value = LangUtils.isEmpty(strValue) ? null : strValue;
	    	break;
	        
	      case 2: // boolean
	    	// Only the text "1" is true; null or any other text is false, so a boolean field is
	    	// always added.
	    	value = "1".equals(cursor.getString(mapping.getColumnIndex()))? Boolean.TRUE: Boolean.FALSE;
	        break;
	    	
	      case 3: // RFC 3339 date and time
	    	String dateRaw = cursor.getString(mapping.getColumnIndex());	    	
			if (dateRaw != null)
			{
				Time time = new Time();
				// The RFC 3339 parts are set on a UTC calendar with milliseconds zeroed and the
				// fields are computed before the zone switches to the local one, so the instant
				// stays the UTC reading of the stored text.
				time.parse3339(dateRaw);
				TimeZone gmt = TimeZone.getTimeZone("UTC");
				TimeZone localTimeZone = TimeZone
						.getTimeZone(Time.getCurrentTimezone());
				Calendar cal = Calendar.getInstance(gmt);
				cal.set(time.year, time.month, time.monthDay, time.hour,
						time.minute, time.second);
				cal.set(14, 0); // sets the milliseconds to 0
				// makes the calendar compute its fields in UTC before the zone is changed
				int contHour = cal.get(11);
				cal.setTimeZone(localTimeZone);
				VersitDate contactDate = new VersitDate(cal.getTime(), false);
				value = contactDate;
			}
	        
	        break;
	    	
	      case 4: // date, yyyy-MM-dd tried first
	        	  String dateForBirthday = cursor.getString(mapping.getColumnIndex());
	        	  // The text patterns are tried in a fixed order until one parses, all in GMT; if
	        	  // every one fails the value stays null and no field is added. Type 4 starts with
	        	  // yyyy-MM-dd, then MM/dd/yyyy and yyyyMMdd, then the named-month forms.
	        	  if (dateForBirthday != null)
	        	  {
	        		  try{ 
	                   	Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_Samsung).parse(dateForBirthday).getTime(),true);
	                  		value = date;
	        		  }
	        		  catch(ParseException e1)
	        		  {
	        			  try{ 
	        		        	Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMDDYYYY).parse(dateForBirthday).getTime(),true);
	        		          		value = date;
	        			  }
	        			  catch(ParseException e2){
	        				  try{ 
	        			        	Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_YYYYMMDD).parse(dateForBirthday).getTime(),true);
	        			          		value = date;
	        			  	 }
	     	        		catch(ParseException e3){
	     	    	        	try{ 
	     	    	        		Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMM_DD_YYYY).parse(dateForBirthday).getTime(),true);
	     	    	        		value = date;
	     	    	        	}
	     	    	        	catch(ParseException e4)
	     	    	        	{
	     	    	        		try {
	     	    	        			Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEEMMMDDYYYY).parse(dateForBirthday).getTime(),true);
	     	    	        		    value = date;
	     	    	        		}
	     	    	        		catch(ParseException e5)
	     	    	        		{
	     	    	        			try {
	     	    	        			      Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEE_MMM_DD_YYYY).parse(dateForBirthday).getTime(),true);
	     	    	            		  value = date; 
	     	    	        			}
	     	    		        		catch(ParseException e6)
	     	    		        		{
	     	    		     System.out.println("DDD AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY exception555 setting value to null after trying all possible date formats");
	     	    	    	    	     value = null;
	     	    		        		  
	     	    		        		}
	     	    	        		}
	     	    	        		
	     	    	        	}
	     	    	        }
	        			  }
	        		  } 
	        	  }
	    	  break;
	
	      case 5: // date as milliseconds
	    	  try {
	    		  // The column is read as milliseconds and wrapped directly; any exception leaves
	    		  // the value null and no field is added.
	    		  Long timeGMT = cursor.getLong(mapping.getColumnIndex());
	    		  Date date = new VersitDate(timeGMT.longValue(),true);
	    		  value = date;
	    	  } catch (Exception e) {
		    	     System.out.println("VALUE_TYPE_DATE_LONG setting value to null ");
	    	    	  value = null; 
		      }
		    	 break;
		    	 
	      case 6: // date, yyyyMMdd tried first
	    	  String dateVoL = cursor.getString(mapping.getColumnIndex());
	    	  if (dateVoL != null)
	    	  {
	    		try{ 
	               	// Type 6 starts with yyyyMMdd, then yyyy-MM-dd and MM/dd/yyyy, then the
	               	// named-month forms.
	               	Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_YYYYMMDD).parse(dateVoL).getTime(),true);
	              		value = date;
	    		  }
	    		  catch(ParseException e1)
	    		  {
	    			  try{ 
	    		        	Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_Samsung).parse(dateVoL).getTime(),true);
	    		          		value = date;
	    			  }
	    			  catch(ParseException e2){
	    				  	try{ 
		    		        	Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMDDYYYY).parse(dateVoL).getTime(),true);
		    		          		value = date;
	    				  	}catch(ParseException e3){
	    	    	        	try{ 
	    	    	        		Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMM_DD_YYYY).parse(dateVoL).getTime(),true);
	    	    	        		value = date;
	    	    	        	}
	    	    	        	catch(ParseException e4)
	    	    	        	{
	    	    	        		try {
	    	    	        			Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEEMMMDDYYYY).parse(dateVoL).getTime(),true);
	    	    	        		    value = date;
	    	    	        		}
	    	    	        		catch(ParseException e5)
	    	    	        		{
	    	    	        			try {
	    	    	        			      Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEE_MMM_DD_YYYY).parse(dateVoL).getTime(),true);
	    	    	            		  value = date; 
	    	    	        			}
	    	    		        		catch(ParseException e6)
	    	    		        		{
	    	    		     System.out.println("DDD AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY exception555 setting value to null after trying all possible date formats");
	    	    	    	    	     value = null;
	    	    		        		  
	    	    		        		}
	    	    	        		}
	    	    	        		
	    	    	        	}
	    	    	        }
	    		 } 
	    	  }
	    	  }
	    	  break;

	      case 7: // blob
	    	 value = cursor.getBlob(mapping.getColumnIndex());
	        break;
	    	  
	      case 8: // date, MM/dd/yyyy tried first
	        	  String dateNF = cursor.getString(mapping.getColumnIndex());
	        	  if (dateNF != null)
	        	  {
	        		  try{ 
	                   	// Type 8 starts with MM/dd/yyyy, then yyyy-MM-dd and yyyyMMdd, then the
	                   	// named-month forms.
	                   	Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMDDYYYY).parse(dateNF).getTime(),true);
	                  		value = date;
	        		  }
	        		  catch(ParseException e1)
	        		  {
	        			  try{ 
	        		        	Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_Samsung).parse(dateNF).getTime(),true);
	        		          		value = date;
	        			  }
	        			  catch(ParseException e2){
	        				  try{ 
	        			        	Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_YYYYMMDD).parse(dateNF).getTime(),true);
	        			          		value = date;
	        			  	 }
	     	        		catch(ParseException e3){
	     	    	        	try{ 
	     	    	        		Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMM_DD_YYYY).parse(dateNF).getTime(),true);
	     	    	        		value = date;
	     	    	        	}
	     	    	        	catch(ParseException e4)
	     	    	        	{
	     	    	        		try {
	     	    	        			Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEEMMMDDYYYY).parse(dateNF).getTime(),true);
	     	    	        		    value = date;
	     	    	        		}
	     	    	        		catch(ParseException e5)
	     	    	        		{
	     	    	        			try {
	     	    	        			      Date date = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEE_MMM_DD_YYYY).parse(dateNF).getTime(),true);
	     	    	            		  value = date; 
	     	    	        			}
	     	    		        		catch(ParseException e6)
	     	    		        		{
	     	    		     System.out.println("DDD AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY exception555 setting value to null after trying all possible date formats");
	     	    	    	    	     value = null;
	     	    		        		  
	     	    		        		}
	     	    	        		}
	     	    	        		
	     	    	        	}
	     	    	        }
	        			  }
	        		  } 
	        	  }
	        	  break;
	    	  
	      default:
	        // An unknown value type stops the read with an exception rather than skipping the
	        // column.
	        throw new IllegalArgumentException("unsupported value type: " + mapping.getValueType());
	    }   
	    return addDatabaseField(dbFields, dbFieldId, value);
	
	  }
  
  /**
   * Reuses one SimpleDateFormat, switching its pattern and resetting the zone to GMT on every
   * call; dates therefore parse and format as GMT day boundaries, and a caller must use the
   * returned instance before asking for another pattern.
   */
  private SimpleDateFormat getSimpelDateFormat(String timePattern){
	  if (fSimpleDateFormat == null){
		  fSimpleDateFormat = new SimpleDateFormat(timePattern);
	  }
	  else {
		  fSimpleDateFormat.applyPattern(timePattern);
	  }
	  fSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	  return fSimpleDateFormat;
  }

  /**
   * A row matches a mapping item when, for plain items and subitems, the item's column holds data
   * (a non-null blob for photo rows, a non-empty string otherwise) and every restriction not
   * flagged isAccessData finds exactly its value in its column. Composite parents skip the data
   * check.
   */
  private boolean checkItemRestrictions(Cursor cursor,
		AndroidDBMappingItem2 mappedItem) {
	boolean result = false;
	if (mappedItem.isSubitem() || !mappedItem.hasSubitems()) {
	  if ((null != mappedItem.getMimeType())
		  && mappedItem.getMimeType().equals(
			  "vnd.android.cursor.item/photo"))// photo rows are checked for blob data
		{
		  byte[] photoData = null;
		  photoData = cursor.getBlob(mappedItem.getColumnIndex());
		  if (photoData == null)
			return result;
		} else {
		  String data = cursor.getString(mappedItem.getColumnIndex());
		  if (LangUtils.isEmpty(data)) {
			return result;
		  }
		}
	}
	if (mappedItem.getRestrictions() != null) {
	  for (MappingRestriction restriction : mappedItem.getRestrictions()) {
		if (!restriction.isAccessData()) {
		  String columnValue = cursor
			  .getString(restriction.getColumnIndex());
		  // A null restriction value requires a null column; example: restriction value "1" fails
		  // on a column holding "2" or null.
		  if ((restriction.getValue() != null && !restriction
			  .getValue().equals(columnValue))
			  || (restriction.getValue() == null && columnValue != null)) {
			return result;
		  }
		}
	  }
	}
	return true;
}
  
  /**
   * Reads the subfields of one composite row; the subitems' counts are reset first so each
   * composite row gets its own limits.
   */
  private void fillSubfields(Cursor cursor, Vector<DatabaseField> masterDbFieldSubFields,
      String mimetype, int masterDbFieldId) {
    if(fMappingProcessor.isComplexMimetype(mimetype)) {
      List<AndroidDBMappingItem2> subItems = fMappingProcessor.getSubitems(mimetype, masterDbFieldId);
      for (AndroidDBMappingItem2 mappedItem : subItems) {
        fTypesCounter.remove(mappedItem);
      }
  	  
      for (AndroidDBMappingItem2 mappedItem : subItems)
      {
        if (checkItemRestrictions(cursor, mappedItem)) {
          int dbFieldId = mappedItem.getId();
          if (dbFieldId!= -1 && !isDatabaseFieldLimitReached(mappedItem)) {
            addDatabaseField(masterDbFieldSubFields, dbFieldId, cursor, mappedItem);
            incrementTypeCount(mappedItem);
          }
        }
      }
    }
  }

/**
 * Boxed counter increment; a missing entry counts as 0, so the first call stores 1.
 */
private void incrementTypeCount(AndroidDBMappingItem2 mappedItem) {
	Integer typeCounter = fTypesCounter.get(mappedItem);
	if (typeCounter == null)
		typeCounter = Integer.valueOf(0);
	fTypesCounter.put(mappedItem, ++typeCounter);
}

/**
 * Limit -1 means the item is never read, 0 means no limit, and n means at most n fields until the
 * counter is cleared. Example with limit 1: a missing count passes, a count of 1 is reached.
 */
private boolean isDatabaseFieldLimitReached(AndroidDBMappingItem2 androidDBMappingItem) {
    boolean reached = true;    
    int limit = androidDBMappingItem.getLimit();    
    if (limit != -1) {
        if (limit == 0) {
            reached = false;
        } else {
            Integer numberAlreadyAppear = fTypesCounter.get(androidDBMappingItem);
            if (numberAlreadyAppear == null || numberAlreadyAppear.intValue() < limit) {
                reached = false;
            }
        }
    }
    return reached;
  }
  
  /**
   * Null values produce no field, which is how empty or unparsable columns are left out.
   */
  private DatabaseField addDatabaseField(Vector<DatabaseField> dbFields, int dbFieldId, Object dbFieldValue)
  {
    DatabaseField result = null;
    if (dbFieldValue != null) {
      result = new DatabaseFieldImpl(dbFieldId, dbFieldValue);
      dbFields.add(result);
    }
    return result;
  }
  
  /**
   * Returns the first field with the id, or null for no match or a null list.
   */
  private DatabaseField getDatabaseFieldById(int fieldId, Vector<DatabaseField> dbFieldsList) {
    if (dbFieldsList != null) {
      for (DatabaseField field : dbFieldsList) {
        if (fieldId == field.getId()) {
          return field;
        }
      }
    }
    return null;
  }
  
  /**
   * Get the android system name for the group specified
   * by the Android system id 
   * @param id android system group id
   * @return Group name, or empty string if not found
   */
  private String getGroupNameById(String id) {
      // Reads the group title by id; the id text must parse as an integer, and a missing group
      // gives "".
      String title = "";
      Cursor groupsCursor = fContentResolver.query(
              ContentUris.withAppendedId(Groups.CONTENT_URI,
                      Integer.valueOf(id).intValue()), new String[] { Groups.TITLE },
              null, null, null);
      if (groupsCursor != null) {
          try {
              if (groupsCursor.moveToFirst()) {
                  title = groupsCursor.getString(0);
              }
          } finally {
              groupsCursor.close();
          }
      }

      return title;
  }
  
  /**
   * Writes one field's value to its mapped column in fValues; a null field or value writes an
   * explicit null, so on update a column the server no longer sends is cleared on the device.
   */
  protected void addNativeField(DatabaseField dataField, AndroidDBMappingItem2 mapping) {    

    if (dataField == null || dataField.getValue() == null) {
      fValues.putNull(mapping.getDataColumnName());
      return;
    }
        
    switch (mapping.getValueType()) {
      case 1: // string
        fValues.put(mapping.getDataColumnName(), (String)dataField.getValue());
        break;

      case 2: // boolean
        fValues.put(mapping.getDataColumnName(), ((Boolean) dataField.getValue()).booleanValue() ? "1" : "0");
        break;      	      

        
      case 3: // RFC 3339 date and time
    	TimeZone timezone = TimeZone.getTimeZone(Time.getCurrentTimezone());
    	long timeLocal = ((Date) dataField.getValue()).getTime(); // local time in milliseconds from Contact
    	Time time = new Time(timezone.getID());
    	time.set(timeLocal); // set the time to the Contact's date
    	// gmtoff is set from the raw zone offset, which leaves daylight saving out of the offset
    	// written in the RFC 3339 text.
    	time.gmtoff = timezone.getRawOffset() / 1000;
    	String neededString = time.format3339(false);
    	fValues.put(mapping.getDataColumnName(), neededString);
        break;
        
      case 4: // date written as yyyy-MM-dd
        String dateFormattedSamsung =
            getSimpelDateFormat(DATE_FORMAT_Samsung).format((Date) dataField.getValue());
    	fValues.put(mapping.getDataColumnName(), dateFormattedSamsung);
        break;

      case 5: // date as milliseconds
    	  // Stored as the Date's millisecond count.
    	  fValues.put(mapping.getDataColumnName(), ((Date) dataField.getValue()).getTime());
        break;

      case 6: // date written as yyyyMMdd
    	  String dateFormatted =
              getSimpelDateFormat(DATE_FORMAT_YYYYMMDD).format((Date) dataField.getValue());
    	  fValues.put(mapping.getDataColumnName(), dateFormatted);
          break;
          
      case 7: // blob
        fValues.put(mapping.getDataColumnName(), (byte[])dataField.getValue());
        break;

      case 8: // date written as MM/dd/yyyy
    	  String dateFormatted2 =
              getSimpelDateFormat(DATE_FORMAT_MMDDYYYY).format((Date) dataField.getValue());
    	  fValues.put(mapping.getDataColumnName(), dateFormatted2);
    	  break;
        
      default:
        throw new IllegalArgumentException("unsupported value type: " + mapping.getValueType());
    }
  }
  
  /**
   * Determines whether records contained in 'dataCursor' have exact match to respective ones
   * from 'fieldsFromServer'.
   * Server fields matched to device fields are removed from 'fieldsFromServer'.
   * The resulting update or delete statement is added into fBatchOperations.
   * 
   * @param dataCursor
   * @param tableName
   * @param dbFieldsList
   * @param fieldsFromServer
   */
  public void replaceAndroidDataToDatabaseField(Cursor dataCursor, String tableName,
      Vector<DatabaseField> dbFieldsList, Vector<DatabaseField> fieldsFromServer) {
   
    // fValues collects this row's new values and is handed to addUpdateStatement, so it starts
    // empty for each row.
    fValues.clear();
    String mimeType = readAndroidDataToDatabaseField(dataCursor, tableName, dbFieldsList);
        
    // Membership rows are left alone here; the write paths delete and re-insert them from the
    // server's category field.
    if ("vnd.android.cursor.item/group_membership".equals(mimeType)) {
          return;
    }
        
    // A row that no mapping item accepted gives an empty list and is neither updated nor deleted.
    if (!dbFieldsList.isEmpty()) {
        boolean atLeastOneFieldCameFromServer = false;
        boolean exactMatchForAllFields = true;
        // process all fields
        for (Iterator<DatabaseField> it = dbFieldsList.iterator(); it.hasNext();) {
            // Each device field is paired with at most one server field, which is removed so no
            // other row can claim it; fValues then receives the server values, with null where the
            // server has none.
            DatabaseField fieldFromDevice = it.next();
            // find corresponding field which came from server, if exists
            DatabaseField fieldFromServer = getFieldFromServer(fieldFromDevice, fieldsFromServer);
            // put data from device and/or server into fValues
            fillInContentValues(fieldFromDevice, fieldFromServer);
            if (fieldFromServer != null) {
                atLeastOneFieldCameFromServer = true;
            }
            if (!fExactMatch) {
                exactMatchForAllFields = false;
            }
        }
        
        if ("data".equals(tableName)) {
            // organization data record - the first server organization field overwrites it
        	if ("vnd.android.cursor.item/organization".equals(mimeType)) {
        		// If the server still holds an organization field, its values are written over
        		// this row's and the row counts as changed and paired.
        		for (DatabaseField fieldFromServer : fieldsFromServer) {
        			AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.
        				convertFieldIdToAndroidDBMappingItem(fieldFromServer.getId());
        			if(androidMappedItem != null && "vnd.android.cursor.item/organization".equals(androidMappedItem.getMimeType())) {
        				exactMatchForAllFields = false;
        				atLeastOneFieldCameFromServer = true;
        				fillInValuesDependingOnComplexity(fieldFromServer, androidMappedItem);
        				fieldsFromServer.remove(fieldFromServer);
        				break;
        			}
        		}
        	}
            // Example: a phone row paired with an equal server phone queues nothing, one paired
            // with a different value queues an update by _ID, and an unpaired one is deleted.
            if (atLeastOneFieldCameFromServer) {
                // data record found on server
                if (!exactMatchForAllFields) {
                    // some data records have differences - update respective fields
                    String dataRowId = dataCursor.getString(0);
                    addUpdateStatement(Data.CONTENT_URI, Data._ID, dataRowId);
                }
            } else {
                // data record not found on server - remove
                String dataRowId = dataCursor.getString(0);
                addDataDeleteStatement(dataRowId);
            }
        } else {
            // raw_contacts data row - update if differences exist for at least one field
            if (!exactMatchForAllFields) {
              // Column 0 of the cursor is read as the row id for both tables.
              String rawContactsRowId = dataCursor.getString(0);
              addUpdateStatement(RawContacts.CONTENT_URI, RawContacts._ID, rawContactsRowId);              
            }
          }
      }
  }
  
  /**
   * Finds and removes the server field with the same ID as fieldFromDevice, preferring one with
   * exactly the same value; sets fExactMatch when such a value match is found.
   * @param fieldFromDevice field from device
   * @param fieldsFromServer vector of server fields
   * @return field from server, or null, if it doesn't exist
   */
  private DatabaseField getFieldFromServer(DatabaseField fieldFromDevice, Vector<DatabaseField> fieldsFromServer) {
      DatabaseField result = null;
      int selectedIndex = -1; 
      fExactMatch = false;
      if (fieldsFromServer != null) {
          // Example: server phones A and B with the same id and device phone A: index 0 matches
          // exactly and is taken. For device phone C there is no exact match, so the last same-id
          // field, B, is taken and fExactMatch stays false.
          for (int i = 0; i < fieldsFromServer.size(); i++) {
              DatabaseField fieldFromServer = fieldsFromServer.get(i);
              if (fieldFromServer.getId() == fieldFromDevice.getId()) {
                  selectedIndex = i;                  
                  if (compareFieldValues(fieldFromDevice, fieldFromServer)){
                      fExactMatch = true;
                      break;
                  }
              }
          }
      }
      if (selectedIndex >= 0) {
          result = fieldsFromServer.remove(selectedIndex);
      }
      return result;
  }

  /**
   * Compares field value from device with field value from server. Returns true if values match.
   * @param fieldFromDevice field from device
   * @param fieldFromServer field from server
   * @return true if values match, otherwise - false
   */
  private boolean compareFieldValues(DatabaseField fieldFromDevice, DatabaseField fieldFromServer) {
      boolean compareResult = false;
      AndroidDBMappingItem2 mappingItem = fMappingProcessor.
        convertFieldIdToAndroidDBMappingItem(fieldFromServer.getId(),0);
      // Composite values match when both lists exist, have the same size and every subfield in one
      // has a same-id, equal-value partner in the other; order does not matter. The mapping is
      // looked up with parent id 0.
      if (mappingItem.hasSubitems()) {
          compareResult = true;
          Vector<DatabaseField> subfieldsFromDevice = (Vector<DatabaseField>)fieldFromServer.getValue();
          Vector<DatabaseField> subfieldsFromServer = (Vector<DatabaseField>)fieldFromDevice.getValue();
          if ( subfieldsFromServer == null || subfieldsFromDevice == null ||
              subfieldsFromServer.size() != subfieldsFromDevice.size() ) {
              compareResult = false;
          } else {
              for (DatabaseField subfieldFromDevice : subfieldsFromDevice) {
                  boolean valueExists = false;
                  for (DatabaseField subfieldFromServer : subfieldsFromServer) {
                      if (subfieldFromServer.getId() == subfieldFromDevice.getId() &&
                              (subfieldFromDevice.getValue() == null? subfieldFromServer.getValue() == null :
                                  subfieldFromDevice.getValue().equals(subfieldFromServer.getValue()))) {
                          valueExists = true;
                          break;
                      }
                  }
                  if (!valueExists) {
                      compareResult = false;
                      break;
                  }
              }
          }
      } else if (fieldFromServer.getValue() == null) {
          // Plain values compare with equals, with null equal only to null.
          compareResult = (fieldFromDevice.getValue() == null);
      } else {
          compareResult = fieldFromServer.getValue().equals(fieldFromDevice.getValue());
      }
      return compareResult;
  }
  
  /**
   * Fills in ContentValues fValues with data from both device and server.
   * @param fieldFromDevice field from device
   * @param fieldFromServer field from server
   */
  private void fillInContentValues(DatabaseField fieldFromDevice, DatabaseField fieldFromServer) {
      AndroidDBMappingItem2 mappingItem = 
          fMappingProcessor.convertFieldIdToAndroidDBMappingItem(fieldFromDevice.getId());        
      // For composites every device subfield column receives the server's same-id subfield or
      // null, then server subfields the device lacks are added; with no server field at all, every
      // device subfield column is set to null.
      if( mappingItem.hasSubitems()) {
          Vector<DatabaseField> vectorFromServer;
          if (fieldFromServer == null) {
              vectorFromServer = null;
          } else {
              vectorFromServer = (Vector<DatabaseField>)fieldFromServer.getValue();
          }
          Vector<DatabaseField> vectorFromDevice = (Vector<DatabaseField>)fieldFromDevice.getValue();
          for (DatabaseField subfieldFromDevice : vectorFromDevice) {
              mappingItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(
                  subfieldFromDevice.getId(),fieldFromDevice.getId());
              addNativeField(getDatabaseFieldById(subfieldFromDevice.getId(), vectorFromServer), mappingItem);
          }
          // if server vector has more elements, than device one - add them
          if (vectorFromServer != null) {
              for (DatabaseField subfieldFromServer : vectorFromServer) {
                  if (getDatabaseFieldById(subfieldFromServer.getId(), vectorFromDevice) == null) {
                     mappingItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem( 
                        subfieldFromServer.getId(),fieldFromDevice.getId());
                      addNativeField(subfieldFromServer, mappingItem);
                  }
              }
          }
      } else {
          // A plain field takes the server value, or null when there is no server field.
          addNativeField(fieldFromServer, mappingItem);
      }
  }

  
  /**
   * Called before each item is processed so that limits count per contact.
   */
  public void clearTypesCounter() {
    fTypesCounter.clear();
  }

  public AccountToSync getWriteAccount() {
    return fWriteAccount;
  }
  
  public boolean isUsingUtcDates() {
      return fMappingProcessor.isUsingUtcDates();
  }

   public int getMaxItemSize()
   {
      return fMappingProcessor.getMaxItemSize();
   }
  
/**
 * Writes a prefixed message to standard output.
 */
public void debug(String message){

	System.out.println("Contact Batch:- Contacts2DAOImpl:" + message);
	
}

/**
 * Replaces many contacts in as few applyBatch calls as the size estimate allows: items are queued
 * in order, and an item that would push the batch past MAX_QUERY_SIZE first makes the queued batch
 * run. After the last batch every item's id is set to its target, the raw contact id it replaces;
 * failures are rethrown as DatabaseException.
 */
public void replace(Vector<DatabaseItem> databaseItems) throws DatabaseException {		
	    fBatchOperations.clear(); 
	    Vector<String> rawContactIds = new Vector<String>();
	    int size = databaseItems.size();
	    for(int i = 0; i < size; i++)
	    {	 	    
	    	// Example: 485 queued operations and an item with 6 fields give 485 + 7 = 492 > 490,
	    	// so the 485 run first and the item starts the next batch.
	    	if (isMaxBatchSize(databaseItems.get(i))) {
	    		ContentProviderResult[] results = null;
	    		// Used only in the debug message.
	    		int noOfContact = i - 1;
	    		try {
	    			results = executeBatch(noOfContact, results);
					fBatchOperations.clear();
					if (results != null) {
	    				addToReplaceBatch(databaseItems.get(i)); 
					}
				} catch (DatabaseException exception) {
					throw new DatabaseException("Contacts2DAOimpl:Unable to add item in Batch ", exception);
				}
				if (results == null) {
					return;
				}
	    	}
	    	else
	    	{
	    		addToReplaceBatch(databaseItems.get(i));
	    	}
	    }	 	  
	  // Runs whatever the loop left queued.
	  if (!fBatchOperations.isEmpty()) {    	 
		  ContentProviderResult[] results = null;
		  try {
			  results = executeBatch(size, results);
			  fBatchOperations.clear();
	       } 
		  catch (DatabaseException exception) {
				throw new DatabaseException("Contacts2DAOimpl:Unable to replace item in Batch ", exception);
			}
		  if (results == null) {
			   return;
			  }
		   }
		     //Set the Ids for Android Database Items
	  	  for (int i = 0; i < size; i++)
	  	  {
	  	     AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem) databaseItems.get(i);
	  	     String contactId = androidDbItem.getTarget();          
	  	     androidDbItem.setId(contactId);
	  	  }    
	  	  fBatchOperations.clear();	  	    
	}



/**
 * Inserts many contacts in chunks like the batched replace; after each applyBatch the new raw
 * contact ids are appended in result order, which matches item order because each item queues
 * exactly one raw_contacts insert ahead of its data rows. Ids are then set by index.
 */
public void add(Vector<DatabaseItem> databaseItems) throws DatabaseException {		
    fBatchOperations.clear(); 
    Vector<String> rawContactIds = new Vector<String>();
    int size = databaseItems.size();
    for(int i = 0; i < size; i++)
    {	 	    
    	if (isMaxBatchSize(databaseItems.get(i))) {
    		ContentProviderResult[] results = null;
    		int noOfContact = i - 1;
    		try {
    			results = executeBatch(noOfContact, results);
    			// Ids are collected from each chunk before the queue is cleared and the next item
    			// queued.
    			findRawContactId(results, rawContactIds);
				fBatchOperations.clear();
    			addToBatch(databaseItems.get(i)); 
			} catch (DatabaseException exception) {
				throw new DatabaseException("Contacts2DAOimpl:Unable to add item in Batch ", exception);
			}
			if (results == null) {
				return;
			}
    	}
    	else
    	{
    		addToBatch(databaseItems.get(i));
    	}
    }	 	  
  if (!fBatchOperations.isEmpty()) {    	 
	  ContentProviderResult[] results = null;
	  try {
		  results = executeBatch(size, results);
		  findRawContactId(results, rawContactIds);
		  fBatchOperations.clear();
       } 
	  catch (DatabaseException exception) {
			throw new DatabaseException("Contacts2DAOimpl:Unable to add item in Batch ", exception);
		}
	  if (results == null) {
		   return;
		  }
	   }
	     //Set the Ids for Android Database Items
  	  for (int i = 0; i < size; i++)
  	  {
  	     AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem) databaseItems.get(i);
  	     String contactId = rawContactIds.get(i);          
  	     androidDbItem.setId(contactId);
  	  }    
  	  fBatchOperations.clear();	  	    
}

/**
 * Estimates the item's operations as one per field plus one for the raw contact row and compares
 * that plus the queue size with the bound.
 */
private boolean isMaxBatchSize(DatabaseItem databaseItem) {
	int nextContactQueryCount = 1; 
    if ( databaseItem.getFields() != null ) {
    	nextContactQueryCount += databaseItem.getFields().size();
    }
    return (fBatchOperations.size()+nextContactQueryCount) > MAX_QUERY_SIZE;
}

/**
 * Runs the queued batch and turns provider failures into DatabaseException; the results argument
 * only carries the return value. The queue is not cleared here, callers do that.
 */
private ContentProviderResult[] executeBatch(int noOfContact, ContentProviderResult[] results) throws DatabaseException {
	try {
      debug("ContentResolver.applyBatch() : query=" + fBatchOperations.size()+",contacts="+noOfContact);
      long start = System.currentTimeMillis();
      results = fContentResolver.applyBatch(ContactsContract.AUTHORITY, fBatchOperations);
	} catch (RemoteException e) {
		debug("-------executeBatch : query=" + fBatchOperations.size()+",contacts="+noOfContact+", Exc="+e);
		throw new DatabaseException("Contacts2DAOimpl:Unable to Execute Batch ", e);
	} catch (OperationApplicationException e) {
		debug("-------executeBatch : query=" + fBatchOperations.size()+",contacts="+noOfContact+", Exc="+e);
		throw new DatabaseException("Contacts2DAOimpl:Unable to Execute Batch ", e);
	}		
	return results;
}

/**
 * Appends the id of every result whose uri path contains "raw_contacts", in result order.
 */
private Vector<String> findRawContactId(ContentProviderResult[] results, Vector<String> rawContactIds) {
	int size = results.length;
	for(int j = 0; j<size; j++)
	 {
		if(results[j].uri != null && results[j].uri.getPath().contains("raw_contacts"))
		{		  
		  rawContactIds.add(Long.toString(ContentUris.parseId(results[j].uri)));
		}	  
	 }
	return rawContactIds;
}

/**
 * Queues one new contact for the batched add: a single raw_contacts insert carrying the account, a
 * source id and all raw_contacts-mapped fields, followed by its data inserts pointing back to it.
 */
private void addToBatch(DatabaseItem databaseItem) throws DatabaseException {
	long startTime = System.currentTimeMillis();
	   fValues.clear();
	   if (fWriteAccount == null)
	   {
		   throw new DatabaseException("Cannot add contact. No correct accounts found");
	   }
	    fValues.put(RawContacts.ACCOUNT_TYPE, fWriteAccount.getType());
	    fValues.put(RawContacts.ACCOUNT_NAME, fWriteAccount.getName());
	    // a rolling counter is added to the time so that source ids created in the same millisecond differ
	    if (srcIdIncr > 999)
	    {
	      srcIdIncr = 0;
	    }
	    fValues.put(RawContacts.SOURCE_ID, Long.toString(System.currentTimeMillis() + srcIdIncr++));
	    // The insert's position, taken before queueing it, is what each data insert uses as its
	    // back reference; example: with 12 operations already queued it is 12.
	    int rawContactInsertIndex = fBatchOperations.size();
	    // As updateNativeItem does: the crc of the added item then covers what the phone reads back.
	    addDefaultDatabaseFields(databaseItem.getFields());
    	Vector<DatabaseField> serverFields = databaseItem.getFields();			
		 
		// fValues is not cleared between fields here, so every raw_contacts column lands in the
		// same insert.
		for(DatabaseField databaseField : serverFields){
			AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(databaseField.getId());
		     
			if (androidMappedItem != null && "raw_contacts".equals(androidMappedItem.getTable())) {
				debug("-----Adding  values to raw_contact table11");
		        if (androidMappedItem.getRestrictions() != null)
		        {
		          for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
		        	  if(!mrestriction.isAccessData()){
		        		  fValues.put(mrestriction.getColumnName(), mrestriction.getValue());  
		        		  debug("Value :"+mrestriction.getColumnName() + "--" +mrestriction.getValue());
		        	  }
		        	  
		          }
		        }

		        fillInValuesDependingOnComplexity(databaseField, androidMappedItem);							
			}
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
	    builder.withValues(fValues);
	    fBatchOperations.add(builder.build());
		addFieldsToBatch(databaseItem, rawContactInsertIndex);		
		debug("addToBatch():FieldMapping: " + (System.currentTimeMillis() - startTime) + " ms");
}

/**
 * Queues two operations per item, both keyed by the item's target id: deleting the raw contact as
 * sync adapter and deleting its data rows.
 */
private void addToDeleteBatch(DatabaseItem databaseItem) throws DatabaseException {
	    long startTime = System.currentTimeMillis();
      Uri.Builder builder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();		  		  
	  builder = builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
		        Boolean.TRUE.toString());
	  Uri.Builder dataBuilder = ContactsContract.Data.CONTENT_URI.buildUpon();
	  String contactId = databaseItem.getTarget();
	  ContentProviderOperation.Builder builderForBatch = ContentProviderOperation.newDelete(builder.build());
	  ContentProviderOperation.Builder dataBuilderForBatch = ContentProviderOperation.newDelete(dataBuilder.build());
	  builderForBatch.withSelection(RawContacts._ID + " = ? " , new String[]{contactId});
	  dataBuilderForBatch.withSelection(Data.RAW_CONTACT_ID + "=?", new String[]{contactId});
	  fBatchOperations.add(builderForBatch.build());
	  fBatchOperations.add(dataBuilderForBatch.build());
	  debug("addToDeleteBatch():FieldMapping: " + (System.currentTimeMillis() - startTime) + " ms");
}

/**
 * Queues the changes for the existing contact named by the item's target in the same steps as
 * updateNativeItem, but leaves applying them to the batched replace.
 */
private void addToReplaceBatch(DatabaseItem databaseItem) throws DatabaseException {
    fValues.clear();
    fNameValues.clear();
	fOrgValues.clear();
    String rawContactid = databaseItem.getTarget();
    clearTypesCounter();
	Cursor dataCursor = fContentResolver.query(Data.CONTENT_URI, fMappingProcessor.getDataProjection(), 
	      Data.RAW_CONTACT_ID + "=?", new String[] {rawContactid}, Data.RAW_CONTACT_ID);
	// As updateNativeItem does: the crc of the replaced item then covers what the phone reads back.
	addDefaultDatabaseFields(databaseItem.getFields());
	Vector<DatabaseField> fieldsFromServer = new Vector<DatabaseField>();
	// A copy, so matched fields can be removed without changing the item.
	fieldsFromServer.addAll(databaseItem.getFields());
	Vector<DatabaseField> toReadFieldsFromDevice = new Vector<DatabaseField>();
	try {
	  while (dataCursor.moveToNext()) {
	      replaceAndroidDataToDatabaseField(dataCursor, "data", 
	              toReadFieldsFromDevice, fieldsFromServer);
	      toReadFieldsFromDevice.clear();
	  }
	} finally {
	  dataCursor.close();
	}
	
    int version=0;
    for (DatabaseField dbField : fieldsFromServer) {
    	// Cleared per field here, at the start of each pass.
    	fValues.clear();
        int fieldId = dbField.getId();
        // fields 86 and 87 are flags stored as bits of the contact version
        if(86 == fieldId)
        {
          if(((Boolean) dbField.getValue()).booleanValue())
          {
            version |= 0x40000000;
          }
        }
        if(87 == fieldId)
        {
          if(((Boolean) dbField.getValue()).booleanValue())
          {
            version |= 0x20000000;
          }
        }    	
        AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(fieldId);
        if (androidMappedItem != null) {
          Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, androidMappedItem.getTable());
          if ("raw_contacts".equals(androidMappedItem.getTable()) && databaseItem.getTarget() != null) {
            if (androidMappedItem.getRestrictions() != null)
            {
              for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
              	if(!mrestriction.isAccessData()){
              		fValues.put(mrestriction.getColumnName(), mrestriction.getValue());      
              	}
              }
            }
            fillInValuesDependingOnComplexity(dbField,androidMappedItem);							

            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri)
            .withSelection(RawContacts._ID+"=?", new String[] {databaseItem.getTarget()})
            .withValues(fValues);
            fBatchOperations.add(builder.build());
          }
          
          if ("data".equals(androidMappedItem.getTable())) {
          if("vnd.android.cursor.item/group_membership".equals(androidMappedItem.getMimeType())) {
        	  Uri.Builder dataBuilder = ContactsContract.Data.CONTENT_URI.buildUpon(); 
        	  ContentValues fGroupValues = new ContentValues();
        	  // This delete runs on the resolver at once, not in the batch, so the old memberships
        	  // are gone before the batch with the new ones is applied.
        	  getContentResolver().delete(dataBuilder.build(), Data.RAW_CONTACT_ID+"=? and "+Data.MIMETYPE+"=?",
        			  new String[] { databaseItem.getTarget(), androidMappedItem.getMimeType() });
        	  fGroupValues.put(Data.MIMETYPE, androidMappedItem.getMimeType());
              for (String category : (Vector<String>)dbField.getValue())
              {
            	  fGroupValues.put(androidMappedItem.getDataColumnName(), getOrCreateGroupId(category));           	      
            	  // Each category is one insert; the raw contact id is written directly since the
            	  // contact already exists.
            	  addToBatchInsert(uri, fGroupValues, databaseItem.getTarget());
              } 
              fGroupValues.clear();
              continue;           
          }
          
      fValues.put(Data.MIMETYPE, androidMappedItem.getMimeType());
      if (androidMappedItem.getRestrictions() != null)
      {
        for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
          fValues.put(mrestriction.getColumnName(), mrestriction.getValue());      
        }
      }
     
      fillInValuesDependingOnComplexity(dbField, androidMappedItem);
              
          if ("vnd.android.cursor.item/name".equals(androidMappedItem.getMimeType())) {
        	  fNameValues.putAll(fValues);
        	  fValues.clear();
          } else if ("vnd.android.cursor.item/organization".equals(androidMappedItem.getMimeType())) {
        	  fOrgValues.putAll(fValues);
        	  fValues.clear();
          } else {          
              addToBatchInsert(uri, fValues, databaseItem.getTarget());
          }
        }
    }
    }
fValues.clear();    
   
// Name and organization rows merged over all fields are queued after the other rows.
if (fNameValues.size() > 0) {
	addToBatchInsert(Data.CONTENT_URI, fNameValues, databaseItem.getTarget());
}

if (fOrgValues.size() > 0) {
	addToBatchInsert(Data.CONTENT_URI, fOrgValues, databaseItem.getTarget());
}   
}

/**
 * Queues the data inserts for a contact whose raw contact insert sits at rawContactInsertIndex;
 * raw_contacts-mapped fields are skipped since addToBatch already put them into that insert. The
 * flag bits end up in the item's version.
 */
private void addFieldsToBatch(DatabaseItem databaseItem, int rawContactInsertIndex) {    
    fValues.clear();
    fNameValues.clear();
	fOrgValues.clear();

	Vector<DatabaseField> fieldsFromServer = databaseItem.getFields();
    
    clearTypesCounter();
    int version=0;
    for (DatabaseField dbField : fieldsFromServer) {
        int fieldId = dbField.getId();
        // fields 86 and 87 are flags stored as bits of the contact version
        if(86 == fieldId)
        {
          if(((Boolean) dbField.getValue()).booleanValue())
          {
            version |= 0x40000000;
          }
        }
        if(87 == fieldId)
        {
          if(((Boolean) dbField.getValue()).booleanValue())
          {
            version |= 0x20000000;
          }
        }    	
        AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(fieldId);
        if (androidMappedItem != null) {
          Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, androidMappedItem.getTable());
          if ("data".equals(androidMappedItem.getTable())) {
          
      fValues.put(Data.MIMETYPE, androidMappedItem.getMimeType());
      if (androidMappedItem.getRestrictions() != null)
      {
        for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
          fValues.put(mrestriction.getColumnName(), mrestriction.getValue());      
        }
      }
      
      if("vnd.android.cursor.item/group_membership".equals(androidMappedItem.getMimeType())) {
        for (String category : (Vector<String>)dbField.getValue())
        {
     	  fValues.put(androidMappedItem.getDataColumnName(), getOrCreateGroupId(category));           	      
          // Each category becomes its own insert referring back to the raw contact insert.
          addToBatchInsert(uri, fValues, rawContactInsertIndex);
        } 
     	  fValues.clear();
        continue;           
      }
      
      fillInValuesDependingOnComplexity(dbField, androidMappedItem);
              
          if ("vnd.android.cursor.item/name".equals(androidMappedItem.getMimeType())) {
        	  fNameValues.putAll(fValues);
        	  fValues.clear();
          } else if ("vnd.android.cursor.item/organization".equals(androidMappedItem.getMimeType())) {
        	  fOrgValues.putAll(fValues);
        	  fValues.clear();
          } else {          
              addToBatchInsert(uri, fValues, rawContactInsertIndex);
          }
        }
          fValues.clear();
    }
    }
if (fNameValues.size() > 0) {
	addToBatchInsert(Data.CONTENT_URI, fNameValues, rawContactInsertIndex);
}

if (fOrgValues.size() > 0) {
	addToBatchInsert(Data.CONTENT_URI, fOrgValues, rawContactInsertIndex);
}

AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem)databaseItem; 
// Example: flags 86 and 87 both true give the initial version | 0x60000000.
androidDbItem.setVersion(fMappingProcessor.getInitialContactVersion()|version);
}
 
/**
 * Unlike the String overload, always links RAW_CONTACT_ID to the given result position, which lets
 * many new contacts share one batch.
 */
private void addToBatchInsert(Uri uri, ContentValues values, int previousResultIndex) {
    // the raw contact id is taken from the result of the operation at previousResultIndex
    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri)
            .withValues(values).withValueBackReference(Data.RAW_CONTACT_ID, previousResultIndex);   
    fBatchOperations.add(builder.build());
}
/**
 * Deletes many contacts in chunks like the batched add; afterwards each item gets an id marking it
 * as deleted.
 */
public void delete(Vector<DatabaseItem> databaseItems) throws DatabaseException {
		fBatchOperations.clear();		
		Vector<String> rawContactIds = new Vector<String>();
		int size = databaseItems.size();
		for(int i = 0;i < size;i++){			
			if (isMaxBatchSize(databaseItems.get(i))) {
				ContentProviderResult[] results = null;
				int count = i - 1;
				try {
					results = executeBatch(count, results);
					fBatchOperations.clear();																							
				} catch (DatabaseException exception) {
					throw new DatabaseException("Contacts2DAOimpl:Unable to delete item in Batch ", exception);
				}
				if (results == null) {
					return;
			}
				// After the full batch runs, the current item starts the next one.
				addToDeleteBatch(databaseItems.get(i));
		}						
		else {			
			AndroidDatabaseItem delItem = (AndroidDatabaseItem)databaseItems.get(i) ;	
			addToDeleteBatch(delItem);			
		}
	 }
	// Runs whatever the loop left queued.
	if (!fBatchOperations.isEmpty()) {		 
		ContentProviderResult[] results = null;
		try {
			results = executeBatch(size, results);			
			fBatchOperations.clear();
			} 
		catch (DatabaseException exception) {
				throw new DatabaseException("Contacts2DAOimpl:Unable to delete item in Batch ", exception);
		}
		if (results == null) {
				return;
		}
	}
	for(int i = 0; i < size; i++)
	{
		// Example: the items at index 0 and 12 get the ids "01" and "121".
		AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem) databaseItems.get(i); 
		//To indicate the Contact has been deleted it is assigned an Id built from its index followed by "1"
		androidDbItem.setId(i+"1");
    }
	fBatchOperations.clear();		
}

}
