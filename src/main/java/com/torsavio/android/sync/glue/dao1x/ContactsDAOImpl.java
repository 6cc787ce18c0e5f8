package com.torsavio.android.sync.glue.dao1x;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ContactsDAOImpl implements AndroidDAO {
	
	/** The projection for getting the people id of a phone contact. */
	private static final String[] PEOPLE_ID_PROJECTION = new String[] {Contacts.People._ID};
	
	/** The peopleCursor loaded in memory for faster access. */
	private Cursor peopleCursor;
	
	/** 
	 * The cursors for the tables loaded in memory for faster access. 
	 * HashMap<table, cursorForTheTable>
	 * */
	private HashMap<String,Cursor> dataCursors;
	
	/** The content resolver used for PIM access. */
	private ContentResolver contentResolver;

	/** The list of DatabaseFields to be returned by an enumeration. */
	List<DatabaseField> dbFieldsList;
	
	/** The list of table names used in the enumerations. */
	private Collection<String> tableNames;
	
	/** For each table usie in the mapping processor, a unique uri to be used in the cntent resolver. */
	private HashMap<String,Uri> tableUris;
	
	/**
	 * For each table used in the mapping processor, the projection available in the respective database
	 * HashMap<table, projectionForTheTable>.
	 */
	private HashMap<String,String[]> tableProjections;
	

	/** An HashMap to keep the count of type per item for type related restrictions
	 * (max number of databasefields per item). */
	private HashMap<Integer, Integer> typesCounter;	
	
	/**
	 * Instantiates a new contacts1x dao.
	 *
	 * @param context the context
	 */
	public ContactsDAOImpl(Context context) {
		Log.d("ContactsDAOImlp", "ContactsDAOImpl(Context context)");
		this.setContentResolver(context.getContentResolver());

		this.typesCounter = new HashMap<Integer, Integer>();

		// Table names must be loaded first, because the projections and uris are both built by
		// iterating over them.
		this.setTableNames();
		this.setTableProjections();
		this.setTableUris();
	}

	
	@Override
	public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException {
		Log.d("ContactsDAOImlp", "getNextDatabaseItem()");
		AndroidDatabaseItem dbItem = null;
		// The counter is reset for every item, so type limits apply per contact, not per
		// enumeration.
		this.typesCounter = new HashMap<Integer, Integer>();
		if(peopleCursor!=null) {
			if (peopleCursor.moveToNext()) {
				this.dbFieldsList = new ArrayList<DatabaseField>();
				dbItem = new AndroidDatabaseItem();
				dbItem.setContentType("text/x-vcard");
				
				int personId = this.getNativeItemIntValue(peopleCursor, Contacts.People._ID);
				dbItem.setId(Utils.intToString(personId));
				Log.d("Setted id","id:" + dbItem.getId());
				// The people table is passed as the empty table name, the same key the mapping
				// uses for its projection.
				this.readAndroidDataToDatabaseField(peopleCursor, dbFieldsList, "");
				
				// set database item fields from the data tables
				for(String tableName : this.tableNames) {
					Cursor cursor = this.dataCursors.get(tableName);
					// loop over the cursor until the item is finished
					while (cursor.moveToNext()) {
						// Data cursors are sorted by person and the people cursor by _ID, so this
						// is a merge: rows for earlier people are skipped, rows for this person
						// are read, and the first row for a later person is stepped back so the
						// next call reads it again. Changing either sort order breaks this.
						if(this.getNativeItemLongValue(cursor, "person") > personId) {
							// with this way gets each point data for the current item
							// and avoid getting the next data of the following item from the cursor. By the way unget it
							cursor.moveToPrevious();
							break;
						}
						if(this.getNativeItemLongValue(cursor, "person") == personId) {
							this.readAndroidDataToDatabaseField(cursor, dbFieldsList, tableName);
						}
					}
				}

				// The fields are copied into a new Vector, so later changes to dbFieldsList do not
				// reach the returned item.
				dbItem.setFields(new Vector<DatabaseField>(this.dbFieldsList));
				
			}
			// When the people cursor is exhausted, all cursors are closed and null ends the
			// enumeration. If the people cursor was never opened, null is returned without closing
			// anything.
			if (dbItem == null) {
				destroyNativeEnum();
			}
		}
		
		return dbItem;
	}

	/**
	 * Sets the table names.
	 */
	private void setTableNames() {
		Log.d("ContactsDAOImlp", "setTableNames()");
		this.tableNames = MappingProcessor.getInstance().getTableNames();
	}

	/**
	 * Sets the table projections.
	 */
	private void setTableProjections() {
		Log.d("ContactsDAOImlp", "setTableProjections()");
		this.tableProjections = new HashMap<String,String[]>();
		for (String tableName : this.tableNames) {
			String[] tableProjection = MappingProcessor.getInstance().getTableProjection(tableName);
			this.tableProjections.put(tableName, tableProjection);
		}
	}
	
	/**
	 * Sets the table uris.
	 */
	private void setTableUris() {
		Log.d("ContactsDAOImlp", "setTableUris()");
		this.tableUris = new HashMap<String,Uri>();
		for (String tableName : this.tableNames) {
			Uri contactContentUri = Utils.tableNameToContentUri(tableName);
			this.tableUris.put(tableName, contactContentUri);
		}
	}
	
	/**
	 * Read android data to database field.
	 * 
	 * @param cursor
	 *            the cursor
	 * @param dbFieldsList
	 *            the db fields
	 * @param tableName
	 *            the table name
	 */
	protected void readAndroidDataToDatabaseField(Cursor cursor, List<DatabaseField> dbFieldsList, String tableName) {
		Log.d("ContactsDAOImlp", "readAndroidDataToDatabaseField(Cursor cursor, List<DatabaseField> dbFieldsList," +
				"String tableName)");

		// Kind, type and aux data are not values themselves. They qualify the lookup of every
		// other column in the row, so all columns are read before any mapping is searched. A
		// missing or unparseable qualifier stays -1.
		int kind = -1;
		int type = -1;
		int auxData = -1;
		HashMap<String, String> columnsAndValues = new HashMap<String, String>();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			if (Contacts.ContactMethodsColumns.KIND.equals(cursor.getColumnName(i))) {
				String tempKind = cursor.getString(i);
				if (!LangUtils.isEmpty(tempKind)) {
					kind = -1;
					try {
						kind = Utils.stringToInt(tempKind);
					} catch (IllegalArgumentException e) {

					}
				}
			} else if (Contacts.PhonesColumns.TYPE.equals(cursor.getColumnName(i))) {
				String tempType = cursor.getString(i);
				if (!LangUtils.isEmpty(tempType)) {
					type = -1;
					try {
						type = Utils.stringToInt(tempType);
					} catch (IllegalArgumentException e) {

					}
				}
			} else if (Contacts.ContactMethodsColumns.AUX_DATA.equals(cursor.getColumnName(i))) {
				String tempAuxData = cursor.getString(i);
				try {
					// Only a predefined protocol, decoded to an Integer, sets auxData. Any other
					// decoded value, or an exception, leaves it at -1.
					Object aux = Contacts.ContactMethods.decodeImProtocol(tempAuxData);
					if (aux instanceof Integer) {
						auxData = ((Integer) aux).intValue();
					}
				} catch (Exception e) {
				}
			} else {
				columnsAndValues.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
		
		for (String columnName : columnsAndValues.keySet()) {

			AndroidDBMappingItem aDBi = MappingProcessor.getInstance().findDbMappingItem(tableName, columnName, kind,
					type, auxData);
			if (aDBi != null) {
				int dbFieldId = aDBi.getId();

				DatabaseField databaseField = Utils.convertDatabaseFieldToRead(new DatabaseFieldImpl(dbFieldId,
						columnsAndValues.get(columnName)));
				
				// Columns with no mapped id, and empty values, are dropped, so a field with an
				// empty value never reaches the item.
				if ((dbFieldId != -1) && (!LangUtils.isEmpty(columnsAndValues.get(columnName)))) {
					this.addDatabaseField(dbFieldsList, databaseField);
					
				}
			}
		}
	}
	
	
	/**
	 * Adds the database field to a list checking the maximum restrictions defined in the mapping
	 * items. If the maximum for the field is reached, the field is not added. A category (field 9) is
	 * appended into the existing category field if there is one, else a new category field is created.
	 * 
	 * @param dbFieldsList the list containing the fields that will be written to the pim
	 * @param databaseField the database field that will be appended
	 */
	private void addDatabaseField(List<DatabaseField> dbFieldsList, DatabaseField databaseField) {
		if(!isDatabaseFieldLimitReached(databaseField.getId())) {
			// set the categories
			if(databaseField.getId() == 9) {
				boolean catExists=false;
				for(DatabaseField dbField : dbFieldsList) {
					if(dbField.getId() == 9) {
						//category field already created, append the new category to it
						catExists = true;
						// The value of an existing field 9 is always the Vector created below,
						// since category fields are only built here.
						Vector<String> categories = (Vector<String>)dbField.getValue();
						// even if the category already exists add the new one
						categories.add((String)databaseField.getValue());
						break;
					}
				}
				if(!catExists) {
					Vector<String> categories = new Vector<String>();
					categories.add((String)databaseField.getValue());
					dbFieldsList.add(new DatabaseFieldImpl(9, categories));
					
					incrementTypeCount(9);
				}
			} else {	
				dbFieldsList.add(databaseField);
				incrementTypeCount(databaseField.getId());
			}
		}
	}


	/**
	 * Increment count for specified type in the typesCounter HashMap
	 * 
	 * @param dbFieldId the dbFieldId for the counter to increase.
	 */
	private void incrementTypeCount(int dbFieldId) {
		if(!typesCounter.containsKey(dbFieldId)) {
			typesCounter.put(dbFieldId, 1);
		} else {
			typesCounter.put(dbFieldId, typesCounter.get(dbFieldId)+1);
		}
	}
	
	
	/**
	 * Checks if for the specified database field the max field restriction is reached.
	 *
	 * @param databaseFieldId the database field id
	 * @return true if the limit is -1, or if the actual count of the database field for an item has reached
	 * the non-zero maximum defined for that field
	 */
	private boolean isDatabaseFieldLimitReached(int databaseFieldId) {
		int limit = MappingProcessor.getInstance().getTypeLimit(databaseFieldId);
		int numberAlreadyAppear = 0;
		if(typesCounter.containsKey(databaseFieldId)) {
			numberAlreadyAppear = typesCounter.get(databaseFieldId);
		}
		// A limit of -1 means the field is never added, and 0 means no maximum. Any other value
		// caps the count per item: with a limit of 2, the first two fields pass and the third is
		// rejected.
		return (limit==-1) ? true : (numberAlreadyAppear >= limit && limit!=0)?true:false;
	}
	
	/**
	 * Checks if the passed data is supported and can be added to the DatabaseItem.
	 * 
	 * @param cursor
	 *            the cursor
	 * @param tableName
	 *            the table name
	 * 
	 * @return true, if is supported android data
	 */
	protected boolean checkIsSupportedAndroidData(Cursor cursor, String tableName){
		Log.d("ContactsDAOImlp", "checkIsSupportedAndroidData(Cursor cursor, String tableName)");

		int kind = -1;
		int type = -1;
		HashMap<String, String> columnsAndValues = new HashMap<String, String>();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			if (Contacts.ContactMethodsColumns.KIND.equals(cursor.getColumnName(i))) {
				String tempKind = cursor.getString(i);
				if (!LangUtils.isEmpty(tempKind)) {
					kind = -1;
					try {
						kind = Utils.stringToInt(tempKind);
					} catch (IllegalArgumentException e) {

					}
				}
			} else if (Contacts.PhonesColumns.TYPE.equals(cursor.getColumnName(i))) {
				String tempType = cursor.getString(i);
				if (!LangUtils.isEmpty(tempType)) {
					type = -1;
					try {
						type = Utils.stringToInt(tempType);
					} catch (IllegalArgumentException e) {

					}
				}
			} else {
				columnsAndValues.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}

		// A row counts as supported when at least one of its non-qualifier columns has a mapping.
		// This decides which rows deleteContentDirectory removes. The lookup uses kind and type
		// but not aux data.
		boolean supported = false;
		for (String columnName : columnsAndValues.keySet()) {
			AndroidDBMappingItem aDBi = MappingProcessor.getInstance().findDbMappingItem(tableName, columnName, kind,
					type);
			if (aDBi != null) {
				supported = true;
				break;
			}
		}
		return supported;
	}
	
	/**
	 * Adds the database field.
	 *
	 * @param dbFields the list of fields where is appended the created field
	 * @param dbFieldId the database field id
	 * @param dbFieldValue the database field value (mixed from the other passed params)
	 */
	protected void addDatabaseField(Vector<DatabaseField> dbFields, int dbFieldId, Object dbFieldValue) {
		Log.d("ContactsDAOImlp", "addDatabaseField(Vector<DatabaseField> dbFields, int dbFieldId," +
				"Object dbFieldValue)");
		if (dbFieldValue != null) {
			dbFields.addElement(new DatabaseFieldImpl(dbFieldId, dbFieldValue));
		}
	}
	
	@Override
	public int getTotalItems() {
		return 0;
	}
	
	
	/**
	 * Destroy the native enumeration.
	 */
	protected void destroyNativeEnum() {
		Log.d("ContactsDAOImlp", "destroyNativeEnum()");
		if (peopleCursor != null) {
			peopleCursor.close();
			peopleCursor = null;
		}
		// close the cursors used for reading data
		if (dataCursors != null && dataCursors.size() > 0) {
			// The data cursors are closed but the map is kept. initNativeEnum builds a new map
			// before the next enumeration.
			for (Cursor cursor : dataCursors.values()) {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	@Override
	public void open() {
		
	}
	
	@Override
	public void close() {
		destroyNativeEnum();
	}
	
	@Override
	public void initNativeEnum(boolean modifiedRecords, boolean onlyCalculateContactsCount) {
		Log.d("ContactsDAOImlp", "initNativeEnum()");
		destroyNativeEnum();
		
		this.dbFieldsList = new ArrayList<DatabaseField>();
		this.dataCursors = new HashMap<String,Cursor>();
		// The people cursor must stay sorted by _ID and each data cursor by person, because
		// getNextDatabaseItem walks them together in ascending order. The person column is added
		// to each data projection so that walk can read it.
		this.peopleCursor = contentResolver.query(Contacts.People.CONTENT_URI, Utils.addIDtoProjection(MappingProcessor.getInstance().getTableProjection("")), null, null,
				Contacts.People._ID);
		
		// set cursors for the other tables
		for(String tableName : this.tableNames) {
			Cursor cursor = contentResolver.query(this.tableUris.get(tableName), Utils.addPersonIDtoProjection(this.tableProjections.get(
					tableName)), null, null, "person");
			this.dataCursors.put(tableName,cursor);
		}
		
		this.typesCounter.clear();
	}
	
	
	
	/**
	 * Clear native item.
	 * 
	 * @param nativeItem
	 *            the native item
	 */
	protected void clearNativeItem(Uri nativeItem) {
		Log.d("ContactsDAOImlp", "clearNativeItem(Uri nativeItem)");
		ContentValues values = new ContentValues();
		String[] columns = MappingProcessor.getInstance().getTableProjection("");
		for (String column : columns) {
			// These two flags are reset to 0 rather than null. Every other mapped people column is
			// set to null.
			if (column.equals(Contacts.PeopleColumns.STARRED)
					|| column.equals(Contacts.PeopleColumns.SEND_TO_VOICEMAIL)) {
				values.put(column, new Integer(0));
			} else {
				values.put(column, (String) null);
			}
		}
		contentResolver.update(nativeItem, values, null, null);

		// delete all references in different tables
		this.clearSupportedPhoneFields(nativeItem);
		this.clearSupportedContactMethodsFields(nativeItem);
		this.clearSupportedOrganizationFields(nativeItem);
		this.clearSupportedGroupsFields(nativeItem);
	}
	
	
	/**
	 * Clear supported phone fields.
	 * 
	 * @param nativeItem
	 *            the native item
	 */
	protected void clearSupportedPhoneFields(Uri nativeItem) {
		Log.d("ContactsDAOImlp", "clearSupportedPhoneFields(Uri nativeItem)");

		this.deleteContentDirectory(Uri.withAppendedPath(nativeItem, Contacts.People.Phones.CONTENT_DIRECTORY),
				Contacts.Phones.CONTENT_URI, Contacts.People.Phones.CONTENT_DIRECTORY);
	}
	
	/**
	 * Clear supported contact methods fields.
	 * 
	 * @param nativeItem
	 *            the native item
	 */
	protected void clearSupportedContactMethodsFields(Uri nativeItem) {
		Log.d("ContactsDAOImlp", "clearSupportedContactMethodsFields(Uri nativeItem)");

		this.deleteContentDirectory(Uri
				.withAppendedPath(nativeItem, Contacts.People.ContactMethods.CONTENT_DIRECTORY),
				Contacts.ContactMethods.CONTENT_URI, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
	}
	
	/**
	 * Clear supported organization fields.
	 * 
	 * @param nativeItem
	 *            the native item
	 */
	protected void clearSupportedOrganizationFields(Uri nativeItem) {
		Log.d("ContactsDAOImlp", "clearSupportedOrganizationFields(Uri nativeItem)");

		this.deleteContentDirectory(Uri
				.withAppendedPath(nativeItem, "organizations"),
				Contacts.Organizations.CONTENT_URI, "organizations");
	}
	
	/**
	 * Clear supported groups fields.
	 * 
	 * @param nativeItem the native item to get references from the groups table
	 */
	protected void clearSupportedGroupsFields(Uri nativeItem) {
		Log.d("ContactsDAOImlp", "clearSupportedGroupsFields(Uri nativeItem)");
		this.deleteContentDirectory(Uri
				.withAppendedPath(nativeItem, "groupmembership"),
				Contacts.GroupMembership.CONTENT_URI, "groupmembership");
	}
	
	
	
	/**
	 * Delete a database item by id.
	 *
	 * @param id The id of the item to be deleted
	 */
	@Override
	public void deleteNativeItem(String id) {
		Log.d("ContactsDAOImlp", "deleteNativeItem(String id)");

		contentResolver.delete(Uri.withAppendedPath(Contacts.People.CONTENT_URI, id), null, null);
		
	}
	
	/**
	 * Delete all the people.
	 */
	@Override
	public void clear() {
		Log.d("ContactsDAOImlp", "clear()");

		contentResolver.delete(Contacts.People.CONTENT_URI, null, null);
	}
	
	@Override
	public DatabaseItem replace(String id, DatabaseItem dbItem) throws ItemNotFoundException {
		Log.d("ContactsDAOImlp", "DatabaseItem replace(String id, DatabaseItem dbItem)");
		
		Uri nativeItem = this.getNativeItem(id);
		
		if (nativeItem == null) {
			throw new ItemNotFoundException();
		}
		
		// Supported rows are cleared first so the inserts done by updateNativeItem do not
		// duplicate existing phones, methods, organizations or group memberships.
		this.clearNativeItem(nativeItem);
		this.updateNativeItem(nativeItem, dbItem);
		
		return dbItem;
	}
	
	/**
	 * Adds the databaseItem.
	 * 
	 * @param dbItem
	 *            the database item
	 * 
	 * @return the database item
	 */
	@Override
	public DatabaseItem add(DatabaseItem dbItem) {
		Log.d("ContactsDAOImlp", "add(DatabaseItem dbItem)");
		
		Uri nativeItem = this.createNativeItem();
		// A new empty contact is inserted first, because the field values are written into the uri
		// it returns.
		this.updateNativeItem(nativeItem, dbItem);
		
		return dbItem;
	}
	
	/**
	 * Update native item.
	 * 
	 * @param nativeItem
	 *            the native item
	 * @param dbItem
	 *            the db item
	 */
	protected void updateNativeItem(Uri nativeItem, DatabaseItem dbItem) {
		Log.d("ContactsDAOImlp", "updateNativeItem(Uri nativeItem, DatabaseItem dbItem)");

		Vector<DatabaseField> fields = dbItem.getFields();
		AndroidValues androidValues = new AndroidValues();
		// the fields are processed in reverse order
		for (int fieldIndex = fields.size() - 1; fieldIndex >= 0; fieldIndex--) {
			DatabaseField field = fields.elementAt(fieldIndex);
			this.fillAndroidValues(field, androidValues);
		}
		this.updateAndroidValues(nativeItem, androidValues);
		((AndroidDatabaseItem) dbItem).setId(this.getNativeItemId(nativeItem));
	}
	
	/**
	 * Fill android values.
	 * 
	 * @param dbField the db field
	 * @param androidValues the android values
	 */
	private void fillAndroidValues(DatabaseField dbField, AndroidValues androidValues) {
		Log.d("ContactsDAOImlp", "fillAndroidValues(DatabaseField dbField, AndroidValues androidValues)");

		List<DatabaseField> databaseFields = Utils.convertDatabaseFieldToWrite(dbField);
		
		for (DatabaseField databaseField : databaseFields) {
			int fieldId = databaseField.getId();
			AndroidDBMappingItem androidMappedItem = MappingProcessor.getInstance()
					.convertFieldIdToAndroidDBMappingItem(fieldId);
			// A field with no mapping ends the loop for the rest of its converted fields. A people
			// or organizations mapping also ends it after the first converted field is stored.
			if (androidMappedItem == null) {
				break;
			} else if (LangUtils.isEmpty(androidMappedItem.getTable())) {
				androidValues.getPeopleValues().put(androidMappedItem.getDataColumnName(),
						(String) databaseField.getValue());
				break;
			} else if (androidMappedItem.getTable().equals("organizations")) {
				// All organization fields of an item share one ContentValues, so they are inserted
				// as a single organizations row. The row's type comes from the last mapping
				// stored, which is the earliest field in the item.
				androidValues.getOrganizationsValues()
						.put(androidMappedItem.getDataColumnName(), (String) databaseField.getValue());
				androidValues.getOrganizationsValues().put(Contacts.OrganizationColumns.TYPE,
						androidMappedItem.getType());
				break;
			} else {
				// Every phone, contact method or group field becomes its own row. Qualifiers equal
				// to -1 are left out, and a table other than these three is not written.
				ContentValues contentValues = new ContentValues();
				if (!LangUtils.isEmpty(androidMappedItem.getDataColumnName())) {
					contentValues.put(androidMappedItem.getDataColumnName(), (String) databaseField.getValue());
				}
				if (androidMappedItem.getKind() != -1) {
					contentValues.put(Contacts.ContactMethodsColumns.KIND, androidMappedItem.getKind());
				}
				if (androidMappedItem.getType() != -1) {
					contentValues.put(Contacts.PhonesColumns.TYPE, androidMappedItem.getType());
				}
				if (androidMappedItem.getAux() != -1) {
					contentValues.put(Contacts.ContactMethodsColumns.AUX_DATA,
							Contacts.ContactMethods.encodePredefinedImProtocol(androidMappedItem.getAux()));
				}
				if (androidMappedItem.getTable().equals(Contacts.People.Phones.CONTENT_DIRECTORY)) {
					androidValues.getPhonesValuesList().add(contentValues);
				} else if (androidMappedItem.getTable().equals(Contacts.People.ContactMethods.CONTENT_DIRECTORY)) {
					androidValues.getMethodsValuesList().add(contentValues);
				} else if (androidMappedItem.getTable().equals("groupmembership")) {
					androidValues.getGroupsValuesList().add(contentValues);
				}
			}
		}
	}
	
	/**
	 * Update android values.
	 * 
	 * @param nativeItem the native item
	 * @param androidValues the android values
	 */
	private void updateAndroidValues(Uri nativeItem, AndroidValues androidValues) {
		Log.d("ContactsDAOImlp", "updateAndroidValues(Uri nativeItem, AndroidValues androidValues)");

		if (androidValues.getPeopleValues().size() > 0) {
			contentResolver.update(nativeItem, androidValues.getPeopleValues(), null, null);
		}
		if (androidValues.getOrganizationsValues().size() > 0) {
			contentResolver.insert(Uri.withAppendedPath(nativeItem, "organizations"),
					androidValues.getOrganizationsValues());
		}
		if (androidValues.getPhonesValuesList().size() > 0) {
			contentResolver.bulkInsert(Uri.withAppendedPath(nativeItem, Contacts.People.Phones.CONTENT_DIRECTORY),
					androidValues.getPhonesValuesList().toArray(
							new ContentValues[androidValues.getPhonesValuesList().size()]));
		}
		if (androidValues.getMethodsValuesList().size() > 0) {
			contentResolver.bulkInsert(
					Uri.withAppendedPath(nativeItem, Contacts.People.ContactMethods.CONTENT_DIRECTORY),
					androidValues.getMethodsValuesList().toArray(
							new ContentValues[androidValues.getMethodsValuesList().size()]));

		}
		if (androidValues.getGroupsValuesList().size() > 0) {
			int groupId;
			for (ContentValues cv : androidValues.getGroupsValuesList()) {
				// 0 means no group with that name was found. The group is then created from the
				// same values before the contact is added to it.
				groupId = this.checkIfGroupExists(cv);
				// the groups not existing, must be created before adding the membership between the contact and the group
				if (groupId == 0){
					groupId = this.createGroup(cv);
				}
				// The contact id comes from its uri, and the group id from the lookup or from
				// creating the group.
				Contacts.People.addToGroup(contentResolver, (new Integer(this.getNativeItemId(nativeItem))).intValue(),
						groupId);
			}
		}
	}


	private int createGroup(ContentValues cv) {
		Log.d("ContactsDAOImlp", "createGroup(ContentValues cv)");
		
		Uri group = contentResolver.insert(Contacts.Groups.CONTENT_URI, cv);
		return (new Integer(this.getNativeItemId(group))).intValue();
	}


	private int checkIfGroupExists(ContentValues cv) {
		Log.d("ContactsDAOImlp", "checkIfGroupExists(ContentValues cv)");
		// The group name is read from the values built in fillAndroidValues, so only a group
		// mapping whose data column is the group name finds an existing group.
		String groupName = (String)cv.get(Contacts.Groups.NAME);
		int groupId = 0;
		
		Cursor groupsCursor = contentResolver.query(Contacts.Groups.CONTENT_URI, Utils.addIDtoProjection(new String[0]), Contacts.Groups.NAME + "=?", new String[] {groupName}, null);
		if (groupsCursor != null) {
			try {
				if (groupsCursor.moveToFirst()) {
					// Column 0 is taken as the id column of the projection, as projection[0] is in
					// deleteContentDirectory. When several groups share the name, the first
					// returned row is used.
					groupId = groupsCursor.getInt(0);
				}
			} finally {
				groupsCursor.close();
			}
		}
		
		return groupId;
	}
	

	/**
	 * Gets the native item id.
	 * 
	 * @param nativeItem the native item
	 * 
	 * @return the native item id
	 */
	protected String getNativeItemId(Uri nativeItem) {
		Log.d("ContactsDAOImlp", "getNativeItemId(Uri nativeItem)");

		// The parsed long id is narrowed to int, matching the int ids used in getNextDatabaseItem.
		return Utils.intToString((int) ContentUris.parseId(nativeItem));
	}
	
	
	/**
	 * Gets the native item.
	 * 
	 * @param id the id
	 * 
	 * @return the native item
	 */
	protected Uri getNativeItem(String id) {
		Log.d("ContactsDAOImlp", "getNativeItem(String id)");

		Uri nativeItem = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, Utils
				.stringToInt(id));
		Cursor cursor = contentResolver.query(nativeItem, PEOPLE_ID_PROJECTION, null, null, null);

		// No row means no contact with that id. replace turns the null returned here into
		// ItemNotFoundException.
		if (!cursor.moveToFirst()) {
			nativeItem = null;
		}
		cursor.close();

		return nativeItem;
	}
	
	/**
	 * Creates the native item.
	 * 
	 * @return the native item
	 */
	protected Uri createNativeItem() {
		Log.d("ContactsDAOImlp", "createNativeItem()");
		return contentResolver.insert(Contacts.People.CONTENT_URI, new ContentValues());
	}
	
	/**
	 * Delete content directory.
	 * 
	 * @param relativeUri the relative uri between multiple tables, used to
	 * select the subcolumns belonguing to the item 
	 * @param absoluteUri the absolute uri to retrieve the content, referreing only
	 * to one item
	 * @param table the table name
	 */
	protected void deleteContentDirectory(Uri relativeUri, Uri absoluteUri, String table) {
		Log.d("ContactsDAOImlp", "deleteContentDirectory(Uri relativeUri, Uri absoluteUri, String table)");

		String[] projection = Utils.addIDtoProjection(MappingProcessor.getInstance().getTableProjection(table));
		
		Cursor cursor = contentResolver.query(relativeUri, projection, null, null, null);
		while (cursor.moveToNext()) {
			// Rows are found through the contact-relative uri but deleted one by one through the
			// absolute table uri using their own row id.
			long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
			if (this.checkIsSupportedAndroidData(cursor, table)) {
				contentResolver.delete(ContentUris.withAppendedId(absoluteUri, id), null, null);
			}
		}
		cursor.close();
	}

	/**
	 * Gets the native item string value from a passed cursor.
	 * 
	 * @param cursor
	 *            the cursor
	 * @param columnName
	 *            the column name
	 * 
	 * @return the native item string value
	 */
	protected String getNativeItemStringValue(Cursor cursor, String columnName) {
		Log.d("ContactsDAOImlp", "getNativeItemStringValue(Cursor cursor, String columnName)");
		return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
	}
	
	/**
	 * Gets the native item long value from a passed cursor.
	 * 
	 * @param cursor the cursor
	 * @param columnName the column name
	 * 
	 * @return the native item long value
	 */
	protected long getNativeItemLongValue(Cursor cursor, String columnName) {
		Log.d("ContactsDAOImlp", "getNativeItemLongValue(Cursor cursor, String columnName)");
		return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
	}
	
	/**
	 * Gets the native item int value from a passed cursor.
	 * 
	 * @param cursor the cursor
	 * @param columnName the column name
	 * 
	 * @return the native item int value
	 */
	protected int getNativeItemIntValue(Cursor cursor, String columnName) {
		Log.d("ContactsDAOImlp", "getNativeItemIntValue(Cursor cursor, String columnName)");
		return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
	}
	
	protected ContentResolver getContentResolver() {
		Log.d("ContactsDAOImlp", "getContentResolver()");
		return contentResolver;
	}
	
	protected void setContentResolver(ContentResolver contentResolver) {
		Log.d("ContactsDAOImlp", "setContentResolver(ContentResolver contentResolver)");
		this.contentResolver = contentResolver;
	}
	

	@Override
	public Vector<DatabaseSupportedField> getSupportedFields() {
		Log.d("ContactsDAOImlp", "getSupportedFields()");
		
		Vector<DatabaseSupportedField> fields = new Vector<DatabaseSupportedField>();
		
		for (AndroidDBMappingItem dbMappingItem : MappingProcessor.getInstance().getAllItems()) {
			int id = dbMappingItem.getId();
			switch (id) {
			// Fields 1, 8, 86 and 87 are declared with 1 as the fourth argument. Every other
			// mapped field gets 0.
			case 1:
				fields.addElement(new DatabaseSupportedField(id, new int[] {}, 0, 1, true));
				break;
			case 8:
				fields.addElement(new DatabaseSupportedField(id, new int[] {}, 0, 1, true));
				break;
			case 86:
				fields.addElement(new DatabaseSupportedField(id, new int[] {}, 0, 1, true));				
				break;
			case 87:
				fields.addElement(new DatabaseSupportedField(id, new int[] {}, 0, 1, true));
				break;
			default:
				fields.addElement(new DatabaseSupportedField(id, new int[] {}, 0, 0, true));
				break;
			}
		}
		
		return fields;
	}

	@Override
	public AndroidDatabaseItem getNextDatabaseItemWithoutFields()
			throws DatabaseException {
		 // Fields are read anyway, so the returned item is the same as from getNextDatabaseItem.
		 return getNextDatabaseItem();
	}


	
	@Override
	public void fillCurrentDatabaseItem(AndroidDatabaseItem dbItem) throws DatabaseException {
		
	}


	@Override
	public boolean isUsingUtcDates() {
		return false;
	}


	@Override
	public AccountToSync getWriteAccount() {
		return new AccountToSync(null, null, false, false);
	}


	@Override
	public int getMaxItemSize() {
		return 100000;
	}


	

	@Override
	public void add(Vector<DatabaseItem> dbAddRecords) {
		
	}


	@Override
	public void delete(Vector<DatabaseItem> dbAddRecords) {
		
	}


	@Override
	public void replace(Vector<DatabaseItem> dbAddRecords) {
		
	}
}
