package com.torsavio.android.sync.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;

import com.torsavio.android.sync.notifications.Notifications;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.handler.NotificationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.AmServer;
import stubs.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm, SMS and network broadcasts reach SyncService through the app's receivers,
 * and a client receiver holding RECEIVE_NOTIFICATIONS gets the sync or retry request.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiversTest {

	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private AmServer am;
	private ISyncManager manager;
	private Application app;
	private ShadowAlarmManager alarms;
	private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());

	@Before
	public void setUp() throws Exception {
		am = new AmServer(SyncHost.AM_PORT);
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		SyncHost.prepareDevice();
		manager = SyncHost.bind();
		IntentFilter filter = new IntentFilter(Notifications.ACTION_SYNC_PENDING);
		filter.addAction(Notifications.ACTION_RETRY_PENDING);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, "com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS", null);
		assertEquals(0, SyncHost.run(manager.doProvision(config("PIN", "1234"))).getCode());
	}

	@After
	public void tearDown() {
		am.stop();
	}

	@Test
	public void scheduledAlarmAsksClientToSyncAndBootSetsAlarmAgain() throws Exception {
		// A contact not yet synced: a scheduled sync is asked for only when there are changes.
		app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
		ShadowAlarmManager.ScheduledAlarm alarm = fireScheduledAlarm();
		Intent pending = awaitBroadcast(1);
		assertEquals(Notifications.ACTION_SYNC_PENDING, pending.getAction());
		assertEquals(2, pending.getIntExtra(Notifications.EXTRA_SYNC_TYPE, -1));

		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		assertNull(alarms.peekNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		for (long end = System.currentTimeMillis() + 10000; alarms.peekNextScheduledAlarm() == null
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			deliver();
		}
		assertNotNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void scheduledAlarmAsksForForcedSyncWhenLastSuccessIs28DaysOld() throws Exception {
		// No contact changes: only a forced sync is asked for.
		SyncHost.session().putLong("lastSuccessfulSyncTime_contacts",
				System.currentTimeMillis() - NotificationHandler.FORCE_SYNC_TIME);
		fireScheduledAlarm();
		assertEquals(4, awaitBroadcast(1).getIntExtra(Notifications.EXTRA_SYNC_TYPE, -1));
	}

	@Test
	public void sasSmsAsksClientToSyncOnceAndOrdinarySmsPasses() throws Exception {
		final List<Intent> messaging = Collections.synchronizedList(new ArrayList<Intent>());
		IntentFilter filter = new IntentFilter(SMS_RECEIVED);
		filter.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				messaging.add(intent);
			}
		}, filter);
		app.sendOrderedBroadcast(sms("See you at 8"), null);
		deliver();
		assertEquals(1, messaging.size());
		assertNull(shadowOf(app).peekNextStartedService());

		app.sendOrderedBroadcast(sms("//F1 TYPE=SAS;ID=7"), null);
		Intent pending = awaitBroadcast(1);
		assertEquals(1, messaging.size());
		assertEquals(Notifications.ACTION_SYNC_PENDING, pending.getAction());
		assertEquals(3, pending.getIntExtra(Notifications.EXTRA_SYNC_TYPE, -1));

		// The client syncs as asked; the sync is held at its first state while a second SAS SMS comes.
		final CountDownLatch inSync = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		IOperation sync = manager.doSynchronize(config("OP_TRIGGER", pending), new ISyncProgressListener.Stub() {
			public void stateChanged(int state) {
				inSync.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}

			public void receivedChangesEstimation(String source, int changes) {
			}

			public void receivingItem(String source) {
			}

			public void sendingItem(String source) {
			}
		});
		sync.start();
		assertTrue(inSync.await(10, TimeUnit.SECONDS));
		app.sendOrderedBroadcast(sms("//F1 TYPE=SAS;ID=8"), null);
		deliver();
		sync.cancel();
		release.countDown();
		sync.join();
		// Operations run one at a time: once this one is done, an accepted SMS would have been handled.
		SyncHost.run(manager.doCheckAccount(new HashMap<String, Object>()));
		deliver();
		assertEquals(1, received.size());
	}

	@Test
	public void networkBackAfterFailedSyncAsksClientToRetry() throws Exception {
		SyncHost.setMobileData(false);
		Intent scheduled = new Intent(Notifications.ACTION_SYNC_PENDING);
		scheduled.putExtra(Notifications.EXTRA_SYNC_TYPE, 2);
		long before = System.currentTimeMillis();
		assertEquals(3, SyncHost.run(manager.doSynchronize(config("OP_TRIGGER", scheduled), null)).getCode());
		long after = System.currentTimeMillis();

		// Within two minutes of the failed sync, data coming back moves the retry alarm to then.
		SyncHost.setMobileData(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		deliver();
		for (long end = after + 10000; System.currentTimeMillis() < end
				&& alarms.peekNextScheduledAlarm().getTriggerAtMs() > after + 120000; Thread.sleep(20)) {
		}
		long retryAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		assertTrue(retryAt >= before + 120000 && retryAt <= after + 120000);
		assertTrue(received.isEmpty());

		// Two minutes later, data coming back asks the client to retry; once retried, it is ignored.
		backdateLastSync(120001);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(Notifications.ACTION_RETRY_PENDING, awaitBroadcast(1).getAction());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		deliver();
		assertNull(shadowOf(app).peekNextStartedService());
		SyncHost.run(manager.doCheckAccount(new HashMap<String, Object>()));
		deliver();
		assertEquals(1, received.size());
	}

	/** Sets a daily sync rule at this minute and fires its alarm as Android does; gives the alarm. */
	private ShadowAlarmManager.ScheduledAlarm fireScheduledAlarm() throws Exception {
		// A daily rule at this minute: its occurrence today is the start of the minute, so the
		// service must have started in an earlier minute.
		int started = Calendar.getInstance().get(Calendar.MINUTE);
		while (Calendar.getInstance().get(Calendar.MINUTE) == started) {
			Thread.sleep(100);
		}
		Calendar now = Calendar.getInstance();
		ContentValues rule = new ContentValues();
		rule.put(Dataclasses.DataclassSettings.SYNC_SCHEDULE_RULE,
				String.format("D1 %02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
		app.getContentResolver().update(Dataclasses.DataclassSettings.CONTENT_URI, rule, "dataclass_name=?",
				new String[] { "contacts" });
		assertEquals(0, SyncHost.run(manager.doApplySettings(
				config("PROVIDER_URI", Dataclasses.DataclassSettings.CONTENT_URI.toString()))).getCode());

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		alarm.operation.send();
		return alarm;
	}

	/** Lets time pass for the service: its record of the last sync moves back by millis. */
	private static void backdateLastSync(long millis) throws Exception {
		Preferences prefs = SyncHost.session();
		prefs.putLong("SyncHandler/lastSyncTime", prefs.getLong("SyncHandler/lastSyncTime", 0) - millis);
	}

	/** An SMS as the radio delivers it: one SMS-DELIVER PDU (3GPP, UCS-2 text). */
	private static Intent sms(String text) throws Exception {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		byte[] body = text.getBytes("UTF-16BE");
		pdu.write(new byte[] { 0x00, 0x04, 0x0A, (byte) 0x81, 0x55, 0x15, 0x32, 0x00, 0x20, 0x00, 0x08,
				0x62, 0x21, 0x61, 0x31, 0x22, 0x00, 0x00, (byte) body.length });
		pdu.write(body);
		Intent intent = new Intent(SMS_RECEIVED);
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		return intent;
	}

	private static Map<String, Object> config(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	/** Runs the main looper and hands started services to SyncService. */
	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		SyncHost.deliverStartedServices();
	}

	/** Waits up to 10 s until the client has received count broadcasts; gives the last one. */
	private Intent awaitBroadcast(int count) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; received.size() < count
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			deliver();
		}
		assertEquals(count, received.size());
		return received.get(count - 1);
	}
}
