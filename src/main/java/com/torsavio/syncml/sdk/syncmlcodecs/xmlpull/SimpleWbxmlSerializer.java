/*
 * WBXML serializer for SyncML that writes the document header and inserts code page switches when
 * a tag opens a new namespace. It restores the earlier namespace when that tag closes. Device info
 * in namespace id 2 is diverted into an in-memory buffer. When its root closes, the buffer is
 * written into the outer stream as a length-prefixed block with its own header.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

public class SimpleWbxmlSerializer extends BaseWbxmlSerializer {
    private ByteArrayOutputStream devInfoStream;

    private byte lastNamespaceId;

    private String lastNamespaceTag;

    private Writer prevWriter;

    public void setOutput(Writer w) {
        super.setOutput(w);
        devInfoStream = null;
        // Clears buffering and namespace scope left from an earlier output, so a reused serializer
        // starts fresh.
        lastNamespaceId = namespaceId;
        lastNamespaceTag = null;
    }

    public void startDocument(String encoding, Boolean standalone) throws IOException, IllegalArgumentException,
            IllegalStateException {

        writer.write(2);
        writer.write(0);
        writer.write(0);
        writer.write(106);
        writer.write(29);
        writer.write("-//SYNCML//DTD SyncML 1.");
        // Adds the version digit as a character, so a map version of 2 yields an identifier ending
        // in 1.2//EN.
        writer.write(tagsMap.getVersion() + '0');
        writer.write("//EN");
    }

    public XmlSerializer startTag(String namespace, String name) throws IOException, IllegalArgumentException,
            IllegalStateException {

        // Only the first tag of a namespace scope is tracked. Nested tags with no namespace keep
        // the current code page and write no switch.
        if (namespace != null || lastNamespaceTag == null) {
            lastNamespaceId = namespaceId;
            lastNamespaceTag = name;
            if (namespace != null) {
                namespaceId = tagsMap.nsStringToId(namespace);
            }
            // Device info is buffered separately and written later as opaque data
            if (devInfoStream == null && namespaceId == 2 && name
                    .equals(tagsMap.name(201))) {
                prevWriter = writer;
                devInfoStream = new ByteArrayOutputStream();
                writer = new BinaryWriter(devInfoStream);
            } else {
                writeCpSwitch();
            }
        }
        return super.startTag(namespace, name);
    }

    public XmlSerializer endTag(String namespace, String name) throws IOException, IllegalArgumentException,
            IllegalStateException {

        // When the base serializer has set boolTag, the end token is skipped. The flag is cleared
        // either way, so it affects only this tag.
        if (!boolTag) {
            writer.write(1);
        }
        boolTag = false;

        if (devInfoStream != null && name.equals(tagsMap.name(201))) {
            flushDevInfo();
        }

        if (name.equals(lastNamespaceTag)) {
            namespaceId = lastNamespaceId;
            lastNamespaceTag = null;
        }
        return this;
    }

    private void flushDevInfo() throws IOException {
        // The writer is restored first so the block below goes to the outer stream and not back
        // into the buffer.
        writer = prevWriter;

        byte[] devInfoData = devInfoStream.toByteArray();
        devInfoStream = null;
        prevWriter = null;

        writer.write(195);
        // 5 header bytes plus the 29-character public identifier
        writeInt(devInfoData.length + 34);
        writer.write(2);
        writer.write(0);
        writer.write(0);
        writer.write(106);
        writer.write(29);
        writer.write("-//SYNCML//DTD DevInf 1.");
        writer.write(tagsMap.getVersion() + '0');
        writer.write("//EN");

        for (int i = 0; i < devInfoData.length; i++) {
            writer.write(devInfoData[i]);
        }
    }

    private void writeCpSwitch() throws IOException {
        writer.write(0);
        writer.write(namespaceId);
    }

}
