/*
 * Builds SyncML 1.2 codecs for two encodings. The WBXML path gives the shared 1.2 element map to
 * the parser and serializer as a property before wrapping them, and the XML path wraps them
 * directly. Each codec is tagged with its media type.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.ProtocolCodecFactorySyncML;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ProtocolCodecFactorySyncML12 extends ProtocolCodecFactorySyncML {
    private static final ElementsMap ELEMENTS_V12 = new SyncMLElements(2);

    protected ProtocolCodec getImplWbxml(XmlPullParser xppWbxml, XmlSerializer xsWbxml)
        throws XmlPullParserException
    {
        // Both sides receive the same map so tokens are read and written with one table. The XML
        // path sets no such property.
        xppWbxml.setProperty("torsavio.xml.property.syncml.map", ELEMENTS_V12);
        xsWbxml.setProperty("torsavio.xml.property.syncml.map", ELEMENTS_V12);
        SyncMLCodecImpl12 impl = new SyncMLCodecImpl12(xppWbxml, xsWbxml, ELEMENTS_V12);
        impl.setMedia("application/vnd.syncml+wbxml");
        return impl;
    }

    protected ProtocolCodec getImplXml(XmlPullParser xppXml, XmlSerializer xsXml)
    {
        SyncMLCodecImpl12 impl = new SyncMLCodecImpl12(xppXml, xsXml, ELEMENTS_V12);
        impl.setMedia("application/vnd.syncml+xml");
        return impl;
    }

}
