/*
 * SyncML 1.2 encoder that relies on the parent encoder for message structure and overrides only
 * what differs: the version string, the device info URL, datastore capability output, item ids,
 * item meta and move commands. Numeric element codes are turned into tag names through the element
 * map before each tag is written. For each content type, supported fields are looked up in the
 * datastore's table and written with their limits, enumerated values and parameter groups.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class SyncMLEncoder12 extends SyncMLEncoder {

    public SyncMLEncoder12(XmlSerializer xs, ElementsMap elements, String media) {
        super(xs, elements, media);
        // Set after the parent constructor runs, so it takes precedence over any version that
        // constructor assigned.
        version = "1.2";
    }

    protected String getDevInfoUrl() {
        return "./devinf12";
    }

    /**
     * Writes one 210 element per datastore, with one 218 element per content type.
     */
    protected void processDataStores(Vector stores) throws IllegalArgumentException, IllegalStateException, IOException {
        Enumeration e = stores.elements();
        while (e.hasMoreElements()) {
            SyncMLDevInfoDatastore ds = (SyncMLDevInfoDatastore) e.nextElement();
            // May be null; then each content type is written with only its type and version and no
            // field list.
            Hashtable fields = ds.getSupportedFields();

            xs.startTag(null, elements.name(210));

            processDataStoreGeneric(ds);

            // Field-level and hierarchy support are flags, written as empty elements with no
            // content.
            if (ds.supportsFieldLevel()) {
                xs.startTag(null, elements.name(228));
                xs.endTag(null, elements.name(228));
            }

            if (ds.supportsHierachy()) {
                xs.startTag(null, elements.name(233));
                xs.endTag(null, elements.name(233));
            }

            // content type capabilities

            Enumeration types = ds.getContentTypes().elements();
            while (types.hasMoreElements()) {
                ContentType type = (ContentType) types.nextElement();
                xs.startTag(null, elements.name(218));
                writeSimpleTag(214, type.getType());
                writeSimpleTag(221, type.getVersion());
                if (fields != null) {
                    // The table is keyed by the ContentType object itself, so lookup depends on
                    // how ContentType defines equality. A missing entry writes no fields for that
                    // type.
                    Vector ctFields = (Vector) fields.get(type);
                    if (ctFields != null) {
                        Enumeration n = ctFields.elements();
                        while (n.hasMoreElements()) {
                            xs.startTag(null, elements.name(222));
                            SupportedField sf = (SupportedField) n.nextElement();

                            writeSimpleTag(219, sf.getName());
                            // A size of zero or less leaves the element out.
                            if (sf.getMaxSize() > 0)
                                writeSimpleTag(225, Integer.toString(sf.getMaxSize()));

                            // The empty 229 element appears only for fields that may not be
                            // truncated, so a field that allows truncation writes nothing here.
                            if (!sf.mayTruncate()) {
                                xs.startTag(null, elements.name(229));
                                xs.endTag(null, elements.name(229));
                            }

                            // MaxOccur
                            if (sf.getMaxOccurs() > 0) {
                                writeSimpleTag(227, Integer.toString(sf.getMaxOccurs()));
                            }
                            // ValEnum
                            if (sf.getValues() != null) {
                                Vector values = sf.getValues();
                                // Each enumerated value becomes its own 224 element, in vector
                                // order.
                                for (int i = 0; i < values.size(); i++) {
                                    String value = (String) values.elementAt(i);
                                    writeSimpleTag(224, value);
                                }
                            }
                            // Extension value type names.
                            if (sf.getParams() != null) {
                                // One 223 group named TYPE holds every parameter combination. Each
                                // String[] is joined with commas and no trailing comma, so
                                // {"HOME","VOICE"} becomes HOME,VOICE, and an empty array yields
                                // an empty value.
                                xs.startTag(null, elements.name(223));
                                writeSimpleTag(220, "TYPE");
                                Enumeration p = sf.getParams().elements();
                                while (p.hasMoreElements()) {
                                    String param[] = (String[]) p.nextElement();
                                    StringBuffer formattedParam = new StringBuffer();
                                    for (int i = 0; i < param.length; i++) {
                                        formattedParam.append(param[i]);
                                        if (i + 1 < param.length) {
                                            formattedParam.append(',');
                                        }
                                    }
                                    writeSimpleTag(224, formattedParam.toString());
                                }
                                xs.endTag(null, elements.name(223));
                            }
                            if (sf.getSubFields() != null) {
                                xs.startTag(null, elements.name(223));
                                writeSimpleTag(220, "SUBFIELDS");
                                // The value is whatever toString() returns for the stored subfield
                                // object.
                                writeSimpleTag(224, sf.getSubFields().toString());
                                xs.endTag(null, elements.name(223));
                            }
                            // PropParam MAXOCCURS
                            if (sf.getPropsOccurs() != null) {
                                // Each occurrence entry is written as its joined parameters, an
                                // equals sign and the count, so params {"HOME","VOICE"} with 2
                                // occurrences gives HOME,VOICE=2.
                                xs.startTag(null, elements.name(223));
                                writeSimpleTag(220, "MAXOCCURS");
                                Enumeration p = sf.getPropsOccurs().elements();
                                while (p.hasMoreElements()) {
                                    StringBuffer formattedOccurs = new StringBuffer();
                                    SupportedField.FieldOccurrences focc = (SupportedField.FieldOccurrences) p.nextElement();
                                    String params[] = focc.getParams();
                                    for (int i = 0; i < params.length; i++) {
                                        formattedOccurs.append(params[i]);
                                        if (i + 1 < params.length) {
                                            formattedOccurs.append(',');
                                        }
                                    }
                                    formattedOccurs.append('=');
                                    formattedOccurs.append(focc.getOccurs());
                                    writeSimpleTag(224, formattedOccurs.toString());
                                }

                                xs.endTag(null, elements.name(223));
                            }
                            // Each optional part opens and closes its own elements, so skipping
                            // any of them still leaves the nesting balanced.
                            xs.endTag(null, elements.name(222));
                        }
                    }
                }
                xs.endTag(null, elements.name(218));
            }
            xs.endTag(null, elements.name(210));
        }
    }

    // The parent source, if any, is written before the item id
    protected void writeItemId(SyncMLItem cmd) throws IOException {
        // With no parent source nothing extra is written, and the output matches the parent's.
        if (cmd.getParentSource() != null) {
            writeLocURI(38, cmd.getParentSource());
        }

        super.writeItemId(cmd);
    }

    protected void writeItemMeta(SyncMLItem cmd) throws IllegalArgumentException, IllegalStateException, IOException {
        // The meta element is written only when there is a type or a nonzero size. Any size other
        // than zero counts, negative included.
        if (cmd.getType() != null || cmd.getSize() != 0) {
            xs.startTag(null, elements.name(11));
            if (cmd.getType() != null) {
                writeSimpleTag(102, cmd.getType());
            }
            if (cmd.getSize() != 0) {
                writeSimpleTag(109, cmd.getSize());
            }
            // The field-level marker sits inside the meta block, so a field-level item with no
            // type and zero size carries no marker.
            if (cmd.isFieldLevel()) {
                xs.startTag(null, elements.name(112));
                xs.endTag(null, elements.name(112));
            }
            xs.endTag(null, elements.name(11));
        }

    }

    /**
     * Moves go through the parent's shared change path and differ only in the element code passed.
     */
    public void processElement(SyncMLMove move) throws IOException {
        processChange(36, move);
    }

}
