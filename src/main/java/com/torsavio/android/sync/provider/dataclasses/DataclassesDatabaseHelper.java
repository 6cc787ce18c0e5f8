/*
 * Creates and versions the SQLite file behind the dataclasses provider, which holds three tables:
 * dataclass names, per-dataclass sync settings and per-dataclass sync statistics. The settings and
 * statistics tables are keyed by dataclass name, with a foreign key to the names table. The
 * constructor opens the database at once, so onCreate or onUpgrade runs during construction. An
 * upgrade wipes the app preferences file and all three tables, then rebuilds the schema.
 */
package com.torsavio.android.sync.provider.dataclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DataclassesDatabaseHelper extends SQLiteOpenHelper {
	public final static String BA_APP_PREFERENCES = "BA_APP_PREFERENCES";
	private static final String TAG = "Content provider database";
	private static final String DATABASE_NAME = "dataclasses.db";
	/**
	 * Raising this value makes onUpgrade run on existing installs, which discards every row and
	 * every stored preference.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * UNIQUE ON CONFLICT REPLACE on name means inserting an existing name deletes the old row and
	 * inserts a new one with a new _id, rather than failing.
	 */
	private static final String DATABASE_CREATE_DATACLASSES =
			"CREATE TABLE dataclasses (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"'name' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE" +
					");";

	/**
	 * dirty defaults to 1, so a newly inserted settings row starts out marked as changed.
	 */
	private static final String DATABASE_CREATE_DATACLASS_SETTINGS =
			"CREATE TABLE dataclass_settings (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"dataclass_name TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," +
					"'sync_schedule_rule' TEXT," +
					"'sync_url' TEXT," +
					"sync_auto INTEGER," +
					"enabled INTEGER," +
					"dirty INTEGER NOT NULL DEFAULT 1," +
					" FOREIGN KEY(dataclass_name) REFERENCES dataclasses(name)" +
					");";

	private static final String DATABASE_CREATE_DATACLASS_STATS =
			"CREATE TABLE dataclass_stats (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"dataclass_name TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," +
					"last_sync_time INTEGER," +
					"last_sync_status INTEGER," +
					"last_success_sync_time INTEGER," +
					"total_items_count INTEGER," +
					"synced_items_count INTEGER," +
					"pending_items_count INTEGER," +
					"last_update_time INTEGER," +
					"FOREIGN KEY(dataclass_name) REFERENCES dataclasses(name)" +
					");";

	/**
	 * Kept only so onUpgrade can reach the shared preferences.
	 */
	private Context context = null;
	public DataclassesDatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context =context;
		// Opening here triggers create or upgrade while the helper is being built, not on first
		// later use.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		Log.d(TAG, "Dataclasses DatabaseHelper onCreate called");
		db.execSQL(DATABASE_CREATE_DATACLASSES);
		db.execSQL(DATABASE_CREATE_DATACLASS_SETTINGS);
		db.execSQL(DATABASE_CREATE_DATACLASS_STATS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");

		Log.w(TAG, "Cleaning the Preference : which will destroy all old data");
		SharedPreferences prefa = context.getSharedPreferences(BA_APP_PREFERENCES, Context.MODE_PRIVATE);
		if(prefa!=null){
			SharedPreferences.Editor editor = prefa.edit();
			editor.clear();
			editor.commit();
			Log.w(TAG, "Shared Preference data is cleared ");
		}
		else{
			Log.w(TAG, "Shared Preference Not found");
		}
		
		// Dropped after preferences are cleared; onCreate then recreates the three empty tables.
		db.execSQL("DROP TABLE IF EXISTS dataclasses");
		db.execSQL("DROP TABLE IF EXISTS dataclass_settings");
		db.execSQL("DROP TABLE IF EXISTS dataclass_stats");
		onCreate(db);
	}
}
