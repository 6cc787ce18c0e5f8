package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

/**
 * The <code>AndroidUpdateSettingsHandler</code> class is responsable for keeping the settings
 * of the Android database(<code>SettingsTable</code>) and the <code>preferences</code> in sync.
 *
 */
public class AndroidUpdateSettingsHandler extends AbstractHandler {

    /** The constant for applying changes of the settings table */
    public static final String ACTION_APPLY_SETTINGS_TABLE_CHANGES = "sp/action/applyTableSettingsChanges";

    /** The constant for applying new url values */
    public static final String ACTION_APPLY_URL_CHANGES = "sp/action/applyUrlChanges";


    public AndroidUpdateSettingsHandler() {
        super(null);
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.sync.handler.AbstractHandler#handleEventInternal(com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
     */
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        // Undo of a settings-table change, reset, and init before both URLs are in the table all
        // take the else branch. That branch pushes the preference URLs into the table, which seeds
        // the table on first init.
        if (!isUndoSettingsOperation(event) && !"sp/action/reset".equals(event.getTopic()) &&
            (!"sp/action/init".equals(event.getTopic()) ||
             isURLSettingsExist())) {
            if ("sp/action/updateSettingsMDN".equals(event.getTopic())) {
                // The MDN is read from preferences and passed through as is, even when null.
                String deviceMdn = fPreferences.getString("phoneNumber", null);
                ContentProviderUtils.createOrUpdateSetting(
                        ((Context)fContext.getService(Context.class.getName())).getContentResolver(), 
                        "device.phone.number",
                        deviceMdn);
            } else if (ACTION_APPLY_SETTINGS_TABLE_CHANGES.equals(event.getTopic())) {
                // Copy the modified settings to the preferences
                readContentResolverData();
            } else if (ACTION_APPLY_URL_CHANGES.equals(event.getTopic())) {
                // Write the new urls to the settings table
                updateContentResolverUrls(event);
                // Copy the modified settings to the preferences
                readContentResolverData();
            }
        } else {
            // The table is written from preferences. writeMissingDatabaseFields currently does
            // nothing.
            writeContentResolverUrls();
            writeMissingDatabaseFields();
        }
    }
        
    /**
     * Writes any missing fields in the database. Currently there are no
     * missing database fields.
     */
    private void writeMissingDatabaseFields() {
    }
    
    /**
     * Checks whether both the am and the sync url exist in the settings table.
     *  
     * @return true if both urls exist
     */
    private boolean isURLSettingsExist() {
        // Both URLs must be non-null; an empty string counts as existing.
        ContentResolver cr = ((Context)fContext.getService(Context.class.getName())).getContentResolver();
        String amUrl = Settings.SettingsTable.getStringSetting(cr,
        		"am.url");
        String syncUrl = Settings.SettingsTable.getStringSetting(cr,
        		"sync.url");
        
        return ( amUrl != null && syncUrl != null);
    }

    /**
     * Read modified settings from the android content provider, 
     * copying the changed properties to the SyncPlatform preferences storage.
     *
     */
    private void readContentResolverData() {
        ContentResolver cr = ((Context)fContext.getService(Context.class.getName())).getContentResolver();
        
        // Only rows flagged as modified are returned. A null cursor means nothing is read and no
        // flag is reset.
        Cursor c = Settings.SettingsTable.getModifiedSettingsCursor(cr);
        boolean isModifications = false;
        if (c != null) {
            try {
                // Any returned row counts as a modification, even one with a null value or an
                // unknown name.
                while (c.moveToNext()) {
                    isModifications = true;
                    String propertyName = c.getString(c.getColumnIndex(
                            "name"));
                    String propertyValue = c.getString(c.getColumnIndex(
                            "value"));
                    // Null values are skipped, so they never clear a preference.
                    if (propertyValue != null) {
                        // Table names map to preference keys: sync.url to sm_connection_url, and
                        // am.url to am_connection_url.
                        if ("sync.url".equals(propertyName)) {
                            fLogService.d("AndroidUpdateSettingsHandler|VAR: SM_CONNECTION_URL " + propertyValue);
                            fPreferences.putString("sm_connection_url", propertyValue);
                        } else if ("am.url".equals(propertyName)) {
                            fLogService.d("AndroidUpdateSettingsHandler|VAR: AM_CONNECTION_URL " + propertyValue);
                            fPreferences.putString("am_connection_url", propertyValue);
                        } else if ("update.reminder.timeout".equals(propertyName)) {
                            fLogService.d("AndroidUpdateSettingsHandler|VAR: update reminder delay " + propertyValue);
                            if (propertyValue.length() > 0) {
                            }
                        }
                    }
                }
            } finally {
                // The cursor is closed even if reading throws.
                c.close();
            }
        }		
        // Dirty flags are reset only after reading has finished; the session store event is sent
        // only when rows were found.
        if (isModifications) {
        	Settings.SettingsTable.resetModifiedSettingsDirtyFlag(cr);
            fContext.sendEvent(new Event("sp/action/session/store", null, null));
        }
    }

    /**
     * Write the values of known setting fields to the content provider, if
     * they are present in the SyncPlatform preference store. If known setting
     * fields are missing in the preferences, the values in the content provider
     * do not change.
     * 
     */
    private void writeContentResolverUrls() {
        ContentResolver cr = ((Context)fContext.getService(Context.class.getName())).getContentResolver();
        // Only keys present in preferences are written; absent keys leave table values untouched.
        if (fPreferences.containsProperty("sm_connection_url")) {
            ContentProviderUtils.createOrUpdateSetting(
                    cr,
                    "sync.url", 
                    fPreferences.getString("sm_connection_url", null));
        }
        if (fPreferences.containsProperty("am_connection_url")) {
            ContentProviderUtils.createOrUpdateSetting(
                    cr,
                    "am.url", 
                    fPreferences.getString("am_connection_url", null));
        }
    }
    
    private boolean isUndoSettingsOperation(Event evt) {
        // Matching is by URI prefix, so URIs of individual rows under the settings table also
        // count as an undo.
        Object contentProviderUri = evt.getPropertyByName("PROVIDER_URI");
        return contentProviderUri != null &&
            "sp/action/undoSettings".equals(evt.getTopic()) &&
            contentProviderUri.toString().startsWith(Settings.SettingsTable.CONTENT_URI.toString())
            ;
    }

    /**
     * Write only the mentioned settings to the content provider.
     * @param evt the event carrying the new url values
     * 
     */
    private void updateContentResolverUrls(Event evt) {
        ContentResolver cr = ((Context)fContext.getService(Context.class.getName())).getContentResolver();
        // Only URLs the event carries are written; null properties leave the table value alone.
        if (evt.getPropertyByName("sm_connection_url") != null) {
            ContentProviderUtils.createOrUpdateSetting(
                    cr,
                    "sync.url", 
                    evt.getPropertyByName("sm_connection_url"));
        }
        if (evt.getPropertyByName("am_connection_url") != null) {
            ContentProviderUtils.createOrUpdateSetting(
                    cr,
                    "am.url", 
                    evt.getPropertyByName("am_connection_url"));
        }
    }
}
