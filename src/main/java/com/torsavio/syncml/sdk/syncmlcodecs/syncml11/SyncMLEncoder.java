/*
 * Serializes a SyncMLDocument into SyncML 1.1 XML through an XmlSerializer, looking up each
 * element's name and namespace by numeric id in an ElementsMap. encode writes the root, then the
 * header, then the body. The body and each Sync hand every contained command to its accept method,
 * which calls back into the matching processElement overload, so nested commands are written
 * recursively. All output shares the one serializer field, so every start tag must be closed in
 * strict nesting order; writeSimpleTag and writeLocURI each emit one balanced element. The media
 * type given at construction only decides the device-info type string in results.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatusAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement;
import com.torsavio.syncml.sdk.syncmlcodecs.Visitor;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.XmlSerializerV2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * Visitor whose processElement overloads each write one command type; the protocol version is held
 * in a protected field and read at every use, so header and device-info version strings always
 * agree.
 */
public class SyncMLEncoder implements Visitor {

    /**
     * media is not checked here; a null media fails only later, with a NullPointerException from
     * media.equals when a result is encoded.
     */
    public SyncMLEncoder(XmlSerializer xs, ElementsMap elem, String media) {
        this.xs = xs;
        elements = elem;
        this.media = media;
        version = "1.1";
    }

    /**
     * Writes a UTF-8 standalone document with a root element in namespace ns(1); the header is
     * written before the body, so the pair must keep this order.
     */
    public void encode(SyncMLDocument data) throws IOException {
        xs.startDocument("UTF-8",Boolean.valueOf(true));
        xs.startTag(elements.ns(1), elements.name(1));

        processElement(data.getHeader());
        processElement(data.getBody());

        xs.endTag(null, elements.name(1));
        xs.endDocument();
    }

    /**
     * Body elements are written in the order the body's vector holds them.
     */
    public void processElement(SyncMLBody element) throws IOException {
        xs.startTag(null, elements.name(7));

        Enumeration e = element.getElements().elements();
        for (; e.hasMoreElements(); ) {
            // An OperationCancelledException from one element is swallowed and the loop goes on
            // with the next element.
            try {
                ((VisitableElement) e.nextElement()).accept(this);
            } catch (OperationCancelledException ex) {
            }
        }
        // The empty element 14 is written after all commands, and only when the body is flagged as
        // the final message.
        if (element.isFinalMsg()) {
            xs.startTag(null, elements.name(14));
            xs.endTag(null, elements.name(14));
        }
        xs.endTag(null, elements.name(7));
    }

    /**
     * Writes the header children in a fixed order; the protocol string is "SyncML/" plus version,
     * e.g. "SyncML/1.1".
     */
    public void processElement(SyncMLHeader header) throws IOException {
        xs.startTag(null, elements.name(2));
        writeSimpleTag(3, version);
        writeSimpleTag(4, "SyncML/" + version);
        writeSimpleTag(5, header.getSessionId());
        writeSimpleTag(6, header.getMessageId());
        writeLocURI(8, header.getTarget());

        // The source element is built by hand rather than through writeLocURI so that the optional
        // locName can be placed inside it after the URI.
        xs.startTag(null, elements.name(9));
        writeSimpleTag(10, header.getSource());
        // A null or empty locName is left out entirely.
        if (header.getLocName() != null && header.getLocName().length() > 0) {
            writeSimpleTag(25, header.getLocName()); // locName
        }
        xs.endTag(null, elements.name(9));

        // Credentials are optional; when present they sit between the source and the meta element.
        if (header.getCred() != null) {
            processElement(header.getCred());
        }

        // The meta element 11 is always written, holding the maximum message size.
        xs.startTag(null, elements.name(11));
        writeSimpleTag(103, header.getMaxMsgSize());
        if (header.getEmi() != null) {
            writeSimpleTag(110, header.getEmi());
        }
        // metaVersion is skipped when null or empty, whereas emi is skipped only when null, so an
        // empty emi still yields an empty element 110.
        if (header.getMetaVersion() != null && header.getMetaVersion().length() != 0) {
            writeSimpleTag(111, header.getMetaVersion());
        }

        xs.endTag(null, elements.name(11));
        xs.endTag(null, elements.name(2));
    }

