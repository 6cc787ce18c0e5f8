/*
 * Builds a batch of account-management transactions from session preferences and event parameters,
 * sends them through an AMManager in one request, and turns each server reply into a result table
 * on a single response Event. The constructor gathers parameters, with event values overriding
 * some session values, and registers the task as the manager's interrupt requestor. execute then
 * adds every transaction, calls send once, and reads the replies back by position. Cancellation is
 * shared state: cancel sets a volatile flag that execute checks between steps and the SDK polls
 * through isInterruptRequested, and execute clears the manager reference on every exit path.
 */
package com.torsavio.sync.service.am;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.AMManager;
import com.torsavio.syncml.sdk.am.AMTransaction;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Hashtable;
import java.util.Vector;

public class AmTask implements InterruptRequestor {
    
    /**
     * Supplies both the session preferences read in the constructor and the log service used
     * throughout.
     */
    private AmService   fAmService;
    /**
     * Echoed back as the "id" property of the response Event so the caller can match it to its
     * request.
     */
    private Object      fUniqueToken;
    /**
     * Either one Integer transaction type or a Vector of them; null or any other class makes
     * execute fail with code 3 before anything is sent.
     */
    private Object      fTransactions;
    /**
     * Collects the transactions, sends them and hands back each one by index; it is set to null in
     * execute's finally block.
     */
    private AMManager   fAMManager;
    
    /**
     * Volatile because cancel and the SDK's interrupt poll may run on other threads than execute,
     * and each must see the latest value.
     */
    private volatile boolean     fCancelled = false;
    
    /*
     * Transaction parameters
     */
    private String platform;
    private String phoneNumber;
    private String deviceModel; 
    private String clientVersion;
    private String deviceBaseModel;

    /**
     * The values up to authPassword can come from the session; the ones from subscriberId on come
     * only from the event and stay null, or false for pinSms, when no input parameters are given.
     */
    private String userName;
    private String authUserName;
    private String deviceId;
    private String password;
    private String authPassword;
    private String subscriberId;
    private boolean pinSms;
    private String newPassword;
    private String newNumber;
    private String schedule;
    private String email;
    
