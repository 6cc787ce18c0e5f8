package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.utils.VersitDate;

/**
 * This class describes properties and constants of the recurrence pattern.
 */
public final class RecurrencePattern
{

    /** Specifies recurrence type. */
    private int type;

    /** Specifies recurrence interval. */
    private int interval = 1;

    /** Recurrence has never ending instance */
    public static final int REPEAT_FOREVER = 0;

    /** Recurrence has end date */
    public static final int REPEAT_END_DATE = 1;

    /** Recurrence has end count */
    public static final int REPEAT_END_COUNT = 2;

    /** First instance of the recurrence */
    public static final int INSTANCE_FIRST = 1;

    /** Second instance of the recurrence */
    public static final int INSTANCE_SECOND = 2;

    /** Third instance of the recurrence */
    public static final int INSTANCE_THIRD = 3;

    /** Fourth instance of the recurrence */
    public static final int INSTANCE_FOURTH = 4;

    /** Last instance of the recurrence */
    public static final int INSTANCE_LAST = -1;

    /** Recurs daily */
    public static final int TYPE_DAILY = 0x01;

    /** Recurs weekly */
    public static final int TYPE_WEEKLY = 0x02;

    /** Recurs montly by day number */
    public static final int TYPE_MONTHLY = 0x03;

    /** Recurs montly by specified weekday */
    public static final int TYPE_MONTHLY_NTH = 0x04;

    /** Recurs yearly by day number */
    public static final int TYPE_YEARLY = 0x05;

    /** Recurs yearly by specified weekday */
    public static final int TYPE_YEARLY_NTH = 0x06;

    /** specifies Sunday */
    public static final int SUNDAY = 0x01;

    /** specifies Monday */
    public static final int MONDAY = 0x02;

    /** specifies Tuesday */
    public static final int TUESDAY = 0x04;

    /** specifies Wednesday */
    public static final int WEDNESDAY = 0x08;

    /** specifies Thursday */
    public static final int THURSDAY = 0x10;

    /** specifies Friday */
    public static final int FRIDAY = 0x20;

    /** specifies Saturday */
    public static final int SATURDAY = 0x40;

    /** Specifies day of the week, a bit field of values defined above */
    private int dayOfWeek;

    /** Specifies the number of each day part of recurrence pattern. */
    private int dayOfMonth;

    /** Specifies the number of recurring occurrences. */
    private int occurrences;

    /**
     * The instance value says which day of the week from the dayOfWeek field to
     * select. Valid values are 1 (first), 2 (second), 3 (third), 4 (fourth) and
     * -1 (last)
     */
    private int instance;

    /** Specifies the method of ending the recurrence */
    private int endType = 0;

    /** Specifies date when the recurrence is considered to be finished */
    private VersitDate endDate;

    /** @see java.lang.Object#equals(java.lang.Object) */
    public boolean equals(Object object)
    {
        // A null argument fails this instanceof test, so equals(null) returns false.
        if (!(object instanceof RecurrencePattern)) return false;
        RecurrencePattern pattern = (RecurrencePattern) object;
        // Every field takes part in equality; endDate is compared null-safely, so two patterns
        // that both lack an end date can be equal.
        return this.type == pattern.type
                && this.interval == pattern.interval
                && this.dayOfWeek == pattern.dayOfWeek
                && this.dayOfMonth == pattern.dayOfMonth
                && this.instance == pattern.instance
                && this.occurrences == pattern.occurrences
                && this.endType == pattern.endType
            && (this.endDate != null ? this.endDate.equals(pattern.endDate) : pattern.endDate == null);
    }

    /**
     * @see
     * java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // This hashes the same fields that equals compares, so equal patterns get equal hashes. A
        // field added to equals must be added here too. Example: with type 0, the first step gives
        // 37 * 17 + 0 = 629. Overflow wraps silently, which is harmless.
        int result = 17;
        result = 37 * result + this.type;
        result = 37 * result + this.interval;
        result = 37 * result + this.dayOfWeek;
        result = 37 * result + this.dayOfMonth;
        result = 37 * result + this.instance;
        result = 37 * result + this.occurrences;
        result = 37 * result + this.endType;
        // A null end date adds nothing, which matches equals treating two null dates as equal.
        if (this.endDate != null)
            result = 37 * result + this.endDate.hashCode();
        return result;
    }

    /**
     * Returns recurrence pattern type.
     * @return recurrence pattern type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Sets recurrence pattern type.
     * @param type recurrence pattern type
     */
    public void setType(int type)
    {
        // The value is not checked; it is meant to be one of the TYPE_ constants. Because all
        // fields are mutable, change none of them while the pattern is a hash key.
        this.type = type;
    }

