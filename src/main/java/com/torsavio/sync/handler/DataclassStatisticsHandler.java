/*
 * Records sync results per dataclass in preferences and reports item counts on request. A sync
 * event stores each dataclass's last status and time. When the result is 0 it also stores the last
 * successful time and the synced-record count. An items-count event writes total and pending
 * record counts into that event's own properties. Both paths use the dataclass names on the event,
 * or those derived from the smSupportedDataClasses preference. Each database comes from the
 * DatabaseFactory service and is closed after use.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

public class DataclassStatisticsHandler extends AbstractHandler {

    public DataclassStatisticsHandler() {
        super("sp/action/updateDataclassStatistics/complete");
    }

    protected void handleEventInternal(Event event, ServiceReference ref)
            throws Exception {

        if ("sp/action/sync".equals(event.getTopic())) {
            // One timestamp is shared by every dataclass in this event, so their lastSyncTime and
            // lastSuccessfulSyncTime values match exactly.
            Long syncTime = new Long(System.currentTimeMillis());
            String[] dataclasses = getDataclassNames(event, fPreferences);
            for (int i = 0; i < dataclasses.length; i++) {
                String dataclass = dataclasses[i];
                // Throughout this file the trailing 3 goes with Integer values and 4 with Long
                // values.
                fPreferences.putProperty("lastSyncStatus_" + dataclass,
                        new Integer(event.getResult().getOperationResult()),
                        3);

                fPreferences.putProperty("lastSyncTime_" + dataclass,
                        syncTime,
                        4);

                if (event.getResult().getOperationResult() == 0) {
                    fPreferences.putProperty("lastSuccessfulSyncTime_" + dataclass,
                            syncTime,
                            4);

                    // A null database just skips the synced-items count. The close in finally runs
                    // even if counting throws.
                    Database database = getDatabase(dataclass);
                    if (database != null) {
                        try {
                            fPreferences.putProperty("syncedItems_" + dataclass,
                                    new Integer(database.getSyncedRecordsCount()),
                                    3);
                        } finally {
                            database.close();
                        }
                    }
                }
            }
        } else if ("sp/action/updateItemsCountDataclassStatistics".equals(event.getTopic())) {
            String[] dataclasses = getDataclassNames(event, fPreferences);
            for (int i = 0; i < dataclasses.length; i++) {
                String dataclass = dataclasses[i];
                Database database = getDatabase(dataclass);

                if (database != null) {
                    try {
                        // Counts are put into the event's property table, keyed by dataclass,
                        // rather than into preferences.
                        event.getProperties().put("totalItems_" + dataclass,
                                new Integer(database.getRecordsCount()));
                        event.getProperties().put("pendingItems_" + dataclass,
                                new Integer(database.getModifiedRecordsCount()));
                    } finally {
                        database.close();
                    }
                }
            }
        }
    }

    private String[] getDataclassNames(Event event, Preferences sessionPrefs) throws SyncplatformServiceException {
        // With the preference missing this is 0, which is then used both to check explicit names
        // and to derive default ones.
        int supportedDataclasses = sessionPrefs.getInt("smSupportedDataClasses", 0);

        String[] dataclasses = (String[]) event.getPropertyByName("SYNC_DATACLASSES");

        if (dataclasses != null) {
            // Names supplied on the event must pass Utils.isSupportedDataclasses against the
            // preference value, or exception code 4 is thrown.
            if (!Utils.isSupportedDataclasses(Utils.getDataclasses(dataclasses),
                    supportedDataclasses)) {
                throw new SyncplatformServiceException(4);
            }
        } else {
            dataclasses = Utils.getDataclasses(supportedDataclasses);
        }
        return dataclasses;
    }

    /**
     * Holds the resolved DatabaseFactory class once classForName has filled it, so the lookup runs
     * once per class loader.
     */
    static Class databaseFactoryClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
     * throws clause for it.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private Database getDatabase(String source) throws DatabaseException {
        // Looks up the factory service by the class's name. The resolved class is cached in
        // databaseFactoryClass on first use.
        DatabaseFactory factory = (DatabaseFactory) fContext.getService((databaseFactoryClass == null ? (databaseFactoryClass = classForName("com.torsavio.syncml.sdk.database.DatabaseFactory")) : databaseFactoryClass).getName());
        return factory.getDatabase(source);
    }
}
