/*
 * On the updateItemsCountDataclassStatistics topic, copies per-dataclass total and pending item
 * counts from the event's properties into the dataclass statistics. The event carries pairs named
 * pendingItems_<dataclass> and totalItems_<dataclass>. Each pendingItems_ key drives one
 * synchronizeDataclass call, with -1 passed for the status, time and synced-item fields.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

import java.util.Enumeration;

public class PostDataclassStaticsticsHandler extends AbstractHandler {
	/**
	 * This class updates the database of dataclass statistics with total and pending item counts.
	 */
	
    public PostDataclassStaticsticsHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        if ("sp/action/updateItemsCountDataclassStatistics".equals(event.getTopic())) {
        	Context androidContext = (Context)fContext.getService(Context.class.getName());
        	ContentResolver cr = androidContext.getContentResolver();
    		Enumeration<?> enumResp = event.getProperties().keys();
    		
    		boolean isUpdated = false;
    		while (enumResp.hasMoreElements()) {
    			String key = enumResp.nextElement().toString();
    			if (key.startsWith("pendingItems_")) {
    				String dataClassName = key.substring("pendingItems_".length());
    				int pendingItems = (Integer)event.getPropertyByName("pendingItems_" + dataClassName); 
    				// Example: the key pendingItems_contacts yields the dataclass name contacts,
    				// and this line reads totalItems_contacts for the total.
    				int totalItems = (Integer)event.getPropertyByName("totalItems_" + dataClassName);
    				ContentProviderUtils.synchronizeDataclass(cr, dataClassName, -1, -1L, -1L, -1, totalItems, pendingItems);
    				isUpdated = true;
    			}
    		}
    		
    		// When the event held no pendingItems_ key, a change notification is still sent for
    		// the statistics URI so that its observers refresh.
    		if(!isUpdated)
    			cr.notifyChange(Dataclasses.DataclassStatistics.CONTENT_URI, null);
    			
        }
        
    }
 }
