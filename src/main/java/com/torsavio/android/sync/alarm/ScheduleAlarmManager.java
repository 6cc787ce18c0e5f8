package com.torsavio.android.sync.alarm;

import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableLong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Implements methods common to all alarm managers. Specific native platform
 * alarms code is implemented and overriden in classes extended from this class.
 * 
 */
public abstract class ScheduleAlarmManager implements AlarmManager {

	
	/**
	 * Time window (in the future) within which alarms are treated as due
	 * and notified together.
	 */
	private long fMaxNotificationTime;
	
	/**
	 * Alarm identifiers whose next alarm is farther away than this time are
	 * rescheduled with a random offset.
	 */
	private long fNextScheduledAlarmTime;
	
	/**
	 * Lower limit of the random reschedule offset.
	 */
	private long fMinRescheduleRandomTime;

	/**
	 * Upper limit of the random reschedule offset.
	 */
	private long fMaxRescheduleRandomTime;
	
	/**
	 * Maps an Integer identifier to a Vector of AlarmEvent.
	 */
	private Hashtable fAlarms;
	private Vector fHandlers;
	private SettingsStorage fSettingsStorage;
	private final String fHashtableStorageName = "AMALARMHT";
	private final String fTimeStampStorageName = "AMTIMESTAMP";
	private final String fAlarmTimeKey = "AMAlarmTime";
	/**
	 * 0 means no alarm registered on the device.
	 */
	private long fDeviceRegisteredAlarmTime;
	
	/**
	 * This time stamp used with AlarmEvent class to determine its scheduling
	 * status (Overdue or In The Range).
	 */
	private long fAppLastSessionTime;
	private boolean fIsAlarmCollectionModifyed;
	private boolean fIsRequiredAlarmRegistration;
	
	private boolean fIsRunningByAlarm;
	
	public ScheduleAlarmManager(SettingsStorage settingsStorage,
			long maxNotificationTime, long nextScheduledAlarmTime,
			long minRescheduleRandomTime, long maxRescheduleRandomTime) {

		fMaxNotificationTime = maxNotificationTime;
		fNextScheduledAlarmTime = nextScheduledAlarmTime;
		initRescheduleTimeLimit(minRescheduleRandomTime, maxRescheduleRandomTime);
		
		fHandlers = new Vector();
		fAlarms = new Hashtable();
		fSettingsStorage = settingsStorage;
	}

	public ScheduleAlarmManager(SettingsStorage settingsStorage) {
		// Defaults in ms: notification window 5 min, reschedule threshold 7 h, random offset 30
		// min to 6.5 h.
		this(settingsStorage, 300000, 25200000, 1800000, 23400000);
	}

	public ScheduleAlarmManager() {
		// With null storage, nothing is loaded or saved until setSettingStorage is called.
		this(null);
	}

	/**
	 * Set settings storage implementation.
	 * For internal use only.
	 * 
	 * @param newStorage
	 */
	protected void setSettingStorage(SettingsStorage newStorage) {
		fSettingsStorage = newStorage;
	}
	
	/**
	 * Initializes time limit for alarm reschedule.
	 * 
	 * @param minRescheduleRandomTime minimum offset of a rescheduled alarm from the current time
	 * @param maxRescheduleRandomTime maximum offset of a rescheduled alarm from the current time
	 */
	private void initRescheduleTimeLimit(long minRescheduleRandomTime, long maxRescheduleRandomTime) {
		// Signs are dropped and the pair is ordered, so callers may pass the limits in either
		// order.
		maxRescheduleRandomTime = Math.abs(maxRescheduleRandomTime);
		minRescheduleRandomTime = Math.abs(minRescheduleRandomTime);
		fMaxRescheduleRandomTime = Math.max(maxRescheduleRandomTime, minRescheduleRandomTime);
		fMinRescheduleRandomTime = Math.min(maxRescheduleRandomTime, minRescheduleRandomTime);
	}

	
	/**
	 * Adds alarm to internal structure.
	 * Adds alarm event to internal Hash map for specific identifier.
	 * Marks the structure to be updated once setAlarmOnDevice() is called.
	 * Method checks if the alarm is already in the internal structure. In such
	 * a case the additional alarm is discarded. Also discard alarm that must be
	 * fired in the past against current time.
	 * 
	 * Important: This method is not setting native alarm on device.
	 * @param id  Alarm identifier
	 * @param alarm AlarmEvent that specifies alarm
	 */
	private void addAlarmToHashtable(int id, AlarmEvent alarm) {
		/*
		 * Discard alarm requests that should appeared in the past against current time.
		 */
		if ( !isAlarmInPastAgainstCurrentTime(alarm) ) {
			// The modified flags are set only when the event was actually added. A duplicate or
			// past single alarm leaves them untouched, and the later save and device update then
			// do nothing.
			if (addAlarmToSpecificHashtable(fAlarms, id, alarm)) {
				setAlarmCollectionModifyed();
			}
		}
	}	
	
