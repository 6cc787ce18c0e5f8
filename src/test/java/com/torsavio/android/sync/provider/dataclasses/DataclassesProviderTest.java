package com.torsavio.android.sync.provider.dataclasses;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.torsavio.android.sync.provider.Dataclasses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.HashMap;
import java.util.Map;

import stubs.AmServer;
import stubs.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The dataclasses provider, as clients reach it through ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DataclassesProviderTest {

	private static final String READ_WRITE = "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS";
	private static final Uri DATACLASSES = Dataclasses.Dataclass.CONTENT_URI;
	private static final Uri SETTINGS = Dataclasses.DataclassSettings.CONTENT_URI;
	private static final Uri STATS = Dataclasses.DataclassStatistics.CONTENT_URI;

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(READ_WRITE);
		Robolectric.setupContentProvider(DataclassesProvider.class);
		resolver = app.getContentResolver();
	}

	@Test
	public void queryInsertUpdateDelete() {
		resolver.insert(DATACLASSES, values("name", "contacts"));
		Uri settings = resolver.insert(SETTINGS, values("dataclass_name", "contacts", "sync_schedule_rule", "D1 0300"));
		Uri stats = resolver.insert(STATS, values("dataclass_name", "contacts", "total_items_count", 5));
		assertEquals("contacts ", rows(Uri.withAppendedPath(DATACLASSES, "contacts"), "name"));
		assertEquals("contacts/D1 0300/1 ", rows(SETTINGS, "dataclass_name", "sync_schedule_rule", "dirty"));

		// The service itself may clear the dirty mark; another caller may not, nor move the settings
		// to another dataclass.
		resolver.update(settings, values("sync_schedule_rule", "D1 0400", "dirty", 0), null, null);
		assertEquals("contacts/D1 0400/0 ", rows(settings, "dataclass_name", "sync_schedule_rule", "dirty"));
		ShadowBinder.setCallingUid(app.getApplicationInfo().uid + 1);
		resolver.update(SETTINGS, values("dataclass_name", "calendar", "sync_schedule_rule", "D1 0500", "dirty", 0),
				null, null);
		ShadowBinder.reset();
		assertEquals("contacts/D1 0500/1 ", rows(settings, "dataclass_name", "sync_schedule_rule", "dirty"));

		// Updating statistics stamps them with the time of the update.
		long before = System.currentTimeMillis();
		resolver.update(stats, values("synced_items_count", 4), null, null);
		Cursor c = resolver.query(stats, null, null, null, null);
		c.moveToFirst();
		assertEquals(4, c.getInt(c.getColumnIndex("synced_items_count")));
		assertEquals(true, c.getLong(c.getColumnIndex("last_update_time")) >= before);
		c.close();

		assertEquals(1, resolver.delete(Uri.withAppendedPath(DATACLASSES, "contacts"), null, null));
		assertEquals(1, resolver.delete(settings, null, null));
		assertEquals(1, resolver.delete(STATS, "dataclass_name=?", new String[] { "contacts" }));
		assertEquals("", rows(DATACLASSES, "name") + rows(SETTINGS, "_id") + rows(STATS, "_id"));
	}

	@Test
	public void callerWithoutPermissionMayNotWrite() {
		resolver.insert(DATACLASSES, values("name", "contacts"));
		shadowOf(app).denyPermissions(READ_WRITE);
		try {
			resolver.insert(DATACLASSES, values("name", "calendar"));
			fail("insert allowed");
		} catch (SecurityException expected) {
		}
		try {
			resolver.delete(DATACLASSES, null, null);
			fail("delete allowed");
		} catch (SecurityException expected) {
		}
		assertEquals("contacts ", rows(DATACLASSES, "name"));
	}

	@Test
	public void refreshRecountsContacts() throws Exception {
		AmServer am = new AmServer(SyncHost.AM_PORT);
		try {
			SyncHost.prepareDevice();
			Map<String, Object> pin = new HashMap<String, Object>();
			pin.put("PIN", "1234");
			assertEquals(0, SyncHost.run(SyncHost.bind().doProvision(pin)).getCode());
			resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
			resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());

			rows(STATS.buildUpon().appendQueryParameter("refresh_data", "true").build(), "_id");
			SyncHost.deliverStartedServices();
			String counts = "";
			for (long end = System.currentTimeMillis() + 10000; !counts.equals("contacts/2/2 ")
					&& System.currentTimeMillis() < end; Thread.sleep(20)) {
				counts = rows(STATS, "dataclass_name", "total_items_count", "pending_items_count");
			}
			assertEquals("contacts/2/2 ", counts);
		} finally {
			am.stop();
		}
	}

	private static ContentValues values(Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return cv;
	}

	/** The rows as the columns joined by '/', each followed by a space. */
	private String rows(Uri uri, String... columns) {
		StringBuilder sb = new StringBuilder();
		Cursor c = resolver.query(uri, columns, null, null, null);
		try {
			while (c.moveToNext()) {
				for (int i = 0; i < columns.length; i++) {
					sb.append(i > 0 ? "/" : "").append(c.getString(i));
				}
				sb.append(' ');
			}
		} finally {
			c.close();
		}
		return sb.toString();
	}
}
