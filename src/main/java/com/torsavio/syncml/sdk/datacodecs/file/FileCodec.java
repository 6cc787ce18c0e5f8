/*
 * Encodes and decodes File records as WBXML by feeding File-specific tables into the inherited
 * XmlCodec logic. A static MAPPING pairs each tag id with two numbers for XmlCodec, and a static
 * FileElements map pairs the same ids with WBXML codes and element names, so the two tables must
 * use matching ids. Both are built once when the class loads and shared by every instance. The
 * constructor supplies a serializer that writes its own fixed header and a WBXML pull parser, then
 * gives both of them the element map.
 */
package com.torsavio.syncml.sdk.datacodecs.file;

import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.xml.FieldMapping;
import com.torsavio.syncml.sdk.datacodecs.xml.XmlCodec;
import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlPullParser;
import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlSerializer;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link FileCodec} class is a mean for decoding/encoding File data 
 * structures to internal XML-based entities. For more information see {@link ContentCodec}.
 */
public class FileCodec extends XmlCodec
{
    private static final FieldMapping[] MAPPING;
    private static final FileElements ELEMENTS;

    static
    {
        // One entry per FileElements tag id; only the root File entry has zero in both number
        // slots.
        MAPPING = new FieldMapping[] {
                new FieldMapping(FileElements.TN_FILE, 0, 0),
                new FieldMapping(FileElements.TN_NAME, 204, 0),
                new FieldMapping(FileElements.TN_ACCESSED, 202, 4),
                new FieldMapping(FileElements.TN_BODY, 205, 64),
                new FieldMapping(FileElements.TN_CREATED, 200, 4),
                new FieldMapping(FileElements.TN_CTTYPE, 207, 0),
                new FieldMapping(FileElements.TN_MODIFIED, 201, 4),
                new FieldMapping(FileElements.TN_SIZE, 206, 16),
                new FieldMapping(FileElements.TN_DELETED, 203, 132)
        };

        ELEMENTS = new FileElements();
    }

    @Override
    public void setOption(
        final int code)
        throws ContentCodecException
    {
        // Every option code is rejected, so setOption on this codec always throws.
        throw new ContentCodecException("Setting options is not supported.");
    }

    /**
     * Creates the instance of {@link FileCodec}
     */
    public FileCodec()
    {
        // The serializer and parser are handed to XmlCodec here, and the lines below reach them
        // through the inherited xs and xpp fields to attach the same ELEMENTS map under one
        // property name.
        super(new FCWbxmlSerializer(), new BaseWbxmlPullParser(), MAPPING, ELEMENTS);
        this.xs.setProperty("torsavio.xml.property.syncml.map", ELEMENTS);
        try
        {
            // Only this call is wrapped; if it throws, the exception is dropped and construction
            // still succeeds.
            this.xpp.setProperty("torsavio.xml.property.syncml.map", ELEMENTS);
        }
        catch (XmlPullParserException ex)
        { }
    }

    private static final class FCWbxmlSerializer
        extends BaseWbxmlSerializer
    {
        /** Writes the WBXML header: version, public id, charset and an empty string table. */
        public void startDocument(
            final String encoding,
            final Boolean standalone)
            throws IOException,
                   IllegalArgumentException,
                   IllegalStateException
        {
            // The encoding and standalone arguments are ignored and the base startDocument is not
            // called, so every document starts with the same four bytes.
            this.writer.write(1);
            this.writer.write(13);
            this.writer.write(106);
            this.writer.write(0);
        }
    }

    private static final class FileElements
        extends ElementsMap
    {
        /** Tags */
        public static final int TN_FILE = 0x01;
        /**
         * Ids 3 and 4 are not used here, and ids are local to this map, so FolderElements gives
         * several of the same ids to other elements.
         */
        public static final int TN_NAME = 0x02;
        public static final int TN_ACCESSED = 0x05;
        public static final int TN_BODY = 0x06;
        public static final int TN_CREATED = 0x07;
        public static final int TN_CTTYPE = 0x08;
        public static final int TN_MODIFIED = 0x09;
        public static final int TN_SIZE = 0x0A;
        public static final int TN_DELETED = 0x0B;
        /** end of TAGS */

        public FileElements()
        {
            this.version = 2;
            // Fresh empty tables are assigned before any putToMap call, so each FileElements
            // starts with no entries of its own.
            this.booleanTags = new Hashtable();
            this.mappingDefaultId = new Hashtable();
            this.mappingDefaultName = new Hashtable();
            this.mappingDefaultCode = new Hashtable();

            this.putToMap(new ProtocolElement(TN_FILE, 0x0D, "File", 0));
            this.putToMap(new ProtocolElement(TN_NAME, 0x10, "name", 0));
            this.putToMap(new ProtocolElement(TN_ACCESSED, 0x06, "accessed", 0));
            this.putToMap(new ProtocolElement(TN_BODY, 0x08, "body", 0));
            this.putToMap(new ProtocolElement(TN_CREATED, 0x09, "created", 0));
            this.putToMap(new ProtocolElement(TN_CTTYPE, 0x0A, "cttype", 0));
            this.putToMap(new ProtocolElement(TN_MODIFIED, 0x0F, "modified", 0));
            this.putToMap(new ProtocolElement(TN_SIZE, 0x13, "size", 0));
            // Ids 99, 98 and 97 are registered in the element map but have no MAPPING entry, so
            // these elements are not tied to a field.
            this.putToMap(new ProtocolElement(99, 0x0C, "Ext", 0));
            this.putToMap(new ProtocolElement(98, 0x16, "XName", 0));
            this.putToMap(new ProtocolElement(97, 0x17, "XVal", 0));
            this.putToMap(new ProtocolElement(TN_DELETED, 0x50, "x-f1-deleted", 0));
        }
    }
}
