/*
 * Encodes contact entries as vCard 2.1 text. The large static table lists every property the codec
 * maps and is handed to the base class at construction. addDefaultSupportedFields advertises VCARD
 * and version 2.1, and encodeBinary writes the BEGIN and VERSION header and the END footer around
 * the properties the base class encodes.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class VersitCodecContacts extends VersitCodec
{    
    /**
     * Must match the "VERSION:2.1" text typed into the header literal in encodeBinary, which does
     * not use this constant.
     */
    private static final String VERSION = "2.1";
    
    /**
     * Many tag names repeat (TEL, URL, EMAIL, ADR, LABEL, SOUND, PHOTO, X-F1-CHAT, X-F1-BB-USER),
     * and entries that share a name differ in their string arrays and numbers. For example, TEL
     * with {"FAX","WORK"} is 26 and with {"FAX","HOME"} is 28. Each TEL variant that adds "PREF"
     * has its plain variant's number plus 900: FAX WORK 26 becomes 926, WORK 27 becomes 927, HOME
     * 29 becomes 929, VOICE 32 becomes 932, and CELL WORK 35 becomes 935. Only N,
     * X-F1-PHONETICNAME, ORG and the three typed ADR entries have non-empty int arrays.
     */
    private static final StaticTagEntry[] CONTACTS_MAP = {new StaticTagEntry("N", 1, new int[]{2, 3, 4, 5, 6}, new String[0], 0), new StaticTagEntry("X-F1-PHONETICNAME", 1000, new int[]{2, 3, 4}, new String[0], 0), new StaticTagEntry("NICKNAME", 11, new int[0], new String[0], 0), new StaticTagEntry("ORG", 18, new int[]{19, 20}, new String[0], 0), new StaticTagEntry("TITLE", 21, new int[0], new String[0], 0), new StaticTagEntry("TEL", 43, new int[0], new String[0], 0), new StaticTagEntry("TEL", 26, new int[0], new String[]{"FAX", "WORK"}, 32), new StaticTagEntry("TEL", 926, new int[0], new String[]{"FAX", "WORK", "PREF"}, 0), new StaticTagEntry("TEL", 28, new int[0], new String[]{"FAX", "HOME"}, 32), new StaticTagEntry("TEL", 33, new int[0], new String[]{"FAX"}, 0), new StaticTagEntry("TEL", 27, new int[0], new String[]{"WORK"}, 288), new StaticTagEntry("TEL", 44, new int[0], new String[]{"WORK", "X-REF2"}, 0), new StaticTagEntry("TEL", 927, new int[0], new String[]{"WORK", "PREF"}, 0), new StaticTagEntry("TEL", 29, new int[0], new String[]{"HOME"}, 288), new StaticTagEntry("TEL", 45, new int[0], new String[]{"HOME", "X-REF2"}, 0), new StaticTagEntry("TEL", 929, new int[0], new String[]{"HOME", "PREF"}, 0), new StaticTagEntry("TEL", 32, new int[0], new String[]{"VOICE"}, 32), new StaticTagEntry("TEL", 932, new int[0], new String[]{"VOICE", "PREF"}, 0), new StaticTagEntry("TEL", 30, new int[0], new String[]{"CELL"}, 32), new StaticTagEntry("TEL", 34, new int[0], new String[]{"CELL", "HOME"}, 32), new StaticTagEntry("TEL", 35, new int[0], new String[]{"CELL", "WORK"}, 32), new StaticTagEntry("TEL", 935, new int[0], new String[]{"CELL", "WORK", "PREF"}, 0), new StaticTagEntry("TEL", 37, new int[0], new String[]{"CAR"}, 32), new StaticTagEntry("TEL", 36, new int[0], new String[]{"X-F1-SIM"}, 32), new StaticTagEntry("TEL", 40, new int[0], new String[]{"X-F1-MAIN"}, 32), new StaticTagEntry("TEL", 38, new int[0], new String[]{"X-F1-ASSISTANT"}, 32), new StaticTagEntry("TEL", 39, new int[0], new String[]{"X-F1-RADIO"}, 32), new StaticTagEntry("TEL", 31, new int[0], new String[]{"PAGER"}, 32), new StaticTagEntry("TEL", 1100, new int[0], new String[]{"PAGER", "WORK"}, 32), new StaticTagEntry("TEL", 41, new int[0], new String[]{"VIDEO"}, 32), new StaticTagEntry("TEL", 42, new int[0], new String[]{"X-F1-VOIP"}, 32), new StaticTagEntry("TEL", 46, new int[0], new String[]{"X-F1-CALLBACK"}, 32), new StaticTagEntry("TEL", 47, new int[0], new String[]{"X-F1-COMPANY-MAIN"}, 32), new StaticTagEntry("TEL", 48, new int[0], new String[]{"X-F1-ISDN"}, 32), new StaticTagEntry("TEL", 49, new int[0], new String[]{"X-F1-MMS"}, 32), new StaticTagEntry("TEL", 490, new int[0], new String[]{"X-F1-TELEX"}, 32), new StaticTagEntry("TEL", 491, new int[0], new String[]{"X-F1-TTY-TDD"}, 32), new StaticTagEntry("URL", 25, new int[0], new String[0], 0), new StaticTagEntry("URL", 22, new int[0], new String[]{"WORK"}, 32), new StaticTagEntry("URL", 23, new int[0], new String[]{"HOME"}, 32), new StaticTagEntry("URL", 24, new int[0], new String[]{"X-F1-OTHER"}, 32), new StaticTagEntry("EMAIL", 54, new int[0], new String[0], 0), new StaticTagEntry("EMAIL", 52, new int[0], new String[]{"INTERNET", "WORK"}, 32), new StaticTagEntry("EMAIL", 51, new int[0], new String[]{"INTERNET", "HOME"}, 32), new StaticTagEntry("EMAIL", 50, new int[0], new String[]{"INTERNET", "X-F1-OTHER"}, 32), new StaticTagEntry("EMAIL", 53, new int[0], new String[]{"INTERNET", "X-F1-MOBILE"}, 32), new StaticTagEntry("ADR", 63, new int[0], new String[0], 0), new StaticTagEntry("ADR", 60, new int[]{70, 71, 72, 73, 74, 75, 76}, new String[]{"WORK"}, 0), new StaticTagEntry("ADR", 61, new int[]{70, 71, 72, 73, 74, 75, 76}, new String[]{"HOME"}, 0), new StaticTagEntry("ADR", 62, new int[]{70, 71, 72, 73, 74, 75, 76}, new String[]{"X-F1-OTHER"}, 0), new StaticTagEntry("NOTE", 8, new int[0], new String[0], 0), new StaticTagEntry("BDAY", 7, new int[0], new String[0], 2), new StaticTagEntry("X-F1-ANNIVERSARY", 12, new int[0], new String[0], 2), new StaticTagEntry("X-CATEGORIES", 9, new int[0], new String[0], 1), new StaticTagEntry("X-CLASS", 10, new int[0], new String[0], 0), new StaticTagEntry("X-F1-ASSISTANT", 13, new int[0], new String[0], 0), new StaticTagEntry("X-F1-DELETEDT", 203, new int[0], new String[0], 4), new StaticTagEntry("X-F1-SPOUSE", 14, new int[0], new String[0], 0), new StaticTagEntry("X-F1-CHILDREN", 15, new int[0], new String[0], 1), new StaticTagEntry("LABEL", 17, new int[0], new String[]{"HOME"}, 0), new StaticTagEntry("LABEL", 16, new int[0], new String[]{"WORK"}, 0), new StaticTagEntry("LABEL", 917, new int[0], new String[]{"X-F1-OTHER"}, 0), new StaticTagEntry("X-EMBARQ-PHONETIC-NAME", 116, new int[0], new String[0], 0), new StaticTagEntry("X-EMBARQ-VOICE-ENROLLED-URL", 115, new int[0], new String[0], 0), new StaticTagEntry("SOUND", 80, new int[0], new String[]{"VALUE=URL", "X-F1-CALL"}, 0), new StaticTagEntry("SOUND", 81, new int[0], new String[]{"VALUE=URL", "X-F1-MESSAGE"}, 0), new StaticTagEntry("SOUND", 82, new int[0], new String[]{"VALUE=URL", "X-F1-NOTE"}, 0), new StaticTagEntry("PHOTO", 85, new int[0], new String[]{"VALUE=URL"}, 0), new StaticTagEntry("X-F1-IDEN-PRIVATEID", 117, new int[0], new String[0], 0), new StaticTagEntry("X-F1-IDEN-IPV4", 118, new int[0], new String[0], 0), new StaticTagEntry("X-F1-CHAT", 88, new int[0], new String[0], 0), new StaticTagEntry("X-F1-CHAT", 89, new int[0], new String[]{"AIM"}, 0), new StaticTagEntry("X-F1-CHAT", 93, new int[0], new String[]{"GOOGLE"}, 0), new StaticTagEntry("X-F1-CHAT", 90, new int[0], new String[]{"ICQ"}, 0), new StaticTagEntry("X-F1-CHAT", 94, new int[0], new String[]{"JABBER"}, 0), new StaticTagEntry("X-F1-CHAT", 92, new int[0], new String[]{"MSN"}, 0), new StaticTagEntry("X-F1-CHAT", 96, new int[0], new String[]{"QQ"}, 0), new StaticTagEntry("X-F1-CHAT", 95, new int[0], new String[]{"SKYPE"}, 0), new StaticTagEntry("X-F1-CHAT", 91, new int[0], new String[]{"YAHOO"}, 0), new StaticTagEntry("X-F1-CHAT", 97, new int[0], new String[]{"OTHER"}, 0), new StaticTagEntry("X-F1-FAVORITE", 86, new int[0], new String[0], 2048), new StaticTagEntry("X-F1-VOICEMAIL-REDIRECT", 87, new int[0], new String[0], 2048), new StaticTagEntry("X-F1-BB-PIN", 125, new int[0], new String[0], 0), new StaticTagEntry("X-F1-BB-USER", 120, new int[0], new String[]{"WORK"}, 0), new StaticTagEntry("X-F1-BB-USER", 121, new int[0], new String[]{"WORK", "X-REF2"}, 0), new StaticTagEntry("X-F1-BB-USER", 122, new int[0], new String[]{"WORK", "X-REF3"}, 0), new StaticTagEntry("X-F1-BB-USER", 123, new int[0], new String[]{"WORK", "X-REF4"}, 0), new StaticTagEntry("PHOTO", 500, new int[0], new String[0], 64), new StaticTagEntry("PHOTO", 501, new int[0], new String[]{"JPEG"}, 64), new StaticTagEntry("X-F1-GROUPS", 502, new int[0], new String[]{"MOBILE"}, 1)};
    
    /**
     * The three typed ADR entries share the int values 70 to 76. X-F1-PHONETICNAME's {2, 3, 4} is
     * the first three of N's {2, 3, 4, 5, 6}. NOTE, X-CATEGORIES and X-CLASS reuse 8, 9 and 10
     * from the calendar and notes tables, and X-F1-DELETEDT shares 203 with the messages table.
     * Every instance passes the same static array to the base class.
     */
    public VersitCodecContacts()
    {
        super(CONTACTS_MAP);
    } //-- VersitCodecContacts()

    @Override
    protected void addDefaultSupportedFields(Vector pList)
    {
        // Only VCARD is advertised; this codec writes no nested block.
        Vector beginVal = new Vector();
        beginVal.addElement("VCARD");

        SupportedField beginSF = new SupportedField();
        beginSF.setName("BEGIN");
        beginSF.setValues(beginVal);
        pList.addElement(beginSF);

        SupportedField endSF = new SupportedField();
        endSF.setName("END");
        // END reuses BEGIN's Vector object, so changing that list after this point changes both
        // fields.
        endSF.setValues(beginVal);
        pList.addElement(endSF);

        // A separate Vector holds the version, so it stays apart from the BEGIN and END values.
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
            // The header ends with CRLF so the first encoded property starts on its own line;
            // getBytes() here uses the platform default charset.
            bytesOUT.write("BEGIN:VCARD\r\nVERSION:2.1\r\n".getBytes());            
            // A ContentCodecException thrown by the base encoder is not caught by the IOException
            // handler, so it propagates and nothing is returned.
            bytesOUT.write(super.encodeBinary(entry));
            // No CRLF follows the footer, so the returned bytes end exactly with END:VCARD.
            bytesOUT.write("END:VCARD".getBytes());
            
            // Closing a ByteArrayOutputStream has no effect; the try is needed only because
            // OutputStream.write(byte[]) declares IOException.
            bytesOUT.close();
        }
        catch(IOException e)
        {

        }
        
        return bytesOUT.toByteArray();
    }

    
}
