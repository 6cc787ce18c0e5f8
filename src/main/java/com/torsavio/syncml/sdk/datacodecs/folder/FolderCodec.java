/*
 * Encodes and decodes Folder records as plain XML rather than WBXML, using the same XmlCodec base
 * and static-table pattern as the File codec. MAPPING pairs tag ids with two numbers for XmlCodec
 * and FolderElements pairs the same ids with codes and element names; both are built once and
 * shared by all instances. The constructor turns on relaxed processing for both the serializer and
 * the parser, and the no-prologue feature for the serializer only.
 */
package com.torsavio.syncml.sdk.datacodecs.folder;

import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.xml.FieldMapping;
import com.torsavio.syncml.sdk.datacodecs.xml.XmlCodec;
import com.torsavio.syncml.sdk.xmlpull.BasePullParser;
import com.torsavio.syncml.sdk.xmlpull.BaseXmlSerializer;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link FolderCodec} class is a mean for decoding/encoding Folder data 
 * structures to internal XML-based entities. For more information see {@link ContentCodec}.
 */
public class FolderCodec extends XmlCodec
{
    private static final FieldMapping[] MAPPING;
    private static final FolderElements ELEMENTS;

    static
    {
        // The accessed, created and modified entries use the same number pairs (202, 4), (200, 4)
        // and (201, 4) as the File mapping, while name here uses 300 where the File mapping uses
        // 204.
        MAPPING = new FieldMapping[] {
                new FieldMapping(FolderElements.TN_FOLDER, 0, 0),
                new FieldMapping(FolderElements.TN_ROLE, 301, 0),
                new FieldMapping(FolderElements.TN_NAME, 300, 0),
                new FieldMapping(FolderElements.TN_ACCESSED, 202, 4),
                new FieldMapping(FolderElements.TN_CREATED, 200, 4),
                new FieldMapping(FolderElements.TN_MODIFIED, 201, 4)
        };

        ELEMENTS = new FolderElements();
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
     * Creates the instance of {@link FolderCodec}
     */
    public FolderCodec()
    {
        super(new BaseXmlSerializer(), new BasePullParser(), MAPPING, ELEMENTS);
        this.xs.setFeature("torsavio.xml.feature.process.relaxed", true);
        this.xs.setFeature("torsavio.xml.feature.no.prologue", true);
        try
        {
            // Only the parser's setFeature is wrapped; if it throws, the exception is dropped and
            // construction still succeeds.
            this.xpp.setFeature("torsavio.xml.feature.process.relaxed", true);
        }
        catch (XmlPullParserException ex)
        { }
    }

    private static final class FolderElements
        extends ElementsMap
    {
        /** Tags */
        public static final int TN_FOLDER = 0x01;
        public static final int TN_NAME = 0x02;
        public static final int TN_ACCESSED = 0x05;
        /**
         * Ids are local to this map: 0x06 is the role tag here but the body tag in the File map,
         * so entries cannot be copied between the two maps without checking the matching MAPPING.
         */
        public static final int TN_ROLE = 0x06;
        public static final int TN_CREATED = 0x07;
        public static final int TN_MODIFIED = 0x09;
        /** end of TAGS */

        public FolderElements()
        {
            // Fresh empty tables are assigned before any putToMap call, so each FolderElements
            // starts with no entries of its own.
            this.version = 2;
            this.booleanTags = new Hashtable();
            this.mappingDefaultId = new Hashtable();
            this.mappingDefaultName = new Hashtable();
            this.mappingDefaultCode = new Hashtable();
            this.putToMap(new ProtocolElement(TN_FOLDER, 0x06, "Folder", 0));
            this.putToMap(new ProtocolElement(TN_ROLE, 0x07, "role", 0));
            this.putToMap(new ProtocolElement(TN_NAME, 0x08, "name", 0));
            this.putToMap(new ProtocolElement(TN_ACCESSED, 0x09, "accessed", 0));
            this.putToMap(new ProtocolElement(TN_CREATED, 0x0A, "created", 0));
            this.putToMap(new ProtocolElement(TN_MODIFIED, 0x0B, "modified", 0));
            this.putToMap(new ProtocolElement(99, 0x0C, "Ext", 0));
            this.putToMap(new ProtocolElement(98, 0x16, "XName", 0));
            this.putToMap(new ProtocolElement(97, 0x17, "XVal", 0));
        }
    }
}