    /**
     * Writes format and type inside a meta element, then the credential data after that meta
     * element.
     */
    public void processElement(SyncMLCred cred) throws IOException {
        xs.startTag(null, elements.name(24));
        xs.startTag(null, elements.name(11));

        writeSimpleTag(101, cred.getFormat());
        writeSimpleTag(102, cred.getType());
        xs.endTag(null, elements.name(11));
        writeSimpleTag(20, cred.getData());
        xs.endTag(null, elements.name(24));
    }

    /**
     * Writes id, message and command references and the command name, then target before source
     * reference, then the status data.
     */
    @Override
    public void processElement(SyncMLStatus element) throws IOException {
        xs.startTag(null, elements.name(12));
        writeSimpleTag(13, element.getId());
        writeSimpleTag(15, element.getMsgRef());
        writeSimpleTag(16, element.getCmdRef());
        writeSimpleTag(17, element.getCmd());
        if (element.getTargetRef() != null) {
            writeSimpleTag(19, element.getTargetRef());
        }
        if (element.getSourceRef() != null) {
            writeSimpleTag(18, element.getSourceRef());
        }
        writeSimpleTag(20, element.getData());

        // Alert statuses may carry the next anchor
        if (element instanceof SyncMLStatusAlert && ((SyncMLStatusAlert) element).getNextAnchor() != null) {
            // The next anchor is nested three deep: element 23, then 20, then the namespaced
            // element 104 holding element 106.
            xs.startTag(null, elements.name(23));
            xs.startTag(null, elements.name(20));
            xs.startTag(elements.ns(104), elements.name(104));
            writeSimpleTag(106, ((SyncMLStatusAlert) element).getNextAnchor());
            xs.endTag(elements.ns(104), elements.name(104));
            xs.endTag(null, elements.name(20));
            xs.endTag(null, elements.name(23));
        }
        xs.endTag(null, elements.name(12));
    }

    /**
     * A Get writes nothing, so visiting one leaves the output unchanged.
     */
    @Override
    public void processElement(SyncMLGet element) {
    }

    /**
     * Writes id and data, then one element 23 holding target, source and meta.
     */
    @Override
    public void processElement(SyncMLAlert element) throws IOException {
        xs.startTag(null, elements.name(22));
        writeSimpleTag(13, element.getId());
        writeSimpleTag(20, element.getData());
        xs.startTag(null, elements.name(23));
        writeLocURI(8, element.getTarget());
        writeLocURI(9, element.getSource());

        // Unlike writeItemMeta, this meta element is written even when no anchor and no emi are
        // present.
        xs.startTag(null, elements.name(11));

        // The anchor block appears when at least one anchor exists, and each anchor is then
        // optional on its own; e.g. last null and next "5" gives element 104 holding only element
        // 106 with "5".
        if (element.getLastAnchor() != null || element.getNextAnchor() != null) {
            xs.startTag(elements.ns(104), elements.name(104));
            if (element.getLastAnchor() != null)
                writeSimpleTag(105, element.getLastAnchor());
            if (element.getNextAnchor() != null)
                writeSimpleTag(106, element.getNextAnchor());

            xs.endTag(elements.ns(104), elements.name(104));
        }

        if (element.getEmi() != null) {
            writeSimpleTag(110, element.getEmi());
        }

        xs.endTag(null, elements.name(11));

        xs.endTag(null, elements.name(23));
        xs.endTag(null, elements.name(22));
    }

    /**
     * Writes id, target and source, the optional meta, then each child command through its accept
     * method.
     */
    @Override
    public void processElement(SyncMLSync sync) throws IOException {
        xs.startTag(null, elements.name(29));

        writeSimpleTag(13, sync.getId());

        writeLocURI(8, sync.getTarget());
        writeLocURI(9, sync.getSource());

        // An available-slot count of 0 is treated as not given, so no meta element is written for
        // it.
        if (sync.getAvailableSlots() != 0) {
            xs.startTag(null, elements.name(11));

            xs.startTag(elements.ns(113), elements.name(113));

            writeSimpleTag(114, sync.getAvailableSlots());

            xs.endTag(elements.ns(113), elements.name(113));

            xs.endTag(null, elements.name(11));
        }
        // Children are visited exactly as in the body, and a cancelled child is skipped the same
        // way.
        Enumeration e = sync.getElements().elements();
        for (; e.hasMoreElements(); ) {
            try {
                ((VisitableElement) e.nextElement()).accept(this);
            } catch (OperationCancelledException ex) {
            }
        }
        xs.endTag(null, elements.name(29));
    }

