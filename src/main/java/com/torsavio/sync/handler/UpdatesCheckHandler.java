/*
 * Asks the AM service whether a client update is available, and keeps the time of the last check
 * in the shared preferences. handleEventInternal runs the check in two cases: when a sync failed
 * with operation result 3 and resultCode 13, or when the last check is more than a minute old.
 * performCheckForUpdates runs AM task 1. When the reply holds a non-zero status, it stores the
 * update URL and replaces the event's result with the failure result that setEventErrorResult
 * builds.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import com.torsavio.dsp.service.log.LogService;
import java.util.Hashtable;

public class UpdatesCheckHandler extends AbstractAMHandler {
   private static final String UPDATES_LAST_CHECK = "UpdatesCheckHandler/updatesLastCheck";
   /**
    * Throttle in milliseconds. With a last check at 10000, an event at 50000 skips the check
    * because 10000 is not below -10000. An event at 80000 runs it because 10000 is below 20000.
    */
   private static final long UPDATE_TIME_DELTA = 60000L;
   public static final String OPTIONAL_UPDATE_LAST_CHECK = "UpdatesCheckHandler/optionalUpdateLastCheck";
   public static final String OPTIONAL_UPDATE_REMINDER_DELAY = "UpdatesCheckHandler/optionalUpdateReminderDelay";

   public UpdatesCheckHandler() {
      super("sp/action/updatesCheck/complete");
   }

   public void handleEventInternal(Event event, ServiceReference ref) throws Exception {
      // A sync that failed this way skips the throttle. Otherwise a missing timestamp reads as 0,
      // so the first event after the preference is cleared runs the check.
      if(this.isSyncPaymentRequired(event)) {
         this.performCheckForUpdates(event);
      } else if(this.fPreferences.getLong("UpdatesCheckHandler/updatesLastCheck", 0L) < System.currentTimeMillis() - UPDATE_TIME_DELTA) {
         this.performCheckForUpdates(event);
      }

   }

   private boolean isSyncPaymentRequired(Event event) {
      // The resultCode property is read only after the topic and the operation result have
      // matched, because && stops at the first false operand.
      return "sp/action/sync".equals(event.getTopic()) && 3 == event.getResult().getOperationResult() && 13 == ((Integer)event.getResult().getPropertyByName("resultCode")).intValue();
   }

   private void performCheckForUpdates(Event event) throws Exception {
      this.fLogService.log(LogService.LOG_INFO, "UpdatesCheckHandler: performCheckForUpdates " + event.getTopic());
      boolean mandatoryUpdate = false;
      Hashtable amResult = this.runAMOperationForResult(event, 1);
      if(event.getResult().getOperationResult() == 0 && amResult != null) {
         if(this.isUpdateRequired(amResult)) {
            this.fLogService.log(LogService.LOG_INFO, "UpdatesCheckHandler: UPDATE REQUIRED");
            if(amResult.containsKey("updUrl")) {
               this.fPreferences.putString("updateUrl", (String)amResult.get("updUrl"));
               this.fLogService.log(LogService.LOG_INFO, "UpdatesCheckHandler: UPDATE URL: " + amResult.get("updUrl"));
            }

            // The event's own result becomes a new event with operation result 3. Its properties
            // carry resultCode 13, the AM status and the update URL.
            this.setEventErrorResult(event, 13, ((Integer)amResult.get("status")).intValue(), (String)amResult.get("updUrl"));
            this.fLogService.log(LogService.LOG_INFO, "---------------UpdatesCheckHandler: performCheckForUpdates, code= " + ((Integer)amResult.get("status")).intValue());
            if(((Integer)amResult.get("status")).intValue() == 2) {
               mandatoryUpdate = true;
            }
         }

         // Optional updates and replies without a status both record the check time. Status 2 does
         // not, so later events go on running the check instead of waiting a minute from it.
         if(!mandatoryUpdate) {
            this.fPreferences.putLong("UpdatesCheckHandler/updatesLastCheck", System.currentTimeMillis());
         }
      }

   }

   private boolean isUpdateRequired(Hashtable amResult) {
      return amResult.containsKey("status") && ((Integer)amResult.get("status")).intValue() != 0;
   }

   private Hashtable setEventErrorResult(Event event, int error, int status, String url) {
      Hashtable result = new Hashtable();
      result.put("resultCode", new Integer(error));
      result.put("failure.status", new Integer(status));
      result.put("failure.updUrl", url);
      event.setResult(new Event("sp/action/updatesCheck/complete", null, result, 3));
      return result;
   }

   private boolean isNeedToRemind() {
      long startDate = this.fPreferences.getLong("UpdatesCheckHandler/optionalUpdateLastCheck", 0L);
      long now = System.currentTimeMillis();
      // Counts whole days, rounded down. With no stored date the start is 0, so under the default
      // delay of 1 the first call reminds.
      long daysPast = (now - startDate) / 86400000L;
      int reminder = this.fPreferences.getInt("UpdatesCheckHandler/optionalUpdateReminderDelay", 1);
      // A delay of 0 or less never reminds. A delay of 3 reminds once 3 full days have passed, and
      // reminding stores now, so the count starts again.
      boolean remind = reminder > 0 && (long)reminder <= daysPast;
      if(remind) {
         this.fPreferences.putLong("UpdatesCheckHandler/optionalUpdateLastCheck", now);
      }

      return remind;
   }

   private boolean isMandatoryUpdate(Hashtable amResult) {
      return ((Integer)amResult.get("status")).intValue() == 2;
   }
}
