/*
 * Wraps vCalendar to-do entries for a Versit codec. A fixed table of property tags is handed to
 * the VersitCodec superclass, which encodes the field list, and this subclass adds the VCALENDAR
 * and VTODO envelope and a version line around that output. It also adds BEGIN, END and VERSION
 * entries to a supported-fields list, so capability reports name the same envelope the encoder
 * writes.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class VersitCodecTasks extends VersitCodec {
	
	/**
	 * Offered as the only VERSION value in the supported fields. The header in encodeBinary writes
	 * the same version as literal text, so both must be changed together.
	 */
	private static final String VERSION = "1.0";
	
    /**
     * Pairs each property name with a numeric ID and a final integer that the superclass reads.
     * The table goes unchanged to the superclass constructor, so a new to-do property is added
     * here.
     */
    private static final StaticTagEntry[] TASKS_MAP = {

        new StaticTagEntry("SUMMARY", 106, new int[0], new String[0], 0),
        new StaticTagEntry("DTSTART", 101, new int[0], new String[0], 4),
        new StaticTagEntry("DUE", 107, new int[0], new String[0], 4),
        new StaticTagEntry("STATUS", 108, new int[0], new String[0], 0),
        new StaticTagEntry("PRIORITY", 109, new int[0], new String[0], 16),
        new StaticTagEntry("AALARM", 100, new int[0], new String[0], 4),
        new StaticTagEntry("COMPLETED", 110, new int[0], new String[0], 4),
        new StaticTagEntry("DESCRIPTION", 8, new int[0], new String[0], 0),
        new StaticTagEntry("CATEGORIES", 9, new int[0], new String[0], 1),
        new StaticTagEntry("RRULE", 105, new int[0], new String[0], 8),
        new StaticTagEntry("EXDATE", 103, new int[0], new String[0], 5),
        new StaticTagEntry("CLASS", 10, new int[0], new String[0], 0)
        
    };
	
	public VersitCodecTasks() {
		super(TASKS_MAP);
	}
	
	protected void addDefaultSupportedFields(Vector supportedFields)
	{		
		// begin and end tag
		Vector typeValues = new Vector();
    	// BEGIN and END share this single Vector, so both list VCALENDAR and VTODO, and any change
    	// to it affects both entries.
    	typeValues.addElement("VCALENDAR");
    	typeValues.addElement("VTODO");
    	
    	SupportedField sfBegin = new SupportedField();
    	sfBegin.setName("BEGIN");
    	sfBegin.setValues(typeValues);
    	supportedFields.addElement(sfBegin);
    	
    	SupportedField sfEnd = new SupportedField();
    	sfEnd.setName("END");
    	sfEnd.setValues(typeValues);
    	supportedFields.addElement(sfEnd);
    	
    	// version tag
    	Vector versionValues = new Vector();
    	versionValues.addElement(VERSION);
    	
    	SupportedField sfVersion = new SupportedField();
    	sfVersion.setName("VERSION");
    	sfVersion.setValues(versionValues);
    	supportedFields.addElement(sfVersion);
	}
	
    public byte[] encodeBinary(Vector fields) throws ContentCodecException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            
            baos.write("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\n".getBytes());
            
            baos.write(super.encodeBinary(fields));
            
            // The closing line has no trailing CRLF, so the returned bytes end directly after
            // VCALENDAR.
            baos.write("END:VTODO\r\nEND:VCALENDAR".getBytes());
            
            baos.close();
        } catch (IOException e) {
        }
        return baos.toByteArray();
    }

}
