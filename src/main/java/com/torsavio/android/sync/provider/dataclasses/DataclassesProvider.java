/*
 * Exposes the three tables of the dataclasses database through content URIs. A table path
 * addresses all its rows, and a trailing segment narrows to one row, ANDed with any caller
 * selection: a name for dataclasses, a numeric _id for settings and stats. onCreate opens one
 * writable database that every later call shares. Delete and insert run a permission check first.
 * Update strips dataclass_name for callers that fail a signed self-call check and stamps
 * bookkeeping columns. Writes notify observers of the URI, query cursors watch it, and a stats
 * query can ask the sync manager service to refresh counts.
 */
package com.torsavio.android.sync.provider.dataclasses;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.security.Permissions;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.commons.lang.LangUtils;

public class DataclassesProvider extends ContentProvider{

	public static final String PROVIDER_NAME = "com.torsavio.android.sync.provider.dataclasses";
	
	/*
	 * URI match codes for the dataclasses provider
	 */
	private static final int DATACLASSES = 1;
	private static final int DATACLASSES_NAME = 2;
	private static final int DATACLASS_SETTINGS = 3;
	private static final int DATACLASS_SETTINGS_ID = 4;
	private static final int DATACLASS_STATS = 5;
	private static final int DATACLASS_STATS_ID = 6;

	/**
	 * Assigned once in onCreate; every other method uses it without a null check.
	 */
	private SQLiteDatabase fDataclassesDB;
	private static final UriMatcher URIMATCHER;
	static{
		URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URIMATCHER.addURI(PROVIDER_NAME, "dataclasses", DATACLASSES);
		// The * pattern matches any single segment, so a dataclass row is addressed by its name.
		// The # pattern below matches digits only, so ids put into where clauses are numeric.
		URIMATCHER.addURI(PROVIDER_NAME, "dataclasses/*", DATACLASSES_NAME);
		URIMATCHER.addURI(PROVIDER_NAME, "settings", DATACLASS_SETTINGS);
		URIMATCHER.addURI(PROVIDER_NAME, "settings/#", DATACLASS_SETTINGS_ID);
		URIMATCHER.addURI(PROVIDER_NAME, "stats", DATACLASS_STATS);
		URIMATCHER.addURI(PROVIDER_NAME, "stats/#", DATACLASS_STATS_ID);
	}

