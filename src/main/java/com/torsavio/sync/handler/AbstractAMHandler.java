package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.util.Hashtable;

public abstract class AbstractAMHandler extends AbstractHandler
{
    public AbstractAMHandler(String responseTopic)
    {
        super(responseTopic);
    }

    /* (non-Javadoc)
     * @see com.torsavio.dsp.service.event.EventHandler#handleEvent(com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
     */
    public void handleEvent(Event event, ServiceReference serviceReference)
    {
        // Cancel requests never reach handleEventInternal; they are turned into an AM
        // transactions-cancel event, and because super.handleEvent is skipped, no response topic
        // is set on this event's result.
        if ("sp/action/cancel".equals(event.getTopic()))
        {
            // ask AmService to cancel its transactions
            Event result = new Event(AmService.AM_EVENT_TRANSACTIONS_CANCEL, null, null);
            fContext.sendEvent(result);
        }
        else
        {
            // call AbstractHandler
            super.handleEvent(event, serviceReference);
        }
    }

    /**
     * Gets result from the AMService
     *
     * @param event request call to AMService
     * @param amOperation AM operation to execute
     * @return Hashtable with result from the AMService
     */
    protected final Hashtable runAMOperationForResult(Event event, int amOperation)
    {
        return runAMOperationForResult(event, amOperation, null);
    }

    /**
     * Gets result from the AMService
     * @param event original request call to AMService
     * @param amOperation AM operation to execute
     * @param operationArgs arguments of the AM operation
     * @return Hashtable with result from the AMService
     */
    protected final Hashtable runAMOperationForResult(Event event, int amOperation,
            Hashtable operationArgs)
    {
        // The operation code travels as the event's Integer payload and the arguments as its
        // properties, which may be null.
        Event amEvent = new Event(AmService.AM_EVENT_TRANSACTIONS_REQUEST,
                new Integer(amOperation), operationArgs);
        fContext.sendEvent(amEvent);
        // The AM result replaces the caller's result, so subclasses check
        // event.getResult().getOperationResult() afterwards. sendEvent must have set a result
        // before "results_0" is read from it.
        event.setResult(amEvent.getResult());
        Hashtable amResult =
            (Hashtable) amEvent.getResult().getPropertyByName("results_0");
        return amResult;
    }

    /**
     * Validates if AM result Hashtable is not null
     *
     * @param amResult
     * @throws SyncplatformServiceException if amResult == null
     */
    protected void checkAmResultNotNull(Hashtable amResult) throws SyncplatformServiceException
    {
        // A missing result is reported with error code 2.
        if (amResult == null)
        {
            throw new SyncplatformServiceException(2,
                "AM result Hashtable is missing");
        }
    }
}
