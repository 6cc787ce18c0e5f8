package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.sync.action.Actions;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;

/**
 * Handles the provisioning and account check events against AM. Both entry points first reject an
 * already provisioned service, so neither event is valid once provisioning has completed.
 */
public class ProvisionHandler extends AbstractAMHandler {
    public static final String PROVISIONED_SW_VERSION = "ProvisionHandler/version";

    /**
     * startProvision sets this field and a checkAccount event on its own clears it. updateDevice,
     * createNewAccount and the auth hash all read the PIN from it, so a checkAccount event on its
     * own writes no auth values.
     */
    private String fPin;

    public ProvisionHandler() {
        super("sp/action/provHandler/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {
        if ("sp/action/prov".equals(event.getTopic())) {
            startProvision(event);
        } else if ("sp/action/checkAccount".equals(event.getTopic())) {
            fPin = null;
            checkUserAccount(event);
        }
    }

    /**
     * Starts checking device account on AM platform side.
     * 
     * @param event -
     *            checkAccount event
     */
    private void checkUserAccount(Event event) throws SyncplatformServiceException {
        checkInitialState();
        if (runVerificationForResult(event)) {
            Hashtable amResult = runAMOperationForResult(event, 18);
            // The AM result is read only on success. Otherwise the failed result already on the
            // event is what the caller sees.
            if (event.getResult().getOperationResult() == 0) {
                checkAmResultNotNull(amResult);
                updateSessionWithAMResult(amResult);
                // TRUE means AM returned a user name, so an account exists. startProvision reads
                // this flag to choose between updating the device and creating an account.
                event.getResult().getProperties().put("checkAccountResult",
                        amResult.containsKey("userName") ? Boolean.TRUE : Boolean.FALSE);
            }
        }
    }

    private void startProvision(Event event) throws Exception {
        checkInitialState();
        // The PIN must be present and well formed before any AM call. A missing PIN gives error 3
        // and a badly formed one gives error 12.
        if ((fPin = (String) event.getPropertyByName("PIN")) == null) {
            throw new SyncplatformServiceException(3, "The PIN is missing");
        }
        if (!Utils.isPinFormatValid(fPin)) {
            throw new SyncplatformServiceException(12,
                    "Incorrect pin format, it must be 4 - 8 digits long");
        }

        if (runVerificationForResult(event)) {
            // When REUSE_ACCOUNT is TRUE, the account check is skipped and registration runs
            // directly, which then uses task 7.
            if (isAccountForceCreate(event)) {
                // account creation is requested. Creates a new account without checking.
                createNewAccount(event);
            } else {
                // start communication with AM. check existing account
                checkUserAccount(event);
                // The result is checked again because checkUserAccount may leave a failed
                // verification or AM result on the event, and then neither branch runs.
                if (event.getResult().getOperationResult() == 0) {
                    if (Boolean.TRUE.equals(event.getResult().getPropertyByName("checkAccountResult"))) {
                        updateDevice(event);
                    } else {
                        createNewAccount(event);
                    }
                }
            }
        }
    }

    /**
     * Runs the update device operation on AM for an existing account and restores the stored schedule rules.
     * 
     * @param event -
     *            starter event
     */
    private void updateDevice(Event event) {
        Hashtable props = new Hashtable();
        props.put("PIN", fPin);

        fLogService.log(LogService.LOG_INFO, "ProvisionHandler: Reusing an existing account");
        runAMOperationForResult(event, 8, props);

        if (event.getResult().getOperationResult() == 0) {
            // enable schedule rules stored into data passions
            Event restoreEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE, null, null);
            fContext.sendEvent(restoreEvent);
            // The restore result replaces the AM result, so a failed restore fails the whole
            // provision and the state stays unprovisioned.
            event.setResult(restoreEvent.getResult());

            if (event.getResult().getOperationResult() == 0) {
                setStateProvisioned();
            }
        }
    }

