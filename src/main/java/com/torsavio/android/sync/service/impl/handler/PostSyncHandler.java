package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsavio.android.sync.glue.transport.AndroidHttpTransport;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * One handler serves both sync stages; the PID of the service reference decides which branch runs.
 */
public class PostSyncHandler extends AbstractHandler {
	/**
	 * This class updates the database with new sync data -- last sync time, 
	 * last successful sync time, sync status and synced items
	 * 
	 */
	
	public static final String STAGE_PRE_SYNC = PostSyncHandler.class.getName()
			+ "/pre_sync";
	public static final String STAGE_POST_SYNC = PostSyncHandler.class.getName()
			+ "/post_sync";

	/**
	 * These statics are set only in the pre-sync stage. isWifiEnabled reads fAndroidContext, so it
	 * needs that stage to have run at least once.
	 */
	private static Context fAndroidContext;
	private static ConnectivityManager fConnMgr;

	private static final  String SYSTEM_INFO_FILE_NAME = "system.properties";
	private static final  String WIFI_ENABLED = "wifi_enabled";
	private static Properties   fSystemInfoProperties;




	public PostSyncHandler() {
		super("sp/action/sync/complete");
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref)
	throws Exception {
		if ("sp/action/sync".equals(event.getTopic())) {
			Context androidContext = (Context)fContext.getService(Context.class.getName());
			ContentResolver cr = androidContext.getContentResolver();

			/*Rule: 
			 *    After sync, copy the per-dataclass sync status, times and synced items
			 *    from the preferences into the content provider.
			 * 
			 */
			if (STAGE_POST_SYNC.equals(ref.getServicePid())) {
				// The in-progress marker is cleared before the results are copied.
				fPreferences.remove("syncTypeInProgress");

				Enumeration<?> enumResp = fPreferences.keys();

				while (enumResp.hasMoreElements()) {
					String key = enumResp.nextElement().toString();
					if (key.startsWith("lastSyncStatus_")) {
						String dataClassName = key.substring("lastSyncStatus_".length());
						// A bare lastSyncStatus_ key with no dataclass name is skipped.
						if (dataClassName.length() > 0) {
							// Missing preferences fall back to status 3, last sync time 0, and -1
							// for the success time and synced items. Item counts are passed as -1.
							int syncStatus = fPreferences
							.getInt(key, 3);
							long lastSyncTime = fPreferences
							.getLong("lastSyncTime_" + dataClassName, 0L);
							long lastSuccessSyncTime = fPreferences.getLong("lastSuccessfulSyncTime_" + dataClassName, -1L);

							int syncedItems = fPreferences
							.getInt("syncedItems_" + dataClassName, -1);

							ContentProviderUtils.synchronizeDataclass(cr,
									dataClassName, syncStatus, lastSyncTime, lastSuccessSyncTime, 
									syncedItems, -1, -1);
						}
					}
				}

			} else if (STAGE_PRE_SYNC.equals(ref.getServicePid())) {
				/* Rule: 
				 * 			Prior to sync update the status and attempted sync time of each supported dataclass.
				 * 
				 */
				// Reset the transport retry count
		    	AndroidHttpTransport.resetRetryCnt();
				fAndroidContext = (Context)fContext.getService(Context.class.getName());
                fConnMgr = (ConnectivityManager) fAndroidContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // ni is null on devices without WiFi, hence the null check below.
                NetworkInfo ni = fConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                //	Reset network retry count if there's WiFi available. 
                if( isWifiEnabled() && (ni != null) && ni.isConnectedOrConnecting() )		
                   	fPreferences.putInt("network_retries_count_int", 3);


				// With no stored value, 0 is passed to getDataclasses.
				int supportedDataClasses = fPreferences.getInt("smSupportedDataClasses", 0);
				String[] dataclassesToSync = Utils.getDataclasses(supportedDataClasses);
				for (int i = 0; i < dataclassesToSync.length; i++) {
					// Each dataclass gets status 3 and the current time as its attempted sync
					// time; 3 is also the post-sync default when no status was stored.
					ContentProviderUtils.synchronizeDataclass(cr, dataclassesToSync[i],
							3, System.currentTimeMillis() , -1L, -1, -1, -1);
				}

			}
		}           
	}

	/**
	 * Reads the system properties asset and checks whether WiFi use is enabled.
	 *
	 * @return  true unless the wifi_enabled property is set to false
	 */
	public static boolean isWifiEnabled() throws IOException {

		 // The asset is read again on every call. A missing asset makes open throw IOException,
		 // and the stream is closed even if load fails.
		 AssetManager assetManager = fAndroidContext.getResources().getAssets();
	        InputStream istr = null;

	        try {
	            istr = assetManager.open(SYSTEM_INFO_FILE_NAME);
	            fSystemInfoProperties = new Properties();
	            fSystemInfoProperties.load(istr);
	        } finally {
	            if (istr != null) {
	                istr.close();
	            }
	        }

	    	// Only "false", in any letter case, disables WiFi. "FALSE" disables it, while "no" or
	    	// an absent property leaves it enabled.
	    	return fSystemInfoProperties.getProperty(WIFI_ENABLED) != null?
	    			!fSystemInfoProperties.getProperty(WIFI_ENABLED).equalsIgnoreCase("false") : true;
	}

}
