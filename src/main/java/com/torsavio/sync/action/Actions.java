package com.torsavio.sync.action;

/**
 * List of action and event names.
 */
public interface Actions {

    /****************************************************
     * action names
     ****************************************************/

    // Initiate sync
    public static final String ACTION_SYNCHRONIZE = "sp/action/sync";

    // Sync completed
    public static final String ACTION_SYNCHRONIZE_COMPLETE = "sp/action/sync/complete";

    // Provision the application account
    public static final String ACTION_PROVISION = "sp/action/prov";

    // Request a client initiated sync
    public static final String ACTION_REQUEST_CLIENT_SYNC = "sp/action/clientSync";

    // Provisioning handler completed
    public static final String ACTION_PROVISION_HANDLER_COMPLETE = "sp/action/provHandler/complete";

    // Initialize sync application
    public static final String ACTION_INITIALIZE = "sp/action/init";

    // Request PIN
    public static final String ACTION_REQUEST_PIN = "sp/action/requestPIN";

    // Initialization completed
    public static final String ACTION_INITIALIZE_COMPLETE = "sp/action/init/complete";

    // Verification
    public static final String ACTION_VERIFICATION = "sp/action/verify";
    /**
     * Completion names do not always equal the action name plus "/complete", e.g.
     * applyDataclassSettings completes as dataclassSettings/complete and checkForUpdate as
     * updatesCheck/complete, so always use the constant instead of building the string.
     */
    public static final String ACTION_VERIFICATION_COMPLETE = "sp/action/verify/complete";

    public static final String EVENT_PROPERTY_HANDLER_COMPLETE = "sp/action/eventProperty/complete";
    public static final String CONFIG_HANDLER_COMPLETE = "sp/action/configHandler/complete";

    // Apply Settings
    public static final String ACTION_APPLY_SETTINGS = "sp/action/applySettings";
    public static final String ACTION_APPLY_SETTINGS_COMPLETE = "sp/action/applySettings/complete";

    // Store sync schedule
    public static final String ACTION_STORE_SYNC_SCHEDULE = "sp/action/storeSyncSchedule";

    // Apply only dataclass settings
    public static final String ACTION_APPLY_DATACLASS_SETTINGS = "sp/action/applyDataclassSettings";
    public static final String ACTION_DATACLASS_SETTINGS_COMPLETE = "sp/action/dataclassSettings/complete";

    // Perform Cancel action
    public static final String ACTION_CANCEL = "sp/action/cancel";

    // Undo last settings route
    public static final String ACTION_UNDO_SETTINGS = "sp/action/undoSettings";
    public static final String ACTION_UNDO_SETTINGS_COMPLETE = "sp/action/undoSettings/complete";

    // Perform Reset action
    public static final String ACTION_RESET = "sp/action/reset";

    // PIN Management
    public static final String ACTION_CHANGE_PIN = "sp/action/changePin";

    // Check Account
    public static final String ACTION_CHECK_ACCOUNT = "sp/action/checkAccount";

    // Update Account Settings
    public static final String ACTION_UPDATE_ACCOUNT_SETTINGS = "sp/action/updateAccountSettings";

    // Update Settings MDN
    public static final String ACTION_UPDATE_SETTINGS_MDN = "sp/action/updateSettingsMDN";

    // Update items count in dataclass statistics
    public static final String ACTION_UPDATE_ITEMS_COUNT_DATACLASS_STATISTICS = "sp/action/updateItemsCountDataclassStatistics";
    public static final String ACTION_UPDATE_DATACLASS_STATISTICS_COMPLETE = "sp/action/updateDataclassStatistics/complete";

    // AutoUpdate events
    public static final String ACTION_CHECK_FOR_UPDATE = "sp/action/checkForUpdate";
    public static final String ACTION_UPDATES_CHECK_COMPLETE = "sp/action/updatesCheck/complete";

    public static final String ACTION_UPDATE = "sp/action/updateOperation";
    public static final String ACTION_UPDATE_COMPLETE = "sp/action/updateOperation/complete";

    public static final String ACTION_CHANGE_MDN = "sp/action/changeMdn";

    // Session events
    public static final String SESSION_EVENT_LOAD = "sp/action/session/load";
    public static final String SESSION_EVENT_STORE = "sp/action/session/store";
    public static final String SESSION_EVENT_RESPONSE = "sp/action/session/resp";

    /**
     * No sp/action/ prefix, so listeners registered with ALL_ACTION_EVENTS do not see it.
     */
    public static final String CHECK_ACCOUNT_RESULT = "checkAccountResult";

    /****************************************************
     * broadcast events
     ****************************************************/

    // Alarm received
    public static final String ACTION_ALARM_RECEIVED = "sp/broadcast/alarm";

    // SMS received
    public static final String ACTION_SMS_RECEIVED = "sp/broadcast/sms";

    // Network connection restored
    public static final String ACTION_NETWORK_CONNECTION_RESTORED = "sp/broadcast/network";

    // Alarm notification
    public static final String ACTION_ALARM_NOTIFICATION = "sp/broadcast/alarmNotification";

    /***************************************************
     * action parameters
     ****************************************************/
    // PIN to check it for provisioning or to set it to the account
    public static final String PARAM_PIN = "PIN";
    public static final String PARAM_NEW_PIN = "NEW_PIN";
    /**
     * Unlike its neighbours, the key string itself carries the PARAM_ prefix.
     */
    public static final String PARAM_ACCESS_CODE = "PARAM_ACCESS_CODE";

    /**
     * Senders and readers match on the string "REUSE_ACCOUNT", not on the constant name; changing
     * either side alone breaks the match.
     */
    public static final String PARAM_CREATE_ACCOUNT = "REUSE_ACCOUNT";

    /**
     * The key on the wire is "FORCEFULL_SYNC"; keep the literal unchanged so existing senders
     * still match.
     */
    public static final String PARAM_FORCED_SYNC = "FORCEFULL_SYNC";

    public static final String PARAM_SYNC_DATACLASSES = "SYNC_DATACLASSES";

    public static final String PARAM_ALLOW_PIN_REQUEST = "ALLOW_PIN_REQUEST";
    /**
     * Boolean constant, autoboxed from true; used with PARAM_ALLOW_PIN_REQUEST.
     */
    public static final Boolean DEFAULT_ALLOW_PIN_REQUEST = true;

    public static final String PARAM_SYNC_SCHEDULE_RULE = "syncScheduleRule";

    // Alarm ID
    public static final String PARAM_ALARM_ID = "alarmId";

    public static final String PARAM_OPERATION_TRIGGER = "OP_TRIGGER";

    public static final String PARAM_OPERATION_RETRY = "retryEnabled";

    // Sync progress listener
    public static final String PARAM_SYNC_PROGRESS_LISTENER = "syncProgressListener";

    // Sync initiator
    public static final String PARAM_SYNC_INITIATOR = "syncInitiator";

    public static final String PARAM_NEW_MDN = "newMdn";

    // SMS Payload
    public static final String PARAM_SMS_PAYLOAD = "smsPayload";
    public static final String PARAM_SMS_ORIGINATOR = "smsOriginator";

    // all lifecycle events for Sync module
    public static final String ALL_ACTION_EVENTS = "sp/action/";
}
