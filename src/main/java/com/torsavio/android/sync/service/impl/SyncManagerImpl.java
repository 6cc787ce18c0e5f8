/*
 * Hosts the sync engine behind a Binder interface: the constructor loads a service framework by
 * reflection, registers services and many ranked event handlers on named topics, and then starts
 * it. Each remote request, such as sync, provisioning or a settings change, becomes a
 * SyncOperation built from the framework context, a topic string and the caller's map, and is
 * handed back to the caller. Topics that reach processEvent are first checked against session
 * preferences, then started with this object as observer. When the framework reports its system
 * bundle started, bundleEvent sends the init topic. ProgressListenerMapping relays sync progress
 * to a remote listener.
 */
package com.torsavio.android.sync.service.impl;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.torsavio.android.dsp.service.log.AndroidLogHandler;
import com.torsavio.android.dsp.service.prefs.AndroidPreferencesService;
import com.torsavio.android.dsp.sysinfo.AndroidAssetsSystemInfo;
import com.torsavio.android.dsp.sysinfo.AndroidSystemInfo;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.glue.dao.AndroidDBPullParserMapping;
import com.torsavio.android.sync.glue.dao2x.ContactGroup2DAOImpl;
import com.torsavio.android.sync.glue.dao2x.Contacts2DAOImpl;
import com.torsavio.android.sync.glue.dao2x.MappingProcessor2;
import com.torsavio.android.sync.glue.database.AndroidDatabase;
import com.torsavio.android.sync.glue.transport.AndroidHttpTransport;
import com.torsavio.android.sync.glue.transport.AndroidHttpTransportDestructor;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.service.impl.handler.AndroidAlarmManager;
import com.torsavio.android.sync.service.impl.handler.AndroidApplySettingsHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidEventPropertyHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidNetworkNotificationHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidSyncRequestHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidUpdateSettingsHandler;
import com.torsavio.android.sync.service.impl.handler.ApplySettingsHandler;
import com.torsavio.android.sync.service.impl.handler.DataMigrator;
import com.torsavio.android.sync.service.impl.handler.PostConfigHandler;
import com.torsavio.android.sync.service.impl.handler.PostDataclassStaticsticsHandler;
import com.torsavio.android.sync.service.impl.handler.PostProvisionHandler;
import com.torsavio.android.sync.service.impl.handler.PostSyncHandler;
import com.torsavio.android.sync.service.impl.handler.RestoreSyncStoreHandler;
import com.torsavio.android.sync.service.impl.handler.UndoSettingsHandler;
import com.torsavio.android.sync.service.impl.handler.UpdateServiceHandler;
import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.framework.impl.EventAdminImpl;
import com.torsavio.dsp.framework.impl.LogServiceImpl;
import com.torsavio.dsp.framework.impl.ThreadPoolExecutor;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.log.LogListener;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;
import com.torsavio.sync.glue.configurator.ConfigurationService;
import com.torsavio.sync.glue.database.DatabaseFactoryService;
import com.torsavio.sync.glue.settings.SettingsStorageService;
import com.torsavio.sync.handler.AuthErrorHandler;
import com.torsavio.sync.handler.ConfigHandler;
import com.torsavio.sync.handler.DataclassConfigHandler;
import com.torsavio.sync.handler.DataclassStatisticsHandler;
import com.torsavio.sync.handler.InitHandler;
import com.torsavio.sync.handler.NotificationHandler;
import com.torsavio.sync.handler.ProvisionHandler;
import com.torsavio.sync.handler.RetryHandler;
import com.torsavio.sync.handler.SessionHandler;
import com.torsavio.sync.handler.SyncHandler;
import com.torsavio.sync.handler.UpdateInstalledHandler;
import com.torsavio.sync.handler.UpdatesCheckHandler;
import com.torsavio.sync.handler.VerificationHandler;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.session.Session;
import com.torsavio.sync.service.sync.SyncManager;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContactGroup;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContacts;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.transport.Transport;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * Serves three roles: the Binder implementation for remote clients, the observer of operations it
 * starts itself, and a bundle listener so it can send the init topic at startup.
 */