    /**
     * Set service state to PROVISIONED. Set PROVISIONED_SW_VERSION preference.
     */
    private void setStateProvisioned() {
        fLogService.log(LogService.LOG_INFO, "ProvisionHandler: Service state provisioned");
        // Recording the version here lets UpdateInstalledHandler detect a later software change.
        String currentAppVersion = fContext.getProperty("device_software_version");
        fPreferences.putString(PROVISIONED_SW_VERSION, currentAppVersion);
        fPreferences.putBoolean("smForceSendDevinfo", true);
        fPreferences.putBoolean("phProvisionState", true);
        // This must be non-zero, because SyncHandler rejects a sync when the supported set is
        // zero.
        fPreferences.putInt("smSupportedDataClasses", 1);
        // This persists the preferences just written. Without it they exist only in the session.
        fContext.sendEvent(new Event("sp/action/session/store", null, null));
    }

    /**
     * Run register operation on AM. Put created account properties to the preference storage.
     * 
     * @param event -
     *            starter event
     */
    private void createNewAccount(Event event) {
        fLogService.log(LogService.LOG_INFO, "ProvisionHandler: Creating a new account");
        Hashtable props = new Hashtable();
        props.put("PIN", fPin);
                
        Boolean allowRequestPin = (Boolean) event.getPropertyByName("ALLOW_PIN_REQUEST");
        if (allowRequestPin == null){
            allowRequestPin = Actions.DEFAULT_ALLOW_PIN_REQUEST;
        }
        props.put("amPinSms", allowRequestPin);
        
        int taskId = 6;
        // Task 6 registers normally, and a TRUE REUSE_ACCOUNT selects task 7 instead.
        Boolean isReuseAccount = (Boolean) event.getPropertyByName("REUSE_ACCOUNT");
        if (isReuseAccount != null && isReuseAccount.booleanValue()) {
            taskId = 7;
        }
        Hashtable amResult = runAMOperationForResult(event, taskId, props);

        // This runs before the result check and ignores a null result, so a failed registration
        // leaves the stored credentials untouched.
        updateSessionWithAMResult(amResult);
        if (event.getResult().getOperationResult() == 0) {
            // enable schedule rules stored into data passions.

            Event storeEvent = new Event(DataclassConfigHandler.EVENT_STORE_SCHEDULE_RULE, null, null);
            fContext.sendEvent(storeEvent);
            event.setResult(storeEvent.getResult());

            if (event.getResult().getOperationResult() == 0) {
                setStateProvisioned();
            }
        }
    }

    /**
     * checks initial state before provisioning or checking account. It should be not provisioned at this point.
     * 
     * @throws SyncplatformServiceException -
     *             it PROVISIONED
     */
    private void checkInitialState() throws SyncplatformServiceException {
        if (isStateProvisioned()) {
            throw new SyncplatformServiceException(1, "Invalid service state: PROVISIONED");
        }
    }

    /**
     * takes property from AM result object and put it to the session properties.
     * 
     * @param amResult -
     *            result from AM
     */
    private void updateSessionWithAMResult(Hashtable amResult) {
        if (amResult != null) {
            if (amResult.containsKey("userName")) {
                String userName = (String) amResult.get("userName");
                String deviceId = fPreferences.getString("device_id", null);
                fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: USER_NAME to Session: " + userName);
                fPreferences.putString("userName", userName);

                // The stored password is this hash rather than the PIN. The auth user name is
                // "<userName>;<deviceId>", for example "u1;d7".
                String hashedPin = Utils.createAuthHash(fPin, userName, deviceId);
                // If there is no PIN or hashing returns null, neither auth value is written and any
                // earlier values remain.
                if (hashedPin != null) {
                    String authUserName = userName + ';' + deviceId;
                    fPreferences.putString("authPasswd", hashedPin);
                    fPreferences.putString("authUsername", authUserName);
                    fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: AUTH_PASSWORD to Session");
                    fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: AUTH_USERNAME to Session: "
                            + authUserName);
                }

            }

        }
    }

    private boolean isAccountForceCreate(Event event) {
        return Boolean.TRUE.equals(event.getPropertyByName("REUSE_ACCOUNT"));
    }

    /**
     * Runs the verification procedure and passes a failed result on to the operation event.
     * 
     * @param event -
     *            operation event
     */
    private boolean runVerificationForResult(Event event) {
        Event vhEvent = new Event("sp/action/verify", null, null);
        fContext.sendEvent(vhEvent);
        // Only a failed verification result is copied to the event. On success the caller's result
        // is left for the next step.
        boolean result = vhEvent.getResult().getOperationResult() == 0;
        if (!result) {
            event.setResult(vhEvent.getResult());
        }
        return result;

    }

}