    /**
     * Constructor
     */
    public AmTask(AmService amService, Hashtable inputParameters,
            Object uniqueToken, Object transactions, AMManager amManager) {
        fAmService = amService;
        fUniqueToken = uniqueToken;
        fTransactions = transactions;
        fAMManager = amManager;
        // Lets the SDK call isInterruptRequested while a send is in progress, so a cancel can stop
        // the exchange itself, not just the steps around it.
        amManager.setInterruptRequestor(this);

        // Session values are read first, with missing keys defaulting to an empty string; if there
        // are no session preferences the fields stay null until event parameters fill some of
        // them.
        Preferences prefs = fAmService.getSessionPreferences();
        if(prefs != null) {
            fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: Reading parameters from Session: ");
            platform = prefs.getString("platform", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: platform " + platform);
            phoneNumber = prefs.getString("phoneNumber", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: phone number " + phoneNumber);
            deviceModel = prefs.getString("syncplatform_device_model", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: device model " + deviceModel);
            clientVersion = prefs.getString("syncplatform_device_software_version", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: client version " + clientVersion);
            deviceBaseModel = prefs.getString("syncplatform_device_base_model", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: device base model " + deviceBaseModel);
            userName = prefs.getString("userName", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: user name " + userName);
            authUserName = prefs.getString("authUsername", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: auth username " + authUserName);
            deviceId = prefs.getString("device_id", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: device id " + deviceId);
            // The session key "PIN" is what fills password, which later serves as the PIN for the
            // create, reuse, update-device and change-PIN transactions.
            password = prefs.getString("PIN", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: password " + (password != null ? "****" : null));
            authPassword = prefs.getString("authPasswd", "");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: auth password " + (authPassword != null ? "****" : null));
        }
        // Event values override session values only for the five keys tested with containsKey;
        // because Hashtable holds no null values, a present key always yields a non-null string.
        if(inputParameters != null) {
            fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: Reading parameters from Event: ");
            if(inputParameters.containsKey("userName")) {
                userName = (String)inputParameters.get("userName");
                fAmService.getlogService().d("AmTask|VAR: user name "
                        + userName);
            }
            if(inputParameters.containsKey("PIN")) {
                password = (String)inputParameters.get("PIN");
                fAmService.getlogService().log(Integer.MIN_VALUE, 
                        "AmTask|VAR: password " + (password != null ? "****" : null));
            }
            if(inputParameters.containsKey("phoneNumber")) {
                phoneNumber = (String)inputParameters.get("phoneNumber");
                fAmService.getlogService().log(Integer.MIN_VALUE, 
                        "AmTask|VAR: phone number " + phoneNumber);
            }
            if(inputParameters.containsKey("authPasswd")) {
                authPassword = (String)inputParameters.get("authPasswd");
                fAmService.getlogService().log(Integer.MIN_VALUE, 
                        "AmTask|VAR: auth password " + (authPassword != null ? "****" : null));
            }
            if(inputParameters.containsKey("authUsername")) {
                authUserName = (String)inputParameters.get("authUsername");
                fAmService.getlogService().log(Integer.MIN_VALUE, 
                        "AmTask|VAR: auth username " + authUserName);
            }
            // The remaining event values are read with plain get, so an absent key sets the field
            // to null rather than keeping an earlier value.
            subscriberId = (String)inputParameters.get("amSid");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: subscripber sid " + subscriberId);
            // Only a real Boolean.TRUE enables pin SMS; a String such as "true" or a missing key
            // leaves it false.
            pinSms = Boolean.TRUE.equals(inputParameters.get("amPinSms"));
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: pin sms " + pinSms);
            newPassword = (String)inputParameters.get("amNewPasswd");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: new password " + (newPassword != null ? "****" : null));
            newNumber = (String)inputParameters.get("amNewNumber");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: new number " + newNumber);
            schedule = (String)inputParameters.get("amSchedule");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: schedule " + schedule);
            email = (String)inputParameters.get("amEmail");
            fAmService.getlogService().log(Integer.MIN_VALUE, 
                    "AmTask|VAR: email " + email);
        }
    }
    
    /**
     * Executes AM task
     */
    public Event execute() {
        Hashtable properties = new Hashtable();
        // The token goes in before the Event is created so that every outcome, including failure
        // and cancellation, carries it.
        properties.put("id", this.getUniqueToken());
        Event result = new Event(AmService.AM_EVENT_TRANSACTIONS_RESPONSE, null, properties, 0);
        
        // Declared outside the try so each catch block can report which transaction failed; for a
        // single Integer it stays 0. Example: a Vector of types 1, 9, 5 fails while adding the
        // second, so the failure is reported with index 1 and code 3, and nothing is sent.
        int i = 0;
        try {
            Integer type;
            // Checked before any transaction is built, so no request is made for missing event
            // data.
            if (fTransactions == null) {
                throw new SyncplatformServiceException(
                        3,
                        "Incorrect event data. An Integer or Vector of integers expected, but received: null");
            } else if (fTransactions instanceof Integer) {
                type = (Integer)fTransactions;
                addTransaction(type);
                
                fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: Sending AM transaction...");

                // Last cancellation check before the network exchange; after this point only the
                // SDK's own polling can stop the send.
                if (fCancelled) {
                    throw new OperationCancelledException();
                }

                // Send the transaction
                fAMManager.send();

                // Get the server responses
                properties.put("results_0", 
                        getTransactionResult((Integer)fTransactions, fAMManager.get(0)));
            } else if (fTransactions instanceof Vector) {
                Vector types = (Vector)fTransactions;
                int size = types.size();
                // Every transaction is added before a single send, so the server receives the
                // whole batch in one request; a cancel found before any add leaves the batch
                // unsent.
                for (i = 0; i < size; i++) {
                    // Check if task was cancelled
                    if (fCancelled) {
                        throw new OperationCancelledException();
                    }
                    // A non-Integer element is not caught inside addTransaction; it reaches the
                    // general Exception handler and is reported with code 11 and the current
                    // index.
                    type = (Integer)types.elementAt(i);
                    // Throws ClassCastException if vector contains an element not of type Integer.
                    // It will be caught below
                    addTransaction(type);
                } 
                fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: Sending AM transactions...");
                // Send the transactions
                fAMManager.send();
                
                // Replies are read with the same index the types were added with, so get(i) is
                // paired with types.elementAt(i).
                for (i = 0; i < size; i++) {
                    // Check if task was cancelled
                    if (fCancelled) {
                        throw new OperationCancelledException();
                    }
                    // A failed reply does not end the loop: later transactions still get their
                    // results_i entries, while the failure fields describe one failed transaction.
                    try {
                        properties.put(
                                "results_" + i, 
                                getTransactionResult(
                                        (Integer)types.elementAt(i), fAMManager.get(i)));
                    } catch (SyncplatformServiceException e) {
                        // If index was set then the clean up and failResultEvent have already been called
                        // earlier when the index was set, so don't call this again.
                        if (!properties.containsKey("incorrectOperationIndex")) {
                            failResultEvent(result, i, e.getErrorCode(), e);
                        }
                    }
                }
            } else {
                throw new SyncplatformServiceException(
                        3,
                        "Incorrect event data. An Integer or Vector of integers expected, but received: " 
                            + fTransactions.getClass().getName());
            }
            
        } catch (SyncplatformServiceException e) {
            // If index was set then the clean up and failResultEvent have already been called
            // earlier when the index was set, so don't call this again.
            if (!properties.containsKey("incorrectOperationIndex")) {
                // Reached for bad event data, unknown types and service errors; the failure is
                // recorded only if no incorrectOperationIndex is already present in properties.
                failResultEvent(result, i, e.getErrorCode(), e);
            }            
        } catch (HttpException e) {
            // HTTP statuses 403 and 503 are mapped here to codes 31 and 8; any other status gets 5, as
            // other transport failures do.
            if (e.getStatusCode() == 403) {
                failResultEvent(result, i, 31, e);
            } else if (e.getStatusCode() == 503) {
                failResultEvent(result, i, 8, e);
            } else {
                failResultEvent(result, i, 5, e);
            }
        } catch (TransportException e) {
            // Any other transport failure is reported as code 5, the same code used for unmapped
            // HTTP statuses.
            failResultEvent(result, i, 5, e);
        } catch (OperationCancelledException e) {
            // Cancellation sets operation result 2 and adds no failure properties, so it is
            // neither logged as an error nor reported with an index.
            result.setOperationResult(2);
        } catch (Exception e) {
            // Catches everything not handled above, such as a cast failure on a Vector element,
            // and reports it as code 11.
            failResultEvent(result, i, 11, e);
        } finally {
            // Runs on success, failure and cancellation alike, so the task never keeps the manager
            // after execute returns.
            fAMManager = null;
        }

        return result;
    }

    /*
     * Failing result
     */    
    private void failResultEvent(Event result, int index, int errorCode, Exception e) {
        // Result 3 marks failure; the three properties written below let the caller see where it
        // failed, why, and the mapped code, and a second call overwrites all three.
        result.setOperationResult(3);
        fAmService.getlogService().log(LogService.LOG_ERROR, 
                "AmTask: AM transaction failure: " + index + ", errorCode "+ errorCode, e);
        // The position within the Vector of types, or 0 when a single Integer was given.
        result.getProperties().put("incorrectOperationIndex", new Integer(index));
        result.getProperties().put("exception", e);
        result.getProperties().put("resultCode", new Integer(errorCode));
    }
    
    private void addTransaction(Integer type) throws SyncplatformServiceException {
        fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: Adding AM transaction: " + type);
        try {
            // A null type adds nothing and raises no error.
            if (type != null) {
                AMTransaction tx = null;
                int transaction = type.intValue();
                // Each case picks its factory and reads the parameter fields as they are now; the
                // user-name ones (2, 5, 8, 14, 17) take userName, while 11, 13, 31 and 32 take
                // authUserName and authPassword, and 12 takes authUserName with password and
                // newPassword.
                switch(transaction) {
                    case 1:
                        tx = AMTransaction.createUpdatesCheck(phoneNumber, deviceModel, clientVersion, deviceBaseModel);
                        break;
                    case 2:
                        tx = AMTransaction.createRetrieveLongCodes(phoneNumber, userName, deviceModel, clientVersion, deviceBaseModel, null);
                        break;
                    case 5:
                        tx = AMTransaction.createRequestPIN(phoneNumber, userName, clientVersion);
                        break;
                    case 6:
                        // Cases 6 and 7 set the same fields through setters, differing only in the
                        // factory used.
                        tx = AMTransaction.createCreateNew();
                        tx.setNumber(phoneNumber);
                        tx.setPin(password);
                        tx.setPinSms(pinSms);
                        tx.setDeviceId(deviceId);
                        tx.setDeviceModel(deviceModel);
                        tx.setClientVersion(clientVersion);
                        tx.setBaseModel(deviceBaseModel);
                        tx.setEmail(email);
                        tx.setSubscriberId(subscriberId);
                        break;
                    case 7:
                        tx = AMTransaction.createReuseOld();
                        tx.setNumber(phoneNumber);
                        tx.setPin(password);
                        tx.setPinSms(pinSms);
                        tx.setDeviceId(deviceId);
                        tx.setDeviceModel(deviceModel);
                        tx.setClientVersion(clientVersion);
                        tx.setBaseModel(deviceBaseModel);
                        tx.setEmail(email);
                        tx.setSubscriberId(subscriberId);
                        break;
                    case 8:
                        tx = AMTransaction.createUpdateDevice(
                                phoneNumber, 
                                userName,
                                password,
                                deviceId, 
                                deviceModel, 
                                clientVersion, 
                                deviceBaseModel);
                        // Only 6, 7, 8 and 18 carry the subscriber id, which is null unless the
                        // event supplied amSid.
                        tx.setSubscriberId(subscriberId);
                        break;
                    case 11:
                        tx = AMTransaction.createGetItemsNumber(phoneNumber, authUserName, authPassword, 0, clientVersion);
                        break;
                    case 12:
                        tx = AMTransaction.createChangePIN(
                                phoneNumber, 
                                authUserName, 
                                password, 
                                newPassword,
                                clientVersion);
                        break;
                    case 13:
                        tx = AMTransaction.createUpdatePhoneNumber(
                                phoneNumber, 
                                authUserName, 
                                authPassword, 
                                deviceId, 
                                newNumber,
                                clientVersion);
                        break;
                    case 14:
                        tx = AMTransaction.createForgotPIN(
                                phoneNumber, 
                                userName, 
                                clientVersion,
                                2);
                        break;
                    case 17:
                        tx = AMTransaction.createGetAccountStatus(phoneNumber, userName, clientVersion);
                        break;
                    case 18:
                        tx = AMTransaction.createCheckUser(phoneNumber, clientVersion);
                        tx.setSubscriberId(subscriberId);
                        break;
                    case 31:
                        tx = AMTransaction.createStoreSchedule(
                                phoneNumber,
                                authUserName, 
                                authPassword,
                                schedule, 
                                clientVersion);
                        break;
                    case 32:
                        tx = AMTransaction.createRestoreSchedule(phoneNumber,
                                authUserName, 
                                authPassword, 
                                clientVersion);
                        break;
                    // Any type without a case here, for example 3, 4, 9 or 33, fails with code 3
                    // before anything is sent.
                    default:
                        throw new SyncplatformServiceException(
                                3, 
                                "Unknown AM transaction type: " + type.intValue());
                }
                
                if (tx != null) {
                    // Set the client platform
                    tx.setPlatform(platform);
                    // Add to transaction manager
                    fAMManager.add(tx);
                }
            }
        } catch (ClassCastException e) {
            // A cast failure inside this block is reported as bad input with code 3 rather than
            // the general code 11.
            throw new SyncplatformServiceException(
                    3, e.getMessage());
        } 
    }

    private Hashtable getTransactionResult(
            Integer transactionType, AMTransaction tx) 
    throws TransportException, OperationCancelledException, SyncplatformServiceException {
        // A result of 0 means success and yields an output table; any other value becomes a
        // SyncplatformServiceException with a mapped code.
        int amRes = tx.getResult();
        fAmService.getlogService().log(Integer.MIN_VALUE, 
                "AmTask: AM transaction completed, type = " + transactionType + ", result = " + amRes);
        String s;
        if (amRes == 0) {
            Hashtable outputParams = new Hashtable();
            int type = transactionType.intValue();
            // Types with no case below, such as 12, 13 and 14, return an empty table on success.
            switch(type) {
                case 1:
                    outputParams.put("status", new Integer(tx.getStatus()));
                    s = tx.getUrl();
                    // Hashtable rejects null values, so each optional value is checked before it
                    // is put.
                    if(s != null) {
                        outputParams.put("updUrl", s);
                    }
                    break;
                case 2:
                    Vector countryList = tx.getCountryList();
                    if(countryList != null) {
                        outputParams.put("countries", countryList);
                    }
                    break;
                case 5:
                    outputParams.put("status", new Integer(tx.getStatus()));
                    if(tx.hasPin()) {
                        outputParams.put("pin", tx.getPin());
                    }
                    break;
                case 6:
                case 7:
                    s = tx.getUserName();
                    if(s != null) {
                        outputParams.put("userName", s);
                    }
                    if(tx.isExpirationDate()) {
                        outputParams.put("expirationDate", tx.getExpirationDate());
                    }
                    if(tx.hasPin()) {
                        outputParams.put("pin", tx.getPin());
                    }
                    break;
                case 8:
                    if(tx.hasPin()) {
                        outputParams.put("pin", tx.getPin());
                    }
                    break;
                case 11:
                    outputParams.put("itemsNum", new Integer(tx.getItemsNum()));
                    break;
                case 18:
                    // The user name is returned for type 18 only when the reported status is 1;
                    // other statuses give an empty table.
                    if(tx.getStatus() == 1) {
                        s = tx.getUserName();
                        if(s != null) {
                            outputParams.put("userName", s);
                        }
                    }
                    break;                            
                case 17:
                    outputParams.put("accountStatus", new Integer(tx.getStatus()));
                    if(tx.isExpirationDate()) {
                        outputParams.put("expirationDate", tx.getExpirationDate());
                    }
                    if(tx.hasAccountStates()) {
                        outputParams.put("accountStatesList", tx.getAccountStates());
                    }
                    break;
                case 31:                
                    // Type 31 returns the task's own user name, auth password and device id rather
                    // than anything read from the reply, each only if non-null.
                    if(userName != null) {
                        outputParams.put("userName", userName);
                    }
                    if(authPassword != null) {
                        outputParams.put("authPasswd", authPassword);
                    }
                    if(deviceId != null) {
                        outputParams.put("device_id", deviceId);
                    }
                    break;
                case 32:
                    // Type 32 returns the same locally held values as 31 plus the rule from the
                    // reply under the key used as input for storing, "amSchedule".
                    s = tx.getRule();
                    if(userName != null) {
                        outputParams.put("userName", userName);
                    }
                    if(authPassword != null) {
                        outputParams.put("authPasswd", authPassword);
                    }
                    if(deviceId != null) {
                        outputParams.put("device_id", deviceId);
                   }
                    if(s != null) {
                        outputParams.put("amSchedule", s);
                    }
                    break;
            }
            return outputParams;
        } else {
            int errorCode;
            // Maps the transaction result to a service error code; for example a result of 6
            // becomes code 19, while an unlisted result such as 9 falls to the default code 7.
            switch(amRes) {
            case 1:
                errorCode = 24;
                break;
            case 2:
                errorCode = 22;
                break;
            case 3:
                errorCode = 6;
                break;
            case 4:
                errorCode = 23;
                break;
            case 5:
                errorCode = 20;
                break;
            case 6:
                errorCode = 19;
                break;
            case 11:
                errorCode = 21;
                break;
            case 12:
                errorCode = 27;
                break;
            default:
                errorCode = 7;
                break;
            }
            // In the batch loop this is caught per transaction, so the failure is recorded with
            // that transaction's index and the remaining replies are still read.
            throw new SyncplatformServiceException(
                    errorCode, "AM transaction failed with the result code: " + amRes);            
        }
    }

    /*
     * Cancels the task
     */
    public void cancel() {
        // Only sets the flag; it takes effect at execute's next check or the SDK's next poll,
        // after which execute sets operation result 2.
        fCancelled = true;
    }
    
    /*
     * Returns unique token
     */
    public Object getUniqueToken() {
        // The same token is put into the response Event as "id".
        return fUniqueToken;
    }
    
    /*
     * Called by the SDK to detect the cancel requests
     */
    public boolean isInterruptRequested() {
        // Polled by the SDK during send; returning true is what lets a cancel interrupt the
        // exchange in progress.
        return fCancelled;
    }
}
