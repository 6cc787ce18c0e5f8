/*
 * Adapts the device's contacts and contact groups to the SyncML SDK database interface, using one
 * DAO for contacts and one for groups, a settings-backed snapshot of synced items and a stored
 * sync anchor. start wires the services and registers content observers, and open must then run
 * before anything else, because it opens both DAOs and storages and creates the snapshot and the
 * CRC cache. getRecords or getModifiedRecords prepares both DAOs' native enumerations and installs
 * an enumeration that pulls items through getNextDatabaseItem, groups first, and returns this
 * object as the item list. Writes go to a DAO first, then refresh the item's CRC and its snapshot
 * entry, while deletes remove the native item and the snapshot entry. Statistics for the UI are
 * cached in an array and rebuilt when an observer flags a change or a reset is asked for.
 */
package com.torsavio.android.sync.glue.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao2x.ContactGroup2DAOImpl;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContactGroup;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContacts;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.lss.HashcodeCalc;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableInt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AndroidDatabase implements Database, DatabaseItemList, BundleActivator {
    // constants
    private static final String         SNAPSHOT_STORAGE_NAME   = "lss";
    /**
     * Anchor storage is opened the same way, for example "anchorwork", and holds the anchor under
     * a single key.
     */
    private static final String         ANCHOR_STORAGE_NAME     = "anchor";
    private static final String         ANCHOR_SETTING_NAME     = "anchor";
    /**
     * Ids beginning with this prefix are treated as groups and left out of the modified and
     * pending counts.
     */
    public static final String          GROUPS_ID_PREFIX        = "g";

    // fields
    private ContentResolver             fContentResolver;
    private BundleContext               fBundleContext;
    private String                      fSource;
    /**
     * Filled by start in call order: the vCard 2.1 type first, then the group type.
     */
    private Vector<ContentType>         fContentTypes           = new Vector<ContentType>();
    /**
     * Contacts DAO; all single-item writes and native deletes go through it.
     */
    private AndroidDAO                  fAndroidDAO;
    /**
     * Both storages come from the same service lookup in start and are kept apart only by the
     * names open gives them.
     */
    private SettingsStorage             fStorage;
    private SettingsStorage             fAnchorStorage;
    /**
     * Null until open runs, which is why getSyncedRecordsCount checks for it.
     */
    private AndroidDataSnapshot         fSnapshot;
    private ContentCodec                fCodec;
    private ContentCodec                fMobileGroupCodec;
    private InterruptRequestor          fInterruptRequestor;
    private LogService                  fLogService;
    /**
     * Data-less copies of items keyed by id, filled by cacheDatabaseItem and read by get; open
     * replaces it with an empty table.
     */
    private Hashtable<String, AndroidDatabaseItem> fCrcCache;
    /**
     * Set only at the end of a successful open; until then getPendingCount returns 0.
     */
    private boolean                     fInitialized;
    private AndroidDAO                  fmobilegroupDAO;
    /**
     * Set by getRecords or getModifiedRecords and handed out by items(); it stays null until one
     * of them has run.
     */
    private DatabaseEnumeration         fDatabaseEnumeration;
    /**
     * Five slots: 0 last sync time, 1 last sync status, 2 record count, 3 pending count, 4 synced
     * count.
     */
    private String[]                    fDataclassStatistics;
    /**
     * Set by the contacts observer and cleared after statistics are rebuilt; it forces a rebuild
     * on the next getDataclassStatistics.
     */
    private boolean                     fToRefetch;
    /**
     * Set by the groups observer and cleared together with fToRefetch; the rebuild condition reads
     * only fToRefetch.
     */
    private boolean                     fGroupToRefetch;
    /**
     * Adjusted by notifyDatabaseObserver and overwritten with the DAO total whenever statistics
     * are rebuilt.
     */
    private int                         fContactsCount;
    /**
     * Copy of statistics slot 4 from the last successful rebuild.
     */
    private String                      fBackedupCount;


    // implementation of BundleActivator
    //

    public void start(BundleContext bundleContext) throws Exception {
        // The Android Context is fetched first because its content resolver is needed to register
        // the observers below.
        fBundleContext = bundleContext;
        
        // The Context is obtained as a framework service by class name; its resolver also serves
        // the statistics query.
        Context context = (Context)bundleContext.getService(Context.class.getName());
        fContentResolver = context.getContentResolver();

        // retrieve needed services
        fLogService = (LogService) bundleContext.getService(LogService.class.getName());
        // Every collaborator is looked up by the name it was registered under and passed through
        // the setters, so the setters stay the single place these fields are assigned.
        setDAO((AndroidDAO) bundleContext.getService(AndroidDAO.class.getName()));
        setAnchorStorage((SettingsStorage) bundleContext.getService(SettingsStorage.class.getName()));
        setSnapshotStorage((SettingsStorage) bundleContext.getService(SettingsStorage.class.getName()));
        // The service registered under the generic codec name is cast to the contacts codec, so it
        // must actually be one.
        setCodec((VersitCodecContacts) bundleContext.getService(ContentCodec.class.getName()));
        // Advertised first, so callers reading getContentTypes see the vCard type before the group
        // type.
        addContentType(new ContentType("text/x-vcard", "2.1", true));
        
        // With a null Handler the observer has no looper to post to, and Android calls onChange
        // directly on the notifying thread.
        ContactContentObserver contactContentObserver = new ContactContentObserver();
        /* Register ContentObserver on ContactsContract Database for all the changes in contacts*/
        fContentResolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, contactContentObserver);
      
        // The group DAO is registered under the group DAO implementation's class name rather than
        // the AndroidDAO name used above.
        setMobileGroupDAO((AndroidDAO) bundleContext.getService(ContactGroup2DAOImpl.class.getName()));
        Object obj=bundleContext.getService(VersitCodecContactGroup.class.getName());
        setMobileGroupCodec((VersitCodecContactGroup) obj );
        addContentType(new ContentType("text/x-f1-mobilecontactgroup", "1.0", true));

        
        // The false argument limits notifications to the Groups URI itself, not to URIs below it;
        // the same holds for the contacts registration.
        MobileGroupContentObserver mobilegroupcontentObserver = new MobileGroupContentObserver();
        /* Register ContentObserver on ContactsContract.Groups Database for all the changes in contacts Groups */
        fContentResolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI, false, mobilegroupcontentObserver);
    }

    /**
     * Nothing is undone here: the observers registered in start stay registered.
     */
    public void stop(BundleContext bundleContext) throws Exception {
    }

    /**
     * Marks the statistics stale whenever raw contacts change, so the next getDataclassStatistics
     * call recounts.
     */
    class ContactContentObserver extends ContentObserver {
		ContactContentObserver() {
			super(null);
		}

		@Override
		public synchronized void onChange(boolean selfChange) {
			fToRefetch = true;
		}
	}

    /**
     * Counterpart for contact groups; it only sets fGroupToRefetch.
     */
    class MobileGroupContentObserver extends ContentObserver {
        MobileGroupContentObserver() {
            super(null);
        }

        @Override
        public synchronized void onChange(boolean selfChange) {
            fGroupToRefetch = true;
        }
    }
    
    // implementation of Database
    //

    public void open(String source) throws DatabaseException {

        // Every log call in this class uses Integer.MIN_VALUE as its level.
        fLogService.log(Integer.MIN_VALUE,"--------------AndroidDatabase: opening database------------ " + source);
        
        try {
            // The codec option is set before anything is opened, so a codec failure aborts open
            // with nothing opened.
            if(getDAO().isUsingUtcDates()){
                fCodec.setOption(2);
            }
        } catch (ContentCodecException ex) {
            throw new DatabaseException("Content codec exception", ex);
        }
        // The source must be stored before the storages are opened, because their names are built
        // from it.
        fSource = source;

        // open support
        fAndroidDAO.open();
        fmobilegroupDAO.open();
        // Storage failures are wrapped as DatabaseException; both DAOs are already open at that
        // point.
        try {
            fStorage.open(SNAPSHOT_STORAGE_NAME + fSource);
            fAnchorStorage.open(ANCHOR_STORAGE_NAME + fSource);
        } catch (SettingsStorageException e) {
            throw new DatabaseException("failed to open storage", e);
        }
        // A fresh snapshot over the snapshot storage on every open; the previous one is dropped
        // without being closed here.
        fSnapshot = new AndroidDataSnapshot(fStorage);
        // fInitialized turns true only after the DAOs, storages, snapshot and cache are all in
        // place.
        fCrcCache = new Hashtable<String, AndroidDatabaseItem>();
        fInitialized = true;
    }

    /**
     * Deletes native data in both DAOs, then runs reset, so afterwards no item counts as synced
     * and the anchor reads back as "0".
     */
    public void clear() throws DatabaseException {

        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: clearing database content");

        fAndroidDAO.clear();
        fmobilegroupDAO.clear();
        reset();
    }

    /**
     * Steps run in order and stop at the first storage or snapshot exception, so later DAOs stay
     * open when an earlier step fails.
     */
    public void close() throws DatabaseException {

        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: closing database");
        try {
            fSnapshot.close();
            fAnchorStorage.close();
            fAndroidDAO.close();
            fmobilegroupDAO.close();
        } catch (DataSnapshotException e) {
            throw new DatabaseException("failed to close data snapshot", e);
        } catch (SettingsStorageException e) {
            throw new DatabaseException("failed to close anchor storage", e);
        }
    }

    public void commitClientRecords() {
        // no need to commit records!
    }

    /**
     * A missing anchor key yields the default StorableInt(0), so the result is "0" before the
     * first setAnchor or after reset.
     */
    public String getAnchor() throws DatabaseException {
        try {
            return ((StorableInt) fAnchorStorage.get(ANCHOR_SETTING_NAME, new StorableInt(0))).getValue().toString();
        } catch (SettingsStorageException e) {
            throw new DatabaseException("failed to get anchor", e);
        }
    }

    public Vector<ContentType> getContentTypes() {
        return fContentTypes;
    }

    /**
     * The limit is the sum of both DAOs' limits, for example 1000 + 200 gives 1200.
     */
    public int getMaxItemSize() {
        return fAndroidDAO.getMaxItemSize() + fmobilegroupDAO.getMaxItemSize();
    }

    /**
     * Both DAOs are prepared with the same flags getPendingCount uses; this object is returned, so
     * items(), get and the writes all act on this instance.
     */
    public DatabaseItemList getModifiedRecords() throws DatabaseException {

        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: init MODIFIED RECORDS");
        fAndroidDAO.initNativeEnum(true, false);
        fmobilegroupDAO.initNativeEnum(true, false);
        fDatabaseEnumeration = new AndroidDatabaseModifiedItemsEnumeration(this);
        return this;
    }

    /**
     * Like getModifiedRecords, but the first flag is false for both DAOs, and an all-items
     * enumeration is installed.
     */
    public DatabaseItemList getRecords() throws DatabaseException {

        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: init ALL RECORDS");
        fAndroidDAO.initNativeEnum(false, false);
        fmobilegroupDAO.initNativeEnum(false, false);
        fDatabaseEnumeration = new AndroidDatabaseAllItemsEnumeration(this);
        return this;
    }

    /**
     * Calling this resets fContactsCount to 0, then returns the enumeration built by the latest
     * getRecords or getModifiedRecords call.
     */
    public DatabaseEnumeration items() throws DatabaseException {
	notifyDatabaseObserver(0);	
	return fDatabaseEnumeration;
    }

    public void setInterruptRequster(InterruptRequestor req) {
        fInterruptRequestor = req;
    }

    /**
     * Groups are drained before contacts. When contactsOnly is true, groups are never returned at
     * all.
     */
    protected AndroidDatabaseItem getNextDatabaseItem(boolean contactsOnly) throws DatabaseException {

        // groups are only enumerated when not counting
        AndroidDatabaseItem dbItem;
        // The groups DAO is asked again on every call, even after it has returned null; null comes
        // back only when both DAOs are exhausted.
        if (!contactsOnly) {
            dbItem = fmobilegroupDAO.getNextDatabaseItem();
            if (dbItem != null) {
                return dbItem;
            }
        }
        
        dbItem = fAndroidDAO.getNextDatabaseItem();
        return dbItem;
    }

    /**
     * Only computes the value, without storing it: stored "41" gives "42", and no stored anchor
     * gives "1"; setAnchor saves it.
     */
    public String getNextAnchor() throws DatabaseException {

        // get current anchor value
        String anchor = getAnchor();

        // return last anchor + 1
        return Utils.intToString(Utils.stringToInt(anchor) + 1);
    }

    public Vector<?> getSupportedFields(ContentType contentType) throws DatabaseException {

        try {
            // Chooses the codec and DAO by MIME type; any other type throws an empty
            // ContentCodecException that the catch below wraps as DatabaseException.
            if (contentType.getType().equals("text/x-vcard")) {
                // format support fields with proper codec
                return fCodec.formatSupportedFields(fAndroidDAO.getSupportedFields());
            } else if (contentType.getType().equals("text/x-f1-mobilecontactgroup")) {
                return fMobileGroupCodec.formatSupportedFields(fmobilegroupDAO.getSupportedFields());
            } else {
                throw new ContentCodecException();
            }
        } catch (ContentCodecException e) {
            throw new DatabaseException("failed to format supported fields", e);
        }
    }

    /**
     * Only the anchor key and the snapshot are cleared; native contacts and groups stay untouched.
     */
    public void reset() throws DatabaseException {

        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: reseting database");
        
        try {
            // reset everything related to client
            fAnchorStorage.delete(ANCHOR_SETTING_NAME);
            fSnapshot.reset();
        } catch (SettingsStorageException e) {
            throw new DatabaseException("failed to reset anchor storage", e);
        } catch (DataSnapshotException e) {
            throw new DatabaseException("failed to reset data snapshot", e);
        }
    }

    /**
     * The anchor string is parsed with Utils.stringToInt and stored as a StorableInt under the
     * single anchor key.
     */
    public void setAnchor(String anchor) throws DatabaseException {
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: updating anchor " + anchor);
        try {
            fAnchorStorage.set(ANCHOR_SETTING_NAME, new StorableInt(Utils.stringToInt(anchor)));
        } catch (SettingsStorageException e) {
            throw new DatabaseException("Failed to set anchor", e);
        }
    }

    public void setOperationsTimeout(int timeout) {
    }

    public void setProfile(String profile) throws DatabaseException {
    }

    /**
     * False means whole items are exchanged and never single fields.
     */
    public boolean supportsFieldLevel() {
        return false;
    }

    public boolean supportsHierarchy() {
        return false;
    }

    // implementation of DatabaseItemList
    //

    public DatabaseItem get(String id) throws DatabaseException {

        // Looks only in the CRC cache and never queries a DAO, so it returns the data-less copy
        // holding id, modification, CRC and version.
        AndroidDatabaseItem dbItem = fCrcCache.get(id);

        if (dbItem == null) {
            throw new ItemNotFoundException();
        }

        return dbItem;
    }

    /**
     * The native delete always goes through the contacts DAO; the snapshot entry is then dropped
     * and the count falls by one.
     */
    public void delete(String id) throws DatabaseException {
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: deleting item with id " + id);
        deleteNativeItem(id);
        deleteSnapshot(id);
	notifyDatabaseObserver(-1);
    }

    // Bulk Operations methods begin
    public void add(Vector databaseItems) throws DatabaseException {
        // Items are split by content type; items of any other type reach neither DAO nor the
        // snapshot loops, yet still count in the final count update.
        long startTime = System.currentTimeMillis();

        Vector<DatabaseItem> contactItem = new Vector<DatabaseItem>();
        Vector<DatabaseItem> groupItem = new Vector<DatabaseItem>();
        long start = System.currentTimeMillis();
        for (int i = 0, size = databaseItems.size(); i < size; i++) {
            DatabaseItem dbItem = (DatabaseItem) databaseItems.get(i);
            if (dbItem.getContentType().equals("text/x-vcard")) {
                contactItem.add(dbItem);
            } else if (dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {
                groupItem.add(dbItem);
            }
        }
        // Groups are written before contacts, and a DAO is not called when its list is empty.
        if (groupItem.size() != 0)
            fmobilegroupDAO.add(groupItem);
        if (contactItem.size() != 0)
            fAndroidDAO.add(contactItem);

        // The CRC and the snapshot are updated after the DAO call, so both reflect the item as it
        // stands once written; every element must be an AndroidDatabaseItem or the cast throws.
        for (int i = 0, size = groupItem.size(); i < size; i++){
            try {
                AndroidDatabaseItem dbItem = (AndroidDatabaseItem) groupItem.get(i);
                updateItemCrc(dbItem);
                updateSnapshot(dbItem);
            } catch (DatabaseException e) {
                  throw e;
            }
        }

        for (int i = 0, size = contactItem.size(); i < size; i++){
            try {
                AndroidDatabaseItem dbItem = (AndroidDatabaseItem) contactItem.get(i);
                updateItemCrc(dbItem);
                updateSnapshot(dbItem);
            } catch (DatabaseException e) {
                throw e;
            }
        }
        debug("updateItemCrc,updateSnapshot(): " + (System.currentTimeMillis() - start) + " ms");
	// The count rises by the whole input size, for example 3 vCards, 1 group and 1 other item give
	// +5.
	notifyDatabaseObserver(databaseItems.size());

        start = System.currentTimeMillis();
        debug("notifyDatabaseObserver(): " + (System.currentTimeMillis() - start) + " ms");
        debug("add() : " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Same split as the batch add, but the snapshot loop below walks every input item, other types
     * included, keyed by getTarget.
     */
    public void delete( Vector databaseItems) throws DatabaseException {

        long startTime = System.currentTimeMillis();
        Vector<DatabaseItem> contactItem = new Vector<DatabaseItem>();
        Vector<DatabaseItem> groupItem = new Vector<DatabaseItem>();
        long start = System.currentTimeMillis();
        for (int i = 0, size = databaseItems.size(); i < size; i++) {
            DatabaseItem dbItem = (DatabaseItem)databaseItems.get(i);
            if (dbItem.getContentType().equals("text/x-vcard")) {
                contactItem.add(dbItem);
            } else if (dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {
                groupItem.add(dbItem);
            }
        }
        if (groupItem.size() != 0)
            fmobilegroupDAO.delete(groupItem);
        if (contactItem.size() != 0)
            fAndroidDAO.delete(contactItem);

        for (int i = 0, size = databaseItems.size(); i < size; i++){
            try {
                DatabaseItem dbItem = (DatabaseItem)databaseItems.get(i);
                deleteSnapshot(dbItem.getTarget());
		// Each item lowers the count by one and the call after the loop adds the input size back,
		// so deleting 4 items changes fContactsCount by -4 then +4.
		notifyDatabaseObserver(-1);		
            } catch (DatabaseException e) {
                    throw e;
            }
        }

        debug("Batch Delete updateSnapshot(): " + (System.currentTimeMillis() - start) + " ms");

	start = System.currentTimeMillis();

	notifyDatabaseObserver(databaseItems.size());
	
	debug("Batch Delete notifyDatabaseObserver(): " + (System.currentTimeMillis() - start) + " ms");

        debug("Batch delete() : " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Same split as the batch add; groups are replaced first, and only items of the two known
     * types get a new CRC and snapshot entry.
     */
    public void replace( Vector databaseItems) throws DatabaseException {
        long startTime = System.currentTimeMillis();

        Vector<DatabaseItem> contactItem = new Vector<DatabaseItem>();
        Vector<DatabaseItem> groupItem = new Vector<DatabaseItem>();
        long start = System.currentTimeMillis();
        for (int i = 0, size = databaseItems.size(); i < size; i++) {
            DatabaseItem dbItem = (DatabaseItem) databaseItems.get(i);
            if (dbItem.getContentType().equals("text/x-vcard")) {
                contactItem.add(dbItem);
            } else if (dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {
                groupItem.add(dbItem);
            }
        }
        if (groupItem.size() != 0)
            fmobilegroupDAO.replace(groupItem);
        if (contactItem.size() != 0)
            fAndroidDAO.replace(contactItem);

        for (int i = 0, size = groupItem.size(); i < size; i++) {
            try {
            	DatabaseItem dbItem =groupItem.get(i);
                updateItemCrc((AndroidDatabaseItem)dbItem);
                updateSnapshot(dbItem);
            } catch (DatabaseException e) {
                throw e;
            }
        }

        for (int i = 0, size = contactItem.size(); i < size; i++) {
            try {
            	DatabaseItem dbItem = contactItem.get(i);
                updateItemCrc((AndroidDatabaseItem)dbItem);
                updateSnapshot(dbItem);
            } catch (DatabaseException e) {
                throw e;
            }
        }
        debug("updateItemCrc,updateSnapshot(): " + (System.currentTimeMillis() - start) + " ms");

	// The count grows by the input size even though replace adds no new records.
	notifyDatabaseObserver(databaseItems.size());

        start = System.currentTimeMillis();
        debug("notifyDatabaseObserver(): " + (System.currentTimeMillis() - start) + " ms");
        debug("replace() : " + (System.currentTimeMillis() - startTime) + " ms");
    }

    // Bulk operations methods end

    public void debug(String msg){
        // prepends a tag to batch timing output
        System.out.println("Contact Batch:- AndroidDatabase:" + msg);
    }

    /**
     * Null arguments are skipped, so their fields keep the item's defaults; the new item is bound
     * to this database.
     */
    public DatabaseItem create(String id, byte[] data, String type, String profile) throws DatabaseException {

        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(this);
        if (type != null) {
            dbItem.setContentType(type);
        }
        if (data != null) {
            dbItem.setBinaryValue(data);
        }
        if (id != null) {
            dbItem.setTarget(id);
        }

        return dbItem;
    }

    /**
     * The new item is a vCard and is written through the contacts DAO only.
     */
    public DatabaseItem replace(String id, byte[] data, boolean partial) throws DatabaseException {

        // The id goes to the DAO, not the item; the item is always a vCard written through the
        // contacts DAO, the partial flag is not read, and the count does not change.
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: replacing item with id " + id);

        // create new item
        DatabaseItem dbItem = create(null, data, "text/x-vcard", null);

        // put data into database
        fAndroidDAO.replace(id, dbItem);

        // update crc
        updateItemCrc((AndroidDatabaseItem) dbItem);

        // update snapshot
        updateSnapshot(dbItem);

        return dbItem;
    }

    /**
     * Every item goes through the contacts DAO whatever its content type, then gets its CRC and
     * snapshot entry, and the count rises by one.
     */
    public DatabaseItem add(DatabaseItem dbItem) throws DatabaseException {

        // put data into database
        fAndroidDAO.add(dbItem);

        // update crc
        updateItemCrc((AndroidDatabaseItem) dbItem);

        // update snapshot
        updateSnapshot(dbItem);
	notifyDatabaseObserver(1);

        return dbItem;
    }

    /**
     * The given type is stored on the item, but the write still goes through the contacts-only add
     * above.
     */
    public DatabaseItem add(byte[] data, String type, String profile) throws DatabaseException {

        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: adding item with type " + type);

        // create new item
        DatabaseItem dbItem = create(null, data, type, profile);

        return add(dbItem);
    }

    // low level implementation methods
    protected void deleteNativeItem(String id) throws DatabaseException {
        // Contacts DAO only; group items are removed through deleteMobileGroupNativeItem.
        fAndroidDAO.deleteNativeItem(id);
    }

    protected void updateItemCrc(AndroidDatabaseItem dbItem) throws DatabaseException {
        try {
            // Uses the snapshot's own checksum calculation, so the stored CRC is comparable with
            // what the snapshot records; the wrapped exception keeps no cause.
            dbItem.setCrc(fSnapshot.getCalculation().calculate(dbItem));
        } catch (DataSnapshotException e) {
            throw new DatabaseException("failed to update crc");
        }
    }

    /**
     * Only adjusts the counter and notifies nobody: 0 resets it, any other delta is added, so 10
     * with -1 becomes 9, and any value with 0 becomes 0.
     */
    protected void notifyDatabaseObserver(int delta) {

	if(delta!=0) 
	    fContactsCount+=delta;
	else 
	    fContactsCount = 0;
        
    }

    protected void updateSnapshot(DatabaseItem dbItem) throws DatabaseException {
        try {
            // Catches every Exception, runtime ones included, and reports each as a
            // DatabaseException.
            fSnapshot.update(dbItem);
        } catch (Exception e) {
            throw new DatabaseException("failed to update snapshot", e);
        }
    }

    protected void deleteSnapshot(String id) throws DatabaseException {
        try {
            fSnapshot.delete(id);
        } catch (DataSnapshotException e) {
            throw new DatabaseException("failed to update snapshot", e);
        }
    }
    
    public AndroidDataSnapshot getDataSnapshot() {
        return fSnapshot;
    }

    /**
     * The copy carries no data, only what get needs; a later item with the same id replaces the
     * earlier entry.
     */
    protected void cacheDatabaseItem(AndroidDatabaseItem dbItem) throws DatabaseException {

        // create database item without data
        AndroidDatabaseItem cachedDbItem = new AndroidDatabaseItem(this);
        cachedDbItem.setId(dbItem.getId());
        cachedDbItem.setModification(dbItem.modification());
        cachedDbItem.setCrc(dbItem.getCrc());
        cachedDbItem.setVersion(dbItem.getVersion());

        // store it for later use
        fCrcCache.put(cachedDbItem.getId(), cachedDbItem);
    }

    /**
     * Added and modified items overwrite their snapshot entry, removed items lose it by getId, and
     * any other state, 0 included, throws; the download flag is not read.
     */
    public void markDatabaseItem(DatabaseItem dbItem, boolean download) throws DatabaseException {

        // 1 = added, 2 = modified, 4 = removed
        switch (dbItem.modification()) {
        case 1:
        case 2:
            updateSnapshot(dbItem);
            break;
        case 4:
            deleteSnapshot(dbItem.getId());
            break;
        default:
            throw new DatabaseException("unknown modification state");
        }
    }

    public byte[] getItemBinaryValue(AndroidDatabaseItem dbItem) throws DatabaseException {
        try {
            // The constant is compared first, so a null content type falls through to the contacts
            // codec without an exception.
            if("text/x-f1-mobilecontactgroup".equals(dbItem.getContentType())){
                return fMobileGroupCodec.encodeBinary(dbItem.getFields());
            }else{
                return fCodec.encodeBinary(dbItem.getFields());    
            }
            
        } catch (ContentCodecException e) {
            throw new DatabaseException("failed to encode", e);
        }
    }

    public void setItemBinaryValue(AndroidDatabaseItem dbItem, byte[] data) throws DatabaseException {
        try {
            // Here the content type must not be null, and a type other than the two known ones
            // leaves the fields unchanged without an error.
            if(dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")){
                dbItem.setFields(fMobileGroupCodec.decodeBinary(data));
            }else if(dbItem.getContentType().equals("text/x-vcard")) {
                dbItem.setFields(fCodec.decodeBinary(data));                
            }            
        } catch (ContentCodecException e) {
            throw new DatabaseException("failed to decode", e);
        }
    }

    // services
    public void setCodec(VersitCodecContacts content) throws ContentCodecException {
        fCodec = content;
    }

    public void addContentType(ContentType contentType) {
        fContentTypes.addElement(contentType);
    }

    public InterruptRequestor getInterruptRequestor() {
        return fInterruptRequestor;
    }

    public LogService getLog() {
        return fLogService;
    }

    public AndroidDAO getDAO() {

        return fAndroidDAO;
    }

    public Hashtable<String, AndroidDatabaseItem> getCrcCache() {
        return fCrcCache;
    }

    // injectors
    public void setDAO(AndroidDAO dao) {
        fAndroidDAO = dao;
    }

    public void setAnchorStorage(SettingsStorage storage) {
        fAnchorStorage = storage;
    }

    public void setSnapshotStorage(SettingsStorage storage) {
        fStorage = storage;
    }

    /**
     * Besides answering, this replaces the installed enumeration, re-initialises both DAO
     * enumerations and resets fContactsCount to 0.
     */
    public boolean isModifiedRecords() throws DatabaseException {
        try {
            return getModifiedRecords().items().hasMoreElements();
        } catch (OperationCancelledException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
    
    public int getRecordsCount() throws DatabaseException {  
        // Only the contacts DAO is counted, so groups never appear in this total.
        int total = fAndroidDAO.getTotalItems();
        
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: total records count " + total);
        
        return total; 
    }
    
    public int getModifiedRecordsCount() throws DatabaseException {

        int count = 0;

        // Builds its own enumeration without touching fDatabaseEnumeration; both DAOs get true for
        // the second flag, unlike getModifiedRecords.
        fAndroidDAO.initNativeEnum(true, true);
        fmobilegroupDAO.initNativeEnum(true, true);
        DatabaseEnumeration dbe = new AndroidDatabaseModifiedItemsEnumeration(this);
        try {
            while (dbe.hasMoreElements()) {
                count++;
                DatabaseItem di = dbe.nextElement();
                // Each item is counted and then uncounted if it is a group, so ids "g3", "12" and
                // "15" give 2.
                if (di.getId().startsWith(GROUPS_ID_PREFIX)) // subtract groups from this
                    count--;
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }

        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: modified records count " + count);

        return count;
    }
    
    /**
     * Counts contact changes not yet synced: new or changed items from the contacts DAO, plus
     * snapshot ids missing from the current items; it returns 0 before open.
     */
    private int getPendingCount() throws DatabaseException {
        Log.d("BUA", "getPendingCount Invoked, " + fInitialized);
        int num = 0;
        if (fInitialized) {
        	fAndroidDAO.initNativeEnum(true, false);
            fmobilegroupDAO.initNativeEnum(true, false);

            Hashtable<Integer, AndroidDatabaseItem> currentItemsById = new Hashtable<Integer, AndroidDatabaseItem>();
            // A fresh HashcodeCalc is used here instead of the snapshot's calculation object.
            ChecksumCalculation crcComputation = new HashcodeCalc();
            
            AndroidDatabaseItem dbItem;
            // Passing true skips groups, so only contacts are checked against the snapshot and
            // collected.
            while ( (dbItem = getNextDatabaseItem(true)) != null) {
                dbItem.setDatabase(this);       // db should be there
                
             // 1. Updating CRC of items
                try {
                    dbItem.setCrc(crcComputation.calculate(dbItem));
                    
                       // 2. Setting the modification state
                       // checking if Snapshot exists. If it isn't, the item is not on server.
                       if (! fSnapshot.exists(dbItem.getId()) ) {
                           // An item without a snapshot entry is marked 1, a changed one 2;
                           // otherwise it keeps the modification the DAO gave it.
                           dbItem.setModification(1);Log.d("BUA", "checkItemModification Invoked, added");
                       } else if (fSnapshot.changed(dbItem)) {
                           // items changed but was already on server
                           dbItem.setModification(2);Log.d("BUA", "checkItemModification Invoked, mod");
                       } 
                       
                   } catch (DataSnapshotException e) {
                       throw new DatabaseException("failed to update crc");
                }
                
                // Keyed by the id parsed to int, so two ids parsing to the same number leave only
                // the last item.
                currentItemsById.put(Utils.stringToInt(dbItem.getId()), dbItem); // puting it in Hash, to later fetch deleted items
                                 
                Log.d("BUA", "inside while loop, modval= " + dbItem.modification());
                if(dbItem.modification() != 0 && !dbItem.getId().startsWith(GROUPS_ID_PREFIX)) { // group items are not counted
                    num++;
                }
            }
            
            Log.d("BUA", "before while loop2, sz of fcrcCh= " + currentItemsById.size() );
            Enumeration<String> deletedIds;
            
            try { // deleted items
                // Only contacts were collected, so group ids in the snapshot can come back as
                // missing; the prefix check below keeps them out of the count.
                deletedIds = fSnapshot.missing(currentItemsById.elements());
            } catch (DataSnapshotException e) {
                throw new DatabaseException("failed to get missing items", e);
            }
          
            while (deletedIds.hasMoreElements()){
                Log.d("BUA", "inside while loop2 ");
                String deletedId = deletedIds.nextElement();
                // Example: 1 new and 1 changed contact, plus a snapshot holding one contact id and
                // one group id that are no longer present, gives 3.
                if (!deletedId.startsWith(GROUPS_ID_PREFIX)) { // group items are not counted
                    num++;
                }
            }
            
            Log.d("BUA", "returning ");
            return num;
        }
        return num;
    }
    
    public String[] getDataclassStatistics(boolean resetOperationCount) {

        Log.d("BUA","In cfasgd.AndroidDatabase.getDataclassStatistics("+resetOperationCount+"), Contact"+fToRefetch+", Group"+fGroupToRefetch);
        // A rebuild happens when a reset is asked for, when there is no array yet, or when the
        // contacts observer has flagged a change.
        if (resetOperationCount || (fDataclassStatistics == null)) {
            fToRefetch = true;
        }
        if (fToRefetch) {

            // Each rebuild allocates a new array, but between rebuilds every caller gets the same
            // array object.
            fDataclassStatistics = new String[5];
            
            try {
                fContactsCount = getRecordsCount();
                
                fDataclassStatistics[2] = Integer.toString(fContactsCount);    //backupcount
                // With resetOperationCount true the pending slot stays "0" and the pending scan is
                // skipped.
                fDataclassStatistics[3] = "0";       //pendingcount
                
                if (!resetOperationCount)
		    fDataclassStatistics[3] = Integer.toString(getPendingCount()); //pendingcount
		
            } catch (DatabaseException dex) {
                // Counting failures are only logged, so the affected slots keep their defaults and
                // the rebuild carries on.
                fLogService.log(Integer.MIN_VALUE, "In cfasgd.AndroidDatabase dex = "+dex.getMessage(),dex);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            
            // Only the first row of the statistics provider is read; with no rows, slots 0 and 1
            // stay null.
            Cursor cur = fContentResolver.query(  Dataclasses.DataclassStatistics.CONTENT_URI,
                    new String[] { "last_sync_time", "last_sync_status" }, null, null, null );

            cur.moveToFirst();
            
            if(cur.getCount() > 0) {
                fDataclassStatistics[0] =  cur.getString(0);      //lastSyncTime
                fDataclassStatistics[1] =  cur.getString(1);      //lastSyncStatus
		
            }
            cur.close();

            try {
                // Slot 4 is the snapshot size, or 0 before open.
                fDataclassStatistics[4] = String.valueOf(getSyncedRecordsCount());
                fBackedupCount = fDataclassStatistics[4];
            } catch (DatabaseException dex) {
                fLogService.log(Integer.MIN_VALUE, "In cfasgd.AndroidDatabase dex = "+dex.getMessage(),dex);
            }

            Log.d("BUA","In cfasgd.AndroidDatabase last_sync_status = " + fDataclassStatistics[1] + 
                        ", last_sync_time   = " + fDataclassStatistics[0] + 
                        ", pending cnt      = " + fDataclassStatistics[3] + 
                        ", backedupCount    = " + fDataclassStatistics[2] +
                        ", & total          = " + fDataclassStatistics[4]);
			  
            // The flags are cleared even if some steps failed, so nothing is recomputed until the
            // next change or reset.
            fToRefetch = false;
            fGroupToRefetch=false;
        
        }

        return fDataclassStatistics;
    }
    
    /**
     * The snapshot size is the number of items recorded as synced; before the first open there is
     * no snapshot, and the count is 0.
     */
    public int getSyncedRecordsCount() throws DatabaseException {
        if (fSnapshot == null) {
            return 0;
        }
        try {
            // Size as reported by the snapshot; errors are wrapped as DatabaseException with their
            // cause.
            int total = fSnapshot.getSnapshotSize();

            fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: synced records count " + total);

            return total;
        } catch (DataSnapshotException e) {
            throw new DatabaseException("failed to get synced records count", e);
        }
    }

    private void setMobileGroupCodec(VersitCodecContactGroup mobileGroupVersitCodec) {
        this.fMobileGroupCodec = mobileGroupVersitCodec;
    }

    private boolean isGroupItemExist = true;
    private void setMobileGroupDAO(AndroidDAO mobileGroupDAO) {
        fmobilegroupDAO = mobileGroupDAO;
    }
    public AndroidDAO getMobileGroupDAO() {
        return fmobilegroupDAO;
    }
    
    /**
     * Group counterpart of deleteNativeItem; nothing in this class calls it.
     */
    protected void deleteMobileGroupNativeItem(String id) throws DatabaseException {
        fmobilegroupDAO.deleteNativeItem(id);
    }
}
