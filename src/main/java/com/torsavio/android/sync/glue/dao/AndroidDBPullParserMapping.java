package com.torsavio.android.sync.glue.dao;

import android.content.Context;
import android.util.Xml;

import com.torsavio.android.sync.glue.dao2x.AndroidDBMappingItem2;
import com.torsavio.android.sync.glue.dao2x.MappingRestriction;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the contacts mapping from the XML asset named by the "xmlMappingFile" property of its
 * registration. The file looks like this:
 *
 * <pre>
 * &lt;dbMapping initialContactVersion="1" useUtcDates="true" maxItemSize="65536"&gt;
 *     &lt;readAccount preverified="true" clearDeletedContacts="true"/&gt;
 *     &lt;writeAccount name="..." type="..."/&gt;
 *     &lt;mimetype name="vnd.android.cursor.item/name" complex="true"/&gt;
 *     &lt;defaultField id="86" type="boolean" value="false"/&gt;
 *     &lt;item id="86" table="raw_contacts" column="starred" valueType="2" limit="1"/&gt;
 *     &lt;item id="29" table="data" mimetype="vnd.android.cursor.item/phone_v2" column="data1"&gt;
 *         &lt;restriction column="data2" value="1"/&gt;
 *     &lt;/item&gt;
 *     &lt;item id="1" table="data" mimetype="vnd.android.cursor.item/name" column="data1"&gt;
 *         &lt;subitem id="2" column="data3"/&gt;
 *     &lt;/item&gt;
 * &lt;/dbMapping&gt;
 * </pre>
 *
 * The root may also give maxMsgSize, which is 0 when absent. An account without name and type
 * is the account-less local one. An item's valueType defaults to 1 (string), its limit and
 * priority to 0. A subitem takes its table and mimetype from its item, and an item with subitems
 * becomes complex. A restriction without value requires a null column; accessData defaults to
 * false.
 */
public class AndroidDBPullParserMapping implements AndroidDBMapping, BundleActivator {

    private static final String TAG_DB_MAPPING = "dbMapping";
    private static final String TAG_READ_ACCOUNT = "readAccount";
    private static final String TAG_WRITE_ACCOUNT = "writeAccount";
    private static final String TAG_MIMETYPE = "mimetype";
    private static final String TAG_DEFAULT_FIELD = "defaultField";
    private static final String TAG_ITEM = "item";
    private static final String TAG_SUBITEM = "subitem";
    private static final String TAG_RESTRICTION = "restriction";

    private List<AndroidDBMappingItem2> fMappingItems;
    private Set<DatabaseField> fDefaultDatabaseFields;
    private Map<String, Boolean> fMimeTypesComplexity;
    private List<AccountToSync> fReadAccounts;
    private List<AccountToSync> fWriteAccounts;
    private boolean fUseUtcDates;
    private int fMaxItemSize;
    private int fMaxMsgSize;
    private int fInitialContactVersion;