	private boolean addAlarmToSpecificHashtable(Hashtable alarmStorage, int id, AlarmEvent alarm) {
		/*
		 * Add alarm to Hashtable (if it's a unique one).
		 */
		boolean result = false;
		Vector subItem;
		Integer intId = new Integer(id);  
		if (alarmStorage.containsKey(intId)) {
			subItem = (Vector)alarmStorage.get(intId);
		} else {
			subItem = new Vector();
			alarmStorage.put(intId, subItem);
		}
		// Duplicate detection relies on AlarmEvent equality through Vector.contains.
		if (!subItem.contains(alarm)) {
			subItem.addElement(alarm);
			result = true;
		}
		return result;
	}	

	/**
	 * Defines if alarm was scheduled to occur in the past relative to
	 * current time.
	 * 
	 * @param alarm alarm Alarm Event that specifies the alarm behavior
	 * @return true if the alarm was scheduled in the past
	 */
	private boolean isAlarmInPastAgainstCurrentTime(AlarmEvent alarm) {
		// Repeating alarms (interval > 0) are never treated as past, so they are never rejected on
		// add or removed as outdated.
		return (isSingleTypeAlarmEvent(alarm) ? isAlarmInitialTimeLessThenCurrentTime(alarm) : false);
	}

	/**
	 * Checks for single mode of alarm event without repeat.
	 * 
	 * @param alarm AlarmEvent to be tested.
	 * @return true if the single mode alarm event
	 */
	private boolean isSingleTypeAlarmEvent(AlarmEvent alarm) {
		// Any interval of zero or below means a single alarm.
		return (alarm.getInterval() <= 0);
	}

	/**
	 * Defines if alarm was scheduled to occur in the past relative to
	 * current time.
	 * 
	 * @param alarm alarm Alarm Event that specifies the alarm behavior
	 * @return true if the alarm was scheduled in the past
	 * 
	 */
	private boolean isAlarmInitialTimeLessThenCurrentTime(AlarmEvent alarm) {
		return (alarm.getInitialDate().getTime() < getCurrentTime());
	}
	
	/**
	 * Removes alarm from internal structure.
	 * 
	 * Important: This method does not affect native alarm on device. You
	 * should resubmit all alarms by calling setAlarmOnDevice() method once
	 * you done with alarm management work.
	 * @param id Alarm identifier
	 * @param alarm AlarmEvent that specifies alarm
	 */
	private void removeAlarmFromHashtable(int id, AlarmEvent alarm) {
		Integer intId = new Integer(id);
		if (fAlarms.containsKey(intId)) {
			Vector subItem = (Vector)fAlarms.get(intId);
			if (subItem.contains(alarm)) {
				subItem.removeElement(alarm);
				setAlarmCollectionModifyed();
			}
		}
	}

	/**
	 * Removes all alarms of an identifier from internal structure.
	 * 
	 * Important: This method does not affect native alarm on device. You
	 * should resubmit all alarms by calling setAlarmOnDevice() method once
	 * you done with alarm management work.
	 * @param id Alarm identifier
	 */
	private void removeAlarmFromHashtable(int id) {
		Integer intId = new Integer(id);
		if (fAlarms.containsKey(intId)) {
			fAlarms.remove(intId);
			setAlarmCollectionModifyed();
		}
	}

	/**
	 *This method is called by application at the point were
	 *it can start handling alarms. This method will 
	 *load existing collection if one is provided, check for
	 *the alarms overdue, and update alarm appropriately.
	 */
	@Override
	public void init() {
		loadLocalData();
		// The collection was just read from storage, so it is marked unmodified to avoid rewriting
		// it.
		loadAlarmCollection();
		// Notification must run before setAlarmOnDevice, because removeOutdatedAlarmFromStorage
		// drops single alarms whose time has passed, and those are exactly the ones this call may
		// still report.
		boolean wasAnyAlarmNotification = notifyOverdueAlarms(fMaxNotificationTime, false);
		setAlarmOnDevice();
		// The session time is saved only after notifying, so the next start treats occurrences up
		// to this moment as already handled.
		saveTimeStamp();
		if (!wasAnyAlarmNotification) {
			// An exit request is sent only when started by an alarm and nothing was due.
			if (fIsRunningByAlarm) {
				notifyExit();
			}
		}
	}

