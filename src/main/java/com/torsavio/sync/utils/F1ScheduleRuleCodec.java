/*
 * Converts between ScheduleRule's packed int and a text form such as "W1 MO WE 0730": a frequency
 * letter joined to the interval, zero or more day tokens, then the start time as HHMM, separated
 * by single spaces. decode packs these pieces into the bit positions that ScheduleRule.get reads,
 * and encode reverses that, so the example round-trips to itself. Malformed input to decode gives
 * an unscheduled rule instead of an exception.
 */
package com.torsavio.sync.utils;

public final class F1ScheduleRuleCodec {
    /**
     * Index i is bit i of the FREQUENCY_MODIFIER field, so this order must match ScheduleRule's
     * MONDAY to SUNDAY bits.
     */
    private static final String[] WEEK_DAYS_SPECIFIERS =
        {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
    private static final char WEEKLY_FREQUENCY_SPECIFIER = 'W';
    private static final char DAILY_FREQUENCY_SPECIFIER = 'D';

    private F1ScheduleRuleCodec() { }

    public static ScheduleRule decode(String s) {
        if (s == null) {
            throw new IllegalArgumentException("rule is not initialized");
        }

        ScheduleRule r = new ScheduleRule();
        // Both "U" and the empty string decode to the default unscheduled rule.
        if ("U".equals(s) || 0 >= s.length()) {
            return r;
        }

        try {
            int rule = 0;
            int frequency = 0;

            switch (s.charAt(0)) {
                case WEEKLY_FREQUENCY_SPECIFIER:
                    frequency = ScheduleRule.FREQUENCY_WEEKLY;
                    break;
                case DAILY_FREQUENCY_SPECIFIER:
                    frequency = ScheduleRule.FREQUENCY_DAILY;
                    break;
                default:
                    break;
            }

            if (0 != frequency) {
                // The mask has value 7, so it keeps the frequency code (1 or 2) unchanged and
                // places it in bits 28 and up, where ScheduleRule reads FREQUENCY.
                rule |= (frequency & (ScheduleRule.MONDAY | ScheduleRule.TUESDAY | ScheduleRule.WEDNESDAY)) << 28;
                int sp = s.indexOf(' ');
                // Without any space the string has no start time, so the rule falls back to
                // unscheduled.
                if (1 <= sp) {
                    // The digits between the letter and the first space form the interval,
                    // truncated to its 8-bit field, so "W1 ..." stores 1 in bits 20–27.
                    rule |= (Integer.parseInt(s.substring(1, sp)) & 0xff) << 20;
                    int next;
                    // Each token here lies between two spaces, so the final token is never read as
                    // a day. Unrecognised tokens are skipped without error, and a doubled space
                    // gives an empty token that matches nothing.
                    while (0 <= (next = s.indexOf(' ', sp + 1))) {
                        String dayToken = s.substring(sp + 1, next);
                        sp = next;
                        for (int i = 0; i < WEEK_DAYS_SPECIFIERS.length; i++) {
                            if (WEEK_DAYS_SPECIFIERS[i].equals(dayToken)) {
                                // "WE" is index 2, so it sets bit 2 of the modifier, which lands
                                // at bit 14 of the rule.
                                rule |= (1 << i) << 12;
                                break;
                            }
                        }
                    }
                    // the start time is given as HHMM
                    int hhmm = Integer.parseInt(s.substring(sp + 1)) & 0xfff;
                    // "0730" parses to 730, giving 7 × 60 + 30 = 450 minutes. The modulo keeps the
                    // result below 1440, so "2500" becomes 1500 % 1440 = 60.
                    rule |= (hhmm / 100 * 60 + hhmm % 100) % 1440;
                    r.setRule(rule);
                } else {
                    r = new ScheduleRule();
                }
            } else {
                r = new ScheduleRule();
            }
        } catch (NumberFormatException ignore) {
            // A non-numeric interval or start time discards all bits parsed so far. This includes
            // a trailing space, as in "W1 MO ", where the empty last token fails to parse.
            r = new ScheduleRule();
        }

        return r;
    }

    public static String encode(ScheduleRule r) {
        if (r == null) {
            throw new IllegalArgumentException("rule is not initialized");
        } else if (ScheduleRule.UNSCHEDULED_ENCODED - 1 >= r.getRule()) {
            throw new IllegalArgumentException("illegal argument");
        }

        StringBuffer s = new StringBuffer();
        if (ScheduleRule.UNSCHEDULED_ENCODED != r.getRule()) {
            switch (r.get(ScheduleRule.FREQUENCY)) {
                case ScheduleRule.FREQUENCY_WEEKLY:
                    // An unknown frequency appends no letter, so the output then starts with the
                    // interval digits.
                    s.append(F1ScheduleRuleCodec.WEEKLY_FREQUENCY_SPECIFIER);
                    break;
                case ScheduleRule.FREQUENCY_DAILY:
                    s.append(F1ScheduleRuleCodec.DAILY_FREQUENCY_SPECIFIER);
                    break;
                default:
                    break;
            }

            s.append(r.get(ScheduleRule.INTERVAL));
            int values = r.get(ScheduleRule.FREQUENCY_MODIFIER);
            for (int i = 0; i < WEEK_DAYS_SPECIFIERS.length; i++) {
                if (0 != (1 << i & values)) {
                    // Days are written in Monday-to-Sunday order, whatever order they were decoded
                    // from.
                    s.append(' ').append(WEEK_DAYS_SPECIFIERS[i]);
                }
            }
            int startMinutes = r.get(ScheduleRule.START_TIME);
            s.append(' ');
            // Hours and minutes are each zero-padded to two digits, so 450 minutes is written as "
            // 0730".
            s.append(startMinutes / 60 < 10 ? "0" : "").append(startMinutes / 60);
            s.append(startMinutes % 60 < 10 ? "0" : "").append(startMinutes % 60);
        } else {
            s.append(ScheduleRule.UNSCHEDULED_DECODED);
        }

        return s.toString();
    }
}