    @Override
    public void processElement(SyncMLAdd element) throws IOException {
        // Add, Delete and Replace share processChange and differ only in the outer element id
        // passed.
        processChange(30, element);
    }

    @Override
    public void processElement(SyncMLDelete element) throws IOException {
        processChange(35, element);
    }

    @Override
    public void processElement(SyncMLReplace element) throws IOException {
        processChange(34, element);
    }

    @Override
    public void processElement(SyncMLMove element) throws IOException {
        // This unchecked exception is not caught by the body or Sync loops, which catch only
        // OperationCancelledException, so a Move anywhere ends encode.
        throw new IllegalArgumentException("Move is not SyncML 1.1 element");
    }

    /**
     * Each entry of the command's vector is cast to SyncMLItem; per item it writes element 23
     * holding meta, source URI, optional data and an empty element 37 when more data follows.
     */
    public void processChange(int id, SyncMLModificationCommand element) throws IOException {
        xs.startTag(null, elements.name(id));

        writeSimpleTag(13, element.getId());

        Enumeration items = element.getElements().elements();
        while (items.hasMoreElements()) {
            SyncMLItem item = (SyncMLItem) items.nextElement();
            xs.startTag(null, elements.name(23));
            writeItemMeta(item);
            writeItemId(item);
            // Items without binary data get no element 20 at all rather than an empty one.
            if (item.getBinaryData() != null) {
                writeSimpleTag(20, item.getBinaryData());
            }
            if (item.isMoreData()) {
                xs.startTag(null, elements.name(37));
                xs.endTag(null, elements.name(37));
            }
            xs.endTag(null, elements.name(23));
        }

        xs.endTag(null, elements.name(id));
    }

    /**
     * Returns early when there is neither a type nor a size, so no empty meta is written; e.g.
     * type "text/x-vcard" with size 0 writes meta holding only element 102.
     */
    protected void writeItemMeta(SyncMLItem element) throws IllegalArgumentException, IllegalStateException, IOException {
        if (element.getType() == null && element.getSize() == 0)
            return;

        xs.startTag(null, elements.name(11));
        if (element.getType() != null) {
            writeSimpleTag(102, element.getType());
        }
        if (element.getSize() != 0) {
            writeSimpleTag(109, element.getSize());
        }
        xs.endTag(null, elements.name(11));
    }

    /**
     * Writes the item's source as a LocURI under element 9; it is protected, so a subclass can
     * override how items are identified.
     */
    protected void writeItemId(SyncMLItem element) throws IOException {
        writeLocURI(9, element.getSource());
    }

    /**
     * Writes id, target and source, then one element 32 per map item holding that item's target
     * and source URIs.
     */
    @Override
    public void processElement(SyncMLMap element) throws IOException {

        xs.startTag(null, elements.name(31));

        writeSimpleTag(13, element.getId());

        writeLocURI(8, element.getTarget());
        writeLocURI(9, element.getSource());

        Enumeration e = element.getElements().elements();
        for (; e.hasMoreElements(); ) {
            SyncMLMapItem mapItem = (SyncMLMapItem) e.nextElement();
            xs.startTag(null, elements.name(32));

            writeLocURI(8, mapItem.getTarget());
            writeLocURI(9, mapItem.getSource());

            xs.endTag(null, elements.name(32));
        }

        xs.endTag(null, elements.name(31));

    }