	/**
	 * Define if application was started by alarm event or
	 * just regularly. Must be set at very early stages of 
	 * application start up sequence.
	 * 
	 * For internal use only 
	 * 
	 * @param isRunningByAlarm true if the application was started by an alarm
	 */
	protected void setStartedByAlarm(boolean isRunningByAlarm) {
		fIsRunningByAlarm = isRunningByAlarm;
	}
	
	/**
	 * Sends notification about all due alarms.
	 * Method send notification to all identifiers due for notification. Only
	 * overdued or in the range alarms will be subject to notification. For each
	 * unique identifier assotiated with alarm only one notification will be send. 
	 * 
	 * @param maxNotificationTime Max time (in the future) available after this method returns,
	 * 		  in addition to overdued alarms.
	 * 
	 * @return true if at least one notification message was sent, false if no
	 *         alarms can be sent.
	 */
	private boolean notifyOverdueAlarms(long maxNotificationTime, boolean isAppRunning){
		Hashtable overdueAlarms = getOverdueAlarmHashtable(0, maxNotificationTime );
		notifyAlarms(overdueAlarms, isAppRunning);
		// Counts identifiers, not events.
		return (overdueAlarms.size() > 0);	
	}
	
	/**
	 * Sends notification about all alarms included in input Hashtable parameter.
	 *   
	 * @param alarmsToBeNotified Hashtable of the alarms for notification.
	 */
	private void notifyAlarms(Hashtable alarmsToBeNotified, boolean isAppRunning) {
		// Keys are identifiers, so several due events of one identifier produce a single onAlarm
		// call.
		for (Enumeration alarms = alarmsToBeNotified.keys(); alarms.hasMoreElements();) {
			Integer id = (Integer)alarms.nextElement();
			onAlarm(isAppRunning, id.intValue());
		}
	}
	
	private void openSettingsStorage(String storageName) throws SettingsStorageException {
		// Callers check fSettingsStorage for null before calling this.
		fSettingsStorage.open(storageName);
	}
	
	private void closeSettingsStorage() {
		// Runs in finally even when open failed. Close errors are ignored.
		try {
			if (fSettingsStorage != null) {
				fSettingsStorage.close();
			}
		} catch (SettingsStorageException e) {
		}
	}
	
	/**
	 * Save the local data required by the Alarm Manager
	 */
	private void saveLocalData() {
		try {
			if (fSettingsStorage != null) {
				// The session time and the registered alarm time share one storage, and the time
				// stamp key equals the storage name.
				openSettingsStorage(fTimeStampStorageName);
				storeTimeStamp();
				storeAlarmTime();
			} 
		} catch (SettingsStorageException e) {
		} finally {
			closeSettingsStorage();
		}	       
	}
	
	/**
	 * Load local data required by the Alarm Manager
	 */
	private void loadLocalData(){
		try {
			if (fSettingsStorage != null) {
				openSettingsStorage(fTimeStampStorageName);
				restoreTimeStamp();
				restoreAlarmTime();
			} 
		} catch (SettingsStorageException e) {
		} finally {
			closeSettingsStorage();
		}
		// This runs even when storage is null or unreadable. A missing stored time reads as 0, so
		// every occurrence since the epoch counts as after the last session.
		adjustTimeStamp();
	}
	
	private long getStorableLongValue(String key) throws SettingsStorageException {
		StorableLong storableLong = (StorableLong) fSettingsStorage.get(key, new StorableLong());
		// A missing value reads as 0.
		return (storableLong.getValue() == null) ? 0 : storableLong.getValue().longValue();
	}

	private void storeAlarmTime() throws SettingsStorageException {
		fSettingsStorage.set(fAlarmTimeKey, new StorableLong(fDeviceRegisteredAlarmTime));
	}
	
	private void restoreAlarmTime() throws SettingsStorageException {
		fDeviceRegisteredAlarmTime = getStorableLongValue(fAlarmTimeKey);
	}

	private void saveTimeStamp(){
		fAppLastSessionTime = getCurrentTime();
		// This also writes fDeviceRegisteredAlarmTime, since both live in the same storage.
		saveLocalData();
	}
	
