/*
 * Translates between a Vector of DatabaseField objects and an XML document. FieldMapping entries
 * link database IDs to tag IDs, and the elements map turns tag IDs into element names. Encoding
 * writes a root element named by the first mapping, then one child per mapped field, then one Ext
 * element that holds the fields flagged 0x80 as XName/XVal pairs. Decoding walks that layout one
 * pull-parser event at a time, so each helper must leave the parser where the next one expects it.
 * Mapping flags choose the value form: 0x40 bytes, 4 dates, 0x10 integers, otherwise text.
 */
package com.torsavio.syncml.sdk.datacodecs.xml;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.utils.VersitDate;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.XmlPullParserV2;
import com.torsavio.syncml.sdk.xmlpull.XmlSerializerV2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This is the superclass for XML format parsers/generators
 * It uses elements map to perform translation of item
 * codenames to meaningful XML tag names. 
 */
public abstract class XmlCodec implements ContentCodec {
    
    // special field tag IDs
    public static final int TN_EXT = 99;
    /**
     * TN_XNAME and TN_XVAL, like TN_EXT, are IDs passed to elements.name. The elements map
     * therefore needs entries for all three whenever a mapping carries flag 0x80.
     */
    public static final int TN_XNAME = 98;
    public static final int TN_XVAL = 97;
    
    protected final XmlPullParser xpp;
    protected final XmlSerializer xs;
    /**
     * Entry 0 names the root element for both encoding and decoding, so the array must not be
     * empty. The order of entries also sets the order of formatSupportedFields output and decides
     * which mapping wins in encodeFields and parseElement.
     */
    protected final FieldMapping[] mapping;
    protected final ElementsMap elements;
    
    public XmlCodec(XmlSerializer xs, XmlPullParser xpp, FieldMapping[] mapping, ElementsMap elements) {
        this.xpp = xpp;
        this.xs = xs;
        this.mapping = mapping;
        this.elements = elements;
    }
        
    /**
     * Any parse, I/O or integer-parse failure is raised as ContentCodecException. The input must
     * follow the exact layout that encodeBinary writes, because the decode helpers step one event
     * at a time.
     */
    public Vector decodeBinary(byte[] content) throws ContentCodecException {
        ByteArrayInputStream bis = new ByteArrayInputStream(content);
        Vector result = new Vector();
        try {
            xpp.setInput(bis, null);
            result = decodeFields();
            bis.close();
        } catch (XmlPullParserException e) {
            throw new ContentCodecException("xml codec exception", e);
        } catch (IOException e) {
            throw new ContentCodecException("xml codec io exception", e);
        } catch (NumberFormatException e) {
            throw new ContentCodecException("xml codec exception", e);
        }
        return result;
    }

