package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsavio.sync.glue.configurator.ConfigurationService;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A SyncML 1.2 message goes through the WBXML codec the app asks ConfigurationService for and
 * comes back with the same commands and values.
 */
public class SyncMLCodec12Test {

    private static final byte[] VCARD =
            "BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8:M\u00fcller;J\u00f6rg\r\nEND:VCARD"
                    .getBytes(StandardCharsets.UTF_8);

    @Test
    public void wbxmlMessageDecodesToTheCommandsEncoded() throws Exception {
        ProtocolCodec codec = wbxmlCodec();

        SyncMLHeader header = header();
        header.setLocName("user7");
        header.setMaxMsgSize(10000);
        header.setEmi("client");

        // The status of the server's header (CmdRef 0), and one of a command.
        SyncMLStatus headerStatus = status(1, 0, "SyncHdr", "IMEI:490154203237518",
                "http://127.0.0.1:18081/sync", "212");
        SyncMLStatus replaceStatus = status(2, 5, "Replace", null, "102", "200");

        SyncMLAlert alert = new SyncMLAlert();
        alert.setId(3);
        alert.setData("200");
        alert.setTarget("contacts");
        alert.setSource("./contacts");
        alert.setLastAnchor("1700000000");
        alert.setNextAnchor("1700000600");

        SyncMLSync sync = new SyncMLSync();
        sync.setId(4);
        sync.setTarget("contacts");
        sync.setSource("./contacts");
        sync.addElement(modification(new SyncMLAdd(), 5, item("101", "text/x-vcard", VCARD)));
        sync.addElement(modification(new SyncMLReplace(), 6, item("102", "text/x-vcard", VCARD)));
        sync.addElement(modification(new SyncMLDelete(), 7, item("103", null, null)));

        SyncMLBody body = new SyncMLBody();
        body.addElement(headerStatus);
        body.addElement(replaceStatus);
        body.addElement(alert);
        body.addElement(sync);
        body.setFinalMsg(true);
        SyncMLDocument doc = new SyncMLDocument();
        doc.setHeader(header);
        doc.setBody(body);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.encode(doc, out);
        byte[] wbxml = out.toByteArray();
        assertEquals("WBXML version 1.2", 2, wbxml[0]);
        SyncMLDocument decoded = codec.decode(new ByteArrayInputStream(wbxml));

        assertEquals(header, decoded.getHeader());
        SyncMLBody got = decoded.getBody();
        assertTrue(got.isFinalMsg());
        // The decoder files the header's status apart from the commands.
        assertEquals(headerStatus, got.getStatus());
        assertEquals(3, got.getElements().size());
        assertEquals(replaceStatus, got.getElements().get(0));
        assertEquals(alert, got.getElements().get(1));

        SyncMLSync gotSync = (SyncMLSync) got.getElements().get(2);
        assertEquals(4, gotSync.getId());
        assertEquals("contacts", gotSync.getTarget());
        assertEquals("./contacts", gotSync.getSource());
        assertEquals(3, gotSync.getElements().size());
        for (int i = 0; i < 3; i++) {
            SyncMLModificationCommand sent = (SyncMLModificationCommand) sync.getElements().get(i);
            SyncMLModificationCommand back = (SyncMLModificationCommand) gotSync.getElements().get(i);
            assertEquals(sent.getClass(), back.getClass());
            assertEquals(sent.getId(), back.getId());
            assertEquals(1, back.getElements().size());
            SyncMLItem sentItem = (SyncMLItem) sent.getElements().get(0);
            SyncMLItem backItem = (SyncMLItem) back.getElements().get(0);
            assertEquals(sentItem.getSource(), backItem.getSource());
            assertEquals(sentItem.getType(), backItem.getType());
            assertArrayEquals(sentItem.getBinaryData(), backItem.getBinaryData());
            // Each decoded item carries its command's name and id.
            assertEquals(sent.name(), backItem.name());
            assertEquals(sent.getId(), backItem.getId());
        }
    }

    @Test
    public void headerElementNamedFromTheStringTableDecodesAsItsCodePageToken() throws Exception {
        ProtocolCodec codec = wbxmlCodec();
        SyncMLHeader header = header();
        SyncMLBody body = new SyncMLBody();
        body.setFinalMsg(true);
        SyncMLDocument doc = new SyncMLDocument();
        doc.setHeader(header);
        doc.setBody(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.encode(doc, out);
        byte[] wbxml = out.toByteArray();

        // The same message with "SessionID" added to the string table (whose length follows the
        // charset 106) and the SessionID start token (0x65) written as a literal (0x04) naming it,
        // followed by its content and END.
        int table = 1;
        while (wbxml[table - 1] != 106) {
            table++;
        }
        int tableLength = wbxml[table];
        int sessionId = table + 1 + tableLength;
        while (wbxml[sessionId] != 0x65) {
            sessionId++;
        }
        ByteArrayOutputStream literal = new ByteArrayOutputStream();
        literal.write(wbxml, 0, table);
        literal.write(tableLength + 10);
        literal.write(wbxml, table + 1, tableLength);
        literal.write("SessionID\0".getBytes(StandardCharsets.US_ASCII));
        literal.write(wbxml, table + 1 + tableLength, sessionId - table - 1 - tableLength);
        literal.write(new byte[] { 4, (byte) tableLength });
        literal.write(wbxml, sessionId + 1, wbxml.length - sessionId - 1);

        assertEquals(header, codec.decode(new ByteArrayInputStream(literal.toByteArray())).getHeader());
    }

    private static ProtocolCodec wbxmlCodec() throws Exception {
        return new ConfigurationService().getProtocolCodecFactory()
                .getCodec(ProtocolCodec.SYNCML_MEDIA_WBXML, ProtocolCodec.SYNCML_1_2);
    }

    private static SyncMLHeader header() {
        SyncMLHeader header = new SyncMLHeader();
        header.setVersion("1.2");
        header.setProtoVersion("SyncML/1.2");
        header.setSessionId("1234");
        header.setMessageId(2);
        header.setTarget("http://127.0.0.1:18081/sync");
        header.setSource("IMEI:490154203237518");
        return header;
    }

    private static SyncMLStatus status(int id, int cmdRef, String cmd, String targetRef,
            String sourceRef, String code) {
        SyncMLStatus s = new SyncMLStatus();
        s.setId(id);
        s.setMsgRef(1);
        s.setCmdRef(cmdRef);
        s.setCmd(cmd);
        s.setTargetRef(targetRef);
        s.setSourceRef(sourceRef);
        s.setData(code);
        return s;
    }

    private static SyncMLItem item(String source, String type, byte[] data) {
        SyncMLItem item = new SyncMLItem();
        item.setSource(source);
        item.setType(type);
        item.setBinaryData(data);
        return item;
    }

    private static SyncMLModificationCommand modification(SyncMLModificationCommand cmd, int id,
            SyncMLItem item) {
        cmd.setId(id);
        cmd.addElement(item);
        return cmd;
    }
}
