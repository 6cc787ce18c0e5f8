package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.database.DatabaseException;

import java.util.Hashtable;

/**
 * All handlers should extend this class
 */
public abstract class AbstractHandler implements EventHandler, BundleActivator
{
    /**
     * These fields are set only in start(); handlers must not receive events before the bundle has
     * started.
     */
    protected BundleContext fContext;
    protected LogService fLogService;
    protected Preferences fPreferences;
    private String fResponseTopic;

    public AbstractHandler(String responseTopic)
    {
        fResponseTopic = responseTopic;
    }

    //****************************
    // BundleActivator Methods
    //****************************

    /*
     * (non-Javadoc)
     *
     * @see com.torsavio.dsp.framework.BundleActivator#start(com.torsavio.dsp.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        fContext = context;
        fLogService = (LogService) fContext.getService(LogService.class.getName());
        // Session preferences are looked up once at start, and the same Preferences object is used
        // for the handler's whole lifetime.
        fPreferences = getSessionPreferences();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torsavio.dsp.framework.BundleActivator#stop(com.torsavio.dsp.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {

    }

    //**************************************
    // EventHandler Interface Implementation
    //**************************************

    /*
     * (non-Javadoc)
     *
     * @see com.torsavio.dsp.service.event.EventHandler#handleEvent(com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
     */
    public void handleEvent(Event event, ServiceReference serviceReference)
    {
        try
        {
            // serviceReference.getService() is called for the log line inside the try block, so a
            // failure there is caught and reported like any handler error.
            fLogService.log(Integer.MIN_VALUE, new StringBuffer(55).append("AbstractHandler: handleEvent ")
                .append(event.getTopic()).append(' ').append(
                    serviceReference.getService().getClass().getName()).toString());
            handleEventInternal(event, serviceReference);
        }
        catch (SyncplatformServiceException spse)
        {
            // Catch order matters: each specific type must come before Exception. The error codes
            // are the exception's own code, then 10 for database errors, 3 for ClassCastException
            // and 11 for anything else.
            handleException(event, spse.getErrorCode(), spse);
        }
        catch (DatabaseException dde)
        {
            handleException(event, 10, dde);
        }
        catch (ClassCastException cce)
        {
            handleException(event, 3, cce);
        }
        catch (Exception e)
        {
            handleException(event, 11, e);
        }
        finally
        {
            // The finally block ensures every event leaves with a result on fResponseTopic, even
            // on success without a result or after an error. A handler built with a null topic
            // sets a null topic here.
            if (event.getResult() == null)
            {
                event.setResult(new Event(fResponseTopic, null, null, 0));
            }
            else
            {
                event.getResult().setTopic(fResponseTopic);
            }
        }
    }

    /**
     * Set the error operation result to the result event
     *
     * @param event current event
     * @param resultCode
     */
    protected void handleException(Event event, int resultCode, Exception e)
    {
        Event result;
        // An existing result object is reused, but its properties are replaced wholesale by the
        // new table below, so earlier properties are dropped.
        if (event.getResult() != null)
            result = event.getResult();
        else
            result = new Event();

        Hashtable resultProperties = new Hashtable();

        // set internal error props
        fLogService.log(LogService.LOG_ERROR,
            new StringBuffer().append("AbstractHandler: handleException code = ").append(resultCode)
                .toString(), e);

        // Operation result 3 marks the failure. "exception" is added only for a non-null
        // exception, while "resultCode" is always set.
        result.setOperationResult(3);
        if (e != null)
        {
            resultProperties.put("exception", e);
        }

        // set operation error props
        resultProperties.put("resultCode", new Integer(resultCode));

        result.setProperties(resultProperties);
        event.setResult(result);
    }

    //****************************
    // Protected interface
    //****************************

    /**
     * Do the function of this handler. Just throw an exception if you need.
     *
     * @param event that requested this method to be called
     */
    protected abstract void handleEventInternal(Event event, ServiceReference serviceReference)
        throws Exception;

    /**
     * Get Preferences describing session from the SessionService
     *
     * @return session preferences
     */
    protected Preferences getSessionPreferences()
    {
        // Called from start(), so overrides can rely on fContext but not on fPreferences or
        // anything set after start().
        Session session =
            (Session) fContext.getService(Session.class.getName());
        return session.getPreferences();
    }

    /**
     * Get session state from session preferences
     *
     * @return true if session is provisioned otherwise return false;
     */
    protected boolean isStateProvisioned()
    {
        // Treated as not provisioned when the flag has never been stored.
        return fPreferences.getBoolean("phProvisionState", false);
    }
}
