package com.torsavio.syncml.sdk.datacodecs.versit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseFields;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;

/**
 * The contacts vCard codec: a contact's fields to a vCard and back, and non-ASCII values as they
 * come from servers (quoted-printable or 8-bit UTF-8).
 */
public class VersitCodecContactsTest {

    private final VersitCodecContacts codec = new VersitCodecContacts();

    @Test
    public void contactFieldsGoToVCardAndBack() throws Exception {
        Vector name = new Vector();
        name.addElement(new DatabaseFieldImpl(DatabaseFields.LAST_NAME, "M\u00fcller"));
        name.addElement(new DatabaseFieldImpl(DatabaseFields.FIRST_NAME, "J\u00f6rg"));
        // Long enough to be folded over several lines.
        String note = "Stra\u00dfe 12, 80331 M\u00fcnchen; Gr\u00fc\u00dfe an die ganze Familie "
                + "und bis zum n\u00e4chsten Mal";
        Vector fields = new Vector();
        fields.addElement(new DatabaseFieldImpl(DatabaseFields.NAME, name));
        fields.addElement(new DatabaseFieldImpl(DatabaseFields.MOBILE_GENERAL, "+15551230001"));
        fields.addElement(new DatabaseFieldImpl(DatabaseFields.PHONE_WORK, "+15551230002"));
        fields.addElement(new DatabaseFieldImpl(DatabaseFields.EMAIL_HOME, "joerg@example.com"));
        fields.addElement(new DatabaseFieldImpl(DatabaseFields.NOTE, note));

        byte[] vcard = codec.encodeBinary(fields);
        String text = new String(vcard, StandardCharsets.US_ASCII);
        assertTrue(text, text.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n"));
        assertTrue(text, text.contains(
                "N;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:M=C3=BCller;J=C3=B6rg\r\n"));
        assertTrue(text, text.contains("TEL;CELL:+15551230001\r\n"));
        assertTrue(text, text.contains("TEL;WORK:+15551230002\r\n"));
        assertTrue(text, text.contains("EMAIL;INTERNET;HOME:joerg@example.com\r\n"));
        assertTrue(text, text.endsWith("END:VCARD"));

        Map<Integer, Object> back = flatten(codec.decodeBinary(vcard));
        assertEquals("M\u00fcller", back.get(DatabaseFields.LAST_NAME));
        assertEquals("J\u00f6rg", back.get(DatabaseFields.FIRST_NAME));
        assertEquals("+15551230001", back.get(DatabaseFields.MOBILE_GENERAL));
        assertEquals("+15551230002", back.get(DatabaseFields.PHONE_WORK));
        assertEquals("joerg@example.com", back.get(DatabaseFields.EMAIL_HOME));
        assertEquals(note, back.get(DatabaseFields.NOTE));
    }

    @Test
    public void nonAsciiNameDecodesFromQuotedPrintableAndFromEightBitUtf8() throws Exception {
        String qp = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Doe;J=C3=B6hn\r\nEND:VCARD\r\n";
        String eightBit = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8:Doe;J\u00f6hn\r\nEND:VCARD\r\n";

        for (byte[] vcard : new byte[][] {qp.getBytes(StandardCharsets.US_ASCII),
                eightBit.getBytes(StandardCharsets.UTF_8)}) {
            Map<Integer, Object> fields = flatten(codec.decodeBinary(vcard));
            assertEquals("Doe", fields.get(DatabaseFields.LAST_NAME));
            assertEquals("J\u00f6hn", fields.get(DatabaseFields.FIRST_NAME));
        }
    }

    /** Field id to value, with the sub-fields of a compound field (N) listed by their own ids. */
    private static Map<Integer, Object> flatten(Vector fields) {
        Map<Integer, Object> result = new TreeMap<>();
        for (Object o : fields) {
            DatabaseField field = (DatabaseField) o;
            if (field.getValue() instanceof Vector) {
                result.putAll(flatten((Vector) field.getValue()));
            } else {
                result.put(field.getId(), field.getValue());
            }
        }
        return result;
    }
}
