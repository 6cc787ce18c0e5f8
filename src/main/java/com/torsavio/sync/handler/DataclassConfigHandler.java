/*
 * Keeps the sync schedule rule in step between the server, the "scheduleRule" preference and the
 * alarm service. Store events check the rule carried on the event, or make a random one, and
 * upload it through AM operation 31. Restore events fetch the server rule through operation 32 and
 * may swap in a random rule. They apply it only when it differs from the stored one. Applying a
 * rule writes the preference and replaces the one sync alarm. The restore-on-sync path then sends
 * the stored preference on as a storeSyncSchedule event.
 */
package com.torsavio.sync.handler;

import com.torsavio.android.sync.alarm.AlarmEvent;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.AlarmScheduleRuleCodec;
import com.torsavio.sync.utils.F1ScheduleRuleCodec;
import com.torsavio.sync.utils.ScheduleRule;

import java.util.Hashtable;

public class DataclassConfigHandler extends AbstractAMHandler {
    /**
     * Topics are the fully qualified class name plus a suffix, for example the class name followed
     * by "/store", so they cannot clash with the fixed "sp/action/..." topics.
     */
    public static final String EVENT_STORE_SCHEDULE_RULE =
            DataclassConfigHandler.class.getName() + "/store";
    public static final String EVENT_RESTORE_SCHEDULE_RULE =
            DataclassConfigHandler.class.getName() + "/restore";
    public static final String EVENT_RESTORE_SCHEDULE_ON_SYNC =
            DataclassConfigHandler.class.getName() + "/restoresync";
    /**
     * Read from the service reference, not the event. When it is Boolean.TRUE, a server rule whose
     * getRule() is -1 is kept instead of being replaced by a random rule.
     */
    public static final String PROPERTY_RESTORE_MANUAL_RULE =
            "restoreManualRule";

    public DataclassConfigHandler() {
        super("sp/action/dataclassSettings/complete");
    }


    protected void handleEventInternal(Event event, ServiceReference ref)
            throws Exception {

        // The applyDataclassSettings topic and this handler's own store topic take the same
        // validation and upload path.
        if ("sp/action/applyDataclassSettings".equals(event.getTopic()) ||
                EVENT_STORE_SCHEDULE_RULE.equals(event.getTopic())) {
            storeScheduleRule(event);
        } else if (EVENT_RESTORE_SCHEDULE_RULE.equals(event.getTopic())) {
            restoreScheduleRule(event,
                    Boolean.TRUE.equals(ref.getProperty(PROPERTY_RESTORE_MANUAL_RULE)));

        } else if (EVENT_RESTORE_SCHEDULE_ON_SYNC.equals(event.getTopic())) {
            restoreScheduleRule(event,
                    Boolean.TRUE.equals(ref.getProperty(PROPERTY_RESTORE_MANUAL_RULE)));
            // Result 0 is the success value throughout this file. Only then is the preference
            // republished, so a failed restore sends nothing to the database.
            if (event.getResult().getOperationResult() == 0) {
                storeRetrievedSyncScheduleinDatabase(event);

            }
        }
    }


    /**
     * Sends the preference value, not anything from the event. When no rule was ever stored, this
     * is the default "D1 0000". The event goes out as property syncScheduleRule on
     * sp/action/storeSyncSchedule.
     */
    private void storeRetrievedSyncScheduleinDatabase(Event event) {

        String syncSchedule = getStoredSyncSchedule();
        System.out.println("storeRetrievedSyncScheduleinDatabase.The value from the prefs is -->" + syncSchedule);
        @SuppressWarnings("unchecked")
        Hashtable props = new Hashtable();
        props.put("syncScheduleRule", syncSchedule);
        Event storeSyncScheduleToDatabase = new Event("sp/action/storeSyncSchedule", null, props);
        fContext.sendEvent(storeSyncScheduleToDatabase);

    }

    private void restoreScheduleRule(Event event, boolean restoreManualRule) throws SyncplatformServiceException {
        // The returned table is checked and read only after the operation reports 0. The server
        // rule is expected under "amSchedule".
        Hashtable amResult = runAMOperationForResult(event, 32);
        if (event.getResult().getOperationResult() == 0) {
            checkAmResultNotNull(amResult);
            String syncScheduleRule = (String) amResult.get("amSchedule");
            fLogService.log(Integer.MIN_VALUE, "DataclassConfigHandler|SCHEDULE: Schedule rule from server: "
                    + syncScheduleRule);

            // Only the plain restore topic makes up a rule when the server has none.
            // Restore-on-sync with no server rule leaves the preference and alarms as they are.
            if (EVENT_RESTORE_SCHEDULE_RULE.equals(event.getTopic()) && syncScheduleRule == null) {
                syncScheduleRule = getRandomScheduleRule();
            }

            // A rule equal to the stored one, ignoring case, is skipped, so alarms are not reset
            // needlessly. The null check must come first because isScheduleRuleSame dereferences
            // the rule.
            if (syncScheduleRule != null && !isScheduleRuleSame(syncScheduleRule)) {
                ScheduleRule scheduleRule = F1ScheduleRuleCodec.decode(syncScheduleRule);
                // isValidScheduleRule accepts rules with getRule() of -1, so only
                // isGenerateManualRule drops them. Example: restoreManualRule false and a decoded
                // rule of -1 give true, and a random rule is applied instead.
                if (isGenerateManualRule(restoreManualRule, scheduleRule) || !isValidScheduleRule(scheduleRule)) {
                    syncScheduleRule = getRandomScheduleRule();
                }

                setScheduleRuleAlarm(syncScheduleRule);
            }
        }
    }