    @Override
    public void processElement(SyncMLResult element) throws IOException {
        // Device info sent unasked (no Get to refer to) goes as a Put; Results needs a CmdRef.
        int command = element.getCmdRef() != 0 ? 28 : 41;
        // With cmdRef 0 the outer element is 41 and no element 16 is written; with cmdRef 3 it is
        // 28 with element 16 holding "3".
        xs.startTag(null, elements.name(command));
        writeSimpleTag(13, element.getId());
        // Zero references are treated as absent and left out.
        if (element.getMsgRef() != 0)
            writeSimpleTag(15, element.getMsgRef());
        if (element.getCmdRef() != 0)
            writeSimpleTag(16, element.getCmdRef());

        // The item's source URI comes from getDevInfoUrl, so a subclass changes it by overriding
        // that method.
        xs.startTag(null, elements.name(23));
        writeLocURI(9, getDevInfoUrl());
        xs.startTag(null, elements.name(11));

        // Only these two exact media strings are accepted; any other value throws
        // IllegalArgumentException.
        if (media.equals("application/vnd.syncml+xml")) {
            writeSimpleTag(102, "application/vnd.syncml-devinf+xml");
        } else if (media.equals("application/vnd.syncml+wbxml")) {
            writeSimpleTag(102, "application/vnd.syncml-devinf+wbxml");
        } else {
            throw new IllegalArgumentException("unknown media type: " + media);
        }

        xs.endTag(null, elements.name(11));
        xs.startTag(null, elements.name(20));

        // The device info opens its own namespace 201 and repeats the version field, so it matches
        // the header.
        xs.startTag(elements.ns(201), elements.name(201));

        writeSimpleTag(202, version);
        writeSimpleTag(203, element.getManufacturer());

        // Model and hardware version are optional, while manufacturer, software version, device id
        // and type are always written.
        if (element.getModel() != null) {
            writeSimpleTag(204, element.getModel());
        }
        writeSimpleTag(205, element.getSoftwareVersion());

        if (element.getHardwareVersion() != null) {
            writeSimpleTag(226, element.getHardwareVersion());
        }

        writeSimpleTag(206, element.getDeviceId());

        writeSimpleTag(207, element.getDeviceType());

        // Element 232 is an empty flag written only when UTC is supported.
        if (element.isUTCSupported()) {
            xs.startTag(null, elements.name(232));
            xs.endTag(null, elements.name(232));
        }

        // Elements 208 and 209 are always written, each as an empty element.
        xs.startTag(null, elements.name(208));
        xs.endTag(null, elements.name(208));

        xs.startTag(null, elements.name(209));
        xs.endTag(null, elements.name(209));

        processDataStores(element.getElements());

        xs.endTag(elements.ns(201), elements.name(201));
        xs.endTag(null, elements.name(20));
        xs.endTag(null, elements.name(23));
        xs.endTag(null, elements.name(command));
    }

    /**
     * Returns the fixed relative path "./devinf11"; it is protected, so a subclass can return
     * another path.
     */
    protected String getDevInfoUrl() {
        return "./devinf11";
    }

    /**
     * Makes two passes over the same vector: first one element 210 per datastore, then one element
     * 218 per datastore, so every 210 precedes every 218.
     */
    protected void processDataStores(Vector element) throws IllegalArgumentException, IllegalStateException, IOException {
        Enumeration e = element.elements();
        for (; e.hasMoreElements(); ) {
            SyncMLDevInfoDatastore ds = (SyncMLDevInfoDatastore) e.nextElement();
            xs.startTag(null, elements.name(210));
            processDataStoreGeneric(ds);
            xs.endTag(null, elements.name(210));
        }

        e = element.elements();
        for (; e.hasMoreElements(); ) {
            SyncMLDevInfoDatastore ds = (SyncMLDevInfoDatastore) e.nextElement();
            xs.startTag(null, elements.name(218));

            // With null supported fields the element 218 for that datastore is written empty.
            Hashtable fields = ds.getSupportedFields();
            if (fields != null) {
                // Each content type is written as element 214, and its fields are found by using
                // the ContentType object itself as the Hashtable key, so that lookup relies on
                // ContentType's equals and hashCode.
                Enumeration types = ds.getContentTypes().elements();
                for (; types.hasMoreElements(); ) {
                    ContentType type = (ContentType) types.nextElement();
                    writeSimpleTag(214, type.getType());

                    Vector ctFields = (Vector) fields.get(type);
                    if (ctFields != null) {
                        for (Enumeration n = ctFields.elements(); n.hasMoreElements(); ) {
                            SupportedField sf = (SupportedField) n.nextElement();
                            writeSimpleTag(219, sf.getName());
                            if (sf.getParams() != null) {

                                // Keep track of params added, so the identical ones can be removed.
                                Hashtable params = new Hashtable();
                                for (Enumeration p = sf.getParams().elements(); p.hasMoreElements(); ) {
                                    String[] param = (String[]) p.nextElement();
                                    for (int i = 0; i < param.length; i++) {
                                        params.put(param[i], "");
                                    }
                                }

                                for (Enumeration p = params.keys(); p.hasMoreElements(); ) {
                                    writeSimpleTag(220, (String) p.nextElement());
                                }
                            }
                        }
                    }
                }
            }
            xs.endTag(null, elements.name(218));
        }
    }

