package com.torsavio.android.sync.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.sync.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import stubs.AmServer;
import stubs.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account operations (provision, check account, cancel, settings, PIN, updates, reset) through
 * the bound ISyncManager against the AM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/** The number as the app sends it: the stand-in's one dialing code, then the phone's number. */
	private static final String MDN = "1" + SyncHost.PHONE_NUMBER;
	private static final String UPDATE_URL = "http://127.0.0.1/update.apk";

	private AmServer am;
	private ISyncManager manager;
	private Application app;
	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		am = new AmServer(SyncHost.AM_PORT);
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		SyncHost.prepareDevice();
		manager = SyncHost.bind();
	}

	@After
	public void tearDown() {
		am.stop();
	}

	@Test
	public void provisionCreatesTheAccountOnceWithAValidPin() throws Exception {
		assertResult(3, 12, SyncHost.run(manager.doProvision(args("PIN", "12"))));
		assertResult(0, null, provision("1234"));
		assertEquals("1", setting("app.state"));
		assertNotNull(Dataclasses.Dataclass.getDataclassByName(cr, "contacts"));
		assertEquals(am.getAccount(MDN).user, SyncHost.session().getString("userName", null));
		assertEquals(am.getAccount(MDN).rule,
				Dataclasses.DataclassSettings.getByDataclassName(cr, "contacts").getSyncScheduleRule());
		assertResult(3, 1, provision("1234"));
	}

	@Test
	public void checkAccountTellsWhetherTheNumberHasAnAccount() throws Exception {
		assertResult(0, Boolean.FALSE, SyncHost.run(manager.doCheckAccount(args())));
		provision("1234");
		// not valid once provisioned (ProvisionHandler.checkInitialState)
		assertResult(3, 1, SyncHost.run(manager.doCheckAccount(args())));
		assertResult(0, null, SyncHost.run(manager.doResetApp(args())));
		assertResult(0, Boolean.TRUE, SyncHost.run(manager.doCheckAccount(args())));
	}

	@Test
	public void provisionWithReuseAccountKeepsTheAccountGivenItsPin() throws Exception {
		provision("1234");
		String user = am.getAccount(MDN).user;
		assertResult(0, null, SyncHost.run(manager.doResetApp(args())));
		assertResult(3, 6, SyncHost.run(manager.doProvision(args("PIN", "9999", "REUSE_ACCOUNT", Boolean.TRUE))));
		assertResult(0, null, SyncHost.run(manager.doProvision(args("PIN", "1234", "REUSE_ACCOUNT", Boolean.TRUE))));
		assertNotNull(am.lastRequest(3));
		assertEquals(user, SyncHost.session().getString("userName", null));
	}

	@Test
	public void changePinStoresTheNewCredentialsOrGivesTheAmError() throws Exception {
		provision("1234");
		assertResult(0, null, SyncHost.run(manager.doChangePin(args("PIN", "1234", "NEW_PIN", "5678"))));
		assertEquals("5678", am.getAccount(MDN).pin);
		String user = am.getAccount(MDN).user;
		assertEquals(Utils.createAuthHash("5678", user, SyncHost.DEVICE_ID),
				SyncHost.session().getString("authPasswd", null));
		// AM's wrong PIN (3) is AUTHENTICATION_ERROR
		assertResult(3, 6, SyncHost.run(manager.doChangePin(args("PIN", "1234", "NEW_PIN", "4321"))));
		assertEquals("5678", am.getAccount(MDN).pin);
	}

	@Test
	public void requestPinGivesThePinTheServerHolds() throws Exception {
		provision("2468");
		assertResult(0, "2468", SyncHost.run(manager.doRequestPin(args())));
		// a forgotten PIN before provisioning: check account first, then request PIN
		assertResult(0, null, SyncHost.run(manager.doResetApp(args())));
		assertResult(0, am.getAccount(MDN).pin, SyncHost.run(manager.doRequestPin(args())));
	}

	@Test
	public void checkUpdatesReportsMandatoryThenNone() throws Exception {
		am.setUpdate(2, UPDATE_URL);
		IOperation op = manager.doCheckUpdates(args());
		assertFalse("no wake lock before start", wakeLockHeld());
		OperationResult r = SyncHost.run(op);
		assertFalse("the wake lock is released", wakeLockHeld());
		assertResult(3, 13, r);
		assertEquals(2, r.getExtras().get("failure.status"));
		assertEquals(UPDATE_URL, r.getExtras().get("failure.updUrl"));
		am.setUpdate(0, null);
		r = SyncHost.run(manager.doCheckUpdates(args()));
		assertResult(0, null, r);
		assertEquals(0, ((Map<?, ?>) r.getExtras().get("results_0")).get("status"));
	}

	@Test
	public void updateAppViewsTheUrlOfTheOptionalUpdate() throws Exception {
		assertResult(3, 11, SyncHost.run(manager.doUpdateApp(args())));
		am.setUpdate(1, UPDATE_URL);
		OperationResult r = SyncHost.run(manager.doCheckUpdates(args()));
		assertResult(3, 13, r);
		assertEquals(1, r.getExtras().get("failure.status"));
		assertResult(0, null, SyncHost.run(manager.doUpdateApp(args())));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(UPDATE_URL, view.getDataString());
	}

	@Test
	public void applySettingsStoresUrlsThatTheNextCallUses() throws Exception {
		assertResult(3, 2, SyncHost.run(manager.doApplySettings(args())));
		AmServer other = new AmServer(0);
		try {
			String amUrl = setting("am.url");
			String otherUrl = "http://127.0.0.1:" + other.getPort() + "/am";
			String smUrl = "http://127.0.0.1:" + SyncHost.SYNCML_PORT + "/other";
			assertResult(0, null, SyncHost.run(manager.doApplySettings(
					args("am_connection_url", otherUrl, "sm_connection_url", smUrl))));
			assertEquals(otherUrl, setting("am.url"));
			assertEquals(smUrl, setting("sync.url"));
			assertEquals(smUrl, SyncHost.session().getString("sm_connection_url", null));
			assertResult(0, Boolean.FALSE, SyncHost.run(manager.doCheckAccount(args())));
			assertNotNull(other.lastRequest(1));
			assertNull(am.lastRequest(1));
			// a URL without a path serves as well
			assertResult(0, null, SyncHost.run(manager.doApplySettings(
					args("am_connection_url", "http://127.0.0.1:" + other.getPort()))));
			assertResult(0, Boolean.FALSE, SyncHost.run(manager.doCheckAccount(args())));
			// the settings table's way: a changed row, then PROVIDER_URI of the table
			ContentValues values = new ContentValues();
			values.put(Settings.SettingsTable.VALUE, amUrl);
			assertEquals(1, Settings.SettingsTable.updateSettingByName(cr, "am.url", values));
			assertResult(0, null, SyncHost.run(manager.doApplySettings(
					args("PROVIDER_URI", Settings.SettingsTable.CONTENT_URI.toString()))));
			Cursor dirty = Settings.SettingsTable.getModifiedSettingsCursor(cr);
			assertEquals(0, dirty.getCount());
			dirty.close();
			assertResult(0, null, provision("1234"));
			assertNotNull(am.getAccount(MDN));
		} finally {
			other.stop();
		}
	}

	@Test
	public void applySettingsSendsTheChangedScheduleRuleAndSetsTheAlarm() throws Exception {
		provision("1234");
		setScheduleRule("D1 1230");
		assertResult(0, null, SyncHost.run(manager.doApplySettings(
				args("PROVIDER_URI", Dataclasses.DataclassSettings.CONTENT_URI.toString()))));
		assertEquals("D1 1230", am.lastRequest(7).get("rule"));
		assertEquals("D1 1230", am.getAccount(MDN).rule);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(alarms().getNextScheduledAlarm().getTriggerAtMs());
		assertEquals(12, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));
		assertEquals(0, dataclassSettingsDirty());
	}

	@Test
	public void undoSettingsPutsTheStoredRuleBack() throws Exception {
		provision("1234");
		String stored = am.getAccount(MDN).rule;
		setScheduleRule("D1 1230");
		assertResult(0, null, SyncHost.run(manager.doUndoSettings(
				args("PROVIDER_URI", Dataclasses.DataclassSettings.CONTENT_URI.toString()))));
		assertEquals(stored, Dataclasses.DataclassSettings.getByDataclassName(cr, "contacts").getSyncScheduleRule());
	}

	@Test
	public void resetRestoresTheDefaultsAndAllowsProvisioningAgain() throws Exception {
		Map<String, String> defaults = settings();
		provision("1234");
		assertFalse(alarms().getScheduledAlarms().isEmpty());
		assertResult(0, null, SyncHost.run(manager.doResetApp(args())));
		assertEquals(defaults, settings());
		assertEquals("0", setting("app.state"));
		assertNull(Dataclasses.Dataclass.getDataclassByName(cr, "contacts"));
		assertNull(Dataclasses.DataclassSettings.getByDataclassName(cr, "contacts"));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(SyncHost.session().getString("userName", null));
		// the number has an account now: update device, then restore schedule
		assertResult(0, null, provision("1234"));
		assertNotNull(am.lastRequest(15));
		assertNotNull(am.lastRequest(8));
		assertEquals("1", setting("app.state"));
		assertEquals(am.getAccount(MDN).rule,
				Dataclasses.DataclassSettings.getByDataclassName(cr, "contacts").getSyncScheduleRule());
	}

	@Test
	public void cancelEndsARunningAmOperationWithCode2() throws Exception {
		am.setDelayMillis(5000);
		IOperation op = manager.doCheckUpdates(args());
		op.setObserver(new IOperationObserver.Stub() {
			public void communicating(IOperation o) {
			}

			public void completed(IOperation o) {
			}
		});
		int before = am.received();
		op.start();
		long end = System.currentTimeMillis() + 5000;
		while (am.received() == before && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		op.cancel();
		assertEquals(2, op.join().getCode());
	}

	// ------------------------------------------------------------------ helpers

	private OperationResult provision(String pin) throws Exception {
		return SyncHost.run(manager.doProvision(args("PIN", pin)));
	}

	private static Map<String, Object> args(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static boolean wakeLockHeld() {
		return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	private static void assertResult(int code, Object data, OperationResult r) {
		assertEquals("code (data " + r.getData() + ", extras " + r.getExtras() + ")", code, r.getCode());
		assertEquals(data, r.getData());
	}

	private String setting(String name) {
		return Settings.SettingsTable.getStringSetting(cr, name);
	}

	private Map<String, String> settings() {
		Map<String, String> m = new TreeMap<String, String>();
		Cursor c = cr.query(Settings.SettingsTable.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			m.put(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("value")));
		}
		c.close();
		return m;
	}

	private void setScheduleRule(String rule) {
		ContentValues values = new ContentValues();
		values.put(Dataclasses.DataclassSettings.SYNC_SCHEDULE_RULE, rule);
		assertEquals(1, cr.update(Dataclasses.DataclassSettings.CONTENT_URI, values,
				Dataclasses.DataclassSettings.DATACLASS_NAME + "=?", new String[] {"contacts"}));
	}

	private int dataclassSettingsDirty() {
		Cursor c = cr.query(Dataclasses.DataclassSettings.CONTENT_URI,
				new String[] {Dataclasses.DataclassSettings.DIRTY}, Dataclasses.DataclassSettings.DATACLASS_NAME + "=?", new String[] {"contacts"}, null);
		c.moveToFirst();
		int dirty = c.getInt(c.getColumnIndex(Dataclasses.DataclassSettings.DIRTY));
		c.close();
		return dirty;
	}

	private org.robolectric.shadows.ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}
}