	private void storeTimeStamp() throws SettingsStorageException {
		fSettingsStorage.set(fTimeStampStorageName, new StorableLong(fAppLastSessionTime));
	}
	
	private void restoreTimeStamp() throws SettingsStorageException {
		fAppLastSessionTime = getStorableLongValue(fTimeStampStorageName);
	}

	private void adjustTimeStamp(){
		/*
		 * Adjust time stamp in case its value will be larger than system current time.
		 */
		if (getCurrentTime() <= fAppLastSessionTime) {
			// If the stored time is now or later, it is pulled back to now minus 1 so the check in
			// isAlarmOverdueWithLimit, with a lower limit of 0, does not reject every alarm.
			fAppLastSessionTime = getCurrentTime() - 1;
		}
	}
	
	long getCurrentTime() {
		return System.currentTimeMillis();
	}

	private void setAlarmCollectionModifyed() {
		fIsAlarmCollectionModifyed = true;
		// Two separate flags: one makes saveAlarmCollection persist, the other makes
		// updateAlarmOnDevice re-register.
		fIsRequiredAlarmRegistration = true;
	}
	
	private void saveAlarmCollection() {
		if (fIsAlarmCollectionModifyed) {
			saveAlarmCollectionStorage();
			fIsAlarmCollectionModifyed = false;
		}
	}
	
	/**
	 * Save the alarm items information in the storage.
	 */
	private void saveAlarmCollectionStorage() {
		try {
			if (fSettingsStorage != null) {
				openSettingsStorage(fHashtableStorageName);
				fSettingsStorage.set(fHashtableStorageName, alarmCollectionHashtableToByteArray());
			} 
		} catch (SettingsStorageException e) {
		} finally {
			closeSettingsStorage();
		}	       
	}

