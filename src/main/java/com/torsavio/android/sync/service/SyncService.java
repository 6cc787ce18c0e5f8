package com.torsavio.android.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torsavio.android.sync.service.impl.SyncManagerImpl;

import java.util.Hashtable;
import java.util.Set;

public class SyncService extends Service {

	public static final String DATACLASS_CONTACTS = "contacts";
	
	public static final String [] SUPPORTED_DATACLASSES = {
	  DATACLASS_CONTACTS
	};

	public static final String INTENT_ACTION = "action";
	
	private SyncManagerImpl fBinder;

	@Override
	public void onCreate() {
		Log.v("BUA", "onCreate() invoked");
		try {
			fBinder = new SyncManagerImpl(this);
		} catch (Exception ex) {
			Log.e("BUA", "Error when constructing the SyncService", ex);
		}
	}

	/**
	 * Handles the push notifications.
	 * 
	 */
	@Override public void onStart(Intent intent, int startId) {
		try {
			Log.v("BUA", "onStart() invoked");
			handleNotification(intent);
		} catch (Exception ex) {
			Log.e("BUA", "Exception in SyncService.onStart()", ex);
		}
	}
	
	/**
	 * Method to handle push notification events coming to SyncService.
	 * 
	 * A push notification is an intent with an action string and auxiliary parameters.
	 * All non-null extras other than the action are passed on as event parameters.
	 * 
	 * @param intent
	 */
	@SuppressWarnings("unchecked")
	private void handleNotification(Intent intent) {
		String topic = (intent != null ? intent.getStringExtra(INTENT_ACTION) : null);
		if (topic != null) {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			Bundle bundle = intent.getExtras();
			Set<String> inKeys = bundle.keySet();
			for (String in: inKeys) {
				if (!in.equals(INTENT_ACTION) && bundle.get(in) != null) {
					params.put(in, bundle.get(in));
				}
			}
			fBinder.processEvent(topic, null, params);
		}
	}
	
	@Override
	public IBinder onBind(Intent in) {
		Log.v("BUA", "onBind() invoked: " + in.getAction());
		return fBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (fBinder != null) {
				fBinder.stopManager();
			}
		}catch(Exception e) {
			Log.e("BUA"," error onDestroy()",e);
		}
	}
	
}
