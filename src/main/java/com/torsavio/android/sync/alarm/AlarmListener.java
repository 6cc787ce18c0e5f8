package com.torsavio.android.sync.alarm;

/**
 * Receives callbacks from an AlarmManager after being added with addAlarmListener.
 */
public interface AlarmListener {

  /**
   * @param isAlarmCanceled
   *          whether the alarm was canceled
   * @param alarmID
   *          alarm ID
   */
  public abstract void onAlarm(final boolean isAlarmCanceled, final int alarmID);

  /**
   * Occurs when any alarm requires that this alarm manager stop other all active alarms.
   */
  public abstract void onAlarmExitRequest();

}
