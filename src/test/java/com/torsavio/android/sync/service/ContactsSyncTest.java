package com.torsavio.android.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.AmServer;
import stubs.SyncHost;

/**
 * The contacts sync, against the real SyncML server (SyncEvolution) after provisioning at
 * the AM stand-in; the phone's contacts are in the contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

	private static File server;
	private static File book;
	private AmServer am;
	private ISyncManager manager;

	@BeforeClass
	public static void startSyncMLServer() throws Exception {
		server = Files.createTempDirectory("contactsync-syncml").toFile();
		book = new File(server, "addressbook");
		SyncHost.startSyncMLServer(server);
	}

	@AfterClass
	public static void stopSyncMLServer() throws Exception {
		SyncHost.stopSyncMLServer(server);
		Files.walk(server.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	@Before
	public void setUp() throws Exception {
		for (File f : book.listFiles()) {
			f.delete();
		}
		am = new AmServer(SyncHost.AM_PORT);
		SyncHost.prepareDevice();
		manager = SyncHost.bind();
	}

	@After
	public void tearDown() {
		am.stop();
	}

	@Test
	public void firstSyncSendsThePhonesContactsAndTakesTheServers() throws Exception {
		provision();
		addContact("Jürgen", "Müller", "+49 170 1234567", "+49 30 7654321", "juergen@example.org", "Hauptstraße 5");
		addContact("Anna", "Smith", "555-0101", null, null, null);
		write("server1.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;John;;;\r\nFN:John Doe\r\n"
				+ "TEL;TYPE=CELL:555-0199\r\nEMAIL;TYPE=INTERNET,HOME:john@example.com\r\nEND:VCARD\r\n");
		final AtomicInteger states = new AtomicInteger();
		final AtomicInteger items = new AtomicInteger();
		ISyncProgressListener listener = new ISyncProgressListener.Stub() {
			public void receivedChangesEstimation(String source, int changes) {
			}

			public void receivingItem(String source) {
				items.incrementAndGet();
			}

			public void sendingItem(String source) {
				items.incrementAndGet();
			}

			public void stateChanged(int state) {
				states.incrementAndGet();
			}
		};

		assertEquals(0, sync(listener).getCode());

		String juergen = serverCard("Müller");
		assertTrue(juergen, juergen.contains("Jürgen"));
		assertTrue(juergen, juergen.contains("+49 170 1234567"));
		assertTrue(juergen, juergen.contains("+49 30 7654321"));
		assertTrue(juergen, juergen.contains("juergen@example.org"));
		assertTrue(juergen, juergen.contains("Hauptstraße 5"));
		assertNotNull(serverCard("Smith"));
		assertEquals("John|Doe|555-0199|john@example.com", phoneContact("Doe"));
		assertTrue(states.get() > 0);
		assertTrue(items.get() >= 3);
	}

	@Test
	public void nextSyncCarriesEditsAndDeletesBothWays() throws Exception {
		provision();
		long edited = addContact("Anna", "Smith", "555-0101", null, null, null);
		long deleted = addContact("Bob", "Jones", "555-0102", null, null, null);
		write("carol.vcf", card("Carol", "White", "555-0103"));
		write("dave.vcf", card("Dave", "Brown", "555-0104"));
		assertEquals(0, sync(null).getCode());

		ContentValues number = new ContentValues();
		number.put(Phone.NUMBER, "555-0201");
		resolver().update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { "" + edited, Phone.CONTENT_ITEM_TYPE });
		resolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, deleted), null, null);
		write("carol.vcf", card("Carol", "White", "555-0203"));
		new File(book, "dave.vcf").delete();
		assertEquals(0, sync(null).getCode());

		assertTrue(serverCard("Smith").contains("555-0201"));
		assertNull(serverCard("Jones"));
		assertEquals("Carol|White|555-0203", phoneContact("White"));
		assertNull(phoneContact("Brown"));

		// The server's edit, written to the phone, is neither pending nor sent back.
		assertEquals("0", manager.getDataclassStatistics(false)[3]);
		final AtomicInteger sent = new AtomicInteger();
		assertEquals(0, sync(new ISyncProgressListener.Stub() {
			public void receivedChangesEstimation(String source, int changes) {
			}

			public void receivingItem(String source) {
			}

			public void sendingItem(String source) {
				sent.incrementAndGet();
			}

			public void stateChanged(int state) {
			}
		}).getCode());
		assertEquals(0, sent.get());
	}

	@Test
	public void serverEditReachesAContactWithAnOrganization() throws Exception {
		provision();
		long id = addContact("Anna", "Smith", "555-0101", null, null, null);
		ContentValues title = new ContentValues();
		title.put(Data.RAW_CONTACT_ID, id);
		title.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		title.put(Organization.TYPE, Organization.TYPE_WORK);
		title.put(Organization.TITLE, "Boss");
		resolver().insert(Data.CONTENT_URI, title);
		assertEquals(0, sync(null).getCode());

		// The server gives the contact a company instead of the title.
		Files.write(serverFile("Smith").toPath(), card("Anna", "Smith", "555-0101")
				.replace("END:VCARD", "ORG:Acme\r\nEND:VCARD").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, sync(null).getCode());
		Cursor c = resolver().query(Data.CONTENT_URI, new String[] { Organization.COMPANY },
				Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { "" + id, Organization.CONTENT_ITEM_TYPE }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Acme", c.getString(0));
		c.close();
	}

	@Test
	public void syncNeedsAnAccountAndATrigger() throws Exception {
		OperationResult before = sync(null);
		assertEquals(3, before.getCode());
		assertEquals(1, before.getData());
		provision();
		OperationResult untriggered = SyncHost.run(manager.doSynchronize(new HashMap<String, Object>(), null));
		assertEquals(3, untriggered.getCode());
		assertEquals(28, untriggered.getData());
	}

	@Test
	public void statisticsCountTheSyncedContacts() throws Exception {
		provision();
		addContact("Anna", "Smith", "555-0101", null, null, null);
		addContact("Bob", "Jones", "555-0102", null, null, null);
		write("carol.vcf", card("Carol", "White", "555-0103"));
		long start = System.currentTimeMillis();
		assertEquals(0, sync(null).getCode());

		String[] stats = manager.getDataclassStatistics(false);
		long lastSync = Long.parseLong(stats[0]);
		assertTrue(lastSync >= start && lastSync <= System.currentTimeMillis());
		assertEquals("0", stats[1]);
		assertEquals("3", stats[2]); // total: the two contacts of the phone and the server's one
		assertEquals("3", stats[4]); // synced
	}

	@Test
	public void syncCancelledWhileItRunsGivesCode2() throws Exception {
		provision();
		addContact("Anna", "Smith", "555-0101", null, null, null);
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("FORCEFULL_SYNC", Boolean.TRUE);
		final IOperation[] operation = new IOperation[1];
		operation[0] = manager.doSynchronize(config, new ISyncProgressListener.Stub() {
			public void receivedChangesEstimation(String source, int changes) {
			}

			public void receivingItem(String source) {
			}

			public void sendingItem(String source) {
			}

			public void stateChanged(int state) throws RemoteException {
				operation[0].cancel();
			}
		});

		assertEquals(2, SyncHost.run(operation[0]).getCode());
		assertNull(serverCard("Smith"));
	}

	// ---------------------------------------------------------------------------------------------

	private void provision() throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("PIN", "1234");
		assertEquals(0, SyncHost.run(manager.doProvision(config)).getCode());
	}

	private OperationResult sync(ISyncProgressListener listener) throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("FORCEFULL_SYNC", Boolean.TRUE);
		return SyncHost.run(manager.doSynchronize(config, listener));
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Adds a contact as a phone app does: a raw contact and its data rows in one batch. */
	private static long addContact(String given, String family, String mobile, String work, String email,
			String street) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given)
				.withValue(StructuredName.FAMILY_NAME, family).build());
		ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, mobile)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		if (work != null) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, work)
					.withValue(Phone.TYPE, Phone.TYPE_WORK).build());
			ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
					.withValue(Email.TYPE, Email.TYPE_HOME).build());
			ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.STREET, street)
					.withValue(StructuredPostal.CITY, "Berlin").withValue(StructuredPostal.POSTCODE, "10115")
					.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME).build());
		}
		return ContentUris.parseId(resolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
	}

	private static ContentProviderOperation.Builder data(String mimetype) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimetype);
	}

	/** The phone's contact with this family name: "given|family|phones...|emails..." */
	private static String phoneContact(String family) {
		Cursor c = resolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
				Data.MIMETYPE + "=? AND " + StructuredName.FAMILY_NAME + "=? AND " + RawContacts.DELETED + "=0",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, family }, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			return rowsOf(c.getLong(0));
		} finally {
			c.close();
		}
	}

	private static String rowsOf(long rawContactId) {
		StringBuilder s = new StringBuilder();
		String[] kinds = { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE };
		for (String kind : kinds) {
			Cursor c = resolver().query(Data.CONTENT_URI, new String[] { "data1", "data2", "data3" },
					Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
					new String[] { "" + rawContactId, kind }, "_id");
			while (c.moveToNext()) {
				if (kind.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					s.append(c.getString(1)).append('|').append(c.getString(2));
				} else {
					s.append('|').append(c.getString(0));
				}
			}
			c.close();
		}
		return s.toString();
	}

	private static String card(String given, String family, String cell) {
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + family + ";" + given + ";;;\r\nFN:" + given + " " + family
				+ "\r\nTEL;TYPE=CELL:" + cell + "\r\nEND:VCARD\r\n";
	}

	private static void write(String name, String vcard) throws Exception {
		Files.write(new File(book, name).toPath(), vcard.getBytes(StandardCharsets.UTF_8));
	}

	/** The server's vCard that holds this text, or null. */
	private static String serverCard(String text) throws Exception {
		File f = serverFile(text);
		return f == null ? null : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The server's file of the vCard that holds this text, or null. */
	private static File serverFile(String text) throws Exception {
		for (File f : book.listFiles()) {
			if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text)) {
				return f;
			}
		}
		return null;
	}
}
