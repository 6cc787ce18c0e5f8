package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Handle configuration events.
 */
public class ConfigHandler extends AbstractAMHandler
{
    /**
     * Results of every handled event are published on the configHandler complete topic.
     */
    public ConfigHandler()
    {
        super("sp/action/configHandler/complete");
    }

    /**
     * Handle configuration events.
     * 
     * @param event event to handle
     * @throws Exception
     */
    public void handleEventInternal(Event event, ServiceReference serviceReference)
        throws Exception
    {
        // Unrecognised topics are ignored; the event still gets the default result from
        // AbstractHandler.
        if ("sp/action/changePin".equals(event.getTopic()))
        {
            changePin(event);
        }
        else if ("sp/action/reset".equals(event.getTopic()))
        {
            reset(event);
        }
        else if ("sp/action/requestPIN".equals(event.getTopic()))
        {
            requestPin(event);
        }
    }

    /**
     * This method:
     * <ol>
     * <li>validates NEW PIN
     * <li>calls the AmService change PIN operation
     * <li>updates PIN value in the database
     * </ol>
     * 
     * @param event
     * @throws IOException
     * @throws SyncplatformServiceException
     */
    private void changePin(Event event) throws IOException, SyncplatformServiceException
    {
        // check is Device is provisioned
        if (!isStateProvisioned())
        {
            // Code 1 is thrown when a PIN change is requested on an unprovisioned device.
            throw new SyncplatformServiceException(1);
        }
        // get the new PIN value from the caller
        String newPlainPin = (String) event.getPropertyByName("NEW_PIN");

        // Validate PIN value (PIN must be !null & 4 - 8 digits long)
        if (!Utils.isPinFormatValid(newPlainPin))
        {
            // incorrect NEW PIN
            throw new SyncplatformServiceException(12,
                "Incorrect new pin, PIN must be not NULL and 4 - 8 digits long");
        }

        // Get user name and device id used to encrypt new PIN value 
        String userName = fPreferences.getString("userName", null);
        String deviceId = fPreferences.getString("device_id", null);

        // hash the current PIN, which is passed in plain format
        String currentPlainPin = (String) event.getPropertyByName("PIN");
        // Hashed with the same userName and device_id as AuthErrorHandler, so this matches the
        // stored authPasswd format.
        String currentHashedPin = Utils.createAuthHash(currentPlainPin, userName, deviceId);
        // With no current hash the AM call is skipped, and the event leaves with the default
        // result.
        if (currentHashedPin != null)
        {
            // operation arguments
            Hashtable properties = new Hashtable();
            // The new PIN goes out in plain form, while the hashed current PIN is sent under both
            // "authPasswd" and "PIN".
            properties.put("amNewPasswd", newPlainPin);
            properties.put("authPasswd", currentHashedPin);
            properties.put("PIN", currentHashedPin);
            runAMOperationForResult(event, 12, properties);
            // The new hash is stored only after the AM operation succeeds, so the local PIN is not
            // changed when the server rejects the request.
            if (event.getResult().getOperationResult() == 0)
            {
                // store the new PIN in hashed format
                String newHashedPin = Utils.createAuthHash(newPlainPin, userName, deviceId);
                updatePin(newHashedPin);
            }
        }
    }

    /**
     * Update new PIN code in database
     * 
     * @param newHashedPin new PIN value in hashed format
     * @throws SyncplatformServiceException
     */
    private void updatePin(String newHashedPin) throws SyncplatformServiceException
    {
        // A null hash is rejected with code 11 before anything is written.
        if (newHashedPin == null)
        {
            throw new SyncplatformServiceException(11,
                "ConfigHandler: Cannot new PIN is null");
        }
        fPreferences.putString("authPasswd", newHashedPin);
        Event eventToSend = new Event("sp/action/session/store", null, null);
        fContext.sendEvent(eventToSend);
        // A failed or missing store result raises code 11. authPasswd has already been set in the
        // in-memory preferences by then.
        checkEventResult(eventToSend, "ConfigHandler: SESSION_EVENT_STORE failed",
            11);
    }

    /**
     * This method:
     * <ol>
     * <li> clears and stores the session preferences
     * <li> resets the contacts database
     * <li> reloads the session
     * </ol>
     * 
     * @param event
     * @throws IOException
     * @throws SyncplatformServiceException
     */
    private void reset(Event event) throws IOException, SyncplatformServiceException,
        DatabaseException, ConfigurationException
    {
        // The order matters: clear, persist the cleared preferences, reset contacts, then reload.
        // Reloading before the store would bring back the old session.
        fPreferences.clear();

        // save prefs
        Event eventToSend = new Event("sp/action/session/store", null, null);
        fContext.sendEvent(eventToSend);
        checkEventResult(eventToSend, "ConfigHandler: SESSION_EVENT_STORE failed!", 11);

        DatabaseFactory databaseFactory = (DatabaseFactory) fContext.getService(DatabaseFactory.class.getName());
        // getDatabase() opens the database, so it is closed after the reset. When no contacts
        // database is registered, this step is skipped.
        Database contacts = databaseFactory.getDatabase("contacts");
        if (contacts != null)
        {
            contacts.reset();
            contacts.close();
        }

        //reload session
        eventToSend = new Event("sp/action/session/load", null, null);
        fContext.sendEvent(eventToSend);
        checkEventResult(eventToSend, "ConfigHandler: SESSION_EVENT_LOAD failed!", 11);
    }

    /**
     * This method:
     * <ol>
     * <li> checks the account if no user name is defined
     * <li> calls the AM operation that returns the PIN
     * </ol>
     * 
     * @param event
     * @throws SyncplatformServiceException
     */
    private void requestPin(Event event) throws SyncplatformServiceException
    {
        // The empty default keeps the length check below from failing on a missing user name.
        String userName = fPreferences.getString("userName", "");

        if (userName.length() == 0)
        {
            // try to check account first
            Event checkAccountEvent = new Event("sp/action/checkAccount", null, null);
            fContext.sendEvent(checkAccountEvent);

            // A failed account check is returned as this event's result. A successful check for a
            // missing account returns without any AM call.
            if (checkAccountEvent.getResult().getOperationResult() == 0)
            {
                // Proceed only if account exists
                if (!Boolean.TRUE.equals(
                    checkAccountEvent.getResult().getPropertyByName("checkAccountResult")))
                {
                    return;
                }
            }
            else
            {
                event.setResult(checkAccountEvent.getResult());
                return;
            }
        }

        // get operation results as a Hashtable
        Hashtable amResult = runAMOperationForResult(event, 5, null);
        // amResult is checked only after a successful operation; a failed AM result is left on the
        // event unchanged.
        if (event.getResult().getOperationResult() == 0)
        {
            // check if the result is not NULL
            checkAmResultNotNull(amResult);
            // get new PIN from the result Hashtable
            event.getResult().setData(amResult.get("pin"));
        }
    }

    /**
     * Check a result of the event execution for the event being sent.
     * Throw an exception if result was not successful
     * @param eventToSend
     * @throws SyncplatformServiceException
     */
    private void checkEventResult(Event eventToSend, String message, int errortype)
        throws SyncplatformServiceException
    {
        // A missing result counts as failure, the same as a nonzero operation result.
        if (eventToSend.getResult() == null
            || eventToSend.getResult().getOperationResult() != 0)
        {
            // the event failed
            throw new SyncplatformServiceException(errortype, message);
        }
    }
}