    /**
     * Writes the datastore source and the fixed value "36" for element 212, then each content
     * type's receive entries, then the transmit entries for preferred types, then the fixed
     * element 216.
     */
    protected final void processDataStoreGeneric(SyncMLDevInfoDatastore ds) throws IOException {
        writeSimpleTag(211, ds.getSource());
        writeSimpleTag(212, "36");

        // Every content type is written twice, as Rx-Pref and as Rx, each with its type and
        // version.
        Enumeration types = ds.getContentTypes().elements();
        for (; types.hasMoreElements(); ) {
            boolean prefSet = false;

            ContentType type = (ContentType) types.nextElement();

            xs.startTag(null, elements.name(231)); // Rx-Pref
            writeSimpleTag(214, type.getType());
            writeSimpleTag(221, type.getVersion());
            xs.endTag(null, elements.name(231)); // Rx-Pref

            xs.startTag(null, elements.name(230)); // Rx
            writeSimpleTag(214, type.getType());
            writeSimpleTag(221, type.getVersion());
            xs.endTag(null, elements.name(230)); // Rx

            // Preferred types are written again, as both Tx-Pref and Tx.
            if (type.isPreferred()) {
                if (prefSet)
                    throw new IllegalArgumentException("Preferred content type has been set already.");

                xs.startTag(null, elements.name(213)); // Tx-Pref
                writeSimpleTag(214, type.getType());
                writeSimpleTag(221, type.getVersion());
                xs.endTag(null, elements.name(213)); // Tx-Pref

                xs.startTag(null, elements.name(215)); // Tx
                writeSimpleTag(214, type.getType());
                writeSimpleTag(221, type.getVersion());
                xs.endTag(null, elements.name(215)); // Tx
            }
        }

        // Element 216 always lists the values "1" to "6", whatever the datastore.
        xs.startTag(null, elements.name(216));
        writeSimpleTag(217, "1");
        writeSimpleTag(217, "2");
        writeSimpleTag(217, "3");
        writeSimpleTag(217, "4");
        writeSimpleTag(217, "5");
        writeSimpleTag(217, "6");
        xs.endTag(null, elements.name(216));

    }

    /**
     * Resolves the element's namespace from its namespace id, where 0 means none. If the
     * serializer is already in that namespace, null is passed so the namespace is not restated on
     * the child.
     */
    protected void writeSimpleTag(int id, String text) throws IOException {
        String ns = null;
        byte ns_id = elements.nsId(id);

        if (ns_id != 0) {
            ns = elements.nsId2String(ns_id);
            if (xs.getNamespace() != null && xs.getNamespace().equals(ns)) {
                ns = null;
            }
        }
        xs.startTag(ns, elements.name(id));
        xs.text(text);
        xs.endTag(ns, elements.name(id));
    }

    /**
     * A serializer that is not an XmlSerializerV2 gets the bytes decoded with the platform default
     * charset and written as text; an XmlSerializerV2 writes them through binary.
     */
    protected void writeSimpleTag(int id, byte[] text) throws IOException {

        if (!(xs instanceof XmlSerializerV2)) {
            writeSimpleTag(id, new String(text));
        } else {
            String ns = null;
            byte ns_id = elements.nsId(id);

            if (ns_id != 0) {
                ns = elements.nsId2String(ns_id);
                if (xs.getNamespace() != null && xs.getNamespace().equals(ns)) {
                    ns = null;
                }
            }
            xs.startTag(ns, elements.name(id));
            ((XmlSerializerV2) xs).binary(text);
            xs.endTag(ns, elements.name(id));
        }
    }

    /**
     * Writes the decimal form of the value, e.g. 5 becomes "5".
     */
    protected void writeSimpleTag(int id, int value) throws IOException {
        writeSimpleTag(id, Integer.toString(value));
    }

    /**
     * Wraps the value in element 10 inside element id, which gives one balanced element pair.
     */
    protected void writeLocURI(int id, String value) throws IOException {
        xs.startTag(null, elements.name(id));
        writeSimpleTag(10, value);
        xs.endTag(null, elements.name(id));
    }

    /**
     * The serializer shared by all methods; each method leaves it at the same nesting depth it
     * found it.
     */
    protected XmlSerializer xs;
    protected ElementsMap elements;
    protected String version;
    /**
     * Read only by the results encoding to choose the device-info type string.
     */
    private final String media;

}
