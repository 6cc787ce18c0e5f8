package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;

public class AuthErrorHandler extends AbstractHandler
{
    /**
     * Carries the hash from the pre-sync stage to the post-sync stage. One instance holds at most
     * one pending value, and it is cleared once post-sync stores it.
     */
    private String hashedPin;
    /**
     * Service PIDs that tell which registration invoked this handler; any other PID is ignored.
     */
    public static final String STAGE_PRE = AuthErrorHandler.class.getName() + "/" + "pre_sync";
    public static final String STAGE_POST = AuthErrorHandler.class.getName() + "/" + "post_sync";

    public AuthErrorHandler()
    {
        // A null response topic means the result event's topic is set to null by AbstractHandler.
        super(null);
    }

    //**************************************
    // EventHandler Interface Implementation
    //**************************************
    /*
     * (non-Javadoc)
     *
     * @see com.torsavio.sync.handler.AbstractHandler#handleEventInternal(com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
     */
    protected void handleEventInternal(Event event, ServiceReference serviceReference)
        throws Exception
    {
        // Nothing happens on an unprovisioned device; the event only receives the default result.
        if (isStateProvisioned())
        {
            if (STAGE_PRE.equals(serviceReference.getServicePid()))
            {
                // handle pre sync 
                hashedPin = generateHashedPin((String) event.getPropertyByName("PIN"));
                // With no hash, authPasswd is not added, the AM step is skipped, and post-sync has
                // nothing to store.
                if (hashedPin != null)
                {
                    fLogService.log(Integer.MIN_VALUE,
                        "AuthErrorHandler|VAR: authPassword generated");
                    // Put authPasswd into sync event props. 
                    event.getProperties().put("authPasswd", hashedPin);
                    // Do AM only if device MDN equals the account MDN
                    if (fContext.getProperty("device_mdn").equals(
                        fContext.getProperty("phoneNumber")))
                    {
                        // A null "device_mdn" property throws a NullPointerException here, which
                        // AbstractHandler reports as error code 11.
                        String userName =
                            fContext.getProperty("userName");
                        String deviceId = fPreferences.getString("device_id",
                            null);
                        String pin = (String) event.getPropertyByName("PIN");
                        if (pin == null)
                        {
                            throw new SyncplatformServiceException(25, "No Pin found");
                        }
                        Hashtable amOperationArgs = new Hashtable();
                        amOperationArgs.put("userName", userName);
                        amOperationArgs.put("device_id", deviceId);
                        amOperationArgs.put("PIN", pin);
                        // The AM result replaces this event's result, so the caller sees the AM
                        // outcome directly.
                        Event amEvent = new Event(AmService.AM_EVENT_TRANSACTIONS_REQUEST,
                            new Integer(8), amOperationArgs);
                        fContext.sendEvent(amEvent);
                        // send operation result to caller
                        event.setResult(amEvent.getResult());
                        // on success reset the sync mode
                        if (amEvent.getResult().getOperationResult() == 0)
                        {
                            // The stored sync mode changes only when the AM operation returned 0.
                            fPreferences.putInt("smSyncMode", 201);
                        }
                    }
                }
            }
            else if (STAGE_POST.equals(serviceReference.getServicePid()))
            {
                // handle post sync
                if (hashedPin != null)
                {
                    fLogService
                        .log(Integer.MIN_VALUE, "AuthErrorHandler|VAR: authPassword stored");
                    // The hash is stored only at post-sync, after the sync ran with it, and is
                    // then persisted through a session store event.
                    fPreferences.putString("authPasswd", hashedPin);
                    // persist the session
                    Event eventToSend = new Event("sp/action/session/store", null, null);
                    fContext.sendEvent(eventToSend);
                    // Cleared so a later post-sync without a new pre-sync does not store the same
                    // hash again.
                    hashedPin = null;
                }
            }
        }
    }

    /**
     * create a hash code of the PIN in accordance with <code>Utils.createAuthHash</code> method
     * @param newPinPlain
     * @return the hashed PIN
     * @throws SyncplatformServiceException, if incorrect PIN format
     */
    private String generateHashedPin(String newPinPlain) throws SyncplatformServiceException
    {
        // A null PIN skips format validation and goes straight to createAuthHash. An invalid
        // non-null PIN fails with code 12.
        String authPassHash = null;
        // Validate PIN value (PIN must be 4 - 8 digits long)
        if (newPinPlain != null && !Utils.isPinFormatValid(newPinPlain))
        {
            // incorrect NEW PIN
            throw new SyncplatformServiceException(12,
                "Incorrect PIN, PIN must be 4 - 8 digits long");
        }
        else
        {
            // Get user name and device id and encrypt new PIN value with them
            // to save it to the authPassword
            String userName = fPreferences.getString("userName", null);
            String deviceId = fPreferences.getString("device_id", null);
            // The hash uses userName and device_id from the session preferences; ConfigHandler
            // hashes with the same inputs, so stored and recomputed values match.
            authPassHash = Utils.createAuthHash(newPinPlain, userName, deviceId);
        }
        return authPassHash;
    }
}
