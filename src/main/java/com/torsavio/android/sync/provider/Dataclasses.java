/*
 * Defines the content-provider contract for dataclass records, their per-dataclass sync settings
 * and their sync statistics: column names, URIs, MIME types and projections, plus small row
 * objects filled from a ContentResolver query. Each of the three nested classes queries its own
 * path under one shared authority, matches rows by name through a bound "=?" argument, reads only
 * the first row and returns null when there is none. DataclassSettings can also write itself back
 * with store, and DataclassStatistics can ask the provider to refresh before reading. The three
 * private safeGet helpers serve only the statistics reader, so a missing column gives -1 or null
 * instead of an error.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Dataclasses {
    /**
     * Status codes as plain ints; getLastSyncStatus hands back whatever int the stats row holds,
     * or -1 when the column is missing, without checking it against these.
     */
    public static final int SYNC_STATUS_SUCCEEDED = 0;
    public static final int SYNC_STATUS_FAILED = 1;
    public static final int SYNC_STATUS_CANCELLED = 2;

    private Dataclasses() {
        // do not instantiate
    }

    /**
     * Returns -1 when the cursor has no column of that name, since getColumnIndex reports an
     * absent column as -1; a stored value of -1 looks the same to callers.
     */
    private static long safeGetLong(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        return columnIndex == -1 ? -1L : c.getLong(columnIndex);
    }

    /**
     * Same rule as safeGetLong for int columns: an absent column gives -1 instead of a call to
     * getInt with a bad index.
     */
    private static int safeGetInt(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        return columnIndex != -1 ? c.getInt(columnIndex) : -1;
    }

    /**
     * String variant: an absent column gives null instead of a call to getString with a bad index.
     */
    private static String safeGetString(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        return columnIndex == -1 ? null : c.getString(columnIndex);
    }

    /**
     * Dataclass implements this together with BaseColumns, so both NAME and _ID are reachable as
     * Dataclass constants.
     */
    public interface DataclassColumns {
        public static final String NAME = "name";
    }

    /**
     * Provides access to dataclasses.
     */

    public static final class Dataclass implements DataclassColumns, BaseColumns {
        // This class cannot be instantiated
        private Dataclass() {
        }

        public static final String DEFAULT_SORT_ORDER = "name ASC";
        public static final String CONTENT_DIRECTORY = "dataclasses";
        /**
         * Built by concatenation, giving "vnd.torsavio.cursor.item/dataclasses". Changing
         * CONTENT_DIRECTORY changes the MIME type too.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/" + CONTENT_DIRECTORY;
        public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/" + CONTENT_DIRECTORY;
        /**
         * Spelled out in full and not built from CONTENT_DIRECTORY, so changing one leaves the
         * other alone. All three nested classes share this authority and differ only in the path:
         * /dataclasses here, /settings and /stats below.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.torsavio.android.sync.provider.dataclasses" + "/dataclasses");

        public static final String DATACLASS_CONTACTS = "contacts";

       /**
        * Filled only by getDataclassByName, since the constructor and setName are private; setId
        * is the one public mutator.
        */
       private long fId;
       private String fName;

        /**
         * Only _ID and NAME are requested; getDataclassByName looks both up by getColumnIndex, so
         * dropping either here would make that lookup return -1 and break the read.
         */
        public static final String[] PROJECTION = {
                Dataclass._ID, Dataclass.NAME
        };

        public long getId() {
            return fId;
        }

        public void setId(long id) {
            fId = id;
        }

        public String getName() {
            return fName;
        }

        private void setName(String name) {
            fName = name;
        }

        /**
         * Returns the first row whose NAME equals the argument, or null when none matches. The
         * name is bound as a selection argument rather than spliced into the SQL text, and the
         * cursor is closed in finally even if reading a column throws.
         */
        public static Dataclass getDataclassByName(ContentResolver resolver, String name) {
            Dataclass dataclass = null;
            Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, Dataclass.NAME + "=?", new String[]{name}, null);
            try {
                if (cursor.moveToFirst()) {
                    dataclass = new Dataclass();
                    dataclass.setId(cursor.getLong(cursor.getColumnIndex(Dataclass._ID)));
                    dataclass.setName(cursor.getString(cursor.getColumnIndex(Dataclass.NAME)));
                }
            } finally {
                cursor.close();
            }
            return dataclass;
        }

    }

    /**
     * DIRTY is declared here but is neither in DataclassSettings.PROJECTION nor written by store,
     * so nothing in this class reads or sets it.
     */
    public interface DataclassSettingsColumns {
        public static final String DATACLASS_NAME = "dataclass_name";
        public static final String SYNC_SCHEDULE_RULE = "sync_schedule_rule";
        public static final String SYNC_URL = "sync_url";
        public static final String SYNC_AUTO = "sync_auto";
        public static final String ENABLED = "enabled";
        public static final String DIRTY = "dirty";
    }

    /**
     * Provides access to various settings for dataclasses.
     */

    public static final class DataclassSettings implements DataclassSettingsColumns,
            BaseColumns {

        public static final String DEFAULT_SORT_ORDER = "_id ASC";
        public static final String CONTENT_DIRECTORY = "dataclass_settings";
        public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item"
                + "/"
                + CONTENT_DIRECTORY;
        public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir"
                + "/"
                + CONTENT_DIRECTORY;
        /**
         * Path /settings under the dataclasses authority; this is a different authority from
         * Settings.SettingsTable.CONTENT_URI, which uses its own settings authority.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.torsavio.android.sync.provider.dataclasses" + "/settings");

        /**
         * Every column listed here is read by getByDataclassName through plain getColumnIndex, so
         * each must stay in this array.
         */
        public static final String[] PROJECTION = {
                DataclassSettings._ID,
                DataclassSettings.DATACLASS_NAME,
                DataclassSettings.SYNC_SCHEDULE_RULE,
                DataclassSettings.SYNC_URL,
                DataclassSettings.SYNC_AUTO,
                DataclassSettings.ENABLED,
        };

        /**
         * Unlike Dataclass and DataclassStatistics, this class has no private constructor, so
         * callers may create one with new and fill it through the public setters before calling
         * store.
         */
        private long fId;
        private String fDataclassName;
        private String fSyncScheduleRule;
        private String fSyncUrl;
        /**
         * Held as raw ints read straight from the SYNC_AUTO and ENABLED columns; no range is
         * enforced here.
         */
        private int fSyncAuto;
        private int fEnabled;

        public long getId() {
            return fId;
        }
        public void setId(long id) {
            fId = id;
        }

        public String getDataclassName() {
            return fDataclassName;
        }

        public void setDataclassName(String dataclassName) {
            fDataclassName = dataclassName;
        }

        public String getSyncScheduleRule() {
            return fSyncScheduleRule;
        }

        public void setSyncScheduleRule(String syncScheduleRule) {
            fSyncScheduleRule = syncScheduleRule;
        }

        public String getSyncUrl() {
            return fSyncUrl;
        }

        public void setSyncUrl(String syncUrl) {
            fSyncUrl = syncUrl;
        }

        public int getSyncAuto() {
            return fSyncAuto;
        }

        public void setSyncAuto(int syncAuto) {
            fSyncAuto = syncAuto;
        }

        public int getEnabled() {
            return fEnabled;
        }

        public void setEnabled(int enabled) {
            fEnabled = enabled;
        }

        /**
         * Same lookup pattern as Dataclass.getDataclassByName: first row by name, or null. Each
         * column is read with getColumnIndex directly, so it relies on every PROJECTION column
         * coming back.
         */
        public static DataclassSettings getByDataclassName(ContentResolver resolver,
                String dataclassName) {
            DataclassSettings settings = null;
            Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, DataclassSettings.DATACLASS_NAME + "=?",
                    new String[]{dataclassName}, null);
            try {
                if (cursor.moveToFirst()) {
                    settings = new DataclassSettings();
                    settings.setId(cursor.getLong(cursor.getColumnIndex(DataclassSettings._ID)));
                    settings.setDataclassName(cursor.getString(cursor.getColumnIndex(DataclassSettings.DATACLASS_NAME)));
                    settings.setSyncScheduleRule(cursor.getString(cursor.getColumnIndex(DataclassSettings.SYNC_SCHEDULE_RULE)));
                    settings.setSyncUrl(cursor.getString(cursor.getColumnIndex(DataclassSettings.SYNC_URL)));
                    settings.setSyncAuto(cursor.getInt(cursor.getColumnIndex(DataclassSettings.SYNC_AUTO)));
                    settings.setEnabled(cursor.getInt(cursor.getColumnIndex(DataclassSettings.ENABLED)));
                }
            } finally {
                cursor.close();
            }
            return settings;
        }

        /**
         * Updates the existing row matched by dataclass name and returns how many rows changed;
         * with no match it returns 0 and inserts nothing. Only ENABLED, SYNC_SCHEDULE_RULE,
         * SYNC_URL and SYNC_AUTO are written; the id is ignored, the name serves only to match,
         * and DIRTY is not written.
         */
        public int store(ContentResolver resolver) {
            String where = DataclassSettings.DATACLASS_NAME + "=?";
            ContentValues values = new ContentValues();
            values.put(DataclassSettings.ENABLED, getEnabled());
            values.put(DataclassSettings.SYNC_SCHEDULE_RULE, getSyncScheduleRule());
            values.put(DataclassSettings.SYNC_URL, getSyncUrl());
            values.put(DataclassSettings.SYNC_AUTO, getSyncAuto());
            return resolver.update(CONTENT_URI, values, where, new String[]{getDataclassName()});
        }
    }


    public interface DataclassStatisticsColumns {
        public static final String DATACLASS_NAME = "dataclass_name";
        public static final String LAST_SYNC_TIME = "last_sync_time";
        public static final String LAST_SYNC_STATUS = "last_sync_status";
        public static final String LAST_SUCCESS_SYNC_TIME = "last_success_sync_time";
        public static final String TOTAL_ITEMS_COUNT = "total_items_count";
        public static final String SYNCED_ITEMS_COUNT = "synced_items_count";
        public static final String PENDING_ITEMS_COUNT = "pending_items_count";
        public static final String LAST_UPDATE_TIME = "last_update_time";
    }

    /**
     * Provides access to sync statistics of dataclasses.
     */

    public static final class DataclassStatistics implements DataclassStatisticsColumns, BaseColumns {
        // This class cannot be instantiated
        private DataclassStatistics() {
        }

        public static final String DEFAULT_SORT_ORDER = "_id ASC";
        public static final String CONTENT_DIRECTORY = "dataclass_stats";
        public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/" + CONTENT_DIRECTORY;
        public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/" + CONTENT_DIRECTORY;
        /**
         * Path /stats; scheduleRefresh registers its observer on this URI and queries a form of it
         * with an added query parameter.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.torsavio.android.sync.provider.dataclasses" + "/stats");

        /**
         * Query parameter key that scheduleRefresh appends, with the value "true", to CONTENT_URI.
         */
        public static final String REFRESH_DATA = "refresh_data";

        public static final String[] PROJECTION = {
                DataclassStatistics._ID,
                DataclassStatistics.DATACLASS_NAME,
                DataclassStatistics.LAST_SYNC_TIME,
                DataclassStatistics.LAST_SYNC_STATUS,
                DataclassStatistics.LAST_SUCCESS_SYNC_TIME,
                DataclassStatistics.TOTAL_ITEMS_COUNT,
                DataclassStatistics.SYNCED_ITEMS_COUNT,
                DataclassStatistics.PENDING_ITEMS_COUNT,
                DataclassStatistics.SYNCED_ITEMS_COUNT,
                DataclassStatistics.LAST_UPDATE_TIME
        };

        /**
         * Written only by getByDataclassName through the private setters, so outside code can only
         * read these values.
         */
        private long fId;
        private String fDataclassName;
        private long fLastSyncTime;
        private int fLastSyncStatus;
        private long fLastSuccessSyncTime;
        private int fTotalItemsCount;
        private int fSyncedItemsCount;
        private int fPendingItemsCount;
        private long fLastUpdateTime;

        public long getId() {
            return fId;
        }

        private void setId(long id) {
            fId = id;
        }

        public String getDataclassName() {
            return fDataclassName;
        }

        private void setDataclassName(String dataclassName) {
            fDataclassName = dataclassName;
        }

        public long getLastSyncTime() {
            return fLastSyncTime;
        }

        private void setLastSyncTime(long lastSyncTime) {
            fLastSyncTime = lastSyncTime;
        }

        public int getLastSyncStatus() {
            return fLastSyncStatus;
        }

        private void setLastSyncStatus(int lastSyncStatus) {
            fLastSyncStatus = lastSyncStatus;
        }

        public long getLastSuccessSyncTime() {
            return fLastSuccessSyncTime;
        }

        private void setLastSuccessSyncTime(long lastSuccessSyncTime) {
            fLastSuccessSyncTime = lastSuccessSyncTime;
        }

        public int getTotalItemsCount() {
            return fTotalItemsCount;
        }

        private void setTotalItemsCount(int totalItemsCount) {
            fTotalItemsCount = totalItemsCount;
        }

        public int getPendingItemsCount() {
            return fPendingItemsCount;
        }

        private void setPendingItemsCount(int pendingItemsCount) {
            fPendingItemsCount = pendingItemsCount;
        }

        public int getSyncedItemsCount() {
            return fSyncedItemsCount;
        }

        private void setSyncedItemsCount(int syncedItemsCount) {
            fSyncedItemsCount = syncedItemsCount;
        }

        public long getLastUpdateTime() {
            return fLastUpdateTime;
        }

        private void setLastUpdateTime(long lastUpdateTime) {
            fLastUpdateTime = lastUpdateTime;
        }

        /**
         * Registers the observer on the stats URI and its descendants, then runs a query with
         * refresh_data=true and closes the cursor without reading it; the query is made only for
         * what the provider does on that parameter. The observer stays registered after return, so
         * the caller must remove it with unregisterContentObserver.
         */
        public static void scheduleRefresh(ContentResolver resolver, ContentObserver observer) {
            // Registering before the query means a change notification raised while the query runs
            // still reaches the observer.
            resolver.registerContentObserver(CONTENT_URI, true, observer);
            Uri refreshUri = CONTENT_URI.buildUpon().appendQueryParameter(REFRESH_DATA, "true").build();
            Cursor c = null;
            try {
                // ContentResolver.query can return null, hence the null check before closing in
                // finally.
                c = resolver.query(refreshUri, null, null, null, null);
            } finally {
                if (c != null)
                    c.close();
            }
        }

        /**
         * Same first-row-or-null lookup as the other two readers, but each field goes through the
         * safeGet helpers, so a column the provider omits yields -1 or null instead of an error.
         * Example: a row without pending_items_count gives getPendingItemsCount() == -1.
         */
        public static DataclassStatistics getByDataclassName(ContentResolver resolver,
                String dataclassName) {
            DataclassStatistics stats = null;
            Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, DataclassStatistics.DATACLASS_NAME + "=?",
                    new String[]{dataclassName}, null);
            try {
                if (cursor.moveToFirst()) {
                    stats = new DataclassStatistics();
                    stats.setId(safeGetLong(cursor, DataclassStatistics._ID));
                    stats.setDataclassName(safeGetString(cursor, DataclassStatistics.DATACLASS_NAME));
                    stats.setLastSyncTime(safeGetLong(cursor, DataclassStatistics.LAST_SYNC_TIME));
                    stats.setLastSyncStatus(safeGetInt(cursor, DataclassStatistics.LAST_SYNC_STATUS));
                    stats.setLastSuccessSyncTime(safeGetLong(cursor, DataclassStatistics.LAST_SUCCESS_SYNC_TIME));
                    stats.setTotalItemsCount(safeGetInt(cursor, DataclassStatistics.TOTAL_ITEMS_COUNT));
                    stats.setSyncedItemsCount(safeGetInt(cursor, DataclassStatistics.SYNCED_ITEMS_COUNT));
                    stats.setPendingItemsCount(safeGetInt(cursor, DataclassStatistics.PENDING_ITEMS_COUNT));
                    stats.setLastUpdateTime(safeGetLong(cursor, DataclassStatistics.LAST_UPDATE_TIME));
                }
            } finally {
                cursor.close();
            }
            return stats;
        }
    }

}
