package com.torsavio.android.sync.alarm;

import java.util.Date;

/**
 * Recurring alarm: a start instant plus a repeat interval in milliseconds.
 */
public class AlarmEvent {

  private Date fInitialDate;
  private long fInterval;

  /**
   * An AlarmEvent is the common alarm event for the general Alarm services.
   * 
   * It represents a recurrence with an initial date and a interval of repeat.
   * 
   * Exemple: If one what to repeat one action everyday an new alarm event must be created with
   * initial date equals fixed day time and interval equals one day.
   * 
   * @param initialDate
   *          The initial date and time when the event must occur
   * @param interval
   *          The interval in milliseconds of those event occur
   */
  public AlarmEvent(Date initialDate, long interval) {
    // The Date is copied, so later changes to the caller's Date do not affect this event. A null
    // initialDate throws here, so fInitialDate is never null.
    fInitialDate = new Date(initialDate.getTime());
    fInterval = interval;
  }

  /**
   * An AlarmEvent is the common alarm event for the general Alarm services.
   * 
   * It represents a recurrence with an initial date and a interval of repeat.
   * 
   * Exemple: If one what to repeat one action everyday an new alarm event must be created with
   * initial date equals fixed day time and interval equals one day.
   * 
   * @param initialDate
   *          The initial date and time (milliseconds) when the event must occur
   * @param interval
   *          The interval in milliseconds of those event occur
   */
  public AlarmEvent(long initialDate, long interval) {
    fInitialDate = new Date(initialDate);
    fInterval = interval;
  }

  /**
   * @return the first date when this alarm event must be started
   */
  public Date getInitialDate() {
    return fInitialDate;
  }

  /**
   * @return interval of repeat in milliseconds
   */
  public long getInterval() {
    return fInterval;
  }

  /**
   * Compares the start time in milliseconds and the interval. Gives the same result as equals for
   * two AlarmEvents, but throws on null.
   */
  public boolean equalsTo(AlarmEvent compareWith) {
    return this.fInitialDate.getTime() == compareWith.fInitialDate.getTime()
        && this.fInterval == compareWith.fInterval;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((fInitialDate == null) ? 0 : fInitialDate.hashCode());
    // Folds the high 32 bits of the interval into the low ones, like Long's hash. One day,
    // 86400000, fits in 32 bits and hashes to itself.
    result = prime * result + (int) (fInterval ^ (fInterval >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AlarmEvent other = (AlarmEvent) obj;
    if (fInitialDate == null) {
      if (other.fInitialDate != null)
        return false;
    } else if (!fInitialDate.equals(other.fInitialDate))
      return false;
    // Events are equal only when both start instant and interval match, consistent with hashCode.
    if (fInterval != other.fInterval)
      return false;
    return true;
  }

}
