/*
 * Runs AM requests that arrive as events, and lets cancel events stop them. start takes the
 * session preferences and the log service from the bundle context. For each request, handleEvent
 * builds an AMManager from the Transport service and the connection settings, wraps it in an
 * AmTask and registers it in fTasks. It then runs the task on the calling thread and puts the
 * response in the event's result. A cancel marks matching registered tasks, and fIsCanceling with
 * fCancelId passes that cancel on to a task that registers just after it. When the connection
 * reports its URL as moved, the new URL goes out in an applySettings event.
 */
package com.torsavio.sync.service.am;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.am.AMManager;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;

import java.util.Hashtable;
import java.util.Vector;

public class AmService implements BundleActivator, EventHandler {
   private BundleContext fBundleContext;
   /**
    * Guarded, like fCancelId, by locking fTasks. Each request resets it and each cancel sets it.
    */
   private boolean fIsCanceling;
   /**
    * Id of the last cancel, where null stands for every task. It is compared by identity, with ==,
    * and never with equals.
    */
   private Object fCancelId;
   /**
    * Tasks now running. Each is added before it executes and removed after its result is set.
    */
   private Vector fTasks;
   /**
    * Class objects loaded by name through class$ on first use and reused afterwards.
    */
   static Class class$com$torsavio$dsp$service$log$LogService;
   static Class class$com$torsavio$sync$service$session$Session;
   static Class class$com$torsavio$syncml$sdk$transport$Transport;
   static Class class$com$torsavio$sync$service$am$AmService;
   /**
    * Topics are this class's full name plus a suffix, e.g.
    * "com.torsavio.sync.service.am.AmService/req".
    */
   public static final String AM_EVENT_TRANSACTIONS_REQUEST = new StringBuffer().append((class$com$torsavio$sync$service$am$AmService == null?(class$com$torsavio$sync$service$am$AmService = class$("com.torsavio.sync.service.am.AmService")):class$com$torsavio$sync$service$am$AmService).getName()).append("/req").toString();
   public static final String AM_EVENT_TRANSACTIONS_CANCEL = new StringBuffer().append((class$com$torsavio$sync$service$am$AmService == null?(class$com$torsavio$sync$service$am$AmService = class$("com.torsavio.sync.service.am.AmService")):class$com$torsavio$sync$service$am$AmService).getName()).append("/cancel").toString();
   public static final String AM_EVENT_TRANSACTIONS_RESPONSE = new StringBuffer().append((class$com$torsavio$sync$service$am$AmService == null?(class$com$torsavio$sync$service$am$AmService = class$("com.torsavio.sync.service.am.AmService")):class$com$torsavio$sync$service$am$AmService).getName()).append("/resp").toString();
   public static final String AM_PREF_EMAIL = "amEmail";
   public static final String AM_PREF_PIN = "pin";
   public static final String AM_PREF_SUBSCRIPBER_SID = "amSid";
   public static final String AM_PREF_SCHEDULE = "amSchedule";
   public static final String AM_PREF_ITEMS_NUMBER = "itemsNum";
   public static final String AM_PREF_SESSION_ID = "amSessionID";
   public static final String AM_PREF_PIN_SMS = "amPinSms";
   public static final String AM_PREF_NEW_NUMBER = "amNewNumber";
   public static final String AM_PREF_NEW_PASSWORD = "amNewPasswd";
   public static final String AM_PREF_EXPIRATION_DATE = "expirationDate";
   public static final String AM_PREF_ACCOUNT_STATES_LIST = "accountStatesList";
   public static final String AM_PREF_ACCOUNT_STATUS = "accountStatus";
   public static final String AM_PREF_COUNTRIES_LIST = "countries";
   public static final String AM_PREFIX_TRANSACTION_RESULT = "results_";
   public static final String AM_PREF_TRANSACTION_STATUS = "status";
   public static final String AM_PREF_UPDATES_URL = "updUrl";
   public static final String AM_PREF_INCORRECT_TRANSACTION_INDEX = "incorrectOperationIndex";
   /**
    * Task codes for AM requests. The handlers pass these values as plain numbers, e.g. 1 to check
    * for updates and 18 to check a user.
    */
   public static final int AM_TASK_CHECK_FOR_UPDATES = 1;
   public static final int AM_TASK_RETRIEVE_LONG_CODES = 2;
   public static final int AM_TASK_REQUEST_PIN = 5;
   public static final int AM_TASK_CREATE_ACCOUNT = 6;
   public static final int AM_TASK_REUSE_OLD_ACCOUNT = 7;
   public static final int AM_TASK_UPDATE_DEVICE = 8;
   public static final int AM_TASK_GET_ITEMS_NUMBER = 11;
   public static final int AM_TASK_CHANGE_PIN = 12;
   public static final int AM_TASK_UPDATE_PHONE_NUMBER = 13;
   public static final int AM_TASK_FORGOT_PIN = 14;
   public static final int AM_TASK_STORE_SCHEDULE = 31;
   public static final int AM_TASK_RESTORE_SCHEDULE = 32;
   public static final int AM_TASK_CHECK_USER = 18;
   public static final int AM_TASK_GET_ACCOUNT_STATUS = 17;
   private Preferences fSessionPrefs;
   private LogService fLogService;

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError, so the static field initialisers can
    * call it without a throws clause.
    */
   static Class class$(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   public void start(BundleContext bundle) throws Exception {
      this.fBundleContext = bundle;
      this.fTasks = new Vector();
      Class serviceClass;
      if(class$com$torsavio$sync$service$session$Session == null) {
         serviceClass = class$("com.torsavio.sync.service.session.Session");
         class$com$torsavio$sync$service$session$Session = serviceClass;
      } else {
         serviceClass = class$com$torsavio$sync$service$session$Session;
      }

      // Both services are looked up once here. handleEvent and the getters use these fields, so
      // they rely on start having run.
      this.fSessionPrefs = ((Session)bundle.getService(serviceClass.getName())).getPreferences();
      if(class$com$torsavio$dsp$service$log$LogService == null) {
         serviceClass = class$("com.torsavio.dsp.service.log.LogService");
         class$com$torsavio$dsp$service$log$LogService = serviceClass;
      } else {
         serviceClass = class$com$torsavio$dsp$service$log$LogService;
      }

      this.fLogService = (LogService)bundle.getService(serviceClass.getName());
   }

   public void stop(BundleContext bundle) throws Exception {
   }

   public void handleEvent(Event e, ServiceReference ref) {
      if(AM_EVENT_TRANSACTIONS_REQUEST.equals(e.getTopic())) {
         synchronized(this.fTasks) {
            this.fIsCanceling = false;
         }
         this.fLogService.log(Integer.MIN_VALUE, "AmService: AM transaction start");
         BundleContext bundleContext = this.fBundleContext;
         Class transportClass;
         if(class$com$torsavio$syncml$sdk$transport$Transport == null) {
            transportClass = class$("com.torsavio.syncml.sdk.transport.Transport");
            class$com$torsavio$syncml$sdk$transport$Transport = transportClass;
         } else {
            transportClass = class$com$torsavio$syncml$sdk$transport$Transport;
         }

         Transport transport = (Transport)bundleContext.getService(transportClass.getName());
         // With no Transport service, the request fails at once with resultCode 17 and operation
         // result 3, and no task is created.
         if(transport == null) {
            Hashtable props = new Hashtable();
            props.put("resultCode", new Integer(17));
            Event response = new Event(AM_EVENT_TRANSACTIONS_RESPONSE, null, props, 3);
            e.setResult(response);
         } else {
            Object taskId = null;
            String sid = null;
            if(e.getProperties() != null) {
               taskId = e.getProperties().get("id");
               sid = (String)e.getProperties().get("amSessionID");
            }

            // A request without an id gets a fresh object that no cancel event can name. Only a
            // cancel without an id reaches such a task.
            if(taskId == null) {
               taskId = new Object();
            }

            ConnectionInfo connectionInfo = new ConnectionInfo();
            // Encoding defaults to text/plain and the URL to null. Retries, delay and timeout
            // default to 3, 5 and 110 when the session preferences hold none.
            connectionInfo.setEncoding(this.fSessionPrefs.getString("conEnc", "text/plain"));
            connectionInfo.setUrl(this.fSessionPrefs.getString("am_connection_url", null));
            this.fLogService.log(Integer.MIN_VALUE, "AmService: connection url " + connectionInfo.getUrl());
            AMManager cm = new AMManager(transport, connectionInfo, sid);
            int retriesCount = this.fSessionPrefs.getInt("network_retries_count_int", 3);
            int retryDelay = this.fSessionPrefs.getInt("network_retry_delay_int", 5);
            int networkTimeout = this.fSessionPrefs.getInt("network_timeout_int", 110);
            cm.setConnectionProperties(retriesCount, retryDelay, networkTimeout);
            AmTask task = new AmTask(this, e.getProperties(), taskId, e.getData(), cm);
            synchronized(this.fTasks) {
               this.fTasks.addElement(task);
               // Catches a cancel that arrived after this request reset the flag but before the
               // task was added, which the cancel loop could not reach. A cancel naming another id
               // leaves the task running.
               if(this.fIsCanceling && (this.fCancelId == null || this.fCancelId == taskId)) {
                  task.cancel();
               }
            }

            // Runs on the caller's thread. The task stays in fTasks for the whole run, so a cancel
            // from another thread can reach it; Vector.removeElement takes the vector's own lock.
            e.setResult(task.execute());
            this.fTasks.removeElement(task);
            // A moved URL is published as a settings change, so the stored am_connection_url that
            // the next request reads follows it.
            if(connectionInfo != null && this.fSessionPrefs != null && connectionInfo.getUrl() != null && connectionInfo.isMoved()) {
               this.updateAmUrlSettings(connectionInfo.getUrl());
            }
         }
      } else if(AM_EVENT_TRANSACTIONS_CANCEL.equals(e.getTopic())) {
         this.fLogService.log(Integer.MIN_VALUE, "AmService: AM transaction cancelling");
         Object id = e.getPropertyByName("id");
         synchronized(this.fTasks) {
            // Stays set until the next request, so a task registered in the meantime whose id
            // matches is cancelled immediately.
            this.fIsCanceling = true;
            this.fCancelId = id;
            for(int i = this.fTasks.size() - 1; i >= 0; --i) {
               AmTask task = (AmTask)this.fTasks.elementAt(i);
               // A null id cancels every registered task; any other id cancels only a task whose
               // token is that same object.
               if(id == null || id == task.getUniqueToken()) {
                  task.cancel();
               }
            }
         }
      }

   }

   /**
    * Sends the new URL under the am_connection_url key, the same key handleEvent reads when it
    * builds a connection.
    */
   private void updateAmUrlSettings(String url) {
      Hashtable properties = new Hashtable();
      properties.put("am_connection_url", url);
      Event eventToSend = new Event("sp/action/applySettings", null, properties);
      this.fBundleContext.sendEvent(eventToSend);
      eventToSend.getResult();
   }

   /**
    * Both accessors return null until start has run.
    */
   protected Preferences getSessionPreferences() {
      return this.fSessionPrefs;
   }

   protected LogService getlogService() {
      return this.fLogService;
   }
}
