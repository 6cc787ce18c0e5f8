/*
 * Reads a WBXML byte stream one event at a time and exposes it through the XML pull-parser API.
 * setInput resets all per-document state, including token 0 (START_DOCUMENT), so the first next()
 * call reads the WBXML header and string table before the first token. Each call decodes one token
 * and puts its payload (text bytes or the UTF-8 tag name) into binaryContent, which getText,
 * getBinary and getName decode on demand. Open element names are kept on the tags stack because an
 * END token carries no name. Tags the map marks as bool get a synthetic END_TAG on the following
 * call, and attribute lists are consumed by recursive next() calls in ATTRIBUTES_STATE.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParserException;

public class BaseWbxmlPullParser extends WBXMLCommon implements XmlPullParserV2 {
   /**
    * Normal state: an END token pops and closes the current element.
    */
   private static final int TAGS_STATE = 0;

   /**
    * Set while next() recurses to skip an attribute list; an END then only peeks the tag stack,
    * and the virtual END_TAG of a bool tag is held back.
    */
   private static final int ATTRIBUTES_STATE = 1;

   private Reader reader;
   private int parseState;
   /**
    * Current event type; it also decides what binaryContent holds and which getters return
    * non-null.
    */
   private int token;
   /**
    * Created on the first string-table reference; maps a table offset to the bytes read at that
    * offset.
    */
   private Hashtable stringCache;
   /**
    * Payload of the current token, reset before each token is read.
    */
   private ByteArrayOutputStream binaryContent;
   private int depth;
   /**
    * Names of open elements, pushed on START_TAG and popped by the matching END.
    */
   private Stack tags;
   /**
    * True after a start tag that the map marks as bool, so the next call returns a virtual END_TAG
    * instead of reading input.
    */
   private boolean boolTag;
   /**
    * Stays null when the header declares a zero-length table, so any later reference fails.
    */
   private byte[] stringTable;
   /**
    * Current code page, changed by a page-switch token and used for tag lookup and
    * getNamespace(String).
    */
   private byte namespaceId; 


   public BaseWbxmlPullParser() {
      super();
      parseState = TAGS_STATE;
   }
   //--------------------------------------------------------------------------

   public void setFeature(String name, boolean state) {
      // The relaxed feature is accepted but changes nothing; any other name throws.
      if (name.equals("torsavio.xml.feature.process.relaxed")) {
         return;
      }

      throw new IllegalArgumentException("unsupported feature: " + name);
   }

   //--------------------------------------------------------------------------

   public boolean getFeature(String name) {
      return name.equals("torsavio.xml.feature.process.relaxed");
   }

   //--------------------------------------------------------------------------   

   public void setProperty(String name, Object value) {
      if (name.equals("torsavio.xml.property.syncml.map")) {
         // Must be set before parsing reaches a tag code, because next() looks up every tag code
         // in this map; a value of another type throws ClassCastException.
         tagsMap = (ElementsMap) value;
      } else {
         throw new IllegalArgumentException("unsupported property: " + name);
      }
   }
   //--------------------------------------------------------------------------

   public Object getProperty(String name) {
      return ((name.equals("torsavio.xml.property.syncml.map")) ? tagsMap : null);
   }

   //--------------------------------------------------------------------------

   public void setInput(Reader in) {
      // Resets every per-document field, so one parser can be reused; token 0 equals
      // START_DOCUMENT, which makes the next next() read the header.
      reader = in;

      depth = 0;
      tags = new Stack();

      binaryContent = new ByteArrayOutputStream();
      token = 0;
      stringCache = null;
      stringTable = null;
      boolTag = false;

      namespaceId = 0; // Default namespace...
   }

   //--------------------------------------------------------------------------

   public void setInput(InputStream inputStream, String inputEncoding) {
      if (inputStream == null) {
         throw new IllegalArgumentException("input stream is null");
      }

      // The encoding argument is ignored; next() checks the charset declared in the WBXML header
      // instead.
      setInput(new BinaryReader(inputStream));
   }

   //--------------------------------------------------------------------------

   public String getInputEncoding() {
      return null;
   }
   //--------------------------------------------------------------------------

   public void defineEntityReplacementText(String entityName,
           String replacementText) {
   }
   //--------------------------------------------------------------------------

   public int getNamespaceCount(int d) {
      return 0;
   }
   //--------------------------------------------------------------------------

   public String getNamespacePrefix(int pos) {
      return null;
   }

   //--------------------------------------------------------------------------

   public String getNamespaceUri(int pos) {
      return null;
   }

   //--------------------------------------------------------------------------

   public String getNamespace(String prefix) {
      // The prefix is ignored; the namespace comes from the current code page.
      return tagsMap.nsId2String(namespaceId);
   }

   //--------------------------------------------------------------------------

   public int getDepth() {
      return depth;
   }

   //--------------------------------------------------------------------------

   public String getPositionDescription() {
      return "";
   }
   //--------------------------------------------------------------------------

   public int getLineNumber() {
      return -1;
   }

   //--------------------------------------------------------------------------

   public int getColumnNumber() {
      return -1;
   }
   //--------------------------------------------------------------------------

   public boolean isWhitespace() {
      return false;
   }
   //--------------------------------------------------------------------------

   public String getText() {
      // Decodes a new String on each call; non-TEXT events give null.
      return (token == TEXT) ? utf8(binaryContent.toByteArray())
              : null;
   }
   //--------------------------------------------------------------------------

   public byte[] getBinary() throws IOException {
      return (token == TEXT) ? binaryContent.toByteArray() : null;
   }

   //--------------------------------------------------------------------------

   public char[] getTextCharacters(int[] holderForStartAndLength) {
      char[] buf;
      if (token == TEXT) {
         // A fresh array is built each time, with start 0 and the full length written into the
         // holder.
         buf = utf8(binaryContent.toByteArray()).toCharArray();
         holderForStartAndLength[0] = 0;
         holderForStartAndLength[1] = buf.length;
      } else {
         buf = null;
      }
      return buf;
   }
   //--------------------------------------------------------------------------

   public String getNamespace() {
      // Tags report an empty namespace here, unlike getNamespace(String), which reports the
      // current code page.
      return ((token == START_TAG) || (token == END_TAG)) ? "" : null;
   }
   //--------------------------------------------------------------------------

   public String getName() {
      // For END_TAG the name is the one taken from the tag stack and written into binaryContent by
      // next().
      return ((token == START_TAG) || (token == END_TAG)) ? utf8(
              binaryContent.toByteArray()) : null;
   }

   //--------------------------------------------------------------------------

   public String getPrefix() {
      return null;
   }

   //--------------------------------------------------------------------------

   public boolean isEmptyElementTag() {
      return false;
   }
   //--------------------------------------------------------------------------

   public int getAttributeCount() {
      // Attributes are never exposed, because next() consumes them while reading the start tag.
      return (token == START_TAG) ? 0 : -1;
   }

   //--------------------------------------------------------------------------

   public String getAttributeNamespace(int index) {
      return "";
   }
   //--------------------------------------------------------------------------

   public String getAttributeName(int index) {
      throw new IndexOutOfBoundsException();
   }

   //--------------------------------------------------------------------------

   public String getAttributePrefix(int index) {
      return null;
   }

   //--------------------------------------------------------------------------

   public String getAttributeType(int index) {
      return "CDATA";
   }

   //--------------------------------------------------------------------------

   public boolean isAttributeDefault(int index) {
      return false;
   }
   //--------------------------------------------------------------------------

   public String getAttributeValue(int index) {
      throw new IndexOutOfBoundsException();
   }
   //--------------------------------------------------------------------------

   public String getAttributeValue(String namespace, String name) {
      return null;
   }

   //--------------------------------------------------------------------------

   public int getEventType() {
      return token;
   }
   //--------------------------------------------------------------------------

   public int next() throws XmlPullParserException, IOException {
      if (reader == null) {
         throw new XmlPullParserException("no input is set");
      }

      int ret = START_TAG; // Keep compiler happy...
      // Once the end is reached, further calls return END_DOCUMENT without reading.
      if (token == END_DOCUMENT) {
         ret = token;
      } else if (boolTag && (parseState != ATTRIBUTES_STATE)) {
         // Bool tags: Generate an additional (virtual) END_TAG element
         ret = END_TAG;
         // The pop balances the push made when the bool tag started; depth drops at the start of
         // the following call because token is now END_TAG.
         boolTag = false;
         token = END_TAG;
         tags.pop();
      } else {
         // Depth is decremented lazily, so getDepth() at an END_TAG still reports the depth of the
         // element being closed.
         if (token == END_TAG) {
            --depth;
         }

         // On first next() call, read the WBXML header...
         if (token == START_DOCUMENT) {
            read(); // Skip version information...

            // A public identifier of 0 means a string-table index follows, which is read and
            // dropped.
            if (readInt() == 0) {
               readInt();
            } // Skip public identifier...

            if (readInt() != 106) {
               throw new XmlPullParserException("unsupported encoding");
            }  // Only UTF-8 (MIBenum 106) is supported...

            // With length 0 the table is not read and stays null.
            int stringTableLen = readInt();
            if (stringTableLen > 0) {
               stringTable = readBytes(stringTableLen);
            }
         }

         // End of stream between tokens is a normal end of document; inside a token, safeRead
         // throws instead.
         int ch = read();
         if (ch == -1) {
            token = END_DOCUMENT;
            ret = token;
         } else {
            // Page switch: the next byte is the new namespace
            if (ch == 0) {
               // The new page applies to all following tokens until the next switch; the token
               // after the switch is read with safeRead, so the stream must not end there.
               namespaceId = (byte) read();
               ch = safeRead();
            }

            // The payload of the previous event is discarded here, so getName and getText always
            // reflect the token just read.
            binaryContent.reset();
            // Opaque data
            if ((ch & 0xFF) == 195) {
               int byteCount = readInt();
               if (byteCount > 0) {
                  byte[] buf = readBytes(byteCount);
                  binaryContent.write(buf);
                  token = TEXT;
                  return token;
               } else {
                  ch = safeRead();
               }
            }

            // We'll check ch again, since we could have update it by now...
            // Inline string, terminated by 0
            if (ch == 3) {
               // Bytes are copied until the 0 terminator; safeRead throws if the stream ends
               // first.
               while (true) {
                  ch = safeRead();
                  if (ch == 0) {
                     break;
                  }
                  binaryContent.write(ch);
               }
               token = TEXT;
               ret = token;
            } else if (((ch & 0xFF) == 131) || (ch == 4)) {
               // Reference into the string table
               int index = readInt();
               if ((stringTable == null) || (index < 0)
                       || (index > stringTable.length)) {
                  throw new XmlPullParserException("invalid string table index");
               }
               if (stringCache == null) {
                  stringCache = new Hashtable();
               }
               // On the first lookup of an offset, bytes are copied up to the next 0 or the table
               // end; for a table "Add\0Replace\0", offset 4 scans to index 11 and copies the 7
               // bytes "Replace".
               byte[] strbuf = (byte[]) stringCache.get(new Integer(index));
               if (strbuf == null) {
                  int end = index;
                  while ((end < stringTable.length) && (stringTable[end] != 0)) {
                     ++end;
                  }
                  binaryContent.write(stringTable, index, end - index);
                  stringCache.put(new Integer(index), binaryContent
                          .toByteArray());
               } else {
                  binaryContent.write(strbuf);
               }
               // Code 131 gives text; code 4 gives a named start tag that is pushed and deepens
               // the element like any other start tag.
               token = (ch == 131) ? TEXT : START_TAG;
               if (token == START_TAG) {
                  tags.push(utf8(binaryContent.toByteArray()));
                  ++depth;
               }
               ret = token;
            } else if (ch == 1) {
               if (tags.empty()) {
                  throw new XmlPullParserException("unexpected closing tag");
               }

               // In ATTRIBUTES_STATE this END closes the attribute list, not the element, so the
               // name stays on the stack; otherwise the pop closes the element.
               String tag = ((parseState == ATTRIBUTES_STATE) ? (String) tags
                       .peek() : (String) tags.pop());
               binaryContent.write(tag.getBytes("UTF-8"));
               token = END_TAG;
               ret = token;
            } else {
               // Any other byte is a tag code: its low 6 bits are looked up in the map on the
               // current code page.
               token = START_TAG;

               String tag;
               try {
                  tag = tagsMap.code2name((byte) (ch & 0x3F), namespaceId);
                  binaryContent.write(tag.getBytes("UTF-8"));
                  boolTag = tagsMap
                          .isBoolTag((byte) (ch & 0x3F), namespaceId);
               } catch (IllegalArgumentException e) {
                  // Unknown codes, reported by the map as IllegalArgumentException, surface as
                  // parser errors.
                  throw new XmlPullParserException(e.getMessage());
               }
               tags.push(tag);
               ++depth;
               ret = token;

               // Bit 0x80 means an attribute list follows; recursive calls consume it up to its
               // END, which rewrites the tag name into binaryContent, and the token is then set
               // back to START_TAG so the caller sees the start tag.
               if ((ch & 0x80) != 0) {
                  parseState = ATTRIBUTES_STATE;
                  while ((token != END_TAG) && (token != END_DOCUMENT)) // find
                  // the
                  // end
                  // of
                  // the
                  // tag...
                  {
                     next();
                  }
                  parseState = TAGS_STATE;
                  token = START_TAG; // Restore the token we found...
               }
            }
         }
      }
      return ret;
   }

   //--------------------------------------------------------------------------

   public int nextToken() {
      // Only next() is supported; callers must not use nextToken().
      throw new RuntimeException("unsupported");
   }

   //--------------------------------------------------------------------------

   public void require(int type, String namespace, String name)
           throws XmlPullParserException {
      // A null namespace or name skips that comparison; tags compare against the empty namespace
      // from getNamespace().
      if ((type != token)
              || ((namespace != null) && !namespace.equals(getNamespace()))
              || ((name != null) && !name.equals(getName()))) {
         throw new XmlPullParserException("expected " + TYPES[type] + " '"
                 + name + "', but was " + TYPES[token] + " '"
                 + getTextForType(token) + "'");
      }
   }

   //--------------------------------------------------------------------------

   private String getTextForType(int type) {
      // Used only to build exception messages.
      if ((type == START_TAG) || (type == END_TAG)) {
         return getName();
      } else if (type == TEXT) {
         return getText();
      } else {
         return null;
      }

   }

   //--------------------------------------------------------------------------

   public String nextText() throws XmlPullParserException, IOException {
      // Expects START_TAG, an optional TEXT and then END_TAG; an empty element, such as a bool tag
      // followed by its virtual END_TAG, yields "".
      if (token != START_TAG) {
         throw new RuntimeException("precondition (START_TAG) violated, "
                 + TYPES[token] + " [" + getTextForType(token) + "] instead");
      }

      next();

      String result = "";
      if (token == TEXT) {
         result = getText();
         next();
      }

      if (token != END_TAG) {
         throw new RuntimeException("END_TAG expected, found "
                 + TYPES[token] + " [" + getTextForType(token) + "] instead");
      }

      return result;
   }

   //--------------------------------------------------------------------------

   public int nextTag() throws XmlPullParserException, IOException {
      // Skips at most one TEXT event before requiring a tag.
      next();
      if (token == TEXT) {
         next();
      }

      if ((token != END_TAG) && (token != START_TAG)) {
         throw new RuntimeException("unexpected type, found " + TYPES[token]
                 + " [" + getTextForType(token) + "] instead");
      }

      return token;
   }

   //--------------------------------------------------------------------------

   private int read() throws IOException {
      return reader.read();
   }

   //--------------------------------------------------------------------------

   private static String utf8(byte[] bytes) {
      // Falls back to the platform charset if UTF-8 is not available.
      try {
         return new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         return new String(bytes);
      }
   }

   //--------------------------------------------------------------------------

   private int safeRead() throws IOException, XmlPullParserException {
      // Used for bytes that must exist inside a token, so end of stream is an error.
      int b = reader.read();
      if (b == -1) {
         throw new XmlPullParserException("Unexpected end of stream");
      }
      return b;
   }

   //--------------------------------------------------------------------------

   private int readInt() throws IOException, XmlPullParserException {
      // Decodes a WBXML multi-byte integer: 7 bits per byte, high bit set on every byte but the
      // last; bytes 0x82 0x2C give 2, shifted to 256, then 256|44 = 300. Longer sequences keep
      // only the low 32 bits.
      int result = 0;
      int b;
      do {
         b = read();
         result |= (b & 0x7F);
         if (b == -1) {
            throw new XmlPullParserException("Unexpected end of stream");
         }
         if ((b & 0x80) != 0) {
            result <<= 7;
         }
      } while ((b & 0x80) != 0);
      return result;
   }

   //--------------------------------------------------------------------------

   private byte[] readBytes(int len) throws IOException {
      // Callers pass only positive lengths, since a zero length is rejected here.
      if (len == 0) {
         throw new IllegalArgumentException("cannot read zero bytes");
      }

      // Grow the buffer with the data actually received instead of
      // allocating the announced length up front.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(len, 8192));
      // The chunk is capped at 8192 bytes, so a large announced length does not allocate memory
      // before data arrives.
      byte[] chunk = new byte[Math.min(len, 8192)];

      int i = 0;
      // A BinaryReader reads byte arrays straight from the stream; any other Reader is read one
      // char at a time, and each char is stored as its low 8 bits.
      if (reader instanceof BinaryReader) // Optimization
      {
         for (i = 0; i < len;)
         {
            int j = ((BinaryReader) reader).read(chunk, 0,
                    Math.min(chunk.length, len - i));
            if (j == -1) {
               break;
            }
            bytes.write(chunk, 0, j);
            i += j;
         }
      } else {
         for (i = 0; i < len; i++) {
            int b = read();
            if (b == -1) {
               break;
            }
            bytes.write(b);
         }
      }
      // A stream that ends early throws, reporting how many bytes were read against the announced
      // length.
      if (i != len) {
         throw new IOException("readBytes() read " + i + " bytes instead of "
                 + len);
      }
      return bytes.toByteArray();
   }

   //--------------------------------------------------------------------------

   private class BinaryReader extends Reader {
      /**
       * Adapts an InputStream to Reader by handing each byte out as a char 0-255, so the
       * Reader-based parser reads raw bytes without decoding.
       */
      private InputStream is;

      public BinaryReader(InputStream is) {
         this.is = is;
      }

      public void close() throws IOException {
         is.close();
      }

      /**
       * Returns -1 only when no byte could be read; a zero length throws.
       */
      public int read(char[] cbuf, int off, int len) throws IOException {
         if (len == 0) {
            throw new IllegalArgumentException("cannot read zero bytes");
         }

         int i = 0;
         for (i = 0; i < len; i++) {
            int b = is.read();
            if (b == -1) {
               break;
            }
            cbuf[off + i] = (char) b;
         }
         return (i > 0) ? i : -1;
      }

      public int read() throws IOException {
         return is.read();
      }

      /**
       * Byte-array read used by readBytes, skipping the char conversion.
       */
      public int read(byte[] bytes, int offset, int length) throws IOException {
         return is.read(bytes, offset, length);
      }
   }
}
// eof