    public byte[] encodeBinary(Vector fields) throws ContentCodecException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            xs.setOutput(bos, null);
            // Declares UTF-8 and standalone=true. The root name comes from mapping[0], and
            // decodeFields requires that same name as the first tag.
            xs.startDocument("UTF-8", new Boolean(true));
            xs.startTag(null, elements.name(mapping[0].getFieldId()));
            encodeFields(fields);
            xs.endTag(null, elements.name(mapping[0].getFieldId()));
            xs.endDocument();
        } catch (IOException e) {
            throw new ContentCodecException("xml codec exception", e);
        }
        return bos.toByteArray();
    }

    /**
     * Walks the mapping table, not the input, so the output follows mapping order and a database
     * field mapped twice yields two entries. Mappings with no matching database field are skipped.
     * Example: mapping db IDs [5, 7] with supported [7] give one entry, named for the tag of db 7,
     * that copies its max occurs, max size and truncate flag.
     */
    public Vector formatSupportedFields(Vector fields) throws ContentCodecException {
    	Vector result = new Vector();
        for (int i = 0; i < mapping.length; i++) {
            FieldMapping mp = mapping[i];
            DatabaseSupportedField dbsf = lookupInSupported(fields, mp.getDbId());
            if (null != dbsf) {
                SupportedField sf = new SupportedField();
    	        String name = elements.name(mp.getFieldId());
    	        // Only reached for a mapped field that the database supports, so a missing name
    	        // for an unsupported field does not throw.
    	        if (null == name) {
    	            throw new ContentCodecException("field " + mp.getDbId() + " missing in elements map");
    	        }
    	    	sf.setName(name);
    	    	sf.setMaxOccurs(dbsf.getMaxOccurs());
    	    	sf.setMaxSize(dbsf.getMaxSize());
    	    	sf.setMayTruncate(dbsf.mayTruncate());
    	    	result.addElement(sf);
            }
        }
        return result;
    }
    
    /**
     * Linear scan that returns the first entry whose ID matches, or null if none does. Every
     * element must be a DatabaseSupportedField, or the cast throws ClassCastException.
     */
    private static DatabaseSupportedField lookupInSupported(Vector fields, int fieldId) {
        for (Enumeration e = fields.elements(); e.hasMoreElements(); ) {
        	DatabaseSupportedField field = (DatabaseSupportedField)e.nextElement();
            if (field.getId() == fieldId) {
                return field;
            }
        }
        return null;
    }

    /**
     * Works in two passes. Fields flagged 0x80 are held back and written after all the others,
     * inside a single Ext element. Fields whose ID matches no mapping produce no output. Example:
     * db IDs [1, 2, 3], with only 2 flagged 0x80, write the tags for 1 and 3, then an Ext holding
     * an XName with the tag name of 2 and an XVal with its value.
     */
    private void encodeFields(Vector fields) throws IOException {
        Vector postponed = new Vector();
        for(Enumeration e = fields.elements(); e.hasMoreElements(); ) {
            DatabaseField df = (DatabaseField)e.nextElement();
            for (int i = 0; i < mapping.length; i++) {
                FieldMapping mf = mapping[i]; 
                if (df.getId() == mf.getDbId()) {
                    if ((mf.getFlags() & 0x80) != 0) {
                        // postponed extended tag
                        postponed.addElement(df);
                    } else {                            
                        xs.startTag(null, elements.name(mf.getFieldId()));
                        encodeValue(df, mf);                            
                        xs.endTag(null, elements.name(mf.getFieldId()));
                    }
                    // Stops at the first mapping with this db ID, so an earlier table entry takes
                    // precedence.
                    break; // field's mapping was found
                }
            }
        }
        if (postponed.size() > 0) {
            xs.startTag(null, elements.name(TN_EXT));
            for(Enumeration e = postponed.elements(); e.hasMoreElements(); ) {
                DatabaseField df = (DatabaseField)e.nextElement();
                // There is no break here, so every mapping whose db ID matches emits an XName/XVal
                // pair, and the 0x80 flag is not checked again.
                for (int i = 0; i < mapping.length; i++) {
                    FieldMapping mf = mapping[i];
                    if (df.getId() == mf.getDbId()) {
                        xs.startTag(null, elements.name(TN_XNAME)); // XName
                        xs.text(elements.name(mf.getFieldId()));
                        xs.endTag(null, elements.name(TN_XNAME)); // XName                              
                        xs.startTag(null, elements.name(TN_XVAL)); // XVal
                        encodeValue(df, mf);
                        xs.endTag(null, elements.name(TN_XVAL)); // XVal
                    }
                }
            }
            xs.endTag(null, elements.name(TN_EXT)); // Ext
        }
    }
    
    /**
     * Flag 0x40 is tested before flag 4, so a mapping with both is written as binary. Flag 0x10
     * has no branch here: an integer falls through to toString, which processValue reads back with
     * Integer.valueOf.
     */
    private void encodeValue(DatabaseField df, FieldMapping mf) throws IOException {
        // note: without XmlSerializerV2, binary data is written
        // as character data
        if ((mf.getFlags() & 0x40) != 0) {
            if (xs instanceof XmlSerializerV2) {
                ((XmlSerializerV2)xs).binary((byte[])df.getValue());
            } else {
                // new String(byte[]) uses the platform default charset, and processBinary reverses
                // it with getBytes(). A round trip without the V2 classes therefore relies on both
                // ends sharing that charset.
                xs.text(new String((byte[])df.getValue()));
            }
        } else if ((mf.getFlags() & 4) != 0) {
            if (df.getValue() instanceof VersitDate) {
                // A VersitDate supplies its own isUTC value, while any other Date in the else
                // branch is written with false.
                xs.text(VersitDateFormat.dateTimeToVersit((Date)df.getValue(), ((VersitDate)df.getValue()).isUTC()));
            } else {
                xs.text(VersitDateFormat.dateTimeToVersit((Date)df.getValue(), false));
            }
        } else {
            xs.text(df.getValue().toString());
        }        
    }

    /**
     * After the root start tag, each loop pass consumes one child element. Every helper returns
     * with the parser on the next sibling's start tag or on the root end tag, and the root end tag
     * ends the loop. A TEXT event between children, such as whitespace, also ends the loop, and
     * the END_DOCUMENT check then fails.
     */
    private Vector decodeFields() throws XmlPullParserException, IOException, ContentCodecException {
        Vector result = new Vector();
        // expect first tag
        xpp.next();
        xpp.require(XmlPullParser.START_TAG, null, elements.name(mapping[0].getFieldId()));
        // advance to content
        xpp.next();
        // loop over document
        while (xpp.getEventType() == XmlPullParser.START_TAG) {
            // An Ext element may appear anywhere among the children, and more than once; each one
            // adds its fields in place.
            if (xpp.getName().equals(elements.name(TN_EXT))) {
                parseExtended(result);
            } else {
                DatabaseField field = parseElement();
                result.addElement(field);
            }
        }
        // expect end of document
        xpp.next();
        xpp.require(XmlPullParser.END_DOCUMENT, null, null);
        return result;
    }

    /**
     * Expects strict XName then XVal pairs inside Ext. After processText the parser sits on the
     * XName end tag, so one next() reaches XVal. After the value, one next() reaches the following
     * XName or the Ext end tag, and the Ext end tag stops the loop.
     */
    private void parseExtended(Vector result) throws XmlPullParserException, IOException, ContentCodecException {
        Object value = null;
        FieldMapping fm  = null;
        // advance to content
        xpp.next();
        while (xpp.getEventType() == XmlPullParser.START_TAG) {
            if (xpp.getName().equals(elements.name(TN_XNAME))) {
                String name = processText();
                if (name == null) {
                    throw new ContentCodecException("no name for extended element");
                }
                // advance to next start tag
                xpp.next();
                fm = null;
                // find tag name among mapped fields
                for (int i = 0; i < mapping.length; i++) {
                    // Only mappings flagged 0x80 qualify, so a name that matches an ordinary
                    // element is reported as an unknown extended field.
                    if ((mapping[i].getFlags() & 0x80) != 0
                            && (elements.name(mapping[i].getFieldId())).equals(name))
                    {
                        fm = mapping[i];
                        break;
                    }
                }
                if (fm == null) {
                    throw new ContentCodecException("unknown extended field: " + name);
                }
            } else {
                throw new ContentCodecException("expected XName element");
            }
            if (xpp.getName().equals(elements.name(TN_XVAL))) {
                value = processValue(fm);
                // advance to next start tag
                xpp.next();
                if (value == null) {
                    throw new ContentCodecException("no value for extended element");
                }
                result.addElement(new DatabaseFieldImpl(fm.getDbId(), value));
            } else {
                throw new ContentCodecException("expected XVal element");
            }
        }
        // expect end tag of "Ext"
        xpp.next();
    }
        
    /**
     * Compares the current tag name with the mapping table in order and takes the first match; the
     * result carries that mapping's db ID. processValue leaves the parser on this element's end
     * tag, which is why one next() follows.
     */
    private DatabaseField parseElement() throws XmlPullParserException, IOException, ContentCodecException {
        DatabaseField result = null;
        String name = xpp.getName();
        for (int i = 0; i < mapping.length; i++) {
            if (name.equals(elements.name(mapping[i].getFieldId()))) {
                Object value = processValue(mapping[i]);
                if (value == null) {
                    throw new ContentCodecException("no value for element: " + name);
                }
                result = new DatabaseFieldImpl(mapping[i].getDbId(), value);
                break;
            }
        }
        if (result == null) {
            throw new ContentCodecException("unknown element: " + name);
        }
        // advance to next start tag
        xpp.next();
        return result;
    }
    
    /**
     * Flags are checked in this order: 0x40 gives bytes, then 4 gives a date, then 0x10 gives an
     * Integer, and otherwise a String. Example: flags 0x14 take the date branch and never reach
     * Integer.
     */
    private Object processValue(FieldMapping fm) throws XmlPullParserException, IOException {
        Object value;
        if ((fm.getFlags() & 0x40) != 0) {
            value = processBinary();
        } else if ((fm.getFlags() & 4) != 0) {
            value = VersitDateFormat.versitToDate(processText(), false);
        } else if ((fm.getFlags() & 0x10) != 0) {
            // Non-numeric text throws NumberFormatException, which decodeBinary wraps in
            // ContentCodecException.
            value = Integer.valueOf(processText());
        } else {
            value = processText();
        }
        return value;
    }
    
    /**
     * Requires exactly one TEXT event between the start and end tags, so an empty element such as
     * <Note/> throws XmlPullParserException instead of returning an empty string. It returns with
     * the parser on the end tag.
     */
    private String processText() throws XmlPullParserException, IOException {
        xpp.next();
        xpp.require(XmlPullParser.TEXT, null, null);
        String text = xpp.getText();
        xpp.next();
        return text;        
    }
    
    /**
     * Steps the parser the same way as processText. A V2 parser supplies the bytes directly;
     * otherwise the text is converted with the platform default charset.
     */
    private byte[] processBinary() throws XmlPullParserException, IOException {
        xpp.next();        
        xpp.require(XmlPullParser.TEXT, null, null);
        byte[] bs = null;
        if (xpp instanceof XmlPullParserV2) {
            bs = ((XmlPullParserV2)xpp).getBinary();
        } else {
            // note: without XmlPullParserV2, binary data is read as character data
            bs = xpp.getText().getBytes();
        }
        xpp.next();
        return bs;
    }

}