	private void byteArrayToAlarmCollectionHashtable(byte[] source) {
		// The table is cleared first. On an IOException, the entries read before the failure stay
		// in place.
		fAlarms.clear();
		if ((source != null) && (source.length > 0)) {
			int i, j;
			ByteArrayInputStream bais = null;
			try {
				bais = new ByteArrayInputStream(source);
				DataInputStream dis = new DataInputStream(bais);
				int collectionSize = readAlarmCollectionStorageCount(dis);
				
				// Layout: int count of identifiers; then per identifier an int id, an int event
				// count, and per event two longs (initial ms, interval). Example: one id with one
				// event is 4+4+4+16 = 28 bytes.
				for (i=0; i < collectionSize; ++i) {
					Integer key = readAlarmEventItemKeyValue(dis);
					int subItemCount = readAlarmCollectionSubItemCount(dis);
					Vector subItem = new Vector(subItemCount + 5);
					fAlarms.put(key, subItem);
					for (j = 0; j < subItemCount; ++j){
						AlarmEvent alarm = readAlarmEventItem(dis);
						subItem.addElement(alarm);
					}
				}
			} catch (IOException e) {
			} finally {
				if (bais != null) {
					try {
						bais.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	private byte[] alarmCollectionHashtableToByteArray() {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(baos);
			writeAlarmCollectionStorageCount(dout);
			
			for (Enumeration keys = fAlarms.keys(); keys.hasMoreElements();) {
				Integer key = (Integer)keys.nextElement();
				Vector data = (Vector)fAlarms.get(key);
				writeAlarmEventItemKeyValue(dout, key);
				writeAlarmCollectionSubItemCount(dout, data);
				for (Enumeration elements = data.elements(); elements.hasMoreElements();) {
					AlarmEvent alarmData = (AlarmEvent)elements.nextElement();
					writeAlarmEventItem(dout, alarmData);
				}
			}
		} catch (IOException e) {
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ignored) {
				}
			}
		}
		// On an IOException, whatever was written so far is returned.
		return baos.toByteArray();
	}

	
	private AlarmEvent readAlarmEventItem(DataInputStream dis) throws IOException {
		// Java evaluates arguments left to right, so the first long read is the initial time and
		// the second the interval, matching the order writeAlarmEventItem writes them.
		return new AlarmEvent(new Date(dis.readLong()), dis.readLong());
	}

	private int readAlarmCollectionSubItemCount(DataInputStream dis) throws IOException {
		return dis.readInt();
	}

	private Integer readAlarmEventItemKeyValue(DataInputStream dis) throws IOException {
		return new Integer(dis.readInt());
	}

	private int readAlarmCollectionStorageCount(DataInputStream dis) throws IOException {
		return dis.readInt();
	}

	private void writeAlarmEventItemKeyValue(DataOutputStream dout, Integer key) throws IOException {
		dout.writeInt(key.intValue());
	}

	private void writeAlarmCollectionSubItemCount(DataOutputStream dout, Vector data) throws IOException {
		dout.writeInt(data.size());
	}

	private void writeAlarmCollectionStorageCount(DataOutputStream dout) throws IOException {
		dout.writeInt(fAlarms.size());
	}

	private void writeAlarmEventItem(DataOutputStream dout, AlarmEvent alarmData) throws IOException {
		dout.writeLong(alarmData.getInitialDate().getTime());
		dout.writeLong(alarmData.getInterval());
	}
	private void loadAlarmCollection(){
		loadAlarmCollectionStorage();
		fIsAlarmCollectionModifyed = false;
	}
	
	private void loadAlarmCollectionStorage(){
		try {
			if (fSettingsStorage != null) {
				openSettingsStorage(fHashtableStorageName);
				byteArrayToAlarmCollectionHashtable(
							fSettingsStorage.get(fHashtableStorageName));
			} 
		} catch (SettingsStorageException e) {
		} finally {
			closeSettingsStorage();
		}	
	}
	
	private void updateAlarmOnDevice() {
		// Runs only after a change or a forced registration, and persists the registered time
		// afterwards.
		if (fIsRequiredAlarmRegistration) {
			AlarmEvent nearestAlarm = getNearestAlarm();
			if (nearestAlarm != null) {
				fDeviceRegisteredAlarmTime = getAlarmNearestDateInFuture(nearestAlarm);
				registerAlarmOnDevice(new Date(fDeviceRegisteredAlarmTime));
			} else {
				unregisterAlarmOnDevice();
				// 0 means no alarm is registered, as getRegisteredAlarmDate relies on.
				fDeviceRegisteredAlarmTime = 0;
			}
			saveLocalData();
			fIsRequiredAlarmRegistration = false;
		}
	}
	
	/**
	 * Return the date and time of the next alarm to fire at the device interface. 
	 * 
	 * @return date of the alarm registered on the device or null if none is registered
	 */
	@Override
	public Date getRegisteredAlarmDate() {
		return (fDeviceRegisteredAlarmTime == 0 ? null : new Date(fDeviceRegisteredAlarmTime));
	}	
	
	/**
	 * Find nearest in future alarm among all.
	 * 
	 * Important: nearest means nearest scheduling time, not a real time.
	 * @return The nearest alarm event
	 * 
	 */
	private AlarmEvent getNearestAlarm() {
		AlarmEvent nearestAlarm = null;
		for (Enumeration items = fAlarms.elements(); items.hasMoreElements();) {
			Vector data = (Vector)items.nextElement();
			nearestAlarm = getNearestFutureAlarm(nearestAlarm, data);
		}
		return nearestAlarm;
	}

	private AlarmEvent getNearestFutureAlarm(AlarmEvent nearestAlarm, Vector data) {
		AlarmEvent nearest = nearestAlarm;
		Enumeration elements;
		if (!data.isEmpty()) {
			for (elements = data.elements(); elements.hasMoreElements();) {
				AlarmEvent event = (AlarmEvent) elements.nextElement();
				if (nearest == null) {
					nearest = event;
				} else {
					// Comparison uses the next occurrence, not the initial time. On a tie, the
					// later event in iteration replaces the current one.
					if (getAlarmNearestDateInFuture(nearest) < getAlarmNearestDateInFuture(event)) {
						continue;
					}
					nearest = event;
				}
			}
		}
		return nearest;
	}

	/**
	 * Calculates next date of alarm in the future relative to current time. The method doesn't take into account if
	 * repeat flag enabled or disabled.
	 * 
	 * @param alarmEvent
	 * @return long value of date and time; the initial time for single or not yet started alarms
	 */
	private long getAlarmNearestDateInFuture(AlarmEvent alarmEvent) {
		long currentDate = getCurrentTime();
		long initialDate = alarmEvent.getInitialDate().getTime();
		long interval = alarmEvent.getInterval();
	
		// For a repeating alarm that has started, this steps to the next occurrence after now.
		// Example: initial 10:00, interval 1 h, now 12:02: elapsed 2 h 2 min, remainder 2 min,
		// next is 13:00. When now falls exactly on an occurrence, the remainder is 0 and the
		// result is a full interval ahead.
		if ((interval > 0) && (initialDate <= currentDate)) {
			long timeFromRegistration = currentDate - initialDate;
			long overdueTime = timeFromRegistration % interval;
			long timeToNext =  interval - overdueTime;
			initialDate = currentDate + timeToNext;
		};
		return initialDate;
	}
	
	/**
	 * The method returns date of overdued alarm in the past.
	 * For single events, overdued or in-the-range alarm is always 
	 * the future one.
	 * 
	 * @param alarmEvent AlarmEvent to calculate its next overdue date.
	 * @return the alarm overdue time
	 */
	private long getAlarmNearestTimeInPast(AlarmEvent alarmEvent) {
		// For a single alarm the interval is 0, so this is its initial time. For a repeating alarm
		// it is one interval before the next occurrence, 12:00 in the example above.
		return getAlarmNearestDateInFuture(alarmEvent) - alarmEvent.getInterval();
	}
	
	/**
	 * Removes outdated alarms, reschedules overdue ones and registers
	 * the nearest alarm on the device.
	 */
	protected final void setAlarmOnDevice() {
		// Outdated alarms are dropped first so they cannot be picked as the nearest alarm.
		removeOutdatedAlarmFromStorage();
		registerOverdueAlarmsToStorage();
		saveAlarmCollection();
		// This forces re-registration even when the collection did not change.
		fIsRequiredAlarmRegistration = true;
		updateAlarmOnDevice();
	}
	
	private void registerOverdueAlarmsToStorage() {
		// This picks occurrences missed by more than fMaxNotificationTime but still after the last
		// session. Those were not reported by notifyOverdueAlarms.
		Hashtable overdueItemsForReschedule = getOverdueAlarmHashtable(fMaxNotificationTime, Long.MAX_VALUE);
		rescheduleAlarms(overdueItemsForReschedule);
	}
	
	/**
	 * Reschedule (register) alarms from items collection.
	 * For each identifier whose next alarm is farther away than fNextScheduledAlarmTime,
	 * a single alarm is added at a random offset between fMinRescheduleRandomTime and
	 * fMaxRescheduleRandomTime from the current time.
	 * 
	 * @param items Hashtable of alarm items should be registered
	 * 
	 */
	private void rescheduleAlarms(Hashtable items) {
		long currentTime = getCurrentTime();
		
		for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
			Integer key = (Integer)keys.nextElement();
			// When an identifier has no alarm left, this returns -1 and the identifier is never
			// rescheduled.
			if (getTimeTillNextAlarm(key) > fNextScheduledAlarmTime) {
				/*
				 * Random offset within the reschedule limits.
				 */
				long newAlarmOffset =  Math.abs((new Random()).nextInt() % 
						(fMaxRescheduleRandomTime - fMinRescheduleRandomTime)) + fMinRescheduleRandomTime;
				// The offset is positive, so the added single alarm is never rejected as past. It
				// marks the collection modified, which is why rescheduling runs before
				// saveAlarmCollection.
				addAlarmToHashtable(key.intValue(), new AlarmEvent( currentTime + newAlarmOffset, 0 ));
			}
		}
	}

	/**
	 * Gets time till the next alarm.
	 * @param id Identifier of alarm
	 * @return time till the nearest alarm of the identifier, or -1 if there is none
	 */
	private long getTimeTillNextAlarm(Integer id) {
		Vector data = (Vector)fAlarms.get(id);
		AlarmEvent nearestAlarm = getNearestFutureAlarm(null, data);
		return (nearestAlarm != null ? (getAlarmNearestDateInFuture(nearestAlarm) - getCurrentTime()) : -1);
	}

	/**
	 * Gets list of overdue or "in-the-mood" alarms for registration on the device.
	 * @param minOverdueTime Time limit in the past to take into consideration,
	 * 		  (alarms overdued more then this limit will be ignored).
	 * @param maxOverdueTime Time limit to add for the in-the-future checking. 
	 * 		  It must be added to minOverdueTime in order to limit maximum overdued time
	 * @return Hashtable of overdued alarms event
	 * 
	 */
	private Hashtable getOverdueAlarmHashtable(long minOverdueTime, long maxOverdueTime){
		Hashtable overdueAlarms = new Hashtable();
		
		for (Enumeration items = fAlarms.keys(); items.hasMoreElements();) {
			Integer key = (Integer)items.nextElement();
			Vector data = (Vector)fAlarms.get(key);
			for (Enumeration events = data.elements(); events.hasMoreElements();) {
				AlarmEvent event = (AlarmEvent)events.nextElement();
				if (isAlarmOverdueWithLimit(event, minOverdueTime, maxOverdueTime)) {
					addAlarmToSpecificHashtable(overdueAlarms, key.intValue(), event);
				}
			}
		}
		return overdueAlarms;
	}	
	
	/**
	 * Define if the alarm event is overdued or in-the-range as regards timestamp and indicated limits.
	 * The event qualifies when the time since its last occurrence is greater than the lower limit
	 * and less than the upper limit, the upper limit being capped by the time since fAppLastSessionTime.
	 * No event qualifies if fAppLastSessionTime is later than current time minus the lower limit.
	 * 
	 * @param event AlarmEvent event instance to be verified
	 * @param minOverdueLimit lower limit of the time since the last occurrence
	 * @param maxOverdueLimit upper limit of the time since the last occurrence
	 * @return true if the alarm is overdue within the limits
	 */
	private boolean isAlarmOverdueWithLimit(AlarmEvent event, long minOverdueLimit, long maxOverdueLimit) {
		
		// The limits are made positive and ordered in the same way as the reschedule limits.
		long minOverdueTime = Math.abs(minOverdueLimit);
		maxOverdueLimit = Math.abs(maxOverdueLimit);
		minOverdueLimit = Math.min(minOverdueTime, maxOverdueLimit);
		maxOverdueLimit = Math.max(minOverdueTime, maxOverdueLimit);

		long currentTime = getCurrentTime();
		boolean result;
		// If the last session lies within the lower limit of now, nothing qualifies.
		if ((currentTime - minOverdueLimit) < fAppLastSessionTime) {
			result = false;
		} else {
			long timeStampOffset = (currentTime - fAppLastSessionTime);
			// Capping the upper limit at the time since the last session keeps occurrences from
			// earlier sessions from being reported again.
			if (maxOverdueLimit > timeStampOffset) {
				maxOverdueLimit = timeStampOffset;
			}
			// The offset is how long ago the latest occurrence happened. It is negative for a
			// single alarm still in the future, so such an alarm never qualifies.
			long lastRunningTimeOffset = (currentTime - getAlarmNearestTimeInPast(event));
			result = (lastRunningTimeOffset > minOverdueLimit) && (lastRunningTimeOffset < maxOverdueLimit); 
		}
		return result;
	}

	/**
	 * Removes all the alarms scheduled in the past from internal storage.
	 */
	private void removeOutdatedAlarmFromStorage() {
		for (Enumeration items = fAlarms.elements(); items.hasMoreElements();) {
			Vector data = (Vector)items.nextElement();
			// Walk backwards so removals do not skip the following element.
			for (int i = data.size() - 1; i >= 0; i--) {
				AlarmEvent event = (AlarmEvent)data.elementAt(i);
				// Only single alarms are removed here. Repeating alarms stay until removed
				// explicitly.
				if (isAlarmInPastAgainstCurrentTime(event)) {
					data.removeElementAt(i);
					setAlarmCollectionModifyed();
				}
			}
		}	
	}

	/**
	 * Add alarm to initialize it.
	 * Alarms will fire up at specified notification moment of time.
	 * If similar alarm(identifier and alarm time) already exists
	 * this method returns without any operation.
	 * 
	 * @param pimId Identifier of the alarm
	 * @param alarm AlarmEvent that specifies the alarm behavior
	 */
	@Override
	public void addAlarm(int pimId, AlarmEvent alarm) {
		addAlarmToHashtable(pimId, alarm);
		// Saving precedes the device update. Both are no-ops if nothing was added.
		saveAlarmCollection();
		updateAlarmOnDevice();
	}

	/**
	 * Add alarm to initialize it.
	 * Alarms will fire up at specified notification moment of time.
	 * If similar alarm(identifier and alarm time) already exists
	 * this method returns without any operation.
	 * 
	 * @param pimId Identifier of the alarm
	 * @param alarms AlarmEvents that specify the alarm behavior
	 */
	@Override
	public void addAlarm(int pimId, AlarmEvent[] alarms) {
		// A null array is ignored with no save or device update.
		if (alarms != null) {
			for (int i = 0; i < alarms.length; ++i) {
				addAlarmToHashtable(pimId, alarms[i]);	
			}
			saveAlarmCollection();
			updateAlarmOnDevice();
		}
	}
	
	/**
	 * Remove alarm.
	 * Removes the alarm with specified identifier.
	 * This method removes all alarms represented with same 
	 * identifier.
	 * If the idetifier is not found, the method just returns.
	 * 
	 * @param pimId Identifier of the alarm
	 */
	@Override
	public void removeAlarm(int pimId) {
		removeAlarmFromHashtable(pimId);
		saveAlarmCollection();
		updateAlarmOnDevice();
	}

	/**
	 * Remove alarm.
	 * Removes the alarm with specified identifier.
	 * If the idetifier or the alarm is not found, the method just returns.
	 * @param pimId Identifier of the alarm
	 * @param alarm AlarmEvent that specifies the alarm behavior
	 */
	@Override
	public void removeAlarm(int pimId, AlarmEvent alarm){
		removeAlarmFromHashtable(pimId, alarm);
		saveAlarmCollection();
		updateAlarmOnDevice();
	}

	/**
	 * Remove alarm.
	 * Removes the alarms with specified identifier.
	 * If the idetifier or an alarm is not found, it is skipped.
	 * @param pimId Identifier of the alarm
	 * @param alarms AlarmEvents that specify the alarm behavior
	 */
	@Override
	public void removeAlarm(int pimId, AlarmEvent[] alarms){
		if (alarms != null) {
			for (int i = 0; i < alarms.length; ++i) {
				removeAlarmFromHashtable(pimId, alarms[i]);	
			}
			saveAlarmCollection();
			updateAlarmOnDevice();
		}
	}

	/**
	 * Removes all the alarms.
	 */
	@Override
	public void removeAllAlarms(){
		// An empty table causes no storage write or device call. Otherwise the device update
		// unregisters the alarm, since no alarm remains, and stores the cleared time.
		if (!fAlarms.isEmpty()) {
			fAlarms.clear();
			setAlarmCollectionModifyed();
			saveAlarmCollection();
			updateAlarmOnDevice();
		}
	}

	
	/**
	 * Adds the new AlarmHandler object handler.
	 * 
	 * @param handler - AlarmHandler object to be added.
	 */
	@Override
	public void addAlarmListener(AlarmListener handler){
		// Listeners are kept without duplicates.
		if ( ! fHandlers.contains(handler) ) {
			fHandlers.addElement(handler);
		}
	}

	/**
	 * Removes the valid AlarmHandler from list.
	 * 
	 * @param handler Reference to the one of handlers that were passed
	 *        through addAlarmListener(AlarmListener handler)
	 * 
	 */
	@Override
	public void removeAlarmListener(AlarmListener handler){
		if ( fHandlers.contains(handler) ) {
			fHandlers.removeElement(handler);
		}
	}
	
	/**
	 * Called when the device alarm fires. Notifies all due alarms,
	 * registers the next alarm on the device and saves the session
	 * time stamp.
	 */
	public final void notifyAlarm() {
		// Passes isAppRunning true, and no exit request follows.
		notifyOverdueAlarms(fMaxNotificationTime, true);
		setAlarmOnDevice();
		saveTimeStamp();
	}
	
	/**
	 * Asks all listeners to exit the application.
	 */
	private void notifyExit() {
		for (Enumeration elements = fHandlers.elements(); elements.hasMoreElements();) {
			((AlarmListener)elements.nextElement()).onAlarmExitRequest();
		}
	}

	/**
	 * Defines action performed on Alarm Execution.
	 * Executed for every distinct identifier set on device for one specific moment of time.
	 * 
	 * @param isAppRunning - true if the applicaton is running at the moment of the alarm.
	 * @param id Identifier that was set for Alarm on the platform interface
	 * 
	 */
	protected abstract void onAlarm(boolean isAppRunning, int id);
	
	/**
	 * Define actions that must be performed for alarm register on device.
	 * Method is called in order to register highest priority alarm on the device.
	 * 
	 * @param alarmTime Alarm time to be set
	 */
	protected abstract void registerAlarmOnDevice(Date alarmTime);
	
	/**
	 * Define actions that must be performed for unregister alarms on device.
	 * Method is called in order unregister all alarms on the device.
	 */
	protected abstract void unregisterAlarmOnDevice();
	
	/**
	 * Saves the session time stamp and releases the listeners and
	 * the in-memory alarms.
	 */
	@Override
	public void dispose() {
		// The time stamp is saved before clearing. Clearing touches memory only, and the stored
		// collection is kept.
		saveTimeStamp();
		fHandlers.removeAllElements();
		// The stored collection is not rewritten, so the alarms load again on the next init.
		fAlarms.clear();
	}
}