public class SyncManagerImpl extends ISyncManager.Stub implements
		IOperationObserver, BundleListener {

	/**
	 * Passed to the executor registration as its numthreads property.
	 */
	public static final int NUMBER_OF_THREADS_IN_THREAD_POOL_EXECUTOR = 10;

	/**
	 * Value of the xmlMappingFile property on the database mapping registration.
	 */
	public static final String ANDROID_DATABASE_MAPPING_XML_ASSETS_FILE = "dbMapping.xml";

	public static final int STATE_INITIAL = 0;
	public static final int STATE_PROVISIONED = 1;

	/**
	 * Characters a generated PIN is made of. The PIN contains only digits.
	 */

	private static final int PIN_MAX_LEN = 9;
	/**
	 * Digit pool for generatePin; each PIN character is chosen from it by a random index.
	 */
	private static final String PIN_CODE_CHARS = "0123456789";
	/**
	 * Shortest PIN length; together with PIN_MAX_LEN it bounds the random length drawn in
	 * generatePin.
	 */
	private static final int PIN_MIN_LEN = 4;
	/**
	 * Cached length, 10, used as the exclusive bound for each random character index.
	 */
	private static final int PIN_CODE_CHARS_LEN = PIN_CODE_CHARS.length();
	public static final int BYTECODE_DELTA_TEST = 100;

	/**
	 * Framework created in initDeviceServices; every getContext call and stopManager go through
	 * it, so it must be set before any Binder method runs.
	 */
	private SystemBundle fSystem;
	/**
	 * Stored before the framework boots, because initDeviceServices registers this instance as a
	 * service; swapping the two constructor lines would register null.
	 */
	private Context fApplicationContext;


	/**
	 * Boots the framework synchronously, so any failure in loading, registering or starting
	 * propagates out and no manager is returned.
	 */
	public SyncManagerImpl(Context applicationContext) throws Exception {
		fApplicationContext = applicationContext;
		initDeviceServices();
	}

	
	/**
	 * Builds the registry in a fixed order: framework init, core services, the contacts data
	 * stack, transport, ranked event handlers, the bundle listener, and finally start. Because
	 * every handler and the listener are in place before start, they already exist when start
	 * triggers the init event in bundleEvent.
	 */
	private void initDeviceServices() throws Exception {

		// Empty activator list handed to the framework under systembundle.activators; every
		// service here is registered directly on the context instead.
		Vector<BundleActivator> bundles = new Vector<BundleActivator>();

		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("systembundle.activators", bundles);

		// The framework implementation is loaded by name through reflection, so a missing or
		// non-instantiable class surfaces as an exception from the constructor.
		fSystem = (SystemBundle) (Class.forName("com.torsavio.dsp.framework.impl.Framework")
				.newInstance());
		fSystem.init(table);
		BundleContext ctx = fSystem.getContext();

		// Unlike the registrations that follow, this one passes an object rather than a class
		// name, so the registry exposes this exact Context instance.
		ctx.registerService(Context.class.getName(), fApplicationContext);

		ServiceReference sr = ctx
				.registerService(ExecutorService.class.getName(),
						ThreadPoolExecutor.class.getName(), null, -1,
						ExecutorService.EXECUTOR_SERVICE_PID);
		// The pool size is set as a property on the executor registration right after it is made.
		sr.setProperty("numthreads",
				NUMBER_OF_THREADS_IN_THREAD_POOL_EXECUTOR);

		ctx.registerService(EventAdmin.class.getName(),
				EventAdminImpl.class.getName());

		sr = ctx.registerService(LogService.class.getName(),
				LogServiceImpl.class.getName(), null, 0);
		sr.setProperty("logger.name", "default");
		sr.setProperty("logger.level", "" + 800);

		ctx.registerService(LogListener.class.getName(),
				AndroidLogHandler.class.getName());

		ctx.registerService(PreferencesService.class.getName(),
				AndroidPreferencesService.class.getName());

		
		// SystemInfo gets three providers with rising ranking: AndroidSystemInfo with no explicit
		// ranking, the assets-based one at 1000, and Session at Integer.MAX_VALUE from the
		// registration below.
		ctx.registerService(SystemInfo.class.getName(),
				AndroidSystemInfo.class.getName());
		ctx.registerService(SystemInfo.class.getName(),
				AndroidAssetsSystemInfo.class.getName()).setServiceRanking(
				1000);

		// Session is registered twice: once as the Session service that rejectOperation reads
		// preferences from, and once as the top-ranked SystemInfo provider.
		ctx.registerService(Session.class.getName(), Session.class.getName(),
				null, 0);
		sr = ctx.registerService(SystemInfo.class.getName(),
				Session.class.getName(), null, 0);
		sr.setServiceRanking(Integer.MAX_VALUE);

		/** Register sp/init listener */
		sr = ctx.registerService(EventHandler.class.getName(),
				InitHandler.class.getName());
		// Sole handler for the init topic apart from AndroidUpdateSettingsHandler, the alarm
		// manager and the network handler, which also list it below.
		sr.setProperty("event.topics",
				new String[] { "sp/action/init" });
		
		/** Register session/load listener to data migration first so it will run first **/	
		sr = ctx.registerService(EventHandler.class.getName(),
				DataMigrator.class.getName());
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/session/load"});
		sr.setServiceRanking(Integer.MAX_VALUE);
		
		/** Register sp/session/load listener */
		sr = ctx.registerService(EventHandler.class.getName(),
				SessionHandler.class.getName());
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/session/load",
						"sp/action/session/store" });

		// ConfigurationService backs both the Configuration and the DeviceInformation interfaces.
		ctx.registerService(Configuration.class.getName(),
				ConfigurationService.class.getName(), null, 0);

		ctx.registerService(DeviceInformation.class.getName(),
				ConfigurationService.class.getName(), null, 0);

		ctx.registerService(SettingsStorage.class.getName(),
				SettingsStorageService.class.getName());
		ctx.registerService(DatabaseFactory.class.getName(),
				DatabaseFactoryService.class.getName());

		/**
		 * Register contacts DAO, Codec and database mapping.
		 */

		sr = ctx.registerService(AndroidDAO.class.getName(), Contacts2DAOImpl.class.getName(), null, -1,
				AndroidDAO.ANDROID_CONTACTS_DAO_PID

		);
		// Page size property of the contacts DAO registration.
		sr.setProperty("pageSize", 100);
		
		
		ctx.registerService(ContentCodec.class.getName(), VersitCodecContacts.class.getName());


		sr = ctx.registerService(AndroidDBMapping.class.getName(),
				AndroidDBPullParserMapping.class.getName(), null,
				-1, AndroidDBMapping.PROPERTIES_PID);
		sr.setProperty("xmlMappingFile",
				ANDROID_DATABASE_MAPPING_XML_ASSETS_FILE);

		ctx.registerService(MappingProcessor2.class.getName(),
				MappingProcessor2.class.getName());

		// The only Database registration here, which is what lets getDataclassStatistics cast the
		// looked-up service to AndroidDatabase.
		sr = ctx.registerService(Database.class.getName(),
				AndroidDatabase.class.getName());
		sr.setProperty("source",
				"contacts");

        
		// The contact-group DAO is registered under its own class name rather than under
		// AndroidDAO, with the group PID.
		ctx.registerService(ContactGroup2DAOImpl.class.getName(),
        ContactGroup2DAOImpl.class.getName(), null, -1,
        AndroidDAO.ANDROID_GROUPCONTACTS_DAO_PID);
        ctx.registerService(VersitCodecContactGroup.class.getName(),
        VersitCodecContactGroup.class.getName());
		

		ctx.registerService(
				Transport.class.getName(),
				AndroidHttpTransport.class.getName());
		sr = ctx.registerService(
				EventHandler.class.getName(), 
				AndroidHttpTransportDestructor.class.getName());
		// Covers sync, changePin, prov, checkAccount and applySettings; at -1000 this is the
		// lowest-ranked handler in this method.
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/sync",
						"sp/action/changePin",
						"sp/action/prov",
						"sp/action/checkAccount",
						"sp/action/applySettings"});
		sr.setProperty("event.handle.fail.events", true);
		//Register as leaf listener
		sr.setServiceRanking(-1000);	
		

		sr = ctx.registerService(EventHandler.class.getName(),
				AndroidUpdateSettingsHandler.class.getName());
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/init",
						"sp/action/reset",
						"sp/action/updateSettingsMDN",
						"sp/action/undoSettings",
						"sp/action/applyTableSettingsChanges",
						"sp/action/applyUrlChanges"});
		// At -30 it ranks below PostConfigHandler at -10 on the reset topic.
		sr.setServiceRanking(-30);

		sr = ctx.registerService(EventHandler.class.getName(),
				ApplySettingsHandler.class.getName());
		// ApplySettingsHandler and UndoSettingsHandler carry no explicit ranking.
		sr.setProperty("event.topics", new String[] { "sp/action/applySettings" });
		
		sr = ctx.registerService(EventHandler.class.getName(),
				UndoSettingsHandler.class.getName());
		sr.setProperty("event.topics", new String[] { "sp/action/undoSettings" });

		// Register the pre and post apply dataclass settings listeners.
		
		sr = ctx.registerService(EventHandler.class.getName(),
				AndroidApplySettingsHandler.class.getName(), null, 0,
				AndroidApplySettingsHandler.STAGE_PRE_APPLY);
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/applyDataclassSettings" });
		// Pre-apply at 10 and post-apply at -10 bracket DataclassConfigHandler, which takes the
		// same topic with no explicit ranking; the two registrations differ only in their stage
		// argument.
		sr.setServiceRanking(10);

		sr = ctx.registerService(EventHandler.class.getName(),
				AndroidApplySettingsHandler.class.getName(), null, 0,
				AndroidApplySettingsHandler.STAGE_POST_APPLY);
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/applyDataclassSettings" });
		sr.setServiceRanking(-10);

		
		sr = ctx.registerService(EventHandler.class.getName(),
				PostConfigHandler.class.getName());
		sr.setProperty("event.topics", new String[] { "sp/action/reset" });
		sr.setServiceRanking(-10);


		sr = ctx.registerService(EventHandler.class.getName(),
				PostDataclassStaticsticsHandler.class.getName());
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/updateItemsCountDataclassStatistics" });
		sr.setProperty("event.handle.fail.events", true);
		// Register as leaf listener
		sr.setServiceRanking(-20);

		// Register the AM service and its event listener.
		ctx.registerService(AmService.class.getName(),
				AmService.class.getName(), null, 0);

		// AmService is registered both as a service and as the handler of its own transaction
		// request and cancel topics.
		sr = ctx.registerService(EventHandler.class.getName(),
				AmService.class.getName(), null, 0);
		sr.setProperty(
			"event.topics",
			new String[] { AmService.AM_EVENT_TRANSACTIONS_REQUEST,
					AmService.AM_EVENT_TRANSACTIONS_CANCEL });

		sr = ctx.registerService(EventHandler.class.getName(),
				ProvisionHandler.class.getName());
		// ProvisionHandler has no explicit ranking; PostProvisionHandler below shares its prov and
		// checkAccount topics at -10.
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/prov",
						"sp/action/cancel",
						"sp/action/checkAccount" });
		
		sr = ctx.registerService(EventHandler.class.getName(),
				PostProvisionHandler.class
						.getName());
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/prov",
						"sp/action/checkAccount" });
		sr.setServiceRanking(-10);

		
		sr = ctx.registerService(EventHandler.class.getName(),
				VerificationHandler.class
						.getName());
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/verify",
						"sp/action/applySettings",
						"sp/action/changePin",
						"sp/action/sync",
						"sp/action/updateOperation",
						"sp/action/reset",
						"sp/action/cancel",
						"sp/action/updateAccountSettings" });
		// At +100 it ranks above the core action handlers and below AndroidEventPropertyHandler at
		// +1000 and the pre-stage AuthErrorHandler at +150.
		sr.setServiceRanking(+100);
		
		
		/* Register the config leaf listener */
		sr = ctx.registerService(EventHandler.class.getName(),
				ConfigHandler.class.getName());
		sr.setProperty(
			"event.topics",
			new String[] { 
					"sp/action/changePin",
					"sp/action/requestPIN",
					"sp/action/changeMdn",
					"sp/action/reset"
					,"sp/action/cancel"
			});

		/* Register the DataClassConfig leaf listener */
		sr = ctx.registerService(EventHandler.class.getName(),
				DataclassConfigHandler.class.getName());
		sr.setProperty(
			"event.topics",
			new String[] { 
					"sp/action/applyDataclassSettings",
					DataclassConfigHandler.EVENT_STORE_SCHEDULE_RULE,
					DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_ON_SYNC,
					DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE,
					"sp/action/cancel"
			});
		
		sr = ctx.registerService(EventHandler.class.getName(),
				SyncHandler.class
						.getName());
		// Handlers on sp/action/sync by ranking: AndroidEventPropertyHandler 1000,
		// AuthErrorHandler pre 150, VerificationHandler 100, UpdateInstalledHandler 50,
		// NotificationHandler 45, RetryHandler pre 40, PostSyncHandler pre 5, this handler with no
		// explicit ranking, DataclassStatisticsHandler -5, PostSyncHandler post -10, RetryHandler
		// post -40, the network handler -50, AuthErrorHandler post -150, the transport destructor
		// -1000.
		sr.setProperty(
			"event.topics",
			new String[] { "sp/action/sync", "sp/action/cancel" });

		// Register the SyncManager
		ctx.registerService(SyncManager.class.getName(),
				SyncManager.class.getName(), null, 0);
		// SyncManager is registered both as a service and as the handler of its own start and
		// cancel topics.
		sr = ctx.registerService(EventHandler.class.getName(),
				SyncManager.class.getName(), null, 0);
		sr.setProperty("event.topics",
				new String[] { SyncManager.SM_EVENT_START_SYNC,
						SyncManager.SM_EVENT_CANCEL_SYNC });


		// Register PreSync handlers to modify the sync job.
		sr = ctx.registerService(EventHandler.class.getName(),
				PostSyncHandler.class.getName(), null, 0,
				PostSyncHandler.STAGE_PRE_SYNC);
		// Same class as the post-sync registration below; the two are told apart only by the stage
		// argument and opposite rankings.
		sr.setProperty("event.topics",
				new String[] { "sp/action/sync" });
		sr.setServiceRanking(+5);

		// Register all PostSync event activators.
		sr = ctx.registerService(EventHandler.class.getName(),
				PostSyncHandler.class.getName(), null, 0,
				PostSyncHandler.STAGE_POST_SYNC);
		sr.setProperty("event.topics",
				new String[] { "sp/action/sync" });
		sr.setProperty("event.handle.fail.events", true);
		sr.setServiceRanking(-10);

		// Register ItemsCount Dataclass-related Statistics listener.
		sr = ctx.registerService(EventHandler.class.getName(),
				DataclassStatisticsHandler.class.getName());
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/sync",
						"sp/action/updateItemsCountDataclassStatistics" });
		sr.setProperty("event.handle.fail.events", true);
		// Register as leaf listener
		sr.setServiceRanking(-5);

		sr = ctx.registerService(
				EventHandler.class.getName(),
				AndroidSyncRequestHandler.class.getName());
		// The clientSync topic has this single handler in the registrations here.
		sr.setProperty("event.topics",
				new String[] { "sp/action/clientSync" });

		// Register the SMS and alarm sync notification listener.
		sr = ctx.registerService(EventHandler.class.getName(),
				NotificationHandler.class.getName());
		// Its topics include the SMS and alarm broadcasts that rejectOperation can turn away
		// before an operation is built.
		sr.setProperty(
				"event.topics",
				new String[] { "sp/broadcast/sms",
						"sp/broadcast/alarmNotification",
						"sp/action/sync" });
		sr.setServiceRanking(+45);

		// Register a listener to handle Retry logic on the preparation stage -
		// before SyncOperation starts.
		sr = ctx.registerService(EventHandler.class.getName(),
				RetryHandler.class.getName(), null, 0,
				RetryHandler.STAGE_PRE_RETRY);
		sr.setProperty("event.topics",
				new String[] { "sp/action/sync" });
		// The pre- and post-retry stages mirror each other at +40 and -40 around the sync
		// handlers.
		sr.setServiceRanking(+40);

		// Register a listener to handle Retry logic on the post sync - after
		// SyncOperation completed.
		sr = ctx.registerService(EventHandler.class.getName(),
				RetryHandler.class.getName(), null, 0,
				RetryHandler.STAGE_POST_RETRY);
		sr.setProperty("event.topics",
				new String[] { "sp/action/sync" });
		sr.setProperty("event.handle.fail.events", true);
		sr.setServiceRanking(-40);

		// Register the sync store schedule listener.
		sr = ctx.registerService(EventHandler.class.getName(),
				RestoreSyncStoreHandler.class.getName());
		sr.setProperty("event.topics",
				new String[] { "sp/action/storeSyncSchedule" });
		sr.setServiceRanking(+40);

		// Register a listener that will resolve properties for different
		// workflows
		sr = ctx.registerService(EventHandler.class.getName(),
				AndroidEventPropertyHandler.class.getName());
		sr.setProperty("event.topics", new String[] {
				"sp/action/applySettings",
				"sp/action/checkAccount",
				"sp/action/prov", "sp/action/reset",
				"sp/action/sync",
				"sp/action/undoSettings",
				"sp/action/updateOperation",
				"sp/action/changePin",
				"sp/action/requestPIN" });
		// Ranks above every other handler registered for these topics.
		sr.setServiceRanking(+1000);

		/*
		 * Register Alarm service and listener.
		 */

		ctx.registerService(AlarmManager.class.getName(),
				AndroidAlarmManager.class.getName(), null, 0);
		// Like AmService and SyncManager, the alarm manager is registered twice: as the
		// AlarmManager service and as a handler of alarm broadcasts and init.
		sr = ctx.registerService(EventHandler.class.getName(),
				AndroidAlarmManager.class.getName(), null, 0);

		sr.setProperty(
				"event.topics",
				new String[] { "sp/broadcast/alarm",
						"sp/action/init" });
		sr.setServiceRanking(-100);

		// Register the network notification listener.
		sr = ctx.registerService(EventHandler.class.getName(),
				AndroidNetworkNotificationHandler.class.getName());
		// Its topics include sp/broadcast/network, which rejectOperation filters unless a retry is
		// pending.
		sr.setProperty("event.topics", new String[] {
				"sp/broadcast/network",
				"sp/broadcast/alarmNotification",
				"sp/action/sync", "sp/action/init" });
		sr.setServiceRanking(-50);
		sr.setProperty("event.handle.fail.events", true);
		
		
		//AuthErrorHandler
		sr = ctx.registerService(EventHandler.class.getName(),
				AuthErrorHandler.class.getName(), null, 0, AuthErrorHandler.STAGE_PRE);
		sr.setProperty("event.topics", new String[] {
				"sp/action/applySettings", "sp/action/sync"});
		// Pre and post stages of AuthErrorHandler sit at +150 and -150, the widest bracket on
		// applySettings and sync short of the property handler and transport destructor.
		sr.setServiceRanking(+150);
		
		sr = ctx.registerService(EventHandler.class.getName(),
				AuthErrorHandler.class.getName(), null, 0, AuthErrorHandler.STAGE_POST);
		sr.setProperty("event.topics", new String[] {
				"sp/action/applySettings", "sp/action/sync"});
		sr.setServiceRanking(-150);

		//Updates
		
		/* Register the UpdateCheck listener */
		sr = ctx.registerService(EventHandler.class.getName(),
				UpdatesCheckHandler.class.getName());
		sr.setProperty(
				"event.topics",
				new String[] { "sp/action/checkForUpdate",
						"sp/action/cancel" });
		sr.setProperty("event.handle.fail.events", true);
		// UpdatesCheckHandler is the only handler on checkForUpdate, the topic used by
		// doCheckUpdates.
		sr.setServiceRanking(-50);

		sr = ctx.registerService(EventHandler.class.getName(),
				UpdateServiceHandler.class.getName());
		sr.setProperty(
				"event.topics", new String[] { "sp/action/updateOperation" });
		
		sr = ctx.registerService(EventHandler.class.getName(),
				UpdateInstalledHandler.class.getName());
		sr.setProperty(
				"event.topics", new String[] { "sp/action/sync" });
		// UpdateInstalledHandler takes part in sync at 50, just above NotificationHandler.
		sr.setServiceRanking(50);
		
		// Added before start so bundleEvent observes the system bundle starting and can send the
		// init event.
		getContext().addBundleListener(this);
		
		fSystem.start();
	}
	

	public Context getApplicationContext() {
		return fApplicationContext;
	}

	/**
	 * Fetches the context from the framework on each call rather than caching it.
	 */
	private BundleContext getContext() {
		return fSystem.getContext();
	}

	/**
	 * Like the other do methods, this builds a SyncOperation on its topic and returns it without
	 * calling setObserver or start; unlike processEvent, those steps are left to the caller.
	 */
	public IOperation doApplySettings(Map configuration) throws RemoteException {
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/applySettings", configuration);
		return activity;
	}

	public IOperation doCheckAccount(Map configuration) throws RemoteException {
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/checkAccount", configuration);
		return activity;
	}

	public IOperation doProvision(Map configuration) throws RemoteException {
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/prov", configuration);
		return activity;
	}

	public IOperation doResetApp(Map configuration) throws RemoteException {
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/reset", configuration);
		return activity;
	}

	/**
	 * Only sync accepts a progress listener. When one is given, a null configuration is replaced
	 * by a new Hashtable so the wrapper can be stored under syncProgressListener; with no listener
	 * the map, null or not, is passed through unchanged.
	 */
	public IOperation doSynchronize(Map configuration,
			ISyncProgressListener syncProgressListener) throws RemoteException {

		if (syncProgressListener != null) {
			if (configuration == null) {
				configuration = new Hashtable();
			}
			// When the caller supplied a map, this entry is written into that same map.
			configuration.put("syncProgressListener",
					new ProgressListenerMapping(syncProgressListener));
		}
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/sync", configuration);
		return activity;
	}

	public IOperation doUndoSettings(Map configuration) throws RemoteException {
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/undoSettings", configuration);
		return activity;
	}

	public IOperation doUpdateApp(Map configuration) throws RemoteException {
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/updateOperation", configuration);
		return activity;
	}


	public IOperation doChangePin(Map configuration) throws RemoteException {
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/changePin", configuration);
		return activity;
	}

	public IOperation doRequestPin(Map configuration) throws RemoteException {
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/requestPIN", configuration);
		return activity;
	}
	
	/**
	 * Casts the Database service to AndroidDatabase, which holds while AndroidDatabase is the only
	 * Database registration; force is passed straight through.
	 */
	public String[] getDataclassStatistics(boolean force) throws RemoteException {
		AndroidDatabase db = (AndroidDatabase) getContext().getService(Database.class.getName());
		// Collect all Dataclass-related statistics.
		return db.getDataclassStatistics(force);

	}
	
	/**
	 * Returns a fresh random PIN from generatePin; no operation or event is involved.
	 */
	public String doGeneratePIN() throws RemoteException {
		String brandNewPin = generatePin();
		return brandNewPin;
	}


	/**
	 * Uses the checkForUpdate topic, handled by UpdatesCheckHandler.
	 */
	public IOperation doCheckUpdates(Map configuration) throws RemoteException {
		SyncOperation activity = new SyncOperation(getContext(),
				"sp/action/checkForUpdate", configuration);
		return activity;
	}
	
	/**
	 * Turns an incoming topic into a started SyncOperation, using props as its configuration; the
	 * data argument is not used.
	 */
	public void processEvent(String topic, Object data, Map<String, Object> props) {

		// Filtered topics return silently, without building an operation or logging.
		if (rejectOperation(topic)) {
			return;
		}

		SyncOperation activity = new SyncOperation(getContext(), topic, props);
		try {
			// The observer is attached before start; its callbacks in this class do nothing.
			activity.setObserver(SyncManagerImpl.this);
			activity.start();

		} catch (Exception e) {
			// Failures in setObserver or start are logged and swallowed, so the caller never sees
			// them.
			Log.e("BUA", " error processEvent(...): " + e);
		}
	}
	

	/**
	 * Checks if a new sync operation should be rejected.
	 * 
	 * Use cases:
	 * 
	 * 1. SMS sync is in progress and a new sync request from SMS is received.
	 * 2. Alarm sync is in progress and a new alarm notification is received.
	 * 3. A network broadcast is received while no retry is pending.
	 */

	private boolean rejectOperation(String topic) {

		boolean result = false;

		// Preferences are read from the Session service on every call, so the check follows
		// whatever the session currently stores.
		Preferences sessionPrefs = ((Session) getContext().getService(
				Session.class.getName())).getPreferences();

		// A missing key yields -1, which matches neither numeric case below, so SMS and alarm
		// topics pass.
		int syncTypeInProcess = sessionPrefs.getInt("syncTypeInProgress", -1);

		// Example: a stored value of 3 with sp/broadcast/sms is rejected, while 3 with
		// sp/broadcast/alarmNotification falls through every branch and is accepted.
		if (syncTypeInProcess == 3
				&& "sp/broadcast/sms".equals(topic)) {

			result = true;
			Log.i("BUA", "Sync request ignored. SMS sync is already in progress.");
		} else if (syncTypeInProcess == 2
				&& "sp/broadcast/alarmNotification".equals(topic)) {

			result = true;
			Log.i("BUA", "Sync request ignored. Alarm sync is already in progress.");
		} else if ("sp/broadcast/network".equals(topic)) {

			// Network broadcasts are only handled while a retry is pending.
			result = !sessionPrefs.getBoolean("NeedRetry",
					false);
		}

		// Any other topic, including all sp/action topics, is never rejected here.
		return result;
	}

	/**
	 * Stops the framework built in the constructor, on whose context every Binder method depends.
	 */
	public void stopManager() throws Exception {
		fSystem.stop();
	}


	
	/**
	 * Adapts the engine's ProgressListener to a remote ISyncProgressListener by holding it in a
	 * RemoteCallbackList with one entry, which the platform drops if the remote process dies.
	 */
	static class ProgressListenerMapping implements ProgressListener {

		private RemoteCallbackList<ISyncProgressListener> fCallbacks;

		public ProgressListenerMapping(ISyncProgressListener syncProgressListener) {

			super();
			// Each wrapper gets its own list, so a sync request relays only to the listener passed
			// with it.
			fCallbacks = new RemoteCallbackList<ISyncProgressListener>();
			fCallbacks.register(syncProgressListener);
			
		}

		/**
		 * kill unregisters the callback when the wrapper is collected.
		 */
		@Override
		protected void finalize() throws Throwable {
			try {
				fCallbacks.kill();
			} finally {
				super.finalize();
			}
		}
		/**
		 * No remote counterpart exists for this event, so nothing is relayed.
		 */
		public void communicating() throws OperationCancelledException {
		}

		public void receivedChangesEstimation(String source,
				int numberOfChanges, int numberOfAdds, int numberOfDeletes,
				int numberOfMoves, int numberOfReplaces) throws OperationCancelledException {

			// beginBroadcast returns a snapshot count, here 0 or 1, and must be paired with
			// finishBroadcast before the next broadcast starts, as each method here does.
			int N = fCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {

					// Only the source and the total change count are forwarded; the add, delete,
					// move and replace counts are dropped.
					fCallbacks.getBroadcastItem(i).receivedChangesEstimation(source,
							numberOfChanges);
					
				} catch (RemoteException e) {
					// A failing remote call is printed and the loop moves on to the next callback.
					e.printStackTrace();
				}
			}
			fCallbacks.finishBroadcast();
		}

		public void receivingItem(String source, String id, int modification) throws OperationCancelledException {

			int N = fCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					
					// The item id and modification are not forwarded; only the source reaches the
					// client.
					fCallbacks.getBroadcastItem(i).receivingItem(source);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			fCallbacks.finishBroadcast();

		}

		public void sendingItem(String source, String id, int modification) throws OperationCancelledException {

			int N = fCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {

					// As in receivingItem, only the source is passed on.
					fCallbacks.getBroadcastItem(i).sendingItem(source);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			fCallbacks.finishBroadcast();
		}

		public void stateChanged(int state) throws OperationCancelledException {

			int N = fCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {

					// State codes are passed through unchanged.
					fCallbacks.getBroadcastItem(i).stateChanged(state);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			fCallbacks.finishBroadcast();

		}

	}

	/**
	 * Observer callbacks for operations started in processEvent; neither this nor completed does
	 * anything.
	 */
	public void communicating(IOperation operation) throws RemoteException {		
	}

	public void completed(IOperation operation) throws RemoteException {
	}

	public void bundleEvent(int type, Bundle bundle, Throwable throwable) {

		// Every other bundle event is ignored; the init event goes out through the started
		// bundle's own context, with no data and no properties.
		if (bundle.getId() == 0 && type == 2) {
			// System bundle started: send the init event.
			bundle.getContext().sendEvent(new Event("sp/action/init", null, null));
		}		
	}

	private String generatePin()
	{
	    // SecureRandom supplies both the length and each digit.
	    Random r = new SecureRandom();
	    // nextInt(5) gives 0 to 4, so lengths run from 4 to 8; for example, a draw of 2 yields a
	    // 6-digit PIN.
	    int len = PIN_MIN_LEN + r.nextInt(PIN_MAX_LEN - PIN_MIN_LEN);
	    StringBuffer pinBuffer = new StringBuffer(len);
	    for (int i = 0; i < len; i++) {
	       // Each index lands in 0 to 9 and selects that digit, so leading zeros can occur and the
	       // PIN has to stay a string.
	       int index = r.nextInt(PIN_CODE_CHARS_LEN);
	       pinBuffer.append(PIN_CODE_CHARS.charAt(index));
	    }

	    return pinBuffer.toString();
	}
	
	
}
