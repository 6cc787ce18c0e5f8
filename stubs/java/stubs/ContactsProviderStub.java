// A plain stand-in for Android's system contacts provider, registered for com.android.contacts by the host class and the tests with Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts").
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ContentProvider on an in-memory SQLite database with the part of the contacts provider that the
 * app's DAOs (glue/dao2x) use.
 *
 * <p>URIs (authority {@code com.android.contacts}):
 * <ul>
 * <li>{@code raw_contacts}, {@code raw_contacts/#}: query, insert, update, delete.</li>
 * <li>{@code raw_contacts/#/data}: the data rows of one raw contact; query, insert, update, delete.</li>
 * <li>{@code data}, {@code data/#}: query, insert, update, delete. Queries, and the selections of
 * update and delete, run on a view of the data rows joined with their raw contact, so a selection
 * may name {@code contact_id}, {@code account_name}, {@code account_type}, {@code deleted}, ... as
 * the paged reader of PeoplePagedCursor does.</li>
 * <li>{@code groups}, {@code groups/#}: query, insert, update, delete.</li>
 * <li>{@code contacts}, {@code contacts/#}: query only; one row per raw contact that is not deleted
 * ({@code _id} = {@code contact_id}), with {@code display_name} taken from its name row.</li>
 * </ul>
 *
 * <p>Behaviour:
 * <ul>
 * <li>Selections arrive as SQL text with {@code ?} arguments; an id in the URI is added as
 * {@code _id=?}. The query parameters {@code account_name}/{@code account_type} (and
 * {@code data_set}) restrict queries, updates and deletes to that account and fill in an insert's
 * account; {@code limit} limits a query. With no sort order, rows come in {@code _id} order.</li>
 * <li>Insert answers {@code <table>/<id>}: {@code raw_contacts/5}, {@code data/7}, {@code groups/3}.
 * A new raw contact gets {@code version} 1 and {@code contact_id} = its {@code _id}; a new group
 * gets {@code version} 1. A data row needs {@code raw_contact_id} and {@code mimetype}.</li>
 * <li>{@code version} of a raw contact goes up by one on every update of the raw contact, on a
 * delete that only marks it, and on every insert, update or delete of one of its data rows; a
 * group's goes up on every update and on a delete that only marks it. A
 * data row's {@code data_version} goes up on every update of it. {@code _id}, {@code version} and
 * {@code contact_id} in the caller's values are ignored (the provider keeps them).</li>
 * <li>{@code caller_is_syncadapter=true} deletes rows for real: a raw contact together with its
 * data rows, a group together with the membership rows that point to it. Without it, deleting a
 * raw contact marks it {@code deleted=1} and clears its {@code contact_id} (its data rows stay), and
 * deleting a group marks it {@code deleted=1}. Changes by a caller that is not a sync adapter set
 * {@code dirty=1} on the raw contact or group concerned.</li>
 * <li>Every change calls {@code notifyChange}. Android announces a change on the authority URI,
 * which reaches every observer registered below it; Robolectric matches observer paths exactly, so
 * the authority URI and each collection URI ({@code raw_contacts}, {@code data}, {@code contacts},
 * {@code groups}) are notified.</li>
 * <li>{@code applyBatch} is ContentProvider's own (back references included), run inside one
 * transaction: a failing operation undoes the whole batch, and notifications go out once at the
 * end.</li>
 * </ul>
 */
public class ContactsProviderStub extends ContentProvider {

    static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final String TABLE_RAW_CONTACTS = "raw_contacts";
    private static final String TABLE_DATA = "data";
    private static final String TABLE_GROUPS = "groups";
    private static final String VIEW_DATA = "view_data";
    private static final String VIEW_CONTACTS = "view_contacts";

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACTS_ID = 2;
    private static final int RAW_CONTACTS_ID_DATA = 3;
    private static final int DATA = 4;
    private static final int DATA_ID = 5;
    private static final int GROUPS = 6;
    private static final int GROUPS_ID = 7;
    private static final int CONTACTS = 8;
    private static final int CONTACTS_ID = 9;

    /** Query parameter that names the account (same text as the column names). */
    private static final String PARAM_ACCOUNT_NAME = RawContacts.ACCOUNT_NAME;
    private static final String PARAM_ACCOUNT_TYPE = RawContacts.ACCOUNT_TYPE;
    private static final String PARAM_DATA_SET = RawContacts.DATA_SET;
    private static final String PARAM_LIMIT = "limit";

    /** Ids put into one "_id IN (...)" clause at most. */
    private static final int IN_CHUNK = 500;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUPS_ID);
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
    }

    /** URIs notified on every change (see the class comment). */
    private static final Uri[] CHANGE_URIS = {
            ContactsContract.AUTHORITY_URI, RawContacts.CONTENT_URI, Data.CONTENT_URI,
            Contacts.CONTENT_URI, Groups.CONTENT_URI };

    /**
     * While a batch runs on a thread: the notifications held back until it ends (value = sync to
     * network). Null outside a batch.
     */
    private final ThreadLocal<Map<Uri, Boolean>> fPendingNotifications = new ThreadLocal<Map<Uri, Boolean>>();

    private SQLiteOpenHelper fHelper;

    // ---------------------------------------------------------------------------------------------
    // Schema

    private static final class Helper extends SQLiteOpenHelper {

        Helper(android.content.Context context) {
            super(context, null, null, 1); // in memory: a fresh, empty store per provider instance
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE raw_contacts ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contact_id INTEGER,"
                    + "account_name TEXT,"
                    + "account_type TEXT,"
                    + "data_set TEXT,"
                    + "sourceid TEXT,"
                    + "version INTEGER NOT NULL DEFAULT 1,"
                    + "dirty INTEGER DEFAULT 0,"
                    + "deleted INTEGER DEFAULT 0,"
                    + "starred INTEGER DEFAULT 0,"
                    + "send_to_voicemail INTEGER DEFAULT 0,"
                    + "custom_ringtone TEXT,"
                    + "times_contacted INTEGER DEFAULT 0,"
                    + "last_time_contacted INTEGER,"
                    + "aggregation_mode INTEGER DEFAULT 0,"
                    + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            // data1..data14 are TEXT (so "data1=?" with a text argument matches a number stored
            // there, e.g. a group id); data15 holds blobs such as photos.
            db.execSQL("CREATE TABLE data ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "raw_contact_id INTEGER NOT NULL,"
                    + "mimetype TEXT NOT NULL,"
                    + "is_primary INTEGER DEFAULT 0,"
                    + "is_super_primary INTEGER DEFAULT 0,"
                    + "data_version INTEGER DEFAULT 0,"
                    + "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                    + "data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                    + "data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB,"
                    + "data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
            db.execSQL("CREATE INDEX data_raw_contact_id ON data (raw_contact_id)");
            db.execSQL("CREATE TABLE groups ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "account_name TEXT,"
                    + "account_type TEXT,"
                    + "data_set TEXT,"
                    + "sourceid TEXT,"
                    + "version INTEGER NOT NULL DEFAULT 1,"
                    + "dirty INTEGER DEFAULT 0,"
                    + "title TEXT,"
                    + "notes TEXT,"
                    + "system_id TEXT,"
                    + "group_visible INTEGER DEFAULT 0,"
                    + "deleted INTEGER DEFAULT 0,"
                    + "should_sync INTEGER DEFAULT 1,"
                    + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            // Data rows with the columns of their raw contact. "_id" is the data row's; "version" is
            // the raw contact's (a data row's own counter is data_version).
            db.execSQL("CREATE VIEW view_data AS SELECT data.*,"
                    + " raw_contacts.contact_id AS contact_id,"
                    + " raw_contacts.account_name AS account_name,"
                    + " raw_contacts.account_type AS account_type,"
                    + " raw_contacts.data_set AS data_set,"
                    + " raw_contacts.sourceid AS sourceid,"
                    + " raw_contacts.version AS version,"
                    + " raw_contacts.dirty AS dirty,"
                    + " raw_contacts.deleted AS deleted,"
                    + " raw_contacts.starred AS starred,"
                    + " raw_contacts.send_to_voicemail AS send_to_voicemail,"
                    + " raw_contacts.custom_ringtone AS custom_ringtone"
                    + " FROM data LEFT JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
            db.execSQL("CREATE VIEW view_contacts AS SELECT"
                    + " raw_contacts.contact_id AS _id,"
                    + " raw_contacts._id AS name_raw_contact_id,"
                    + " (SELECT data.data1 FROM data WHERE data.raw_contact_id = raw_contacts._id"
                    + " AND data.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'"
                    + " ORDER BY data._id LIMIT 1) AS display_name,"
                    + " raw_contacts.starred AS starred,"
                    + " raw_contacts.send_to_voicemail AS send_to_voicemail,"
                    + " raw_contacts.custom_ringtone AS custom_ringtone,"
                    + " raw_contacts.times_contacted AS times_contacted,"
                    + " raw_contacts.last_time_contacted AS last_time_contacted"
                    + " FROM raw_contacts WHERE raw_contacts.contact_id IS NOT NULL"
                    + " AND raw_contacts.deleted = 0");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        fHelper = new Helper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        if (fHelper != null) {
            fHelper.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ContentProvider

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS_ID_DATA:
            case DATA:
                return Data.CONTENT_TYPE;
            case DATA_ID: {
                // A data row's type is its mimetype.
                Cursor c = fHelper.getReadableDatabase().query(TABLE_DATA, new String[] { Data.MIMETYPE },
                        "_id=?", new String[] { uri.getLastPathSegment() }, null, null, null);
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            }
            case GROUPS:
                return Groups.CONTENT_TYPE;
            case GROUPS_ID:
                return Groups.CONTENT_ITEM_TYPE;
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
                return Contacts.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Where where = new Where(selection, selectionArgs);
        String source;
        switch (match(uri)) {
            case RAW_CONTACTS:
                source = TABLE_RAW_CONTACTS;
                addAccountParams(uri, where);
                break;
            case RAW_CONTACTS_ID:
                source = TABLE_RAW_CONTACTS;
                where.add("_id=?", uri.getLastPathSegment());
                break;
            case RAW_CONTACTS_ID_DATA:
                source = VIEW_DATA;
                where.add("raw_contact_id=?", uri.getPathSegments().get(1));
                break;
            case DATA:
                source = VIEW_DATA;
                addAccountParams(uri, where);
                break;
            case DATA_ID:
                source = VIEW_DATA;
                where.add("_id=?", uri.getLastPathSegment());
                break;
            case GROUPS:
                source = TABLE_GROUPS;
                addAccountParams(uri, where);
                break;
            case GROUPS_ID:
                source = TABLE_GROUPS;
                where.add("_id=?", uri.getLastPathSegment());
                break;
            case CONTACTS:
                source = VIEW_CONTACTS;
                break;
            case CONTACTS_ID:
                source = VIEW_CONTACTS;
                where.add("_id=?", uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI for query: " + uri);
        }
        String order = (sortOrder == null || sortOrder.trim().isEmpty()) ? "_id" : sortOrder;
        Cursor c = fHelper.getReadableDatabase().query(source, projection, where.sql(), where.args(),
                null, null, order, uri.getQueryParameter(PARAM_LIMIT));
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean syncAdapter = isSyncAdapter(uri);
        SQLiteDatabase db = fHelper.getWritableDatabase();
        ContentValues cv = values == null ? new ContentValues() : new ContentValues(values);
        cv.remove("_id");
        Uri result;
        db.beginTransaction();
        try {
            switch (match(uri)) {
                case RAW_CONTACTS: {
                    cv.remove(RawContacts.VERSION);
                    cv.remove(RawContacts.CONTACT_ID);
                    fillAccount(uri, cv);
                    cv.put(RawContacts.VERSION, 1);
                    if (!syncAdapter) {
                        cv.put(RawContacts.DIRTY, 1);
                    }
                    long id = db.insertOrThrow(TABLE_RAW_CONTACTS, null, cv);
                    if (!isTrue(cv.getAsString(RawContacts.DELETED))) {
                        // Each raw contact is its own contact (no aggregation here).
                        db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=?", new Object[] { id });
                    }
                    result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
                    break;
                }
                case RAW_CONTACTS_ID_DATA:
                case DATA: {
                    if (match(uri) == RAW_CONTACTS_ID_DATA) {
                        cv.put(Data.RAW_CONTACT_ID, Long.parseLong(uri.getPathSegments().get(1)));
                    }
                    Long rawContactId = cv.getAsLong(Data.RAW_CONTACT_ID);
                    if (rawContactId == null) {
                        throw new IllegalArgumentException("raw_contact_id is required for " + uri);
                    }
                    if (cv.getAsString(Data.MIMETYPE) == null) {
                        throw new IllegalArgumentException("mimetype is required for " + uri);
                    }
                    cv.remove(Data.DATA_VERSION);
                    long id = db.insertOrThrow(TABLE_DATA, null, cv);
                    touchRawContacts(db, single(rawContactId), syncAdapter);
                    result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                    break;
                }
                case GROUPS: {
                    cv.remove(Groups.VERSION);
                    fillAccount(uri, cv);
                    cv.put(Groups.VERSION, 1);
                    if (!syncAdapter) {
                        cv.put(Groups.DIRTY, 1);
                    }
                    long id = db.insertOrThrow(TABLE_GROUPS, null, cv);
                    result = ContentUris.withAppendedId(Groups.CONTENT_URI, id);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported URI for insert: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChanged(syncAdapter);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean syncAdapter = isSyncAdapter(uri);
        SQLiteDatabase db = fHelper.getWritableDatabase();
        ContentValues cv = values == null ? new ContentValues() : new ContentValues(values);
        cv.remove("_id");
        Where where = new Where(selection, selectionArgs);
        int count;
        boolean changed = false; // empty values match rows but change nothing
        db.beginTransaction();
        try {
            switch (match(uri)) {
                case RAW_CONTACTS:
                case RAW_CONTACTS_ID: {
                    restrictRawContactsOrGroups(uri, where, RAW_CONTACTS_ID);
                    List<Long> ids = selectIds(db, TABLE_RAW_CONTACTS, "_id", where);
                    cv.remove(RawContacts.VERSION);
                    cv.remove(RawContacts.CONTACT_ID);
                    if (cv.size() > 0) {
                        updateByIds(db, TABLE_RAW_CONTACTS, cv, ids);
                        touchRawContacts(db, ids, syncAdapter);
                        changed = !ids.isEmpty();
                    }
                    count = ids.size();
                    break;
                }
                case RAW_CONTACTS_ID_DATA:
                case DATA:
                case DATA_ID: {
                    restrictData(uri, where);
                    List<Long> ids = selectIds(db, VIEW_DATA, "_id", where);
                    Set<Long> rawContactIds = new LinkedHashSet<Long>(selectRawContactIdsOfData(db, ids));
                    cv.remove(Data.DATA_VERSION);
                    if (cv.size() > 0) {
                        updateByIds(db, TABLE_DATA, cv, ids);
                        for (List<Long> chunk : chunks(ids)) {
                            db.execSQL("UPDATE data SET data_version=data_version+1 WHERE _id IN ("
                                    + join(chunk) + ")");
                        }
                        // raw_contact_id may have been changed: both the old and new owners change.
                        rawContactIds.addAll(selectRawContactIdsOfData(db, ids));
                        touchRawContacts(db, new ArrayList<Long>(rawContactIds), syncAdapter);
                        changed = !ids.isEmpty();
                    }
                    count = ids.size();
                    break;
                }
                case GROUPS:
                case GROUPS_ID: {
                    restrictRawContactsOrGroups(uri, where, GROUPS_ID);
                    List<Long> ids = selectIds(db, TABLE_GROUPS, "_id", where);
                    cv.remove(Groups.VERSION);
                    if (cv.size() > 0) {
                        updateByIds(db, TABLE_GROUPS, cv, ids);
                        touchGroups(db, ids, syncAdapter);
                        changed = !ids.isEmpty();
                    }
                    count = ids.size();
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported URI for update: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (changed) {
            notifyChanged(syncAdapter);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean syncAdapter = isSyncAdapter(uri);
        SQLiteDatabase db = fHelper.getWritableDatabase();
        Where where = new Where(selection, selectionArgs);
        int count;
        db.beginTransaction();
        try {
            switch (match(uri)) {
                case RAW_CONTACTS:
                case RAW_CONTACTS_ID: {
                    restrictRawContactsOrGroups(uri, where, RAW_CONTACTS_ID);
                    List<Long> ids = selectIds(db, TABLE_RAW_CONTACTS, "_id", where);
                    for (List<Long> chunk : chunks(ids)) {
                        String in = join(chunk);
                        if (syncAdapter) {
                            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + in + ")");
                            db.execSQL("DELETE FROM raw_contacts WHERE _id IN (" + in + ")");
                        } else {
                            db.execSQL("UPDATE raw_contacts SET deleted=1, contact_id=NULL, dirty=1,"
                                    + " version=version+1 WHERE _id IN (" + in + ")");
                        }
                    }
                    count = ids.size();
                    break;
                }
                case RAW_CONTACTS_ID_DATA:
                case DATA:
                case DATA_ID: {
                    restrictData(uri, where);
                    List<Long> ids = selectIds(db, VIEW_DATA, "_id", where);
                    List<Long> rawContactIds = selectRawContactIdsOfData(db, ids);
                    for (List<Long> chunk : chunks(ids)) {
                        db.execSQL("DELETE FROM data WHERE _id IN (" + join(chunk) + ")");
                    }
                    touchRawContacts(db, rawContactIds, syncAdapter);
                    count = ids.size();
                    break;
                }
                case GROUPS:
                case GROUPS_ID: {
                    restrictRawContactsOrGroups(uri, where, GROUPS_ID);
                    List<Long> ids = selectIds(db, TABLE_GROUPS, "_id", where);
                    if (syncAdapter) {
                        // A group that is gone leaves no membership rows behind.
                        for (Long groupId : ids) {
                            Where members = new Where(Data.MIMETYPE + "=? AND "
                                    + GroupMembership.GROUP_ROW_ID + "=?", new String[] {
                                    GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) });
                            List<Long> dataIds = selectIds(db, TABLE_DATA, "_id", members);
                            List<Long> owners = selectRawContactIdsOfData(db, dataIds);
                            for (List<Long> chunk : chunks(dataIds)) {
                                db.execSQL("DELETE FROM data WHERE _id IN (" + join(chunk) + ")");
                            }
                            touchRawContacts(db, owners, true);
                        }
                        for (List<Long> chunk : chunks(ids)) {
                            db.execSQL("DELETE FROM groups WHERE _id IN (" + join(chunk) + ")");
                        }
                    } else {
                        for (List<Long> chunk : chunks(ids)) {
                            db.execSQL("UPDATE groups SET deleted=1, dirty=1, version=version+1"
                                    + " WHERE _id IN (" + join(chunk) + ")");
                        }
                    }
                    count = ids.size();
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported URI for delete: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChanged(syncAdapter);
        }
        return count;
    }

    /**
     * ContentProvider's own applyBatch (which resolves back references), inside one transaction;
     * the notifications of its operations go out once, after a successful batch.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        boolean outermost = fPendingNotifications.get() == null;
        if (outermost) {
            fPendingNotifications.set(new LinkedHashMap<Uri, Boolean>());
        }
        SQLiteDatabase db = fHelper.getWritableDatabase();
        boolean success = false;
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            success = true;
            return results;
        } finally {
            db.endTransaction();
            if (outermost) {
                Map<Uri, Boolean> pending = fPendingNotifications.get();
                fPendingNotifications.remove();
                if (success) {
                    for (Map.Entry<Uri, Boolean> e : pending.entrySet()) {
                        sendNotification(e.getKey(), e.getValue().booleanValue());
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** A selection with its arguments, to which clauses are ANDed. */
    private static final class Where {
        private final StringBuilder fSql = new StringBuilder();
        private final List<String> fArgs = new ArrayList<String>();

        Where(String selection, String[] selectionArgs) {
            if (selection != null && !selection.trim().isEmpty()) {
                fSql.append('(').append(selection).append(')');
            }
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    fArgs.add(arg);
                }
            }
        }

        void add(String clause, String... args) {
            if (fSql.length() > 0) {
                fSql.append(" AND ");
            }
            fSql.append('(').append(clause).append(')');
            for (String arg : args) {
                fArgs.add(arg);
            }
        }

        String sql() {
            return fSql.length() == 0 ? null : fSql.toString();
        }

        String[] args() {
            return fArgs.isEmpty() ? null : fArgs.toArray(new String[fArgs.size()]);
        }
    }

    private static int match(Uri uri) {
        return MATCHER.match(uri);
    }

    private static boolean isSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
    }

    private static boolean isTrue(String value) {
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    /** Restricts to the account named by the URI's query parameters, if any. */
    private static void addAccountParams(Uri uri, Where where) {
        String name = uri.getQueryParameter(PARAM_ACCOUNT_NAME);
        String type = uri.getQueryParameter(PARAM_ACCOUNT_TYPE);
        String dataSet = uri.getQueryParameter(PARAM_DATA_SET);
        if (name != null) {
            where.add("account_name=?", name);
        }
        if (type != null) {
            where.add("account_type=?", type);
        }
        if (dataSet != null) {
            where.add("data_set=?", dataSet);
        }
    }

    /** Puts the account of the URI's query parameters into an insert's values, unless given. */
    private static void fillAccount(Uri uri, ContentValues cv) {
        String[][] pairs = { { PARAM_ACCOUNT_NAME, RawContacts.ACCOUNT_NAME },
                { PARAM_ACCOUNT_TYPE, RawContacts.ACCOUNT_TYPE }, { PARAM_DATA_SET, RawContacts.DATA_SET } };
        for (String[] pair : pairs) {
            String value = uri.getQueryParameter(pair[0]);
            if (value != null && !cv.containsKey(pair[1])) {
                cv.put(pair[1], value);
            }
        }
    }

    private static void restrictRawContactsOrGroups(Uri uri, Where where, int idMatch) {
        if (match(uri) == idMatch) {
            where.add("_id=?", uri.getLastPathSegment());
        } else {
            addAccountParams(uri, where);
        }
    }

    private static void restrictData(Uri uri, Where where) {
        switch (match(uri)) {
            case DATA_ID:
                where.add("_id=?", uri.getLastPathSegment());
                break;
            case RAW_CONTACTS_ID_DATA:
                where.add("raw_contact_id=?", uri.getPathSegments().get(1));
                break;
            default:
                addAccountParams(uri, where);
        }
    }

    private static List<Long> selectIds(SQLiteDatabase db, String source, String column, Where where) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query(source, new String[] { column }, where.sql(), where.args(), null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private static List<Long> selectRawContactIdsOfData(SQLiteDatabase db, List<Long> dataIds) {
        Set<Long> result = new LinkedHashSet<Long>();
        for (List<Long> chunk : chunks(dataIds)) {
            Cursor c = db.rawQuery("SELECT DISTINCT raw_contact_id FROM data WHERE _id IN (" + join(chunk) + ")",
                    null);
            try {
                while (c.moveToNext()) {
                    if (!c.isNull(0)) {
                        result.add(c.getLong(0));
                    }
                }
            } finally {
                c.close();
            }
        }
        return new ArrayList<Long>(result);
    }

    private static void updateByIds(SQLiteDatabase db, String table, ContentValues cv, List<Long> ids) {
        for (List<Long> chunk : chunks(ids)) {
            db.update(table, cv, "_id IN (" + join(chunk) + ")", null);
        }
    }

    /** A change of these raw contacts or of their data: version + 1 (and dirty for an app). */
    private static void touchRawContacts(SQLiteDatabase db, List<Long> ids, boolean syncAdapter) {
        String dirty = syncAdapter ? "" : ", dirty=1";
        for (List<Long> chunk : chunks(ids)) {
            db.execSQL("UPDATE raw_contacts SET version=version+1" + dirty + " WHERE _id IN (" + join(chunk) + ")");
        }
    }

    private static void touchGroups(SQLiteDatabase db, List<Long> ids, boolean syncAdapter) {
        String dirty = syncAdapter ? "" : ", dirty=1";
        for (List<Long> chunk : chunks(ids)) {
            db.execSQL("UPDATE groups SET version=version+1" + dirty + " WHERE _id IN (" + join(chunk) + ")");
        }
    }

    private static List<Long> single(long id) {
        List<Long> list = new ArrayList<Long>(1);
        list.add(id);
        return list;
    }

    private static List<List<Long>> chunks(List<Long> ids) {
        List<List<Long>> result = new ArrayList<List<Long>>();
        for (int i = 0; i < ids.size(); i += IN_CHUNK) {
            result.add(ids.subList(i, Math.min(ids.size(), i + IN_CHUNK)));
        }
        return result;
    }

    private static String join(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id.longValue());
        }
        return sb.toString();
    }

    private void notifyChanged(boolean syncAdapter) {
        Map<Uri, Boolean> pending = fPendingNotifications.get();
        for (Uri uri : CHANGE_URIS) {
            if (pending != null) {
                Boolean before = pending.get(uri);
                pending.put(uri, Boolean.valueOf(!syncAdapter || (before != null && before.booleanValue())));
            } else {
                sendNotification(uri, !syncAdapter);
            }
        }
    }

    private void sendNotification(Uri uri, boolean syncToNetwork) {
        getContext().getContentResolver().notifyChange(uri, null,
                syncToNetwork ? ContentResolver.NOTIFY_SYNC_TO_NETWORK : 0);
    }
}
