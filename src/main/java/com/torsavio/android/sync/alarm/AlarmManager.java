package com.torsavio.android.sync.alarm;

import java.util.Date;

/**
 * Schedules AlarmEvents under integer IDs and reports them to registered AlarmListeners. One ID
 * can carry several events, added singly or as an array, and removed one by one, as a group of
 * events, or all at once.
 */
public interface AlarmManager {

  /**
   * Initializes this alarm manager.
   */
  public abstract void init();

  /**
   * 
   * @return The initial date registered
   */
  public abstract Date getRegisteredAlarmDate();

  /**
   * @param alarmId
   *          alarm ID
   * @param myParticularAlarms
   *          alarm events to be added
   */
  public abstract void addAlarm(int alarmId, AlarmEvent[] myParticularAlarms);

  /**
   * @param alarmId
   *          alarm ID
   * @param particularAlarm
   *          alarm event to be added
   */
  public abstract void addAlarm(int alarmId, AlarmEvent particularAlarm);

  /**
   * Remove all registered alarms with supplied ID
   * 
   * @param alarmId
   *          alarm ID
   */
  public abstract void removeAlarm(int alarmId);

  /**
   * Remove the matching event
   * 
   * @param alarmId
   *          alarm ID
   * @param particularAlarm
   *          alarm event to be removed
   */
  public abstract void removeAlarm(int alarmId, AlarmEvent particularAlarm);

  /**
   * Remove all matching events
   * 
   * @param alarmId
   *          alarm ID
   * @param myParticularAlarms
   *          alarm events to be removed
   */
  public abstract void removeAlarm(int alarmId, AlarmEvent[] myParticularAlarms);

  /**
   * @param listener
   *          the listener to be registered.
   */
  public abstract void addAlarmListener(AlarmListener listener);

  /**
   * Removes a previously added listener.
   * 
   * @param listener
   *          the listener to be removed.
   */
  public abstract void removeAlarmListener(AlarmListener listener);

  /**
   * Remove all registered alarms.
   */
  public abstract void removeAllAlarms();

  /**
   * Dispose any data allocated in this manager.
   */
  public abstract void dispose();

}
