/*
 * Describes a name/value settings table behind its own content-provider authority and gives static
 * helpers that read, update, delete and track changes to rows by name. Each row holds a name, a
 * value, a type and a dirty flag, and every lookup binds the name as a selection argument.
 * getModifiedSettingsCursor and resetModifiedSettingsDirtyFlag work as a pair: first read the rows
 * whose dirty flag is 1, then clear the flag on all such rows. The cursor-returning helpers leave
 * closing to the caller, while the typed getters and readSettingIdByName close their own cursors.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Hosts settings-related constants.
 */
public final class Settings {
    private Settings() { /* empty, never instantiate */ }

    /**
     * DIRTY is used only as the filter and flag of the dirty-tracking pair below; it is not part
     * of PROJECTION.
     */
    public interface SettingsTableColumns {
        public static final String NAME = "name";
        public static final String VALUE = "value";
        public static final String TYPE = "type";
        public static final String DIRTY = "dirty";
    }

    public static final class SettingsTable implements SettingsTableColumns, BaseColumns {
        private SettingsTable() { /* empty, never instantiate */ }

        public static final String CONTENT_DIRECTORY = "settings";

        public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item"
                + "/"
                + CONTENT_DIRECTORY;

        public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir"
                + "/"
                + CONTENT_DIRECTORY;

        /**
         * Authority differs from the one used in Dataclasses, so these rows are reached through a
         * separate provider URI.
         */
        public static final Uri CONTENT_URI =
            Uri.parse("content://com.torsavio.android.sync.provider.settings" + "/settings");

        public static final String SETTING_UPDATE_REMINDER_TIMEOUT = "update.reminder.timeout";
        public static final String SETTING_AM_URL = "am.url";
        public static final String SETTING_SYNC_URL = "sync.url";
        public static final String SETTING_API_MIN_LEVEL = "api.min.level";
        public static final String SETTING_API_LEVEL = "api.level";
        public static final String SETTING_APP_VERSION = "app.version";

        public static final String SETTING_DEVICE_PHONE_NUMBER = "device.phone.number";
        public static final String SETTING_APP_STATE = "app.state";

        public static final int SETTING_VALUE_APP_STATE_INITIAL = 0;
        public static final int SETTING_VALUE_APP_STATE_PROVISIONED = 1;

        public static final String[] PROJECTION = {
            SettingsTable._ID,
            SettingsTable.NAME,
            SettingsTable.VALUE,
            SettingsTable.TYPE
        };

        public static final String DEFAULT_SORT_ORDER = SettingsTable.NAME + " ASC";

        /**
         * Updates every row whose NAME matches and returns the count changed, 0 when none does. It
         * writes only the given values, so DIRTY changes only if contentValues sets it.
         */
        public static int updateSettingByName(ContentResolver resolver,
                                              String settingName,
                                              ContentValues contentValues) {
            return resolver.update(SettingsTable.CONTENT_URI,
                                   contentValues,
                                   SettingsTable.NAME + "=?",
                                   new String[] {settingName});
        }

        /**
         * Returns the cursor as the resolver gives it, possibly null, sorted by NAME; the caller
         * owns it and must close it.
         */
        public static Cursor readSettingByName(ContentResolver resolver,
                                               String settingName) {
            return resolver.query(SettingsTable.CONTENT_URI,
                                   new String[] {SettingsTable._ID, SettingsTable.NAME,
                                           SettingsTable.VALUE, SettingsTable.TYPE},
                                   SettingsTable.NAME + "=?",
                                   new String[] {settingName},
                                   SettingsTable.NAME);
        }

        /**
         * Rows with DIRTY = 1, matched as the string "1" through a bound argument, sorted by NAME.
         * Call this before resetModifiedSettingsDirtyFlag: the reset clears every dirty row,
         * including any marked dirty after this cursor was read.
         */
        public static Cursor getModifiedSettingsCursor(ContentResolver resolver) {
            return resolver.query(SettingsTable.CONTENT_URI,
                                   new String[] {SettingsTable._ID, SettingsTable.NAME,
                                           SettingsTable.VALUE, SettingsTable.TYPE},
                                   SettingsTable.DIRTY + "=?",
                                   new String[] {"1"},
                                   SettingsTable.NAME);
        }

        /**
         * Sets DIRTY to 0 on every row where it is 1 and discards the count returned by update.
         */
        public static void resetModifiedSettingsDirtyFlag(ContentResolver resolver) {
            ContentValues values = new ContentValues();
            values.put(SettingsTable.DIRTY, 0);
            resolver.update(SettingsTable.CONTENT_URI,
                                    values,
                                    SettingsTable.DIRTY + "=?",
                                    new String[] {"1"});
        }

        /**
         * Returns the VALUE of the first matching row as a string, or null when the cursor is null
         * or empty.
         */
        public static String getStringSetting(final ContentResolver contentResolver, String settingType) {
            String res = null;
            Cursor c = readSettingByName(contentResolver, settingType);
            if (c != null) {
                if (c.moveToFirst()) {
                    res = c.getString(c.getColumnIndex(SettingsTable.VALUE));
                }
                c.close();
            }
            return res;
        }
        /**
         * Like getStringSetting but reads VALUE with getInt and boxes it, so null means only that
         * no row was found; a found row always yields a number.
         */
        public static Integer getIntSetting(final ContentResolver contentResolver, String settingType) {
            Integer res = null;
            Cursor c = readSettingByName(contentResolver, settingType);
            if (c != null) {
                if (c.moveToFirst()) {
                    res = c.getInt(c.getColumnIndex(SettingsTable.VALUE));
                }
                c.close();
            }
            return res;
        }

        /**
         * Returns 0 when no row has this name. Like the two getters above, a null cursor is
         * handled before moveToFirst.
         */
        public static long readSettingIdByName(ContentResolver resolver,
                                               String settingName) {
            Cursor c = null;
            try {
                c = readSettingByName(resolver, settingName);
                if (c != null && c.moveToFirst()){
                    int idColumn = c.getColumnIndex(_ID);
                    // Returning from inside try still runs the finally block, so the cursor is
                    // closed on this path too.
                    return c.getLong(idColumn);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return 0;
        }

        /**
         * Deletes every row with this name and returns how many were removed; 0 when none matched.
         */
        public static int deleteSettingByName(ContentResolver resolver,
                                              String settingName) {
            return resolver.delete(SettingsTable.CONTENT_URI,
                                   SettingsTable.NAME + "=?",
                                   new String[] {settingName});
        }
    }
}
