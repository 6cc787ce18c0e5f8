package com.torsavio.android.sync.provider.settings;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.security.Permissions;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.commons.lang.LangUtils;

public class SettingsProvider extends ContentProvider
{

    private SettingsDatabaseHelper fDbHelper;
    private SQLiteDatabase fSettingsDB;
    public static final String PROVIDER_NAME = "com.torsavio.android.sync.provider.settings";
    private static final int SETTINGS = 1;
    private static final int SETTINGS_ID = 2;
    private static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static 
    {
        URIMATCHER.addURI(PROVIDER_NAME, "settings", SETTINGS);
        URIMATCHER.addURI(PROVIDER_NAME, "settings/#", SETTINGS_ID);
    }

    public SettingsProvider()
    {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
    	Permissions.checkPermission(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS");
    	
        int count;
        
        switch(URIMATCHER.match(uri)) 
        {
	        case SETTINGS:
	            count = fSettingsDB.delete("settings", selection, selectionArgs);
	            break;
	            
	        case SETTINGS_ID:
	            String id = uri.getPathSegments().get(1);
	            selection = (new StringBuilder()).append("_id=").append(id).append(LangUtils.isEmpty(selection) ? "" : (new StringBuilder()).append(" AND(").append(selection).append(")").toString()).toString();
	            count = fSettingsDB.delete("settings", selection, selectionArgs);
	            break;
	            
	        default:
	            throw new IllegalArgumentException((new StringBuilder()).append("Unknown URI ").append(uri).toString());
        }
        
		// Restore the default settings when deleting the whole settings table
        if(SETTINGS == URIMATCHER.match(uri) && LangUtils.isEmpty(selection))
        {
            fDbHelper.setDefaultSettings(fSettingsDB);
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
    	String contentURI;
    	switch(URIMATCHER.match(uri)) 
    	{
    	case SETTINGS:
    		contentURI = "vnd.torsavio.cursor.dir/settings";
    		break;
    	case SETTINGS_ID:
    		contentURI = "vnd.torsavio.cursor.item/settings";
    		break;
    	default:
    		throw new IllegalArgumentException("Unsupported URI: " + uri);
    	}
    	
        return contentURI;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
    	Permissions.checkPermission(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS");
    	
    	long rowID = fSettingsDB.insert("settings", "", values);
        return getContentUri(rowID);
    }

    private Uri getContentUri(long rowID) 
    {
        Uri contentURI = null;
        if (rowID > 0)
        {
        contentURI = ContentUris.withAppendedId(Settings.SettingsTable.CONTENT_URI, rowID);
        getContext().getContentResolver().notifyChange(contentURI, null);
        }
        return contentURI;
    }

    @Override
    public boolean onCreate()
    {
        Context context = getContext();
        fDbHelper = new SettingsDatabaseHelper(context);
        fSettingsDB = fDbHelper.getWritableDatabase();
        return fSettingsDB != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        projection = (projection != null) ? projection : Settings.SettingsTable.PROJECTION;
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        
        switch(URIMATCHER.match(uri)) 
        {
        case SETTINGS:
        	sqlBuilder.setTables("settings");
            break;
        
        case SETTINGS_ID:
        	sqlBuilder.setTables("settings");
        	sqlBuilder.appendWhere((new StringBuilder()).append("_id=").append(uri.getPathSegments().get(1)).toString());
        	break;
        
        default:
        	throw new IllegalArgumentException((new StringBuilder()).append("Unknown URI ").append(uri).toString());
        }
        
        sortOrder = (sortOrder == null || sortOrder.equals("")) ? "name" : sortOrder;
        Cursor c = sqlBuilder.query(fSettingsDB, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        if (uri == null || values == null)
            return 0;
        
        ContentValues cv = values;
        int count;
        
        // Check signature of the caller
    	boolean ok = Permissions.checkSignedAndSelfCall(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS");

    	if (!ok)
    	{
    		cv = ContentProviderUtils.excludeCertainContentValue(values, "name");
    		cv.put("dirty", "1");
    	}
    	// If local client isn't setting the value then mark it as dirty
    	else if(!cv.containsKey("dirty"))
    	{
    		cv.put("dirty", "1");
    	}
    	
    	// Execute
        if (cv.size() == 0)
        {
            return 0;
        }
        
        switch(URIMATCHER.match(uri)) 
        {
        case SETTINGS:
            count = fSettingsDB.update("settings", cv, selection, selectionArgs);
            break;
        
        case SETTINGS_ID:
        	String id = uri.getPathSegments().get(1);
        	selection = (new StringBuilder()).append("_id=").append(id).append(LangUtils.isEmpty(selection) ? "" : (new StringBuilder()).append(" AND(").append(selection).append(")").toString()).toString();
        	count = fSettingsDB.update("settings", cv, selection, selectionArgs);
        	break;
        	
        default:
        	throw new IllegalArgumentException((new StringBuilder()).append("Unknown URI ").append(uri).toString());
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
