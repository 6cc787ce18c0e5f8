/*
 * Plain data holders for a time zone: name, numeric id, offset in minutes, a daylight flag, and
 * two ShiftDate records for the start and end of the shift. Setters are package-private, so
 * instances are filled only by code in this package and read elsewhere through public getters.
 * Nothing is validated.
 */
package com.torsavio.syncml.sdk.am;

public final class TimeZoneInfo {
    /**
     * One shift point, held as mode, month, day, day of week and a long time. Values are stored
     * and returned as given, and their meaning is set by the code that fills them.
     */
    public static final class ShiftDate {
        private int mode;
        private int month;
        private int day;
        private int dayOfWeek;
        private long time;

        public int getMode() {
            return mode;
        }

        void setMode(int value) {
            mode = value;
        }

        public int getMonth() {
            return month;
        }

        void setMonth(int value) {
            month = value;
        }

        public int getDay() {
            return day;
        }

        void setDay(int value) {
            day = value;
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }

        void setDayOfWeek(int value) {
            dayOfWeek = value;
        }

        public long getTime() {
            return time;
        }

        void setTime(long value) {
            time = value;
        }
    }

    private String name;
    private int timezoneId;
    private int offsetInMinutes;
    private boolean dayLight;
    /**
     * Both shift dates stay null until set, and the other fields default to null, zero or false.
     */
    private ShiftDate startDate;
    private ShiftDate endDate;

    public String getName() {
        return name;
    }

    void setName(String value) {
        name = value;
    }

    public int getId() {
        return timezoneId;
    }

    void setId(int id) {
        timezoneId = id;
    }

    public int getOffsetInMinutes() {
        return offsetInMinutes;
    }

    void setOffsetInMinutes(int value) {
        offsetInMinutes = value;
    }

    public boolean getDayLight() {
        return dayLight;
    }

    void setDayLight(boolean value) {
        dayLight = value;
    }

    public ShiftDate getStartDate() {
        return startDate;
    }

    void setStartDate(ShiftDate dt) {
        startDate = dt;
    }

    public ShiftDate getEndDate() {
        return endDate;
    }

    void setEndDate(ShiftDate dt) {
        endDate = dt;
    }
}
