package com.torsavio.android.sync.glue.dao2x;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.glue.dao.AndroidDBPullParserMapping;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.syncml.sdk.database.DatabaseFields;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shipped assets/dbMapping.xml, read by AndroidDBPullParserMapping and processed by
 * MappingProcessor2, registered in the framework as SyncManagerImpl registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class DbMappingTest {

	private MappingProcessor2 processor;

	@Before
	public void setUp() throws Exception {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("systembundle.activators", new Vector<BundleActivator>());
		SystemBundle system = (SystemBundle) Class.forName("com.torsavio.dsp.framework.impl.Framework").newInstance();
		system.init(table);
		BundleContext ctx = system.getContext();
		ctx.registerService(Context.class.getName(), RuntimeEnvironment.getApplication());
		ServiceReference sr = ctx.registerService(AndroidDBMapping.class.getName(),
				AndroidDBPullParserMapping.class.getName(), null, -1, AndroidDBMapping.PROPERTIES_PID);
		sr.setProperty("xmlMappingFile", SyncManagerImpl.ANDROID_DATABASE_MAPPING_XML_ASSETS_FILE);
		ctx.registerService(MappingProcessor2.class.getName(), MappingProcessor2.class.getName());
		system.start();
		processor = (MappingProcessor2) ctx.getService(MappingProcessor2.class.getName());
	}

	@Test
	public void findsTheItemsOfAMobilePhoneAndOfTheNameParts() {
		AndroidDBMappingItem2 mobile = processor.convertFieldIdToAndroidDBMappingItem(DatabaseFields.MOBILE_GENERAL);
		assertEquals(Phone.CONTENT_ITEM_TYPE, mobile.getMimeType());
		assertEquals(Phone.NUMBER, processor.getDataProjection()[mobile.getColumnIndex()]);
		MappingRestriction type = mobile.getRestrictions().get(0);
		assertEquals(Phone.TYPE, processor.getDataProjection()[type.getColumnIndex()]);
		assertEquals("" + Phone.TYPE_MOBILE, type.getValue());

		assertTrue(processor.isComplexMimetype(StructuredName.CONTENT_ITEM_TYPE));
		assertName(DatabaseFields.LAST_NAME, StructuredName.FAMILY_NAME);
		assertName(DatabaseFields.FIRST_NAME, StructuredName.GIVEN_NAME);
		assertName(DatabaseFields.MIDDLE_NAME, StructuredName.MIDDLE_NAME);
		assertName(DatabaseFields.TITLE_NAME, StructuredName.PREFIX);
		assertName(DatabaseFields.SUFFIX_NAME, StructuredName.SUFFIX);
		List<AndroidDBMappingItem2> parts = processor.getSubitems(StructuredName.CONTENT_ITEM_TYPE, DatabaseFields.NAME);
		assertEquals(5, parts.size());

		// Every item of the file is found by its id and parent (the search the DAO relies on).
		for (AndroidDBMappingItem2 item : processor.getAllItems()) {
			AndroidDBMappingItem2 found = processor.convertFieldIdToAndroidDBMappingItem(item.getId(), item.getParentId());
			assertEquals(item.getId() + "/" + item.getParentId(), item.getId(), found.getId());
			assertEquals(item.getId() + "/" + item.getParentId(), item.getParentId(), found.getParentId());
		}
	}

	private void assertName(int field, String column) {
		AndroidDBMappingItem2 part = processor.convertFieldIdToAndroidDBMappingItem(field, DatabaseFields.NAME);
		assertEquals(StructuredName.CONTENT_ITEM_TYPE, part.getMimeType());
		assertEquals(column, processor.getDataProjection()[part.getColumnIndex()]);
	}
}
