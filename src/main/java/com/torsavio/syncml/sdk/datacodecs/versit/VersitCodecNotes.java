/*
 * Encodes note entries as a VNOTE 1.0 block. A static six-entry table maps note properties to
 * numbers for the base codec, addDefaultSupportedFields advertises the envelope values, and
 * encodeBinary writes fixed header and footer text around the base codec's output.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class VersitCodecNotes extends VersitCodec
{
    /**
     * Must match the "VERSION:1.0" literal in encodeBinary, which does not read this constant.
     */
    private static final String VERSION = "1.0";

    /**
     * BODY, CATEGORIES and CLASS use 8, 9 and 10, the numbers the calendar table gives
     * DESCRIPTION, CATEGORIES and CLASS.
     */
    private static final StaticTagEntry NOTES_MAP[] = {new StaticTagEntry("SUMMARY", 106, new int[0], new String[0], 0), new StaticTagEntry("BODY", 8, new int[0], new String[0], 0), new StaticTagEntry("CATEGORIES", 9, new int[0], new String[0], 1), new StaticTagEntry("DCREATED", 200, new int[0], new String[0], 4), new StaticTagEntry("LAST-MODIFIED", 201, new int[0], new String[0], 4), new StaticTagEntry("CLASS", 10, new int[0], new String[0], 0)};

    public VersitCodecNotes()
    {
        super(NOTES_MAP);
    } //-- VersitCodecNotes()
    

    @Override
    protected void addDefaultSupportedFields(Vector pList)
    {
        Vector beginVal = new Vector();
        beginVal.addElement("VNOTE");

        SupportedField beginSF = new SupportedField();
        beginSF.setName("BEGIN");
        beginSF.setValues(beginVal);
        pList.addElement(beginSF);

        SupportedField endSF = new SupportedField();
        endSF.setName("END");
        // END shares BEGIN's Vector object, so both always list the same value.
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
            bytesOUT.write("BEGIN:VNOTE\r\nVERSION:1.0\r\n".getBytes());            
            // A ContentCodecException from the base encoder is not caught here and propagates to
            // the caller.
            bytesOUT.write(super.encodeBinary(entry));
            // No CRLF follows the footer, so the bytes end with END:VNOTE.
            bytesOUT.write("END:VNOTE".getBytes());
            
            bytesOUT.close();
        }
        catch(IOException e)
        {

        }
        
        return bytesOUT.toByteArray();
    }

}
