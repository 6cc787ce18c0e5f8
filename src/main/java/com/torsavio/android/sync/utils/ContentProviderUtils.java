/*
 * Static helpers that read and write settings, dataclass and statistics rows through a
 * ContentResolver, plus small projection and ContentValues helpers. createOrUpdateSetting writes
 * settings with dirty set to 1, and updateSettingsContentProvider clears it to 0. For dataclass
 * settings, updateDataclassesContentProvider and resetDataclassDirtyFlag clear dirty. Each setting
 * read opens a cursor and closes it in a finally block. Statistics rows are keyed by dataclass
 * name: a lookup first, then an insert or an update.
 */
package com.torsavio.android.sync.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.commons.lang.LangUtils;

import java.util.ArrayList;
import java.util.List;

public final class ContentProviderUtils {
	private ContentProviderUtils() {
		// to avoid creating an instance of the class hence protecting it
	}

	/**
	 * Returns a new array without every column that equals fieldName, ignoring case, and keeps
	 * null entries. For example, {"_id","Name","value"} with "name" gives {"_id","value"}. A null
	 * or empty fieldName returns the same array instance.
	 */
	public static String[] stripProjectionField(final String[] projection,
			final String fieldName) {
		List<String> al = new ArrayList<String>();
		if (!LangUtils.isEmpty(fieldName)) {
			for (String column : projection) {
				if (column == null || !fieldName.equalsIgnoreCase(column)) {
					al.add(column);
				}
			}
			return al.toArray(new String[al.size()]);
		}
		return projection;
	}

	/**
	 * Removes the key from cv itself and returns that same object, so the caller's instance
	 * changes too.
	 */
	public static ContentValues excludeCertainContentValue(ContentValues cv,
			String name) {
		cv.remove(name);
		return cv;
	}

	/**
	 * A null value writes nothing. The value is stored as its toString text with type 0 and dirty
	 * 1. Only insert is called, so how an existing name is handled is left to the provider.
	 */
	public static void createOrUpdateSetting(ContentResolver contRslv,
			String name, Object value) {
		if (value != null) {
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("value", value.toString());
			cv.put("type", Integer.valueOf(0));
			cv.put("dirty", Integer.valueOf(1));
			contRslv.insert(Settings.SettingsTable.CONTENT_URI, cv);
		}
	}

