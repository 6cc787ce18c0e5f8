/*
 * Packs a repeating schedule into one int: frequency code in bits 28–31, interval in bits 20–27,
 * week-day modifier in bits 12–19, and start time in minutes after midnight in bits 0–11. The
 * value -1 marks an unscheduled rule, and get reports -1 for every field of such a rule. Rules are
 * built field by field through the four-argument constructor, or stored raw and unchecked through
 * setRule.
 */
package com.torsavio.sync.utils;

public class ScheduleRule {
    // rule not scheduled
    public static final int UNSCHEDULED_ENCODED = -1;
    public static final String UNSCHEDULED_DECODED = "U";

    // upper bound (exclusive) for START_TIME, in minutes
    public static final int START_TIME_MAX = 24 * 60;

    // frequencies
    public static final int FREQUENCY_WEEKLY = 1;
    public static final int FREQUENCY_DAILY = 2;

    // rule fields
    public static final int FREQUENCY = 0;
    public static final int INTERVAL = 1;
    public static final int FREQUENCY_MODIFIER = 2;
    public static final int START_TIME = 3;

    // frequency modifiers for weekly frequency
    public static final int MONDAY    = (1 << 0);
    public static final int TUESDAY   = (1 << 1);
    public static final int WEDNESDAY = (1 << 2);
    public static final int THURSDAY  = (1 << 3);
    public static final int FRIDAY    = (1 << 4);
    public static final int SATURDAY  = (1 << 5);
    public static final int SUNDAY    = (1 << 6);

    private int rule;

    public ScheduleRule() {
        rule = UNSCHEDULED_ENCODED;
    }

    public ScheduleRule(int rule) {
        setRule(rule);
    }

    /**
     * Each argument is masked to its field width, so an interval of 300 keeps only its low 8 bits
     * (44).
     */
    public ScheduleRule(int frequency, int interval, int freqModifier,
            int startTime) {
        // start from an empty rule, set() only ORs the field bits in
        rule = 0;

        set(FREQUENCY, frequency);
        set(INTERVAL, interval);
        set(FREQUENCY_MODIFIER, freqModifier);
        set(START_TIME, startTime);
    }

    public int get(int field) {
        int result;

        switch (field) {
            case FREQUENCY:
                result = (rule >> 28) & 0xf;
                break;
            case INTERVAL:
                result = (rule >> 20) & 0xff;
                break;
            case FREQUENCY_MODIFIER:
                result = (rule >> 12) & 0xff;
                break;
            case START_TIME:
                // START_TIME needs no shift because it occupies the lowest twelve bits.
                result = rule & 0xfff;
                break;
            default:
                throw new IllegalArgumentException("illegal field");
        }

        // The check runs after extraction so that an unscheduled rule reports -1 for every field,
        // not masked all-ones values such as 15 or 255.
        if (rule == UNSCHEDULED_ENCODED) {
            result = UNSCHEDULED_ENCODED;
        }

        return result;
    }

    /**
     * Bits are ORed in without clearing the field first, so setting the same field twice merges
     * both values. It is only called on a zeroed rule.
     */
    private void set(int field, int value) {
        switch (field) {
            case FREQUENCY:
                rule |= (value & 0xf) << 28;
                break;
            case INTERVAL:
                rule |= (value & 0xff) << 20;
                break;
            case FREQUENCY_MODIFIER:
                rule |= (value & 0xff) << 12;
                break;
            case START_TIME:
                // Start times wrap at one day, so 1500 minutes is stored as 60.
                rule |= (value & 0xfff) % 1440;
                break;
            default:
                throw new IllegalArgumentException("illegal field");
        }
    }

    public int getRule() {
        return rule;
    }

    public void setRule(int rule) {
        this.rule = rule;
    }
}
