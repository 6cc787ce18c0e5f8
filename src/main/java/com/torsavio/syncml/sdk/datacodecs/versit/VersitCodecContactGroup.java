/*
 * Encodes a contact group as a VCONTGROUP 1.0 block whose only mapped property is NAME. The base
 * codec writes the property lines, and this class adds the envelope and advertises its BEGIN, END
 * and VERSION values.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class VersitCodecContactGroup extends VersitCodec
{
    /**
     * Keep in step with the "VERSION:1.0" text hard-coded in encodeBinary.
     */
    private static final String VERSION = "1.0";
    
    private static final StaticTagEntry[] MOBILE_GROUP_MAP = {new StaticTagEntry("NAME", 503, new int[0], new String[0], 0)};
    
    public VersitCodecContactGroup()
    {
        super(MOBILE_GROUP_MAP);
    } //-- VersitCodecContactGroup()
    

    @Override
    protected void addDefaultSupportedFields(Vector pList)
    {
        // One Vector serves both BEGIN and END, so they always advertise the same value.
        Vector beginVal = new Vector();
        beginVal.addElement("VCONTGROUP");

        SupportedField beginSF = new SupportedField();
        beginSF.setName("BEGIN");
        beginSF.setValues(beginVal);
        pList.addElement(beginSF);

        SupportedField endSF = new SupportedField();
        endSF.setName("END");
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
            bytesOUT.write("BEGIN:VCONTGROUP\r\nVERSION:1.0\r\n".getBytes());            
            // Output order is header, base-encoded properties, footer; an exception from the base
            // encoder propagates past the IOException catch.
            bytesOUT.write(super.encodeBinary(entry));
            // No line break follows the footer, so the bytes end with END:VCONTGROUP.
            bytesOUT.write("END:VCONTGROUP".getBytes());
            
            bytesOUT.close();
        }
        catch(IOException e)
        {

        }
        
        return bytesOUT.toByteArray();
    }

    
}
