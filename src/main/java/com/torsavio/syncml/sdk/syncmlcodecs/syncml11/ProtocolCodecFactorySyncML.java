/*
 * Builds a SyncML codec for a given content type by loading a pull parser and serializer by class
 * name, enabling the relaxed processing feature on both, and passing them to SyncMLCodecImpl. The
 * XML and WBXML paths differ only in which classes are loaded, in the WBXML path also handing the
 * shared element map to the parser and serializer, and in the media type set on the codec. Every
 * getCodec call creates fresh parser and serializer instances, so separate codecs never share
 * them.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Creates SyncML Protocol Document codecs for xml or binary streams.
 *
 */
public class ProtocolCodecFactorySyncML {

    /**
     * One element map instance is held statically and passed to every codec this class creates,
     * whatever its content type.
     */
    private final static ElementsMap ELEMENTS_V11 = new SyncMLElements(1);

    /**
     * Fully qualified class names loaded through reflection in getCodec; the classes must have a
     * public no-argument constructor.
     */
    private static String ppXML ="com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimplePullParser";
    private static String xsXML = "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleXmlSerializer";
    private static String ppWBXML ="com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleWbxmlPullParser";
    private static String xsWBXML = "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleWbxmlSerializer";

    public ProtocolCodec getCodec(String contentType) throws ConfigurationException {

        ProtocolCodec impl;
        // The match is exact and case-sensitive, so a value carrying parameters such as a charset
        // falls through to the unsupported branch; a null content type throws NullPointerException
        // here.
        if ( contentType.equals("application/vnd.syncml+xml")) {
            try {
                XmlPullParser xppXml = (XmlPullParser) Class.forName(ppXML).newInstance();
                XmlSerializer xsXml = (XmlSerializer) Class.forName(xsXML).newInstance();

                // Set before the codec is built so that both reading and writing use relaxed
                // processing.
                xppXml.setFeature("torsavio.xml.feature.process.relaxed", true);
                xsXml.setFeature("torsavio.xml.feature.process.relaxed", true);

                impl =  getImplXml(xppXml, xsXml);
            }

            catch (Exception e) {
                // Any failure while loading, instantiating, casting or configuring is wrapped,
                // including an XmlPullParserException from getImplWbxml.
                throw new ConfigurationException("failed to create parser", e);
            }
        } else if ( contentType.equals("application/vnd.syncml+wbxml")) {
            try {
                XmlPullParser xppWbxml = (XmlPullParser) Class.forName(ppWBXML).newInstance();
                XmlSerializer xsWbxml = (XmlSerializer) Class.forName(xsWBXML).newInstance();

                xppWbxml.setFeature("torsavio.xml.feature.process.relaxed", true);
                xsWbxml.setFeature("torsavio.xml.feature.process.relaxed", true);

                impl = getImplWbxml(xppWbxml, xsWbxml);
            }
            catch (Exception e) {
                throw new ConfigurationException("failed to create parser", e);
            }
        } else {
            // Raised for every content type other than the two exact strings above.
            throw new ConfigurationException("unsupported content type");
        }
        return impl;
    }

    /**
     * Returns DS protocol codec that understands binary encoding.
     *
     * @return encoder/decoder implementation.
     */
    protected ProtocolCodec getImplWbxml(XmlPullParser xppWbxml, XmlSerializer xsWbxml) throws XmlPullParserException {
        // Only the binary path gives the element map to the parser and serializer themselves; the
        // XML path passes it to the codec alone.
        xppWbxml.setProperty("torsavio.xml.property.syncml.map", ELEMENTS_V11);
        xsWbxml.setProperty("torsavio.xml.property.syncml.map", ELEMENTS_V11);

        SyncMLCodecImpl impl = new SyncMLCodecImpl(xppWbxml, xsWbxml, ELEMENTS_V11);

        impl.setMedia("application/vnd.syncml+wbxml");
        return impl;
    }

    /**
     * Returns DS protocol codec that understands xml encoding.
     *
     * @return encoder/decoder implementation.
     */
    protected ProtocolCodec getImplXml(XmlPullParser xppXml, XmlSerializer xsXml) {
        SyncMLCodecImpl impl = new SyncMLCodecImpl(xppXml, xsXml, ELEMENTS_V11);
        impl.setMedia("application/vnd.syncml+xml");
        return impl;
    }
}
