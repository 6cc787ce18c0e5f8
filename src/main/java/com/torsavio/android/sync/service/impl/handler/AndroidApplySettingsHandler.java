package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.util.Hashtable;

/**
 * Retrieves dataclass settings from the content provider into 
 * the event properties as part of the apply settings operation, and 
 * afterwards ensures the contacts dataclass exists and resets its
 * dirty flag.
 */
public class AndroidApplySettingsHandler extends AbstractHandler {

	/**
	 * Behaviour is chosen by the service pid of the reference, so this class acts differently
	 * depending on which of these pids it is registered under.
	 */
	public static final String STAGE_PRE_APPLY = AndroidApplySettingsHandler.class.getName() + "/pre_apply";
	public static final String STAGE_POST_APPLY = AndroidApplySettingsHandler.class.getName() + "/post_apply";
	
	public AndroidApplySettingsHandler() {
		super("sp/action/dataclassSettings/complete");
	}

	/* (non-Javadoc)
	 * @see com.torsavio.sync.handler.AbstractHandler#handleEventInternal(com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
	 */
	@Override
	public void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		// Pre-apply copies the contacts syncScheduleRule into the event properties. Missing
		// settings or a missing rule abort with error 11.
		if (STAGE_PRE_APPLY.equals(ref.getServicePid())) {
			if ("sp/action/applyDataclassSettings".equals(event.getTopic())) {
				// query the contacts dataclass settings
				Dataclasses.DataclassSettings dataclassSettings = 
					Dataclasses.DataclassSettings.getByDataclassName(
							getAndroidContext().getContentResolver(), 
							"contacts");
				if (dataclassSettings == null || dataclassSettings.getSyncScheduleRule() == null) {
					throw new SyncplatformServiceException(11, "dataclass contacts settings missing ");
				}
				// An empty table is created so the put below never runs against null properties.
				if (event.getProperties() == null) {
					event.setProperties(new Hashtable<>());
				}
				event.getProperties().put("syncScheduleRule", dataclassSettings.getSyncScheduleRule());				
			}
		} else if (STAGE_POST_APPLY.equals(ref.getServicePid())) {
			// ensure at least one contacts dataclass exists and reset dataclass dirty flag
			if ("sp/action/applyDataclassSettings".equals(event.getTopic())) {
				// The contacts dataclass is fetched or created before its dirty flag is reset.
				ContentResolver cr = getAndroidContext().getContentResolver();
				ContentProviderUtils.getOrCreateDataclass(cr, "contacts");
				ContentProviderUtils.resetDataclassDirtyFlag(cr, "contacts");
			}
		}
	}
	
	/**
	 * The context is looked up on every call rather than cached.
	 */
	private Context getAndroidContext() {
		return (Context)fContext.getService(Context.class.getName());
	}
}