    public void start(BundleContext context) throws Exception {
        Context androidContext = (Context) context.getService(Context.class.getName());
        ServiceReference referenceToMyself = context.getServiceReferenceByPid(PROPERTIES_PID);
        String fileName = null;
        if (referenceToMyself != null) {
            fileName = (String) referenceToMyself.getProperty(XML_MAPPING_FILE);
        }
        if (fileName == null) {
            throw new IllegalStateException("no " + XML_MAPPING_FILE + " property for " + PROPERTIES_PID);
        }
        InputStream istr = androidContext.getResources().getAssets().open(fileName);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(istr, "UTF-8");
            parse(parser);
        } finally {
            istr.close();
        }
    }

    public void stop(BundleContext context) throws Exception {
    }

    /**
     * Replaces whatever an earlier start read. The items are kept in file order.
     */
    private void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        fMappingItems = new ArrayList<AndroidDBMappingItem2>();
        fDefaultDatabaseFields = new LinkedHashSet<DatabaseField>();
        fMimeTypesComplexity = new HashMap<String, Boolean>();
        fReadAccounts = new ArrayList<AccountToSync>();
        fWriteAccounts = new ArrayList<AccountToSync>();
        AndroidDBMappingItem2 item = null;
        AndroidDBMappingItem2 subitem = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (TAG_DB_MAPPING.equals(tag)) {
                    fInitialContactVersion = Integer.parseInt(getRequiredAttribute(parser, "initialContactVersion"));
                    fUseUtcDates = Boolean.parseBoolean(getRequiredAttribute(parser, "useUtcDates"));
                    fMaxItemSize = Integer.parseInt(getRequiredAttribute(parser, "maxItemSize"));
                    fMaxMsgSize = getIntAttribute(parser, "maxMsgSize", 0);
                } else if (TAG_READ_ACCOUNT.equals(tag)) {
                    fReadAccounts.add(readAccount(parser));
                } else if (TAG_WRITE_ACCOUNT.equals(tag)) {
                    fWriteAccounts.add(readAccount(parser));
                } else if (TAG_MIMETYPE.equals(tag)) {
                    fMimeTypesComplexity.put(getRequiredAttribute(parser, "name"),
                            Boolean.valueOf(parser.getAttributeValue(null, "complex")));
                } else if (TAG_DEFAULT_FIELD.equals(tag)) {
                    fDefaultDatabaseFields.add(readDefaultField(parser));
                } else if (TAG_ITEM.equals(tag) && item == null) {
                    item = readItem(parser, null);
                    fMappingItems.add(item);
                } else if (TAG_SUBITEM.equals(tag) && item != null && subitem == null) {
                    item.setComplexityType(AndroidDBMappingItem2.HAS_SUBITEMS);
                    subitem = readItem(parser, item);
                    fMappingItems.add(subitem);
                } else if (TAG_RESTRICTION.equals(tag) && item != null) {
                    MappingRestriction restriction = new MappingRestriction(getRequiredAttribute(parser, "column"),
                            parser.getAttributeValue(null, "value"),
                            Boolean.parseBoolean(parser.getAttributeValue(null, "accessData")));
                    (subitem != null ? subitem : item).appendRestriction(restriction);
                } else {
                    throw new XmlPullParserException("unexpected element " + tag, parser, null);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (TAG_SUBITEM.equals(parser.getName())) {
                    subitem = null;
                } else if (TAG_ITEM.equals(parser.getName())) {
                    item = null;
                }
            }
            eventType = parser.next();
        }
    }

    private AccountToSync readAccount(XmlPullParser parser) {
        return new AccountToSync(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "type"),
                Boolean.parseBoolean(parser.getAttributeValue(null, "preverified")),
                Boolean.parseBoolean(parser.getAttributeValue(null, "clearDeletedContacts")));
    }

    /**
     * The value is a Boolean for type "boolean" and a String for type "string".
     */
    private DatabaseField readDefaultField(XmlPullParser parser) throws XmlPullParserException {
        int id = Integer.parseInt(getRequiredAttribute(parser, "id"));
        String type = getRequiredAttribute(parser, "type");
        String value = getRequiredAttribute(parser, "value");
        if ("boolean".equals(type)) {
            return new DatabaseFieldImpl(id, Boolean.valueOf(value));
        } else if ("string".equals(type)) {
            return new DatabaseFieldImpl(id, value);
        }
        throw new XmlPullParserException("unknown default field type " + type, parser, null);
    }

    /**
     * Reads an item, or a subitem of parent when parent is not null.
     */
    private AndroidDBMappingItem2 readItem(XmlPullParser parser, AndroidDBMappingItem2 parent)
            throws XmlPullParserException {
        int id = Integer.parseInt(getRequiredAttribute(parser, "id"));
        String table = parser.getAttributeValue(null, "table");
        String mimetype = parser.getAttributeValue(null, "mimetype");
        int complexityType = AndroidDBMappingItem2.NO_SUBITEMS;
        int parentId = 0;
        if (parent != null) {
            table = (table == null) ? parent.getTable() : table;
            mimetype = (mimetype == null) ? parent.getMimeType() : mimetype;
            complexityType = AndroidDBMappingItem2.SUBITEM;
            parentId = parent.getId();
        } else if (table == null) {
            throw new XmlPullParserException("item " + id + " has no table", parser, null);
        }
        AndroidDBMappingItem2 mappingItem = new AndroidDBMappingItem2(id, table, mimetype, complexityType,
                getRequiredAttribute(parser, "column"), null,
                getIntAttribute(parser, "valueType", AndroidDBMappingItem2.VALUE_TYPE_STRING),
                getIntAttribute(parser, "limit", 0), parentId);
        mappingItem.setPriority(getIntAttribute(parser, "priority", 0));
        return mappingItem;
    }

    private static String getRequiredAttribute(XmlPullParser parser, String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            throw new XmlPullParserException(parser.getName() + " has no " + name, parser, null);
        }
        return value;
    }

    private static int getIntAttribute(XmlPullParser parser, String name, int defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return (value == null) ? defaultValue : Integer.parseInt(value);
    }

    public List<AndroidDBMappingItem2> getMappingItems() {
        return fMappingItems;
    }

    public Set<DatabaseField> getDefaultDatabaseFields() {
        return fDefaultDatabaseFields;
    }

    public boolean isUsingUtcDates() {
        return fUseUtcDates;
    }

    public AccountToSync[] getReadAccounts() {
        return fReadAccounts.toArray(new AccountToSync[fReadAccounts.size()]);
    }

    public AccountToSync[] getWriteAccounts() {
        return fWriteAccounts.toArray(new AccountToSync[fWriteAccounts.size()]);
    }

    public int getMaxItemSize() {
        return fMaxItemSize;
    }

    public int getMaxMsgSize() {
        return fMaxMsgSize;
    }

    public int getInitialContactVersion() {
        return fInitialContactVersion;
    }

    public Map<String, Boolean> getMimeTypesComplexity() {
        return fMimeTypesComplexity;
    }
}