    /**
     * Returns interval at which the event occurs.
     * @return interval at which the event occurs
     */
    public int getInterval()
    {
        return interval;
    }

    /**
     * Sets interval at which the event occurs.
     * @param interval interval at which the event occurs
     */
    public void setInterval(int interval)
    {
        // The default is 1. Zero or negative values are stored as given.
        this.interval = interval;
    }

    /**
     * Returns day of week on which the event occurs.
     * @return day of week on which the event occurs
     */
    public int getDayOfWeek()
    {
        return dayOfWeek;
    }

    /**
     * Sets day of week on which the event occurs.
     * @param dayOfWeek day of week on which the event occurs
     */
    public void setDayOfWeek(int dayOfWeek)
    {
        // This is a bit mask of the weekday constants. Example: MONDAY | WEDNESDAY | FRIDAY = 0x02
        // | 0x08 | 0x20 = 0x2A (42).
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * Returns day of month on which the event occurs.
     * @return day of month on which the event occurs
     */
    public int getDayOfMonth()
    {
        return dayOfMonth;
    }

    /**
     * Sets day of month on which the event occurs.
     * @param dayOfMonth day of month on which the event occurs
     */
    public void setDayOfMonth(int dayOfMonth)
    {
        this.dayOfMonth = dayOfMonth;
    }

    /**
     * Returns number of instances of the event.
     * @return number of instances of the event
     */
    public int getOccurrences()
    {
        return occurrences;
    }

    /**
     * Sets number of instances of the event.
     * @param occurences number of occurrences of the event
     */
    public void setOccurrences(int occurences)
    {
        this.occurrences = occurences;
    }

    /**
     * Returns which matching weekday within the period is meant; see setInstance.
     */
    public int getInstance()
    {
        return instance;
    }

    /**
     * Expected values are INSTANCE_FIRST to INSTANCE_FOURTH, or INSTANCE_LAST (-1). The value is
     * stored without a range check.
     */
    public void setInstance(int instance)
    {
        this.instance = instance;
    }

    /**
     * Returns recurrence end type.
     * @return recurrence end type
     */
    public int getEndType()
    {
        return endType;
    }

    /**
     * Sets recurrence end type.
     * @param endType
     */
    public void setEndType(int endType)
    {
        // Meant to be one of the REPEAT_ constants. endDate and occurrences are kept independently
        // of it and are not cleared here.
        this.endType = endType;
    }

    /**
     * Returns recurrence end date
     * @return recurrence end date
     */
    public VersitDate getEndDate()
    {
        return endDate;
    }

    /**
     * Sets recurrence end date.
     * @param endDate
     */
    public void setEndDate(VersitDate endDate)
    {
        // The reference is kept, not copied, so later changes to that date object alter this
        // pattern's equality and hash. Null means no end date.
        this.endDate = endDate;
    }

    /**
     * Returns String representation of recurrence pattern
     * @return String representation of recurrence pattern
     */
    public String toString()
    {
        // Example output:
        // type=2;interval=1;day_of_month=0;day_of_week=42;end_type=0;instance=0;occurrences=0;end_date=null
        StringBuffer result = new StringBuffer();

        result.append("type=" + this.getType());
        result.append(";interval=" + this.getInterval());
        result.append(";day_of_month=" + this.getDayOfMonth());
        result.append(";day_of_week=" + this.getDayOfWeek());
        result.append(";end_type=" + this.getEndType());
        result.append(";instance=" + this.getInstance());
        result.append(";occurrences=" + this.getOccurrences());
        result.append(";end_date="
            + (this.getEndDate() != null ? this.getEndDate().toString() : "null"));

        return result.toString();
    }

}
