package com.torsavio.android.sync.provider.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class SettingsDatabaseHelper extends SQLiteOpenHelper 
{

    public SettingsDatabaseHelper(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        fContext = context;
        fSQLiteDB = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
    	db.execSQL(DATABASE_CREATE_SETTINGS_TABLE);
    	setDefaultSettings(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        Log.w("Content provider database", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS settings");
        onCreate(db);
    }

    @Override
    public synchronized void close() 
    {
        fSQLiteDB.close();
        super.close();
    }
    
    public void setDefaultSettings(SQLiteDatabase db)
    {
    	String versionName = "";
    	
    	try 
    	{
    		 PackageInfo packageInfo = fContext.getPackageManager().getPackageInfo(fContext.getPackageName(), 0);
    	     if (packageInfo != null) 
    	     {
    	         versionName = packageInfo.versionName + "." + packageInfo.versionCode;
    	     } 
    	}   
    	catch(PackageManager.NameNotFoundException exception)
    	{

    	}

    	db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('app.version','" + versionName + "',0,0)");
        db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('api.level','" + API_LEVEL + "',0,0)");
        db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('api.min.level','" + API_MIN_LEVEL + "',0,0)");
        db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('app.state','" + APP_STATE + "',0,0)");
    }

    private SQLiteDatabase fSQLiteDB;
    private Context fContext;
    private static final String DATABASE_NAME = "settings.db";
    private static final int DATABASE_VERSION = 2;
    private static final String API_LEVEL = "4";
    private static final String API_MIN_LEVEL = "2";
    private static final int APP_STATE = 0;
    private static final String DATABASE_CREATE_SETTINGS_TABLE = 
    		"CREATE TABLE settings" +
            "(" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "'name' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," +
                "'value' TEXT NOT NULL," +
                "type INTEGER NOT NULL DEFAULT 0," +
                "dirty INTEGER NOT NULL DEFAULT 1" +
            ");";
}
