package com.torsavio.android.sync.provider.settings;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.torsavio.android.sync.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings provider, as clients reach it through ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {

	private static final String READ_WRITE = "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS";
	private static final Uri URI = Settings.SettingsTable.CONTENT_URI;

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(READ_WRITE);
		Robolectric.setupContentProvider(SettingsProvider.class);
		resolver = app.getContentResolver();
	}

	@Test
	public void queryInsertUpdateDelete() {
		assertEquals("api.level=4/0 api.min.level=2/0 app.state=0/0 app.version=1.0.1/0 ", rows());

		Uri added = resolver.insert(URI, values("sync.url", "http://host/sync", null));
		assertEquals("sync.url=http://host/sync/1 ", rows(added));

		// The service itself may clear the dirty mark; another caller may not, nor rename a setting.
		assertEquals(1, resolver.update(added, values(null, "http://other/sync", "0"), null, null));
		assertEquals("sync.url=http://other/sync/0 ", rows(added));
		ShadowBinder.setCallingUid(app.getApplicationInfo().uid + 1);
		assertEquals(1, resolver.update(added, values("renamed", "http://third/sync", "0"), null, null));
		assertEquals("sync.url=http://third/sync/1 ", rows(added));
		ShadowBinder.reset();

		// Deleting one setting by its arguments keeps the rest; deleting all seeds the defaults again.
		assertEquals(1, resolver.delete(URI, "name=?", new String[] { "app.state" }));
		assertEquals("api.level=4/0 api.min.level=2/0 app.version=1.0.1/0 sync.url=http://third/sync/1 ", rows());
		assertEquals(4, resolver.delete(URI, null, null));
		assertEquals("api.level=4/0 api.min.level=2/0 app.state=0/0 app.version=1.0.1/0 ", rows());
	}

	@Test
	public void callerWithoutPermissionMayNotWrite() {
		shadowOf(app).denyPermissions(READ_WRITE);
		try {
			resolver.insert(URI, values("sync.url", "http://host/sync", null));
			fail("insert allowed");
		} catch (SecurityException expected) {
		}
		try {
			resolver.delete(URI, null, null);
			fail("delete allowed");
		} catch (SecurityException expected) {
		}
		assertEquals("api.level=4/0 api.min.level=2/0 app.state=0/0 app.version=1.0.1/0 ", rows());
	}

	private static ContentValues values(String name, String value, String dirty) {
		ContentValues cv = new ContentValues();
		if (name != null) {
			cv.put(Settings.SettingsTable.NAME, name);
		}
		cv.put(Settings.SettingsTable.VALUE, value);
		if (dirty != null) {
			cv.put(Settings.SettingsTable.DIRTY, dirty);
		}
		return cv;
	}

	private String rows() {
		return rows(URI);
	}

	/** The rows as "name=value/dirty ", in name order. */
	private String rows(Uri uri) {
		StringBuilder sb = new StringBuilder();
		Cursor c = resolver.query(uri, new String[] { "name", "value", "dirty" }, null, null, null);
		try {
			while (c.moveToNext()) {
				sb.append(c.getString(0)).append('=').append(c.getString(1)).append('/').append(c.getInt(2)).append(' ');
			}
		} finally {
			c.close();
		}
		return sb.toString();
	}
}
