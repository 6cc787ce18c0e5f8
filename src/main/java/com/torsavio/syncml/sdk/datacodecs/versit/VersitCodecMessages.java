/*
 * Encodes message entries as a VSMS 1.0 block. A static table maps message property names to
 * numbers for the base codec, addDefaultSupportedFields advertises the envelope values, and
 * encodeBinary puts the fixed header and footer around the base codec's property lines.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class VersitCodecMessages extends VersitCodec
{
    /**
     * Must match the "VERSION:1.0" literal written in encodeBinary, which is typed out rather than
     * built from this constant.
     */
    private static final String VERSION = "1.0";
    
    /**
     * TEL appears three times, told apart only by the CALLBACK, TO or FROM string and the numbers
     * 405 to 407. CREATED uses 200, as DCREATED does in the notes table, and X-F1-DELETEDT uses
     * 203, as in the contacts table.
     */
    private static final StaticTagEntry[] MESSAGES_MAP = {new StaticTagEntry("UNREAD", 400, new int[0], new String[0], 0), new StaticTagEntry("RECEIVED", 410, new int[0], new String[0], 4), new StaticTagEntry("CREATED", 200, new int[0], new String[0], 4), new StaticTagEntry("SENT", 401, new int[0], new String[0], 4), new StaticTagEntry("DELIVERED", 402, new int[0], new String[0], 4), new StaticTagEntry("READ", 403, new int[0], new String[0], 4), new StaticTagEntry("BODY", 404, new int[0], new String[0], 0), new StaticTagEntry("TEL", 405, new int[0], new String[]{"CALLBACK"}, 0), new StaticTagEntry("TEL", 406, new int[0], new String[]{"TO"}, 0), new StaticTagEntry("TEL", 407, new int[0], new String[]{"FROM"}, 0), new StaticTagEntry("CDMA-PRIORITY", 408, new int[0], new String[0], 0), new StaticTagEntry("CDMA-PRIORITY", 408, new int[0], new String[0], 0), new StaticTagEntry("GSM-REPLACEMENT-TYPE", 409, new int[0], new String[0], 0), new StaticTagEntry("X-F1-DELETEDT", 203, new int[0], new String[0], 4)};

    public VersitCodecMessages()
    {
        super(MESSAGES_MAP);
    } //-- VersitCodecMessages()
    

    @Override
    protected void addDefaultSupportedFields(Vector pList)
    {    
        Vector beginVal = new Vector();
        // BEGIN and END below share this one-element list, so both advertise only VSMS.
        beginVal.addElement("VSMS");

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
            // The header ends with CRLF so the base output begins on a fresh line; no CRLF follows
            // the footer written after it.
            bytesOUT.write("BEGIN:VSMS\r\nVERSION:1.0\r\n".getBytes());            
            // A ContentCodecException from the base encoder propagates, since only IOException is
            // caught.
            bytesOUT.write(super.encodeBinary(entry));
            bytesOUT.write("END:VSMS".getBytes());
            
            // Closing a ByteArrayOutputStream has no effect; the catch exists because
            // OutputStream.write(byte[]) declares IOException.
            bytesOUT.close();
        }
        catch(IOException e)
        {

        }
        
        return bytesOUT.toByteArray();
    }

    
}
