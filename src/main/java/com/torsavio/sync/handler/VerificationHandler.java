/*
 * Keeps the device phone number (MDN) saved in the preferences in step with the number the
 * platform reports, and refreshes account credentials through the AM service. handleEventInternal
 * routes by topic: verify saves the current number, reset clears the change flag, and
 * updateAccountSettings fetches the PIN and rebuilds the credentials. Every other topic first
 * looks for a number change. Once a change is seen, isMDNChangeDetected makes each later such
 * event demand a PIN, until an AM number update succeeds or a reset arrives.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.am.CountryInfo;

import java.util.Hashtable;
import java.util.Vector;

public class VerificationHandler extends AbstractAMHandler {
   private boolean isMDNChangeDetected;
   private static final String DIALING_CODE = "VerificationHandler/dialingCode";

   public VerificationHandler() {
      super("sp/action/verify/complete");
   }

   protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {
      if("sp/action/verify".equals(event.getTopic())) {
         this.verifyNumber(event);
      } else if("sp/action/reset".equals(event.getTopic())) {
         this.isMDNChangeDetected = false;
      } else if("sp/action/updateAccountSettings".equals(event.getTopic())) {
         this.updateAccountSettings(event);
      } else {
         this.checkMDNchange(event);
         String pin = (String)event.getPropertyByName("PIN");
         if(this.isMDNChangeDetected) {
            if(pin == null) {
               throw new SyncplatformServiceException(15, "MDN change detected, PIN required");
            }

            if(!Utils.isPinFormatValid(pin)) {
               throw new SyncplatformServiceException(12, "Incorrect pin format, it must be 4 - 8 digits long");
            }

            // The cached dialing code is dropped, so getFullPhoneNumber fetches it again through
            // AM task 2 instead of using the stored value.
            this.fPreferences.remove("VerificationHandler/dialingCode");
            String fullPhoneNumber = this.getFullPhoneNumber(event);
            // With no number to send, nothing else happens and the flag stays set, so the next
            // event takes this same path.
            if(fullPhoneNumber != null) {
               Hashtable hashtable = new Hashtable();
               hashtable.put("phoneNumber", fullPhoneNumber);
               // Task 18 looks the new number up. A userName in the reply that differs from the
               // stored one stops the update with error 16 before anything is written.
               Hashtable hash = this.runAMOperationForResult(event, 18, hashtable);
               if(event.getResult().getOperationResult() == 0) {
                  this.checkAmResultNotNull(hash);
                  if(hash.containsKey("userName") && !hash.get("userName").equals(this.fPreferences.getPropertyValue("userName"))) {
                     throw new SyncplatformServiceException(16, "The account already exists.");
                  }

                  String userName = this.fPreferences.getString("userName", null);
                  String deviceId = this.fPreferences.getString("device_id", null);
                  // The password hash is built from the PIN, the stored user name and the device
                  // id. Task 13 sends it with the new number, and both are written to the
                  // preferences only after that task leaves operation result 0.
                  String userEncodedPassword = Utils.createAuthHash(pin, userName, deviceId);
                  if(userEncodedPassword == null) {
                     throw new SyncplatformServiceException(15, "Cannot hash PIN");
                  }

                  hashtable.clear();
                  hashtable.put("amNewNumber", fullPhoneNumber);
                  hashtable.put("authPasswd", userEncodedPassword);
                  this.runAMOperationForResult(event, 13, hashtable);
                  if(event.getResult().getOperationResult() == 0) {
                     this.isMDNChangeDetected = false;
                     this.fPreferences.putString("phoneNumber", fullPhoneNumber);
                     this.fPreferences.putString("authPasswd", userEncodedPassword);
                     this.fContext.sendEvent(new Event("sp/action/updateSettingsMDN", null, null));
                     this.fContext.sendEvent(new Event("sp/action/session/store", null, null));
                  }
               }
            }
         } else if(pin != null && "sp/action/sync".equals(event.getTopic())) {
            // With no MDN change, a sync that carries a PIN refreshes the account settings first.
            // Any exception from that refresh propagates unchanged.
            System.out.println("------------------SYNC UNAUTH PIN SETTINGS-----------");

            try {
               this.updateAccountSettings(event);
            } catch (SyncplatformServiceException se) {
               throw se;
            }
         }
      }

   }

   private void updateAccountSettings(Event event) throws SyncplatformServiceException {
      Hashtable ht = new Hashtable();
      // Makes two AM calls in turn. Task 5, with no input, returns the PIN, and task 8 sends that
      // PIN back. One table is cleared and reused for both, and each step runs only if the
      // previous call left operation result 0 on the event.
      Hashtable hash = this.runAMOperationForResult(event, 5, ht);
      // only the keys are printed, the result carries the PIN
      System.out.println("The amresult::" + (hash != null ? hash.keySet() : null));
      if(event.getResult().getOperationResult() == 0) {
         this.checkAmResultNotNull(hash);
         String pin = (String)hash.get("pin");
         System.out.println("The Pin Is::" + (pin != null ? "***" : null));
         ht.clear();
         ht.put("PIN", pin);
         hash = this.runAMOperationForResult(event, 8, ht);
         if(event.getResult().getOperationResult() == 0) {
            // Credentials are rebuilt from the fetched PIN. The schedule-restore event's result
            // then becomes this event's result, so the session is stored only when that restore
            // reports 0.
            this.updateSessionWithAMResult(hash, pin);
            Event e = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE, null, null);
            this.fContext.sendEvent(e);
            event.setResult(e.getResult());
            if(event.getResult().getOperationResult() == 0) {
               this.fContext.sendEvent(new Event("sp/action/session/store", null, null));
            }
         }
      }

   }

   private void checkMDNchange(Event event) throws SyncplatformServiceException {
      // Nothing is looked up while a change is already flagged or before provisioning. This also
      // skips the AM call that fetching a dialing code may need.
      if(!this.isMDNChangeDetected && this.isStateProvisioned()) {
         String to = this.getFullPhoneNumber(event);
         if(to != null && this.isMDNchanged(to)) {
            this.fLogService.i("VerificationHandler: MDN change detected. PIN required, otherwise any operation except RESET going to be failed");
            this.isMDNChangeDetected = true;
         }
      }

   }

   private boolean isMDNchanged(String to) throws SyncplatformServiceException {
      String from = this.fPreferences.getString("phoneNumber", null);
      // With no stored number there is nothing to compare, so the first number seen never counts
      // as a change.
      return from != null && !to.equals(from);
   }

   private void verifyNumber(Event event) throws SyncplatformServiceException {
      String mdn = this.getFullPhoneNumber(event);
      if(mdn != null) {
         this.fPreferences.putString("phoneNumber", mdn);
      } else if(!this.fPreferences.containsProperty("phoneNumber") && event.getResult().getOperationResult() == 0) {
         // Fails only when no number could be built, none is stored yet and the result still
         // reports 0. An AM failure left by the dialing-code lookup is therefore not followed by
         // this error.
         throw new SyncplatformServiceException(2, "device MDN is not defined");
      }

   }

   private String getFullPhoneNumber(Event event) throws SyncplatformServiceException {
      // The dialing code is resolved first even when the device number is used as is, so this may
      // still call AM task 2 and throw. A number that starts with 1 and has at least 10
      // characters, such as 1234567890, is returned unchanged. A shorter one such as 5551234 gets
      // the code prepended, and a missing number or code gives null.
      String dialingCode = this.getDialongCode(event);
      String phoneNumber = this.fContext.getProperty("device_mdn");
      if(phoneNumber == null || !phoneNumber.startsWith("1") || phoneNumber.length() < 10) {
         phoneNumber = dialingCode != null && phoneNumber != null?dialingCode + phoneNumber:null;
      }

      return phoneNumber;
   }

   private String getDialongCode(Event event) throws SyncplatformServiceException {
      String dialingCode = null;
      if(this.fPreferences.containsProperty("VerificationHandler/dialingCode")) {
         dialingCode = this.fPreferences.getString("VerificationHandler/dialingCode", null);
      } else {
         Hashtable hashtable = this.runAMOperationForResult(event, 2);
         if(event.getResult().getOperationResult() == 0) {
            this.checkAmResultNotNull(hashtable);
            // Only the first country is used, and its code is cached so later calls skip the AM
            // request. If the AM call failed, null is returned and nothing is cached.
            Vector countries = (Vector)hashtable.get("countries");
            if(countries != null && !countries.isEmpty()) {
               CountryInfo ci = (CountryInfo)countries.elementAt(0);
               this.fPreferences.putString("VerificationHandler/dialingCode", ci.getDialingCode());
               dialingCode = ci.getDialingCode();
            } else {
               throw new SyncplatformServiceException(2, "AM_TASK_RETRIEVE_LONG_CODES country list is null or empty, cannot retrieve dialing code.");
            }
         }
      }

      return dialingCode;
   }

   private void updateSessionWithAMResult(Hashtable amResult, String pin) {
      if(amResult != null) {
         String userName = this.fPreferences.getString("userName", null);
         String deviceId = this.fPreferences.getString("device_id", null);
         // User name and device id come from the preferences, not from amResult, which is only
         // checked for null. authUsername joins them with a semicolon, e.g. u;d.
         this.fLogService.log(Integer.MIN_VALUE, "VerificationHandler|VAR: USER_NAME to Session: " + userName);
         this.fPreferences.putString("userName", userName);
         String userEncodedPassword = Utils.createAuthHash(pin, userName, deviceId);
         if(userEncodedPassword != null) {
            String authUserName = userName + ';' + deviceId;
            this.fPreferences.putString("authPasswd", userEncodedPassword);
            this.fPreferences.putString("authUsername", authUserName);
            this.fLogService.log(Integer.MIN_VALUE, "VerificationHandler|VAR: AUTH_PASSWORD to Session: ***");
            this.fLogService.log(Integer.MIN_VALUE, "VerificationHandler|VAR: AUTH_USERNAME to Session: " + authUserName);
         }
      }

   }
}
