/*
 * Decides when a sync should start and records who started it. Sync events tag the session in
 * preferences as started by SMS, by the user or by the schedule. When isStateProvisioned holds, a
 * qualifying SMS or the shared sync alarm firing sends sp/action/clientSync with the matching sync
 * type. The alarm path acts only when a forced sync is due, or when the rule is not manual and the
 * contacts database has changes.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;

import java.util.Enumeration;
import java.util.Hashtable;

public class NotificationHandler extends AbstractHandler {
    private static final String EXTRA_SYNC_TYPE = "com.torsavio.android.sync.extra.SYNC_TYPE";
    /**
     * 2419200000 ms is 28 days. DataclassConfigHandler also uses it to place the single alarm for
     * a "U" rule.
     */
    public static final long FORCE_SYNC_TIME = 2419200000L;
    /**
     * Shared with DataclassConfigHandler, which registers alarms under this id. It is boxed in
     * fAlarmId so it can be compared with the event's alarmId property.
     */
    public static final int SYNC_ALARM_ID = 1234554678;

    /**
     * Values for the EXTRA_SYNC_TYPE property. sendSyncPending writes them and
     * setSessionSyncInitiator reads them back on the following sync event.
     */
    private final static Integer EXTRA_SYNC_TYPE_SCHEDULED =
            new Integer(2);
    private final static Integer EXTRA_SYNC_TYPE_SAS =
            new Integer(3);
    private final static Integer EXTRA_SYNC_TYPE_SCHEDULED_FORCED =
            new Integer(4);
    private final static String SAS_TYPE_TAG = "TYPE=SAS;";

    private final Integer fAlarmId;


    public NotificationHandler() {
        super(EXTRA_SYNC_TYPE);
        fAlarmId = new Integer(SYNC_ALARM_ID);
    }


    protected void handleEventInternal(Event event, ServiceReference ref)
            throws Exception {

        if ("sp/action/sync".equals(event.getTopic())) {
            setSessionSyncInitiator(event);
        } else if (isStateProvisioned()) {

            // SMS notifications are ignored while the NeedRetry preference is true.
            if (!isRetryDetected() && "sp/broadcast/sms".equals(event.getTopic())) {
                if (isSyncSMSReceived(event)) {
                    sendSyncPending(EXTRA_SYNC_TYPE_SAS);
                }
            } else if ("sp/broadcast/alarmNotification".equals(event.getTopic()) &&
                    fAlarmId.equals(event.getPropertyByName("alarmId"))) {
                // Computed once so that the trigger test and the chosen sync type agree. A forced
                // sync runs even with a manual rule or no database changes.
                boolean isForceSync = isForceSync();
                if ((isForceSync ||
                        (!isManualScheduleRule() && isDatabaseChanges()))) {
                    sendSyncPending(isForceSync
                            ? EXTRA_SYNC_TYPE_SCHEDULED_FORCED : EXTRA_SYNC_TYPE_SCHEDULED);
                }
            }
        }
    }


    private boolean isRetryDetected() {
        return fPreferences.getBoolean("NeedRetry", false);
    }

    private boolean isRetryOperation(Event event) {
        return Boolean.TRUE.equals(
                event.getPropertyByName("retryEnabled"));
    }

    /**
     * "U" is the value DataclassConfigHandler stores for a manual schedule.
     */
    private boolean isManualScheduleRule() {
        return "U".equals(fPreferences.getPropertyValue("scheduleRule"));
    }

    /**
     * Only the first key starting with lastSuccessfulSyncTime_ is checked, because of the break,
     * and which one comes first depends on the enumeration order. Example: a last success 27 days
     * 23 hours ago plus the one-hour margin reaches 28 days, so the sync is forced. A missing
     * value defaults to now and gives false.
     */
    private boolean isForceSync() {
        boolean forceSync = false;

        for (Enumeration keys = fPreferences.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement().toString();
            if (key.startsWith("lastSuccessfulSyncTime_")) {
                long lastSync =
                        fPreferences.getLong(key, System.currentTimeMillis());

                //check with 1 hour difference
                if (System.currentTimeMillis() - lastSync + 3600000L >=
                        FORCE_SYNC_TIME) {
                    forceSync = true;
                }
                break;
            }
        }

        return forceSync;
    }


    /**
     * SAS sets initiator and type in progress both to 3. A non-retry sync without a scheduled type
     * counts as manual (1) and leaves syncTypeInProgress unchanged. Everything else, including
     * every retry, is recorded as scheduled (2).
     */
    private void setSessionSyncInitiator(Event event) {
        if (EXTRA_SYNC_TYPE_SAS.equals(
                event.getPropertyByName(EXTRA_SYNC_TYPE))) {
            fLogService.log(LogService.LOG_INFO, "NotificationHandler|SMS|SYNC: Sync initiator sms");
            fPreferences.putInt("smSyncInitiatorID", 3);
            fPreferences.putInt("syncTypeInProgress", 3);
        } else if (!isRetryOperation(event) &&
                !EXTRA_SYNC_TYPE_SCHEDULED.equals(
                        event.getPropertyByName(EXTRA_SYNC_TYPE)) &&
                !EXTRA_SYNC_TYPE_SCHEDULED_FORCED.equals(
                        event.getPropertyByName(EXTRA_SYNC_TYPE))) {
            fLogService.log(LogService.LOG_INFO, "NotificationHandler|SYNC: Sync initiator manual");
            fPreferences.putInt("smSyncInitiatorID", 1);
        } else {
            fLogService.log(LogService.LOG_INFO,
                    "NotificationHandler|SCHEDULE|SYNC: Sync initiator scheduled");
            fPreferences.putInt("smSyncInitiatorID", 2);
            fPreferences.putInt("syncTypeInProgress", 2);
        }
    }

    private void sendSyncPending(Integer eventType) {
        fLogService.log(LogService.LOG_INFO,
                "NotificationHandler|SYNC: pending event type " + eventType);

        Hashtable props = new Hashtable();
        props.put(EXTRA_SYNC_TYPE, eventType);
        fContext.sendEvent(
                new Event("sp/action/clientSync", null, props));
    }

    static Class configurationClass;

    /**
     * Only the "contacts" database is checked for modified records. It is closed in finally, and
     * service or database exceptions propagate to the caller.
     */
    private boolean isDatabaseChanges()
            throws ConfigurationException, DatabaseException {
        Database db = null;
        try {
            db = ((Configuration) fContext.getService((configurationClass == null ? (configurationClass = classForName("com.torsavio.syncml.sdk.configurator.Configuration")) : configurationClass).getName())).
                    getDatabaseFactory().getDatabase("contacts");
            return db.isModifiedRecords();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The payload must contain "TYPE=SAS;" anywhere and an originator must be present. A missing
     * payload gives false.
     */
    private boolean isSyncSMSReceived(Event event) {
        String body = (String) event.getPropertyByName("smsPayload");
        return (body != null && body.indexOf(SAS_TYPE_TAG) != -1) &&
                event.getPropertyByName("smsOriginator") != null;
    }

}
