/*
 * Produces vCalendar 1.0 event data. A static table pairs each event property name with a number
 * and goes to the base codec at construction. addDefaultSupportedFields advertises the BEGIN, END
 * and VERSION values, and encodeBinary writes the VCALENDAR and VEVENT envelope as fixed text
 * around the property lines the base codec encodes.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class VersitCodecCalendar extends VersitCodec
{
    /**
     * Must stay equal to the version typed into the header literal in encodeBinary, which does not
     * read this constant.
     */
    private static final String VERSION = "1.0";
    
    /**
     * Each tag name appears once here. DESCRIPTION, CATEGORIES and CLASS use 8, 9 and 10, the same
     * numbers that BODY, CATEGORIES and CLASS use in the notes table.
     */
    private static final StaticTagEntry[] CALENDAR_MAP = {new StaticTagEntry("SUMMARY", 106, new int[0], new String[0], 0), new StaticTagEntry("LOCATION", 104, new int[0], new String[0], 0), new StaticTagEntry("X-F1-TZID", 111, new int[0], new String[0], 0), new StaticTagEntry("X-F1-TZ", 112, new int[0], new String[0], 0), new StaticTagEntry("DTSTART", 101, new int[0], new String[0], 4), new StaticTagEntry("DTEND", 102, new int[0], new String[0], 4), new StaticTagEntry("AALARM", 100, new int[0], new String[0], 4), new StaticTagEntry("DESCRIPTION", 8, new int[0], new String[0], 0), new StaticTagEntry("CATEGORIES", 9, new int[0], new String[0], 1), new StaticTagEntry("RRULE", 105, new int[0], new String[0], 8), new StaticTagEntry("EXDATE", 103, new int[0], new String[0], 5), new StaticTagEntry("X-F1-ORIGINALDATE", 113, new int[0], new String[0], 4), new StaticTagEntry("X-F1-ACTIVITYYPE", 114, new int[0], new String[0], 0), new StaticTagEntry("CLASS", 10, new int[0], new String[0], 0)};
    
    public VersitCodecCalendar()
    {
        super(CALENDAR_MAP);
    } //-- VersitCodecCalendar()
    

    @Override
    protected void addDefaultSupportedFields(Vector pList)
    {
        Vector beginVal = new Vector();
        // Both names are listed because encodeBinary nests a VEVENT inside a VCALENDAR.
        beginVal.addElement("VCALENDAR");
        beginVal.addElement("VEVENT");

        SupportedField beginSF = new SupportedField();
        beginSF.setName("BEGIN");
        beginSF.setValues(beginVal);
        pList.addElement(beginSF);

        SupportedField endSF = new SupportedField();
        endSF.setName("END");
        // END gets the same Vector object as BEGIN, so a later change to either value list shows
        // in both fields.
        endSF.setValues(beginVal);
        pList.addElement(endSF);

        Vector verVal = new Vector();
        verVal.addElement(VERSION);
        SupportedField verSF = new SupportedField();
        verSF.setName("VERSION");
        verSF.setValues(verVal);
        pList.addElement(verSF);
    }


    @Override
    public byte[] encodeBinary(Vector entry)
    throws ContentCodecException
    {
        ByteArrayOutputStream bytesOUT = new ByteArrayOutputStream();
        try
        {
            bytesOUT.write("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n".getBytes());            
            // A ContentCodecException from the base encoder is not caught here, so it leaves the
            // method and the partly filled buffer is dropped.
            bytesOUT.write(super.encodeBinary(entry));
            bytesOUT.write("END:VEVENT\r\nEND:VCALENDAR".getBytes());
            
            // Closing a ByteArrayOutputStream has no effect; the catch exists only because
            // OutputStream.write(byte[]) declares IOException.
            bytesOUT.close();
        }
        catch(IOException e)
        {

        }
        
        return bytesOUT.toByteArray();
    }

    
}
