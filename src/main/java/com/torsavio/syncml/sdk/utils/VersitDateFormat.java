/*
 * Converts java.util.Date values to and from compact digit strings: yyyyMMdd for a date alone, and
 * yyyyMMdd'T'HHmmss for a date with time, optionally followed by Z. The two formatters and the
 * parser each build a Calendar. The Calendar is switched to GMT when UTC is requested and
 * otherwise stays in the default zone. The formatters zero-pad every field through
 * appendFormattedDigit. Parsing returns a VersitDate that pairs the Date with the UTC flag it
 * settled on.
 */
package com.torsavio.syncml.sdk.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class VersitDateFormat {
    private VersitDateFormat() {
    }

    /**
     * Left-pads with zeros up to minLength; longer numbers are written in full. For example, 7
     * with minLength 2 gives 07, and 12345 with minLength 4 stays 12345. A minus sign counts
     * toward the length.
     */
    private static void appendFormattedDigit(StringBuffer result, int digit, int minLength) {
        int digitLength = String.valueOf(digit).length();
        for (int i = minLength - digitLength; i > 0; i--) {
            result.append('0');
        }
        result.append(digit);
    }

    public static String dateOnlyToVersit(Date source, boolean isUTC) {
        Calendar date = Calendar.getInstance();
        if (isUTC) {
            date.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        date.setTime(source);
        StringBuffer result = new StringBuffer();
        appendFormattedDigit(result, date.get(Calendar.YEAR), 4);
        // Calendar.MONTH is zero-based, so January (0) is written as 01.
        appendFormattedDigit(result, date.get(Calendar.MONTH) + 1, 2);
        appendFormattedDigit(result, date.get(Calendar.DATE), 2);
        return result.toString();
    }

    public static String dateTimeToVersit(Date source, boolean isUTC) {
        Calendar date = Calendar.getInstance();
        if (isUTC) {
            date.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        date.setTime(source);
        StringBuffer result = new StringBuffer();
        appendFormattedDigit(result, date.get(Calendar.YEAR), 4);
        appendFormattedDigit(result, date.get(Calendar.MONTH) + 1, 2);
        appendFormattedDigit(result, date.get(Calendar.DATE), 2);
        result.append('T');
        appendFormattedDigit(result, date.get(Calendar.HOUR_OF_DAY), 2);
        appendFormattedDigit(result, date.get(Calendar.MINUTE), 2);
        appendFormattedDigit(result, date.get(Calendar.SECOND), 2);
        // The trailing Z marks a UTC value, which is what versitToDate looks for at index 15.
        if (isUTC) {
            result.append('Z');
        }
        return result.toString();
    }

    public static VersitDate versitToDate(String source, boolean dateUTC) {
        // Eight characters is the date-only minimum, and shorter input is rejected before any
        // substring call. Non-digit characters make Integer.valueOf throw NumberFormatException.
        if (source.length() < 8) {
            throw new IllegalArgumentException("malformed date '" + source + "'");
        }
        boolean isUTC = false;
        int day, month, year, hour = 0, minute = 0, second = 0;
        // Characters 0-3 end up in the calendar year, 4-5 in the month and 6-7 in the day of
        // month, as the calendar.set calls below show; the local variable day carries the year and
        // year carries the day.
        day = Integer.valueOf(source.substring(0, 4));
        month = Integer.valueOf(source.substring(4, 6));
        year = Integer.valueOf(source.substring(6, 8));
        // Index 8 is the separator and is not checked. With 15 or more characters the time comes
        // from 9-10, 11-12 and 13-14. UTC is then decided only by a Z at index 15, and dateUTC is
        // ignored.
        if (source.length() >= 15) {
            hour = Integer.valueOf(source.substring(9, 11));
            minute = Integer.valueOf(source.substring(11, 13));
            second = Integer.valueOf(source.substring(13, 15));
            if (source.length() > 15 && source.charAt(15) == 'Z') {
                isUTC = true;
            }
        } else {
            // A date-only string carries no zone marker, so the caller's flag chooses the zone.
            isUTC = dateUTC;
        }
        // getInstance starts at the current time; every field down to milliseconds is set below so
        // none of it leaks in. The default lenient calendar rolls out-of-range values over, so
        // month 13 becomes January of the following year.
        Calendar calendar = Calendar.getInstance();
        if (isUTC) {
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        calendar.set(Calendar.YEAR, day);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, year);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();
        return new VersitDate(date, isUTC);
    }

}
