// A plain stand-in for Android's system contacts provider, registered for com.android.contacts by the host class and the tests with Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts").
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/**
 * The part of the contacts provider that the app's DAOs (glue/dao2x) and the tests use, on an
 * in-memory SQLite database.
 *
 * <ul>
 * <li>URIs {@code raw_contacts}, {@code raw_contacts/#}, {@code data}, {@code groups},
 * {@code groups/#}; selections are SQL text with {@code ?} arguments; an id in the URI adds
 * {@code _id=?}. Queries of {@code data} run on a view that adds the raw contact's
 * {@code contact_id, account_name, account_type, deleted}, as PeoplePagedCursor's selections
 * name them. With no sort order, rows come in {@code _id} order (the paged reader relies on it).</li>
 * <li>Insert answers {@code <table>/<id>}; a raw contact gets {@code contact_id} = its
 * {@code _id}; new raw contacts and groups start at {@code version} 1. {@code _id},
 * {@code version} and {@code contact_id} in the caller's values are ignored.</li>
 * <li>Triggers raise a raw contact's {@code version} on every update of it and on every insert,
 * update or delete of its data rows, and a group's on every update of it.</li>
 * <li>{@code caller_is_syncadapter=true} deletes for real (a raw contact with its data rows, a group
 * with the membership rows pointing to it); otherwise a raw contact is marked {@code deleted=1}
 * with its {@code contact_id} cleared, and a group is marked {@code deleted=1}. Data rows are
 * always deleted.</li>
 * <li>Every change notifies {@code raw_contacts} and {@code groups}, the URIs AndroidDatabase
 * observes (Android announces the authority URI, which reaches both; Robolectric matches
 * observer URIs exactly).</li>
 * <li>{@code applyBatch} (ContentProvider's, with back references) runs in one transaction, so a
 * failing batch leaves nothing behind, as on Android.</li>
 * </ul>
 */
public class ContactsProviderStub extends ContentProvider {

    /** Tables by match code; an item URI's code is its table's plus TABLES.length. */
    private static final String[] TABLES = { "raw_contacts", "data", "groups" };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", 0);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", 1);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", 2);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", 3);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups/#", 5);
    }

    /** Columns whose update raises the version (not version or contact_id, which the stub sets). */
    private static final String RAW_CONTACT_COLUMNS = "account_name, account_type, sourceid, deleted, starred,"
            + " send_to_voicemail";
    private static final String GROUP_COLUMNS = "account_name, account_type, sourceid, title, group_visible, deleted";

    private SQLiteDatabase fDb;

    @Override
    public boolean onCreate() {
        fDb = SQLiteDatabase.create(null);
        fDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                + " deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, send_to_voicemail INTEGER DEFAULT 0)");
        // data1..data14 are TEXT (so "data1=?" with a text argument matches a group id stored
        // there); data15 holds blobs such as photos.
        fDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                + " data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT,"
                + " data13 TEXT, data14 TEXT, data15 BLOB)");
        fDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, title TEXT,"
                + " group_visible INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        fDb.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, account_name, account_type, deleted"
                + " FROM data LEFT JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
        fDb.execSQL("CREATE TRIGGER raw_contact_updated AFTER UPDATE OF " + RAW_CONTACT_COLUMNS
                + " ON raw_contacts BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = NEW._id; END");
        fDb.execSQL("CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts"
                + " BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
        fDb.execSQL("CREATE TRIGGER data_inserted AFTER INSERT ON data"
                + " BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = NEW.raw_contact_id; END");
        fDb.execSQL("CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN UPDATE raw_contacts"
                + " SET version = version + 1 WHERE _id IN (OLD.raw_contact_id, NEW.raw_contact_id); END");
        fDb.execSQL("CREATE TRIGGER data_deleted AFTER DELETE ON data"
                + " BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = OLD.raw_contact_id; END");
        fDb.execSQL("CREATE TRIGGER group_updated AFTER UPDATE OF " + GROUP_COLUMNS
                + " ON groups BEGIN UPDATE groups SET version = version + 1 WHERE _id = NEW._id; END");
        fDb.execSQL("CREATE TRIGGER group_deleted AFTER DELETE ON groups BEGIN DELETE FROM data"
                + " WHERE mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND data1 = OLD._id; END");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null; // nothing asks
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = new Target(uri, selection, selectionArgs);
        String order = (sortOrder == null || sortOrder.trim().isEmpty()) ? "_id" : sortOrder;
        return fDb.query("data".equals(t.table) ? "view_data" : t.table, projection, t.selection, t.args,
                null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = new Target(uri, null, null);
        long id = fDb.insertOrThrow(t.table, "_id", ignoreKept(values));
        if ("raw_contacts".equals(t.table)) {
            fDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
        }
        notifyChanged();
        return ContentUris.withAppendedId(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, t.table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs);
        ContentValues cv = ignoreKept(values);
        int count = cv.size() == 0 ? 0 : fDb.update(t.table, cv, t.selection, t.args);
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs);
        int count;
        if ("data".equals(t.table) || uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
            count = fDb.delete(t.table, t.selection, t.args);
        } else {
            ContentValues marked = new ContentValues();
            marked.put(RawContacts.DELETED, 1);
            if ("raw_contacts".equals(t.table)) {
                marked.putNull(RawContacts.CONTACT_ID);
            }
            count = fDb.update(t.table, marked, t.selection, t.args);
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        fDb.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            fDb.setTransactionSuccessful();
            return results;
        } finally {
            fDb.endTransaction();
        }
    }

    /** The table a URI names, and the caller's selection with the id of an item URI added. */
    private static final class Target {
        final String table;
        String selection;
        String[] args;

        Target(Uri uri, String selection, String[] args) {
            int code = MATCHER.match(uri);
            if (code == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            table = TABLES[code % TABLES.length];
            this.selection = selection;
            this.args = args;
            if (code >= TABLES.length) {
                this.selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                this.args = DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() });
            }
        }
    }

    /** The caller's values without the columns the provider keeps. */
    private static ContentValues ignoreKept(ContentValues values) {
        ContentValues cv = values == null ? new ContentValues() : new ContentValues(values);
        cv.remove("_id");
        cv.remove(RawContacts.VERSION);
        cv.remove(RawContacts.CONTACT_ID);
        return cv;
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(Groups.CONTENT_URI, null);
    }
}
