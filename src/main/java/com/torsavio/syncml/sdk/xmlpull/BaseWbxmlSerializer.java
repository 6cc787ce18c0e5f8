/*
 * Writes WBXML tokens for XML serializer calls through a Writer, usually a BinaryWriter wrapping
 * an OutputStream so each written int becomes one byte. startTag looks up the element code in the
 * map on the current code page and records whether the tag is bool, and endTag uses that flag to
 * decide whether an END token is written. Text and binary content are both written as opaque data
 * with a multi-byte length prefix from writeInt.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

public abstract class BaseWbxmlSerializer extends WBXMLCommon implements XmlSerializerV2 {
   protected Writer writer;
   /**
    * Current code page for code lookup and getNamespace; setOutput resets it to 0.
    */
   protected byte   namespaceId;

   // Set while the current tag is written without content, so that no END
   // token is generated for it.
   protected boolean boolTag;
//--------------------------------------------------------------------------

   public void setFeature(String name, boolean state)
    throws IllegalArgumentException, IllegalStateException {
      // The relaxed feature is accepted and ignored; other names throw.
      if (name.equals("torsavio.xml.feature.process.relaxed"))
        return;

      throw new IllegalArgumentException("unsupported feature: " + name);
    }

//--------------------------------------------------------------------------

   public boolean getFeature (String name) {
      return (name.equals("torsavio.xml.feature.process.relaxed"));
   }

//--------------------------------------------------------------------------

   public void setProperty(String name, Object value)
     throws IllegalArgumentException, IllegalStateException {
      if (name.equals("torsavio.xml.property.syncml.map")) {
         // Must be set before startTag, which looks up every element code in this map.
         tagsMap = (ElementsMap) value;
      } else {
         throw new IllegalArgumentException ("unsupported property: " + name);
      }
   }


//--------------------------------------------------------------------------

   public Object getProperty(String name)
        { return (name.equals("torsavio.xml.property.syncml.map")) ? tagsMap : null; }

//--------------------------------------------------------------------------

   public void setOutput(OutputStream os, String encoding) {
      if (os == null) throw new IllegalArgumentException("output stream is null");
      // The encoding argument is ignored; BinaryWriter always encodes strings as UTF-8.
      setOutput(new BinaryWriter(os));
    }

//--------------------------------------------------------------------------

   public void setOutput(java.io.Writer w) {
      // Resets the code page and the bool flag for a new document.
      writer    = w;
      namespaceId = 0;
      boolTag     = false;
    }

//--------------------------------------------------------------------------

   public void endDocument() throws IOException, IllegalArgumentException, IllegalStateException {
      // Only flushes; with a BinaryWriter the flush does nothing to the stream.
      flush();
    }

//--------------------------------------------------------------------------

   public void setPrefix(String prefix, String namespace) { }
//--------------------------------------------------------------------------

   public String getPrefix(String namespace, boolean generatePrefix) { return null; }
//--------------------------------------------------------------------------

   public int getDepth() { return 0; }
//--------------------------------------------------------------------------

   public String getNamespace() {
      return tagsMap.nsId2String(namespaceId);
    }

//--------------------------------------------------------------------------

   public String getName() { return null; }
//--------------------------------------------------------------------------

   public XmlSerializer startTag(String namespace, String name)
        throws IOException, IllegalArgumentException, IllegalStateException {
      // Bool tags are written as the bare code, others with the 0x40 content bit, for example code
      // 0x05 becomes 0x45.
      byte code = tagsMap.code(namespaceId, name);
      boolTag = tagsMap.isBoolTag(code, namespaceId);
     
      if (boolTag) {
         writer.write(code);
      } else {

         writer.write(code | 0x40);
      }

      return this;
    }

//--------------------------------------------------------------------------

   public XmlSerializer attribute(String namespace, String name, String value) {
      // Attributes are discarded and never reach the output.
      return this;
    }

//--------------------------------------------------------------------------

   public XmlSerializer endTag(String namespace, String name)
           throws IOException, IllegalArgumentException, IllegalStateException {
      // A bool tag is closed without an END token; the flag is cleared so the next endTag writes
      // one.
      if (!boolTag)
        writer.write(1); // Generate the END tag...

      boolTag = false;

      return this;
    }

//--------------------------------------------------------------------------

   public XmlSerializer text(String text)
     throws IOException, IllegalArgumentException, IllegalStateException {
      writer.write(195); // Opaque data
      // The length counts UTF-8 bytes, so it matches the payload only when the writer encodes the
      // string as UTF-8, as BinaryWriter does.
      writeInt(text.getBytes("UTF-8").length);
      writer.write(text); // Let encoder get the data for us...
      return this;
    }

//--------------------------------------------------------------------------

   public XmlSerializerV2 binary(byte[] data) throws IOException {
      writer.write(195); // Opaque data
      writeInt(data.length);
      // BinaryWriter writes the bytes unchanged; other writers receive each byte as a char 0-255.
      if (writer instanceof BinaryWriter) {
         ((BinaryWriter)writer).write(data);
      } else {
         for (int i = 0; i < data.length; i++) {
            writer.write(data[i] & 0xFF);
         }
      }

      return this;
   }

//--------------------------------------------------------------------------

   public XmlSerializer text(char[] buf, int start, int len)
    throws IOException, IllegalArgumentException, IllegalStateException {
      return text(new String(buf, start, len));
    }
//--------------------------------------------------------------------------

   public void cdsect(String text) { }
//--------------------------------------------------------------------------

   public void entityRef(String text) { }
//--------------------------------------------------------------------------

   public void processingInstruction(String text) { }
//--------------------------------------------------------------------------

   public void comment(String text)  { }
//--------------------------------------------------------------------------

   public void docdecl(String text) { }
//--------------------------------------------------------------------------

   public void ignorableWhitespace(String text) { }
//--------------------------------------------------------------------------

   public void flush() throws IOException { writer.flush(); }
//--------------------------------------------------------------------------

   protected void writeInt(int i) throws IOException
   {
      // Calculate number of bytes needed to write i...
      int j;
      // Scans INT_MASKS from index 0 and stops at the first mask that shares a bit with i; the j
      // left over is the number of 7-bit groups to write.
      for (j = INT_MASKS.length; j > 1; j--)
        if (((INT_MASKS[INT_MASKS.length - j]) & i) != 0)
           break;

      // Groups are written most significant first, with 0x80 on all but the last; for 300 with j =
      // 2 the loop writes (300>>7)|0x80 = 0x82, then 300&0x7F = 0x2C.
      for (j = (j - 1) * 7; j >= 0; j -= 7) {
         int b = (i >> j) & 0x7F;
         if (j != 0)
            b |= 0x80;

         writer.write(b);
      }
   }

//--------------------------------------------------------------------------

   protected class BinaryWriter extends Writer
   {
      /**
       * Writes raw bytes, so WBXML codes and lengths reach the stream unchanged.
       */
      private final OutputStream os;

      public BinaryWriter(OutputStream os) { this.os = os; }

      public void close() throws IOException { os.close(); }

      /**
       * Does not flush the wrapped stream.
       */
      public void flush() throws IOException { }

      public void write(char[] cbuf, int off, int len) throws IOException
                 { write(new String(cbuf, off, len)); }

      /**
       * Only the low 8 bits of c are written.
       */
      public void write(int c) throws IOException { os.write(c); }

      public void write(byte[] data) throws IOException { os.write(data); }

      /**
       * Strings and char arrays are encoded as UTF-8, matching the lengths text() computes.
       */
      public void write(String str) throws IOException
                 { write(str.getBytes("UTF-8")); }
   }
}
// eof
