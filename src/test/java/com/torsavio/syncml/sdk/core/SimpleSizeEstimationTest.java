package com.torsavio.syncml.sdk.core;

import static org.junit.Assert.assertEquals;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;

import org.junit.Test;

/**
 * The message size estimate ClientCoreImpl makes for WBXML counts the URLs of the header and the
 * Alert on top of their fixed allowances.
 */
public class SimpleSizeEstimationTest {

    @Test
    public void wbxmlEstimateIncludesTheUrls() throws Exception {
        SyncMLHeader header = new SyncMLHeader();
        header.setTarget("http://127.0.0.1:18081/sync"); // 27
        header.setSource("IMEI:490154203237518"); // 20
        SyncMLAlert alert = new SyncMLAlert();
        alert.setTarget("contacts"); // 8
        alert.setSource("./contacts"); // 10
        SyncMLBody body = new SyncMLBody();
        body.addElement(alert);
        SyncMLDocument doc = new SyncMLDocument();
        doc.setHeader(header);
        doc.setBody(body);

        // header 50 + 27 + 20, envelope 30, alert 30 + 8 + 10
        assertEquals(175, new SimpleSizeEstimation(ProtocolCodec.SYNCML_MEDIA_WBXML).estimate(doc));
    }
}