    private boolean isGenerateManualRule(boolean restoreManualRule, ScheduleRule scheduleRule) {
        return !restoreManualRule && scheduleRule.getRule() == -1;
    }

    /**
     * Short-circuit evaluation means decode runs only on a non-null rule. Both a missing rule and
     * a rule that fails validation end up as a fresh random rule.
     */
    private void storeScheduleRule(Event event) throws SyncplatformServiceException {
        String syncScheduleRule = (String) event.getPropertyByName("syncScheduleRule");
        if (null == syncScheduleRule || !isValidScheduleRule(F1ScheduleRuleCodec.decode(syncScheduleRule))) {
            storeScheduleRule(event, getRandomScheduleRule());
        } else {
            storeScheduleRule(event, syncScheduleRule);
        }
    }

    /**
     * The leading 2 and 1 are the same pair isValidScheduleRule checks at positions 0 and 1. Only
     * the last argument varies between calls.
     */
    private String getRandomScheduleRule() {
        ScheduleRule scheduleRule =
                new ScheduleRule(2, 1, 0,
                        LangUtils.nextRandom());
        String scheduleRuleStr = F1ScheduleRuleCodec.encode(scheduleRule);
        fLogService.log(Integer.MIN_VALUE, "DataclassConfigHandler|SCHEDULE: new random schedule rule: "
                + scheduleRuleStr);
        return scheduleRuleStr;
    }

    /**
     * Precondition: the argument is non-null. When nothing is stored, the comparison is against
     * "D1 0000".
     */
    private boolean isScheduleRuleSame(String syncScheduleRule) {
        return syncScheduleRule.equalsIgnoreCase(getStoredSyncSchedule());
    }

    private String getStoredSyncSchedule() {
        return fPreferences.getString("scheduleRule", "D1 0000");
    }

    /**
     * Only positions 0 and 1 and getRule() are looked at. Any other fields do not affect validity.
     */
    private boolean isValidScheduleRule(ScheduleRule scheduleRule) {
        return (2 == scheduleRule.get(0) &&
                1 == scheduleRule.get(1))
                ||
                scheduleRule.getRule() == -1;
    }

    private void storeScheduleRule(Event event, String syncScheduleRule) throws SyncplatformServiceException {
        fLogService.log(Integer.MIN_VALUE, "DataclassConfigHandler|SCHEDULE: Uploading schedule rule: "
                + syncScheduleRule);

        // A null, empty or whitespace-only rule raises exception code 2 before anything is
        // uploaded or stored.
        if (syncScheduleRule == null || syncScheduleRule.trim().length() == 0) {
            throw new SyncplatformServiceException(2,
                    "Sync schedule rule is invalid or missing");
        }

        // Makes sure a property table exists so the "amSchedule" entry can be added and passed to
        // the operation.
        if (event.getProperties() == null) {
            event.setProperties(new Hashtable());
        }
        event.getProperties().put("amSchedule", syncScheduleRule);
        runAMOperationForResult(event, 31, event.getProperties());
        // The preference and alarm change only after the upload reports 0, so a failed upload
        // leaves the local schedule untouched.
        if (event.getResult().getOperationResult() == 0) {
            setScheduleRuleAlarm(syncScheduleRule);
        }
    }

    private void setScheduleRuleAlarm(String syncScheduleRule) {

        fLogService.log(Integer.MIN_VALUE, "DataclassConfigHandler|SCHEDULE: setScheduleRuleAlarm " + syncScheduleRule);

        // The preference is written before any alarm work, so the stored rule changes even when no
        // AlarmManager service is found.
        fPreferences.putString("scheduleRule", syncScheduleRule);

        // "U" is not decoded; NotificationHandler treats the same value as a manual rule. It gets
        // a single alarm at now plus FORCE_SYNC_TIME (2419200000 ms, 28 days).
        if (!"U".equals(syncScheduleRule)) {
            ScheduleRule rule = F1ScheduleRuleCodec.decode(syncScheduleRule);
            AlarmEvent alarm[] = AlarmScheduleRuleCodec.decode(rule);
            setAlarm(alarm);
        } else {
            setAlarm(new AlarmEvent[]{
                    new AlarmEvent(System.currentTimeMillis() +
                            NotificationHandler.FORCE_SYNC_TIME, 86400000L)
            });
        }
    }

    /**
     * Any alarm already under SYNC_ALARM_ID is removed first, so at most one set is registered. A
     * null array only clears it. With no AlarmManager service, nothing changes.
     */
    private void setAlarm(AlarmEvent[] alarm) {
        AlarmManager alarmManager =
                (AlarmManager) fContext.getService(AlarmManager.class.getName());
        if (alarmManager != null) {
            alarmManager.removeAlarm(NotificationHandler.SYNC_ALARM_ID);
            if (alarm != null) {
                alarmManager.addAlarm(NotificationHandler.SYNC_ALARM_ID,
                        alarm);
            }
        }
    }


}
