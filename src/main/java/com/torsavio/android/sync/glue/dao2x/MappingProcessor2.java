/*
 * Builds, from the AndroidDBMapping service fetched in start, the query projections and lookup
 * tables used to map Android contact rows to sync database fields. init places each mapping item's
 * data column and restriction columns into either the data or the raw_contacts projection and
 * stores each column's position on the item. It then builds a mimetype selection, fills the
 * per-mimetype caches and sorts the item list. Field-id lookups binary-search that sorted list, so
 * start must run before any getter or lookup is used.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.provider.BaseColumns;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.database.DatabaseField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MappingProcessor2 implements BundleActivator{
	// Column indexes of Data table query
    public static final int DATA_TABLE_ID_COLUMN = 0;
    public static final int DATA_TABLE_RAW_CONTACT_ID_COLUMN = 1;				
    public static final int DATA_TABLE_MIME_TYPE_COLUMN = 2;
    // Column indexes of RawContact table query
    public static final int RAW_CONTRACTS_TABLE_ID_COLUMN = 0;
    public static final int RAW_CONTRACTS_TABLE_VERSION_COLUMN = 1;
    public static final int GROUP_VERSION_COLUMN = 1;
    // Column names (should be the same as in appropriate table columns)
    public static final String RAW_CONTACT_ID = "raw_contact_id";
    public static final String MIMETYPE = "mimetype";
    // Value that indicates that field does not exist in Android db or value can be treated as null
    public static final int NO_VALUE = -1;

    private List<AndroidDBMappingItem2> dbMappingItems;
    private String[] fRawContactsProjection;
	private String[] fDataProjection;
	/**
	 * Caches filled once by fillItemsAndSubitemsCache: top-level items grouped by mimetype,
	 * top-level items with no mimetype, all top-level items and all subitems.
	 */
	private HashMap<String, List<AndroidDBMappingItem2>> itemsByMimeType;
	private List<AndroidDBMappingItem2> itemsWithoutMimeType;
	private List<AndroidDBMappingItem2> tempFields;
	private List<AndroidDBMappingItem2> tempSubfields;
	private AccountToSync[] fReadAccounts;
	private AccountToSync[] fWriteAccounts;
	private int fInitialContactVersion;
	private Set<DatabaseField> fDefaultDatabaseFields;
	private Map<String, Boolean> mimetypesComplexity;
	/**
	 * Selection with one mimetype placeholder per key of mimetypesComplexity, plus a trailing
	 * raw_contact_id placeholder.
	 */
	private String fSupportedMimeTypesQuery = null; 
	private boolean fUseUtcDates;
	private int fMaxItemSize;
	public static final String CONTACTS = "raw_contacts";
	public static final String DATA = "data";

	private void init(AndroidDBMapping dbMapping) throws SyncplatformServiceException {
		List<String> dataProjection = new ArrayList<String>();
		dataProjection.add(BaseColumns._ID);
		dataProjection.add(RAW_CONTACT_ID);
		dataProjection.add(MIMETYPE);
		List<String> rawContactsProjection = new ArrayList<String>();
		rawContactsProjection.add(BaseColumns._ID);
		rawContactsProjection.add(RawContacts.VERSION);
		mimetypesComplexity = new HashMap<String, Boolean>();
		dbMappingItems = dbMapping.getMappingItems();
		fReadAccounts = dbMapping.getReadAccounts();
		fWriteAccounts = dbMapping.getWriteAccounts();
		fInitialContactVersion = dbMapping.getInitialContactVersion();
		fUseUtcDates = dbMapping.isUsingUtcDates();
		fMaxItemSize = dbMapping.getMaxItemSize();

		// Items whose table is "data" get their columns in the data projection; any other table
		// value, null included, goes to the raw contacts projection.
		if(dbMappingItems != null) {
		for (AndroidDBMappingItem2 mappingItem: dbMappingItems) {
			if(DATA.equals(mappingItem.getTable())){
				calculateColumnIndexes(mappingItem, dataProjection);
			}else{
				calculateColumnIndexes(mappingItem, rawContactsProjection);
			}
		}
		}
		fDataProjection = new String[dataProjection.size()];
		dataProjection.toArray(fDataProjection);
		fRawContactsProjection = new String[rawContactsProjection.size()];
		rawContactsProjection.toArray(fRawContactsProjection);
		fDefaultDatabaseFields = dbMapping.getDefaultDatabaseFields();
		mimetypesComplexity = dbMapping.getMimeTypesComplexity();
		// Example with three mimetypes: "(mimetype=? OR mimetype=? OR mimetype=?)AND
		// raw_contact_id=?". With an empty map the first placeholder is still written, so the
		// selection always takes at least one mimetype argument.
		StringBuilder query = new StringBuilder((mimetypesComplexity.size()<<4)+20);
		query.append("("+MIMETYPE+"=?");
		for(int i=1;i<mimetypesComplexity.size();i++){
				query.append(" OR "+MIMETYPE+"=?");
		}
		query.append(")AND "+RAW_CONTACT_ID+"=?");
		fSupportedMimeTypesQuery = query.toString();
		// The caches are filled before the sort, so their lists keep the order in which the
		// mapping returned the items, while dbMappingItems itself becomes sorted for the binary
		// search.
		fillItemsAndSubitemsCache();
		Collections.sort(dbMappingItems);
	}
	
	/**
	 * Reuses an existing projection entry when the column is already present, so items mapping the
	 * same column share one index; otherwise it appends the column. Example: for [_id,
	 * raw_contact_id, mimetype], a new column gets index 3, and a later item on that column also
	 * gets 3.
	 */
	private void calculateColumnIndexes(AndroidDBMappingItem2 mappingItem, List<String> projection){
	    int projectionIndex = projection.indexOf(mappingItem.getDataColumnName());
	    if(projectionIndex==-1){
	        projection.add(mappingItem.getDataColumnName());
	        projectionIndex = projection.size()-1;
	    }
	    mappingItem.setColumnIndex(projectionIndex);
		if(mappingItem.getRestrictions()!=null)
			for (MappingRestriction mr:mappingItem.getRestrictions()) {
				projectionIndex = projection.indexOf(mr.getColumnName());
		        if(projectionIndex==-1){
		            projection.add(mr.getColumnName());
		            projectionIndex = projection.size()-1;
		        }
		        mr.setColumnIndex(projectionIndex);
			}
	}

    public String getSupportedMimeTypesQuery() {
        return fSupportedMimeTypesQuery;
    }
	
    /**
	 * getsMappingItem for database field which Id if fieldId
	 * @param fieldId database field id
	 * @return database field AndroidDBMappingItem2 or null if missing
	 */
	public AndroidDBMappingItem2 convertFieldIdToAndroidDBMappingItem(int fieldId) {
		return convertFieldIdToAndroidDBMappingItem(fieldId, 0);
	}
	
	public Set<DatabaseField> getDefaultDatabaseFields(){
		return fDefaultDatabaseFields;
	}

	/**
	 * gets MappingItem for database field which Id is <b>fieldId</b> and belong
	 * to database field which Id is <b>parentFieldId</b> search is performed
	 * using binary search
	 * 
	 * @param fieldId
	 *            database field id
	 * @param parentFieldId
	 *            database field parent id (0 means that no parent)
	 * @return database field AndroidDBMappingItem2 or null if missing
	 */
     public AndroidDBMappingItem2 convertFieldIdToAndroidDBMappingItem(int fieldId, int parentFieldId) {
		// Binary search over the inclusive range low..high, which assumes dbMappingItems is
		// ordered by ascending id and, for equal ids, by ascending parent id. The bounds move to
		// mid rather than past it, so the loop ends when mid equals low and leaves one or two
		// candidates that are checked directly.
		int low = 0;
		int mid = 0;
		int high = dbMappingItems.size() - 1;
		if (high < 0)
			return null;
		AndroidDBMappingItem2 foundFld = null;
		int diffId;

		while (true) {
			mid = (low + high) >> 1;
			// Example with ids [3,5,5,8], all with parent 0, searching for 8: mids 1 and 2 move
			// low up; at low 2 mid equals low, index 2 fails and index 3 matches.
			if (mid == low) {
				foundFld = dbMappingItems.get(low);
				diffId = fieldId - foundFld.getId();
				if (diffId == 0
						&& parentFieldId - foundFld.getParentId() == 0)
					break;
				foundFld = dbMappingItems.get(high);
				low = high;
				if (fieldId - foundFld.getId() == 0
						&& parentFieldId - foundFld.getParentId() == 0)
					break;
				foundFld = null;
				break;
			}
			foundFld = dbMappingItems.get(mid);
			diffId = fieldId - foundFld.getId();
			if (diffId == 0) {
				// When the ids are equal, the difference in parent ids steers the search instead.
				diffId = parentFieldId - foundFld.getParentId();
				if (diffId == 0) {
					low = mid;
					break;
				}
			}
			if (diffId > 0)
				low = mid;
			else
				high = mid;
		}
		// Several items can share an id and a parent, and walking back from the hit returns the
		// first of them. Example: searching for 5 above hits index 1, and since index 0 holds 3,
		// index 1 is returned.
		if (foundFld != null) {
			for (int i = low - 1; i >= 0; i--) {
				AndroidDBMappingItem2 fld = dbMappingItems.get(i);
				if (fld.getId() == fieldId && fld.getParentId() == parentFieldId) {
					foundFld = fld;
				} else
					break;
			}
		}
		return foundFld;
	}

	public Collection<AndroidDBMappingItem2> getAllItems() {
		return dbMappingItems;
	}

	public boolean isComplexMimetype(String mimetype) {
        // A null or empty mimetype counts as complex; a mimetype missing from the map, or mapped
        // to false, does not.
        return LangUtils.isEmpty(mimetype)?true:java.lang.Boolean.TRUE.equals(mimetypesComplexity.get(mimetype));
    }
	
	public List<AndroidDBMappingItem2> getItems(String mimetype){
		// Null selects the items that have no mimetype; a mimetype with no top-level items returns
		// null, not an empty list.
		if(mimetype == null){
			return itemsWithoutMimeType;
		}else{
			return itemsByMimeType.get(mimetype);
		}
	}
	
	/**
	 * Builds a new list on each call by scanning all subitems; each one must match the mimetype
	 * and have masterDbField's top-level item as its parent.
	 */
	public List<AndroidDBMappingItem2> getSubitems(String mimetype, int masterDbField){
		List<AndroidDBMappingItem2> fields = new ArrayList<AndroidDBMappingItem2>();
		for (AndroidDBMappingItem2 subitem : tempSubfields) {
			if(subitem.compareMimeType(mimetype) && itemIsChildOfOtherDbField(subitem, masterDbField))
				fields.add(subitem);
		}
		return fields;
	}
	
	/**
	 * Fill internal mapping items and subitems cache
	 * which is used by {@link #getItems(String)} and {@link #getSubitems(String, int)} methods
	 */
	public void fillItemsAndSubitemsCache(){
		// Runs only once: later calls keep the first result even if the mapping list has changed.
		if( tempFields == null){
			tempFields = new ArrayList<AndroidDBMappingItem2>();
			tempSubfields = new ArrayList<AndroidDBMappingItem2>();
			itemsByMimeType = new HashMap<String, List<AndroidDBMappingItem2>>();
			itemsWithoutMimeType = new ArrayList<AndroidDBMappingItem2>();
			for (AndroidDBMappingItem2 item : dbMappingItems) {
				if(item.isSubitem()){
					tempSubfields.add(item);
				}else{
					tempFields.add(item);
					if(item.getMimeType() == null){
						itemsWithoutMimeType.add(item);
					}else{
						List<AndroidDBMappingItem2> list = itemsByMimeType.get(item.getMimeType());
						if(list == null){
							list = new ArrayList<AndroidDBMappingItem2>();
							itemsByMimeType.put(item.getMimeType(), list);
						}
						list.add(item);
					}
				}
			}
		}
	}
	
	public AccountToSync[] getReadAccounts(){
		return fReadAccounts;
	}

	public AccountToSync[] getWriteAccounts(){
			return fWriteAccounts;
	}


	public Collection<String> getSupportedMimetypes(){
			// Live key set of the complexity map: the same keys that sized the selection in init.
			return mimetypesComplexity.keySet();
	}
	
	public Map<String, Boolean> getMimeTypesComplexity(){
		return mimetypesComplexity;	
	}
	
	public String[] getDataProjection(){
		return fDataProjection;
	}
	
	public String[] getRawContactsProjection(){
	    return fRawContactsProjection;
	}

	public int getInitialContactVersion(){
			return fInitialContactVersion;
	}
	/**
	 * 
	 * @param item
	 *            database field AndroidDBMappingItem2
	 * @param parentFieldId
	 *            id of the master database field
	 * @return boolean true if database field belongs to the master database field
	 */
	public boolean itemIsChildOfOtherDbField(AndroidDBMappingItem2 item, int parentFieldId) {
	    // parentFieldId must name a top-level item (parent 0), because the lookup result is
	    // dereferenced directly; the item's parent id is then compared with that item's id.
	    return (item.getParentId() == convertFieldIdToAndroidDBMappingItem(parentFieldId, 0).getId()) ? true : false;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// The mapping service is read only here, so every field above stays unset until start
		// runs.
		AndroidDBMapping dbMapping = (AndroidDBMapping)context.getService(AndroidDBMapping.class.getName());
		init(dbMapping);		
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

    public boolean isUsingUtcDates() {
        return fUseUtcDates;
    }

    public int getMaxItemSize() {
        return fMaxItemSize;
    }
}
