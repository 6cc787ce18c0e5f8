package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

public class RestoreSyncStoreHandler extends AbstractHandler {
	/**
	 * This class receives the sync schedule rule and stores it
	 * in the settings of the contacts dataclass.
	 * 
	 */


	public RestoreSyncStoreHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref)
	throws Exception {

		if ("sp/action/storeSyncSchedule".equals(event.getTopic())) {
			// A non-String property fails this cast with ClassCastException.
			String syncScheduleRule = (String) event
			.getPropertyByName("syncScheduleRule");

			Context androidContext = (Context) fContext.getService(Context.class.getName());
			ContentResolver cr = androidContext.getContentResolver();

			/*
			 * Once we get Sync Schedule Rule from the SM, we are going to set the
			 * sync schedule rule for dataclasses and callSetSync <- It'll set
			 * dataclass.isSyncEnabled() for the data class to true
			 */
			if(syncScheduleRule != null){
				// A null or empty rule leaves the stored settings untouched. Only the contacts
				// dataclass receives the rule.
				if(!syncScheduleRule.equals("")) {
					ContentProviderUtils.createOrUpdateDataclassSettings(cr, "contacts", true, true, syncScheduleRule, null);
				}

			}

		}

	}

}
