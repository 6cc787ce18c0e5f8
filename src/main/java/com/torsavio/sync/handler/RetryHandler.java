package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;

/**
 * This handler implements idea of sync operation retry.
 * After an operation it checks the result, and in case of a lost network it sets the property failure.retry
 * to true and marks the retry as needed in the preferences.
 */
public class RetryHandler extends AbstractHandler {

    /** retry alarm ID */
    public static final int RETRY_ALARM_ID = 785354678;
    public static final String REGISTERED_ALARM_TIME = "RetryHandler/registeredAlarmTime";
    public static final String FAILURE_RETRY = "failure.retry";
    
    public final static String STAGE_PRE_RETRY =  RetryHandler.class.getName() + "/pre_retry";
    public final static String STAGE_POST_RETRY =  RetryHandler.class.getName() + "/post_retry";

    public RetryHandler(){
        super(null);
    }

    /**
     * Handles the pre-retry and post-retry stages of an operation.
     */
    @Override
    public void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {
        // The pre stage clears NeedRetry so that a flag set by an earlier run cannot carry over.
        if (STAGE_PRE_RETRY.equals(serviceReference.getServicePid())){
            fPreferences.putBoolean("NeedRetry", false);
            // A retry run takes its retry count from system info, and any other run stores 0.
            if (isRetryOperation(event)) {
                fLogService.log(LogService.LOG_INFO, "RetryHandler|RETRY|SYNC: retry operation");
                setRetryCount();                
            } else {
                fPreferences.putInt("network_retries_count_int", 0);
            }
            
        } else if (STAGE_POST_RETRY.equals(serviceReference.getServicePid())){
            // The post stage restores the configured count before deciding whether this run needs
            // a retry.
            setRetryCount();
            checkNetworkLostException(event);
        }
    }

    /**
     * check current event result for presence of network lost exception and rise failure.retry flag if necessary.
     * @param event
     */
    public void checkNetworkLostException(Event event) {
        // Only result 3 of a run that is not itself a retry can request one, so a retried run
        // never schedules another.
        if (event.getResult() != null 
                && 3 == event.getResult().getOperationResult() 
                && !isRetryOperation(event)) {
            // check whether the network was lost
            if (isNetworkException(event.getResult().getPropertyByName("exception"))) {
                // should retry operation
                
                if (event.getProperties().containsKey("FORCEFULL_SYNC") && (Boolean) event.getProperties().get("FORCEFULL_SYNC") == true) {
                    // Manual sync should not retry sync
                    System.out.println("Manual Sync -- Not going to retry");
                } else {
                
                    // Forced syncs have already been excluded above. Otherwise both the result
                    // flag and the NeedRetry preference are set.
                    fLogService.log(LogService.LOG_INFO, "RetryHandler|RETRY|SYNC: network lost detected, operation retry pending");
                    event.getResult().getProperties().put(FAILURE_RETRY, Boolean.TRUE);
                    fPreferences.putBoolean("NeedRetry", true);
                }
            }
        }
    }

    private void setRetryCount() {
        // Integer.valueOf throws NumberFormatException when network_retries_count is missing or
        // not numeric.
        fPreferences.putProperty("network_retries_count_int", Integer.valueOf(fContext.getProperty("network_retries_count")), 3);        
    }

    private boolean isNetworkException(Object ex) {
        // Only exception detail 1 or a connection timeout wrapped as the cause counts as network
        // loss. Any other failure is not retried.
        return ex instanceof F1Exception && (((F1Exception) ex).getExceptionDetail() == 1
            || ((F1Exception) ex).getCause() instanceof ConnectionTimeoutException);
    }

    private boolean isRetryOperation(Event event) {
        return Boolean.TRUE.equals(event.getPropertyByName("retryEnabled"));
    }

}