	@Override
	public int delete(Uri uri, String s, String[] args) {
		// Runs before URI matching, so even an unknown URI is checked before the
		// IllegalArgumentException.
		Permissions.checkPermission(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS");
		
		int count = 0;
		switch (URIMATCHER.match(uri)){
		case DATACLASSES:
			// delete all the records of the table
			count = fDataclassesDB.delete("dataclasses", s, args);
			break;
		case DATACLASSES_NAME:
			// delete the selected record(s)
			String dataclassName = uri.getPathSegments().get(1);
			count =  fDataclassesDB.delete("dataclasses",  
					"name" +  "=" + DatabaseUtils.sqlEscapeString(dataclassName) +
					(!LangUtils.isEmpty(s) ? " AND(" + s + ')' : ""), args);
			break;
		case DATACLASS_SETTINGS:
			// delete all the records of the table
			count = fDataclassesDB.delete("dataclass_settings", s, args);
			break;		
		case DATACLASS_SETTINGS_ID:
			// delete the selected record(s)
			String settingsId = uri.getPathSegments().get(1);
			// The id is concatenated unquoted, which relies on the # match, e.g. settings/7 with
			// "enabled=1" gives _id=7 AND(enabled=1).
			count =  fDataclassesDB.delete("dataclass_settings",  
					"_id" +  "=" + settingsId +
					(!LangUtils.isEmpty(s) ? " AND(" + s + ')' : ""), args);
			break;
		case DATACLASS_STATS:
			// delete all the records of the table
			count = fDataclassesDB.delete("dataclass_stats", s, args);
			break;		
		case DATACLASS_STATS_ID:
			// delete the selected record(s)
			String statsId = uri.getPathSegments().get(1);
			count =  fDataclassesDB.delete("dataclass_stats",  
					"_id" +  "=" + statsId +
					(!LangUtils.isEmpty(s) ? " AND(" + s + ')' : ""), args);
			break;			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri){
		// Table URIs map to a dir type and single-row URIs to an item type.
		switch (URIMATCHER.match(uri)) {
		case DATACLASSES:
			return "vnd.torsavio.cursor.dir/dataclasses";
		case DATACLASSES_NAME:
			return "vnd.torsavio.cursor.item/dataclasses";
		case DATACLASS_SETTINGS:
			return "vnd.torsavio.cursor.dir/dataclass_settings";
		case DATACLASS_SETTINGS_ID:
			return "vnd.torsavio.cursor.item/dataclass_settings";
		case DATACLASS_STATS:
			return "vnd.torsavio.cursor.dir/dataclass_stats";
		case DATACLASS_STATS_ID:
			return "vnd.torsavio.cursor.item/dataclass_stats";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues  contentvalues){
		Permissions.checkPermission(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS");

		long rowID = 0;
		// Only table URIs are accepted here; a row URI such as dataclasses/name falls to the
		// default case and throws.
		switch (URIMATCHER.match(uri)) {
		case DATACLASSES:
			rowID =  fDataclassesDB.insert("dataclasses", "", contentvalues);
			// SQLiteDatabase.insert returns -1 on failure, so this check sends a failed insert out
			// through the null return with no notification.
			if (rowID > 0){
				// The returned URI is built from the Dataclasses contract constant plus the new
				// row id, not from the request URI.
				Uri  insert_uri = ContentUris.withAppendedId(Dataclasses.Dataclass.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(insert_uri, null);
				return insert_uri;
			}
			break;
		case DATACLASS_SETTINGS:
			rowID =  fDataclassesDB.insert("dataclass_settings", "", contentvalues);
			if (rowID > 0){
				Uri  insert_uri = ContentUris.withAppendedId(Dataclasses.DataclassSettings.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(insert_uri, null);
				return insert_uri;
			}
			break;
		case DATACLASS_STATS:
			rowID =  fDataclassesDB.insert("dataclass_stats", "", contentvalues);
			if (rowID > 0){
				Uri  insert_uri = ContentUris.withAppendedId(Dataclasses.DataclassStatistics.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(insert_uri, null);
				return insert_uri;
			}		
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return null;
	}

	@Override
	public boolean onCreate(){
		Context context = getContext();
		DataclassesDatabaseHelper dbHelper = new DataclassesDatabaseHelper(context);
		// The helper's constructor already opened the database; a null result makes onCreate
		// report failure.
		fDataclassesDB = dbHelper.getWritableDatabase();
		return fDataclassesDB != null;
	}
	
	@Override
	public Cursor query(Uri uri, String[] ps, String s, String[] args,
			String sOrder) {
		// Unlike delete and insert, queries make no permission check.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (URIMATCHER.match(uri)) {
		case DATACLASSES:
			qb.setTables("dataclasses");
			if(ps == null)
				ps = Dataclasses.Dataclass.PROJECTION;
			break;
		case DATACLASSES_NAME:
			qb.setTables("dataclasses");
			// appendWhereEscapeString quotes the name. SQLiteQueryBuilder then ANDs this clause
			// with the caller's selection s.
			qb.appendWhere("name" + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			if(ps == null)
				ps = Dataclasses.Dataclass.PROJECTION;
			break;
		case DATACLASS_SETTINGS:
			qb.setTables("dataclass_settings");
			if(ps == null)
				ps =  Dataclasses.DataclassSettings.PROJECTION;
			break;
		case DATACLASS_SETTINGS_ID:
			qb.setTables("dataclass_settings");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			if(ps == null)
				ps =  Dataclasses.DataclassSettings.PROJECTION;
			break;
		case DATACLASS_STATS:
			qb.setTables("dataclass_stats");
			if(ps == null)
				ps =  Dataclasses.DataclassStatistics.PROJECTION;
			
			// parseBoolean is true only for "true" in any case. A missing parameter yields null
			// and therefore false.
			boolean refresh_data = Boolean.parseBoolean(uri.getQueryParameter("refresh_data"));
			if (refresh_data) {
				// if we need to refresh the data - ask the sync manager service to refresh it
	            Intent intentToSend = new Intent(ISyncManager.class.getName());
	            intentToSend.putExtra("action", "sp/action/updateItemsCountDataclassStatistics");
	            intentToSend.setPackage(getContext().getPackageName());
	            getContext().startService(intentToSend);					
			}
			break;
		case DATACLASS_STATS_ID:
			qb.setTables("dataclass_stats");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			if(ps == null)
				ps =  Dataclasses.DataclassStatistics.PROJECTION;			
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// if no sort order is specified use the default
		String  orderBy;
		// A null or empty sort order falls back to _id.
		if (sOrder == null || sOrder.equals("")){
			orderBy = "_id";
		} else{
			orderBy = sOrder;
		}

		Cursor c = qb.query(
				fDataclassesDB, ps, s, args, null, null, orderBy);

		// The cursor watches the exact query URI, so notifyChange calls on it or its descendants
		// mark the cursor as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String s, String[] args){
		int count = 0;
		// When the signed self-call check below passes, cvs is the caller's own object, so the
		// later dirty and last_update_time puts also change the caller's ContentValues.
		ContentValues cvs = contentvalues;
		// Callers failing the check cannot change dataclass_name through any update URI.
		if (!Permissions.checkSignedAndSelfCall(getContext(),"com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS"))
			cvs =  ContentProviderUtils.excludeCertainContentValue(contentvalues, "dataclass_name");
		
		switch (URIMATCHER.match(uri)) {
		case DATACLASSES:
			count = fDataclassesDB.update("dataclasses", cvs, s, args);
			break;
		case DATACLASSES_NAME:
			String dataclassName = uri.getPathSegments().get(1);
			count = fDataclassesDB.update("dataclasses", cvs, "name" + "=" + DatabaseUtils.sqlEscapeString(dataclassName) +
					(!LangUtils.isEmpty(s) ? " AND(" + s + ')' : ""), args);
			break;
		case DATACLASS_SETTINGS:
			// Other callers always get dirty=1. A signed self caller may set dirty itself, e.g. 0
			// after a sync, and gets 1 only when it omits the column.
			if (!Permissions.checkSignedAndSelfCall(getContext(),"com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS")) 
				cvs.put("dirty", 1);
			else if(!cvs.containsKey("dirty"))
				cvs.put("dirty", 1);
			count = fDataclassesDB.update("dataclass_settings", cvs, s, args);
			break;
		case DATACLASS_SETTINGS_ID:
		{
			String dataclassSettingsId = uri.getPathSegments().get(1);
			if (!Permissions.checkSignedAndSelfCall(getContext(),"com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS"))
				cvs.put("dirty", 1);
			else if(!cvs.containsKey("dirty"))
				cvs.put("dirty", 1);
			count = fDataclassesDB.update("dataclass_settings", cvs, "_id" + "=" + dataclassSettingsId +
					(!LangUtils.isEmpty(s) ? " AND(" + s + ')' : ""), args);
			break;
		}
		case DATACLASS_STATS:
			// Each stats update stamps last_update_time with the current milliseconds, overwriting
			// any value the caller supplied.
			cvs = updateLastUpdateTime(cvs);
			count = fDataclassesDB.update("dataclass_stats", cvs, s, args);
			break;
		case DATACLASS_STATS_ID:
		{
			cvs = updateLastUpdateTime(cvs);
			String dataclassStatsId = uri.getPathSegments().get(1);
			count = fDataclassesDB.update("dataclass_stats", cvs, "_id" + "=" + dataclassStatsId +
					(!LangUtils.isEmpty(s) ? " AND(" + s + ')' : ""), args);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);		
		} 

		// Notifies on the request URI even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;	}
	
	/**
	 * Mutates the given object and returns that same instance.
	 */
	private ContentValues updateLastUpdateTime(ContentValues cv){
 		cv.put("last_update_time", System.currentTimeMillis());
 		return cv;		
	}
}
