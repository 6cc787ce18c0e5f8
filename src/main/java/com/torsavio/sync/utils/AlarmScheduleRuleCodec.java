/*
 * Expands a packed ScheduleRule into concrete alarm times in the current week, each with a repeat
 * interval in milliseconds. decode returns null for an unscheduled rule or a zero interval. With
 * no week days selected it returns a single alarm; otherwise it returns one alarm per selected
 * day, all at the rule's time of day.
 */
package com.torsavio.sync.utils;

import com.torsavio.android.sync.alarm.AlarmEvent;

import java.util.Calendar;
import java.util.Vector;

public class AlarmScheduleRuleCodec {
    private static final long DAILY_INTERVAL = 24 * 60 * 60 * 1000;
    private static final long WEEKLY_INTERVAL = 7 * DAILY_INTERVAL;

    public static AlarmEvent[] decode(ScheduleRule rule) {
        if (rule == null) {
            throw new IllegalArgumentException("rule is not initialized");
        }

        // An unscheduled rule reads -1 from every field, so the first test already catches it. A
        // zero INTERVAL yields no alarms at all.
        if (rule.getRule() == ScheduleRule.UNSCHEDULED_ENCODED
                || rule.get(ScheduleRule.INTERVAL) == 0) {
            return null;
        }

        // all alarms have the same time of day
        Calendar calendar = Calendar.getInstance();
        // START_TIME counts minutes after midnight, so 450 gives hour 7 and minute 30. The date
        // stays today's.
        calendar.set(Calendar.HOUR_OF_DAY, rule.get(ScheduleRule.START_TIME) / 60);
        calendar.set(Calendar.MINUTE, rule.get(ScheduleRule.START_TIME) % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // unknown frequencies leave the interval at zero
        long intervalMsec = 0;
        switch (rule.get(ScheduleRule.FREQUENCY)) {
            case ScheduleRule.FREQUENCY_WEEKLY:
                // For example, a weekly rule with INTERVAL 2 gives 2 × 604800000 = 1209600000 ms.
                intervalMsec = WEEKLY_INTERVAL * rule.get(ScheduleRule.INTERVAL);
                break;
            case ScheduleRule.FREQUENCY_DAILY:
                intervalMsec = DAILY_INTERVAL * rule.get(ScheduleRule.INTERVAL);
                break;
        }

        // if the frequency modifier is empty just return the start time
        if (rule.get(ScheduleRule.FREQUENCY_MODIFIER) == 0) {
            return new AlarmEvent[] {
                new AlarmEvent(calendar.getTime(), intervalMsec)
            };
        }

        // create one alarm per selected week day, starting with Monday
        Vector v = new Vector(); // of AlarmEvent
        // Bit 0 of the modifier maps to day value 2 (Calendar.MONDAY) and each higher bit to the
        // next value, so a modifier of 0x05 yields alarms on values 2 and 4. The loop stops as
        // soon as no set bits remain.
        for (int day = 2, bitMask = rule.get(ScheduleRule.FREQUENCY_MODIFIER); bitMask != 0; bitMask >>= 1, day++) {

            if ((bitMask & 1) != 0) {
                // Only the day of week changes between iterations, so the time of day set above is
                // kept and the date moves within the calendar's current week.
                calendar.set(Calendar.DAY_OF_WEEK, day);
                v.addElement(new AlarmEvent(calendar.getTime(),
                    intervalMsec));
            }
        }

        AlarmEvent[] result = new AlarmEvent[v.size()];
        v.copyInto(result);

        return result;
    }
}
