package com.torsavio.android.sync.service;

import android.database.Cursor;
import android.net.Uri;

import com.torsavio.android.sync.rpc.ISyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The service's start as Android and a client app make it (SyncHost): no server is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceStartTest {

	private static final Uri SETTINGS = Uri.parse("content://com.torsavio.android.sync.provider.settings/settings");

	private ISyncManager manager;

	@Before
	public void setUp() {
		SyncHost.prepareDevice();
		manager = SyncHost.bind();
	}

	@Test
	public void startRunsInitWhichSeedsTheSettingsProviderWithDefaultsAndTheSessionUrls() {
		assertNotNull("onBind gives the ISyncManager binder", manager);
		Map<String, String> settings = new HashMap<String, String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SETTINGS, null, null, null, null);
		try {
			while (c.moveToNext()) {
				settings.put(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("value")));
			}
		} finally {
			c.close();
		}
		assertEquals("0", settings.get("app.state"));
		assertEquals("4", settings.get("api.level"));
		assertEquals("2", settings.get("api.min.level"));
		assertEquals("1.0.1", settings.get("app.version"));
		// The session's URLs, loaded from system.properties.
		assertEquals("http://127.0.0.1:18080/am", settings.get("am.url"));
		assertEquals("http://127.0.0.1:18081/syncevolution", settings.get("sync.url"));
	}

	@Test
	public void generatedPinsHaveFourToEightDigits() throws Exception {
		Set<Integer> lengths = new HashSet<Integer>();
		for (int i = 0; i < 300; i++) {
			String pin = manager.doGeneratePIN();
			assertTrue(pin, pin.matches("[0-9]{4,8}"));
			lengths.add(pin.length());
		}
		// Both bounds are reached (each of the 5 lengths is drawn with probability 1/5).
		assertTrue(lengths.toString(), lengths.contains(4) && lengths.contains(8));
	}

	@Test
	public void statisticsBeforeAnySyncCountZero() throws Exception {
		String[] stats = manager.getDataclassStatistics(false);
		assertEquals("total", "0", stats[2]);
		assertEquals("pending", "0", stats[3]);
		assertEquals("synced", "0", stats[4]);
	}
}