	/**
	 * Reads only the first matching row. It returns null when the cursor is null or has no rows,
	 * and the cursor is closed on every path.
	 */
	public static Integer getIntSetting(ContentResolver contRslv, String name) {
		Integer ret = null;
		Cursor c = Settings.SettingsTable.readSettingByName(contRslv, name);
		try {
			if (null != c) {
				if (c.moveToFirst()) {
					ret = c.getInt(c.getColumnIndex("value"));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Same as getIntSetting, but reads the value column as text.
	 */
	public static String getStringSetting(ContentResolver contRslv, String name) {
		String ret = null;
		Cursor c = Settings.SettingsTable.readSettingByName(contRslv, name);
		try {
			if (null != c) {
				if (c.moveToFirst()) {
					ret = c.getString(c.getColumnIndex("value"));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Only the length of the settings URI string is skipped, plus one '/' if one follows, and the
	 * characters are not compared. "<uri>/7" leaves "7", which is matched against _id. The bare
	 * URI leaves "", which clears dirty on every row. The argument must be at least as long as the
	 * URI string, or substring throws. Returns the resolver's row count.
	 */
	public static int updateSettingsContentProvider(ContentResolver contRslv, String settingName) {
		int updateCnt = 0;
		int extraBit = 0;

		int settingsLen = Settings.SettingsTable.CONTENT_URI.toString().length();
		if (settingName.length() > settingsLen
				&& settingName.charAt(settingsLen) == '/') {
			extraBit = 1;
		}
		settingName = settingName
				.substring(settingsLen + extraBit);

		boolean updatingAll = ((settingName == null) || (settingName.length() == 0));

		ContentValues cv = new ContentValues();
		cv.put("dirty", Integer.valueOf(0));

		if (updatingAll) {
			Log.v(ContentProviderUtils.class.getName(), "Setting ID from Provider Uri: NULL. Updating all settings....");

			updateCnt = contRslv.update(Settings.SettingsTable.CONTENT_URI, cv, null, null);
			Log.v(ContentProviderUtils.class.getName(), "Number of rows updated: " + updateCnt);
		} else {
			Log.v(ContentProviderUtils.class.getName(), "Setting ID from Provider Uri:" + settingName);

			updateCnt = contRslv.update(Settings.SettingsTable.CONTENT_URI, cv, "_id=?",
					new String[] { settingName });

			Log.v(ContentProviderUtils.class.getName(), "Number of rows updated: " + updateCnt);
		}

		return updateCnt;
	}
	
	/**
	 * Strips the prefix the same way, using the dataclass-settings URI, but matches the rest
	 * against dataclass_name. "<uri>/x" clears dirty only on rows named x, and the bare URI clears
	 * every row.
	 */
	public static int updateDataclassesContentProvider(ContentResolver contRslv, String settingName) {
		int updateCnt = 0;
		int extraBit = 0;

		int settingsLen = Dataclasses.DataclassSettings.CONTENT_URI.toString().length();
		if (settingName.length() > settingsLen
				&& settingName.charAt(settingsLen) == '/') {
			extraBit = 1;
		}
		settingName = settingName
				.substring(settingsLen + extraBit);

		boolean updatingAll = ((settingName == null) || (settingName.length() == 0));

		ContentValues cv = new ContentValues();
		cv.put("dirty", Integer.valueOf(0));

		if (updatingAll) {
			Log.v(ContentProviderUtils.class.getName(), "Setting ID from Provider Uri: NULL. Updating all settings....");

			updateCnt = contRslv.update(Dataclasses.DataclassSettings.CONTENT_URI, cv, null, null);
			Log.v(ContentProviderUtils.class.getName(), "Number of rows updated: " + updateCnt);
		} else {
			Log.v(ContentProviderUtils.class.getName(), "Setting ID from Provider Uri:" + settingName);

			updateCnt = contRslv.update(Dataclasses.DataclassSettings.CONTENT_URI, cv, "dataclass_name=?",
					new String[] { settingName });

			Log.v(ContentProviderUtils.class.getName(), "Number of rows updated: " + updateCnt);
		}

		return updateCnt;
	}
	
	/**
	 * Any numeric argument below zero is left out of cv, so that column keeps its stored value on
	 * update.
	 */
	public static void synchronizeDataclass(ContentResolver contRslv, 
			String dataclass_name, int last_sync_status,
			long last_sync_time, long last_success_sync_time,
			int synced_items_cnt, int total_items_cnt, int pending_items_cnt) {
		
		ContentValues cv = new ContentValues();
		if(last_sync_time >= 0) {
			cv.put("last_sync_time", last_sync_time); 
		}
		if(last_sync_status >= 0) {
			cv.put("last_sync_status", last_sync_status);
		}
		if(synced_items_cnt >= 0) {
			cv.put("synced_items_count", synced_items_cnt);
		}
		if(total_items_cnt >=0) {
			cv.put("total_items_count", total_items_cnt);
		}
		if(pending_items_cnt >=0) {
			cv.put("pending_items_count", pending_items_cnt);
		}
		if(last_success_sync_time >= 0) {
			cv.put("last_success_sync_time", last_success_sync_time);
		}
		
		// Zero means no statistics row was found. The first matching _id decides between insert
		// and update.
		int existing_id = 0;
		Cursor dsCursor = contRslv.query(Dataclasses.DataclassStatistics.CONTENT_URI, 
				new String[]{"_id"}, 
				"dataclass_name=?", 
				new String[]{dataclass_name},null);
		
		try {
		    if (dsCursor.moveToNext()) {
		    	existing_id = dsCursor.getInt(0);
		    }
		} finally {
			dsCursor.close();
		}
		
		if(existing_id == 0) {
			// Only a new row needs the name column, because the update matches on it instead.
			cv.put("dataclass_name", dataclass_name);
			contRslv.insert(Dataclasses.DataclassStatistics.CONTENT_URI, cv);
		} else {
			contRslv.update(Dataclasses.DataclassStatistics.CONTENT_URI, cv, 
					"dataclass_name=?", 
					new String[]{dataclass_name});
		}
	}
	
	/**
	 * Returns the _id of the dataclass named dataClassName. When none exists, it inserts a row
	 * holding just the name and reads it back to get the new id.
	 */
	public static long getOrCreateDataclass(ContentResolver contRslv, String dataClassName) {
		long result = 0;
		
		Dataclasses.Dataclass dc = Dataclasses.Dataclass.getDataclassByName(contRslv, dataClassName);
		if(dc !=null) {
			result = dc.getId();
		} else {
			ContentValues cv = new ContentValues();
			cv.put("name", dataClassName);
			contRslv.insert(Dataclasses.Dataclass.CONTENT_URI, cv);
			
			result = Dataclasses.Dataclass.getDataclassByName(contRslv, dataClassName).getId();
		}
		
		return result;
	}
	
	public static void createOrUpdateDataclassSettings(ContentResolver contRslv,
			String dataClassName, boolean enabled, boolean auto_sync, String sync_schedule_rule, String sync_url) {
		ContentValues cv = new ContentValues();
		cv.put("dataclass_name", dataClassName);
		// Booleans are stored as the strings "1" and "0", and dirty starts at 0. Only insert is
		// called.
		cv.put("enabled", enabled ? "1":"0");
		cv.put("sync_auto", auto_sync ? "1":"0");
		cv.put("sync_schedule_rule", sync_schedule_rule);
		cv.put("sync_url", sync_url);
		cv.put("dirty", 0);
		
		contRslv.insert(Dataclasses.DataclassSettings.CONTENT_URI, cv);
	}
	
	/**
	 * Sets dirty to 0 on every dataclass-settings row with this name. If no row matches, nothing
	 * changes.
	 */
	public static void resetDataclassDirtyFlag(ContentResolver contRslv, String dataClassName) {
		ContentValues cv = new ContentValues();
		cv.put("dirty", 0);
		
		contRslv.update(Dataclasses.DataclassSettings.CONTENT_URI, cv,
				 "dataclass_name=?",
				 new String[] { dataClassName });
	}
}
