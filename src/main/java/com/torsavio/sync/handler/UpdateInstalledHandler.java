package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class UpdateInstalledHandler extends AbstractAMHandler {

    public UpdateInstalledHandler() {
        super("sp/action/updateOperation/complete");
    }
    
    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {
        String currentAppVersion = fContext.getProperty("device_software_version");

        // Runs only when the software version differs from the one recorded at provisioning, so
        // repeat events with the same version do nothing; an app never provisioned has no device
        // at AM to update (its sync fails with error 1 in SyncHandler).
        if(isStateProvisioned() && !currentAppVersion.equals(fPreferences.getString(ProvisionHandler.PROVISIONED_SW_VERSION, null))) {
            fLogService.i("UpdateInstalledHandler: service update determinated");
            Hashtable props = new Hashtable();
            String pin = (String) event.getPropertyByName("PIN");
            if(pin != null) {
                props.put("PIN", pin);
            } else {
                // Without a PIN on the event, the stored auth user name and hash are sent instead.
                props.put("userName", fPreferences.getString("authUsername", ""));
				props.put("PIN", fPreferences.getString("authPasswd", ""));
            }

            runAMOperationForResult(event, 8, props);
            
            // The new version is recorded only on success, so a failed update is attempted again
            // on the next event.
            if(event.getResult().getOperationResult() == 0){
                fPreferences.putInt("smSyncMode", 201);
                fPreferences.putBoolean("smForceSendDevinfo", true);
                fPreferences.putString(ProvisionHandler.PROVISIONED_SW_VERSION, currentAppVersion);
                fLogService.i("UpdateInstalledHandler: update device complete, pending full sync");
            }
        }
        
    }

}
