package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

public class BaseXmlSerializer implements XmlSerializer {
   private Writer writer;
   private int depth;
   private Stack tags;
   private Stack namespaces;
   private boolean degenerate;
   private boolean relaxedXml;
   private boolean noPrologue;

//--------------------------------------------------------------------------

   public void setFeature(String name, boolean state)
    throws IllegalArgumentException, IllegalStateException {
      if (name.equals("torsavio.xml.feature.process.relaxed"))
        relaxedXml = state;
      else if (name.equals("torsavio.xml.feature.no.prologue"))
        noPrologue = state;
      else
        throw new IllegalArgumentException("unsupported feature: " + name);
    }

//--------------------------------------------------------------------------

   public boolean getFeature(String name)
   {
      boolean ret;

      if (name.equals("torsavio.xml.feature.process.relaxed"))
         ret = relaxedXml;
      else if (name.equals("torsavio.xml.feature.no.prologue"))
         ret = noPrologue;
      else
         ret = false;

      return ret;
   }

//--------------------------------------------------------------------------

   public void setProperty(String name, Object value)
     throws IllegalArgumentException, IllegalStateException {
      throw new IllegalArgumentException (
                        "unsupported property: " + name);
    }

//--------------------------------------------------------------------------

   public Object getProperty(String name) { return null; }

//--------------------------------------------------------------------------

   public void setOutput(OutputStream os, String encoding)
                                          throws IllegalArgumentException,
                                         IllegalStateException {
      if (os == null) throw new IllegalArgumentException("output stream is null");
      try {
         if (encoding == null)
           setOutput(new OutputStreamWriter(os));
         else
           setOutput(new OutputStreamWriter(os, encoding));
      } catch (UnsupportedEncodingException e) {
         throw new IllegalArgumentException("unsupported encoding: " +
                  e.getMessage());
      }
   }

//--------------------------------------------------------------------------

   public void setOutput(java.io.Writer w) {
      writer    = w;
      degenerate = false;
      depth = 0;
      tags = new Stack();
      namespaces = new Stack();
    }

//--------------------------------------------------------------------------

   public void startDocument(String encoding, Boolean standalone)
                 throws IOException, IllegalArgumentException, IllegalStateException {
      if (!noPrologue) {
         writer.write("<?xml version=\"1.0\"");
         if (encoding != null) {
            writer.write(" encoding=\"");
            writer.write(encoding);
            writer.write("\"");
         }
         writer.write("?>");
      }
    }

//--------------------------------------------------------------------------

   public void endDocument() throws IOException, IllegalArgumentException,
                                    IllegalStateException {
      flush();
    }

//--------------------------------------------------------------------------

   public void setPrefix(String prefix, String namespace) { }
//--------------------------------------------------------------------------

   public String getPrefix(String namespace, boolean generatePrefix)
                   throws IllegalArgumentException { return null; }
//--------------------------------------------------------------------------

   public int getDepth() { return depth; }
//--------------------------------------------------------------------------

   public String getNamespace()
     { return (namespaces.size() != 0) ? (String)namespaces.peek() : null; }
//--------------------------------------------------------------------------

   public String getName()
     { return (tags.size() != 0) ? (String)tags.peek() : null; }
//--------------------------------------------------------------------------

   public XmlSerializer startTag(String namespace, String name)
        throws IOException, IllegalArgumentException, IllegalStateException {
      if (degenerate) {
         writer.write('>');
      }
      writer.write('<');
      writer.write(name);
      degenerate = true;


      if (namespace != null) {
         writer.write(" xmlns='");
         writer.write(namespace);
         writer.write('\'');
      }

      depth++;
      tags.push(name);
      if (namespace != null)
        namespaces.push(namespace);

      return this;
   }

//--------------------------------------------------------------------------

   public XmlSerializer attribute(String namespace, String name, String value)
     throws IllegalArgumentException, IllegalStateException, IOException {
      if (!relaxedXml && (value.indexOf('\u0008') != -1))
        throw new IllegalArgumentException("invalid characters in value");

      if (!relaxedXml && (value.indexOf('\u0000') != -1))
        throw new IllegalArgumentException("invalid characters in value");

      StringBuffer normalizedValue = new StringBuffer();
      for (int i = 0; i < value.length(); i++) {
         if ("\r\n\t'\"&<>".indexOf(value.charAt(i)) != -1) {
            normalizedValue.append("&#x");
            normalizedValue.append(Integer.toString(value.charAt(i), 16));
            normalizedValue.append(";");
         } else {
            normalizedValue.append(value.charAt(i));
         }
      }

      writer.write(' ');
      writer.write(name);
      writer.write("=\'");
      writer.write(normalizedValue.toString());
      writer.write('\'');

      return this;
    }

//--------------------------------------------------------------------------

   public XmlSerializer endTag(String namespace, String name)
     throws IOException, IllegalArgumentException, IllegalStateException {
      if (degenerate) {
         writer.write("/>");
         degenerate = false;
      } else {
         writer.write("</");
         writer.write(name);
         writer.write('>');
      }

      --depth;
      tags.pop();
      if (namespace != null)
        namespaces.pop();

      return this;
    }

//--------------------------------------------------------------------------

   public XmlSerializer text(String text)
     throws IOException, IllegalArgumentException, IllegalStateException {
      // Close the pending start tag only once
      if (degenerate) {
         writer.write('>');
      }
      degenerate = false;

      if (!relaxedXml && (text.indexOf('\u0000') != -1))
        throw new IllegalArgumentException("invalid characters in text");

      StringBuffer escapedText = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '&')
            escapedText.append("&amp;");
         else if (c == '<')
            escapedText.append("&lt;");
         else if (c == '>')
            escapedText.append("&gt;");
         else
            escapedText.append(c);
      }

      writer.write(escapedText.toString());

      return this;
    }

//--------------------------------------------------------------------------

   public XmlSerializer text(char[] buf, int start, int len)
    throws IOException, IllegalArgumentException, IllegalStateException {
      return text(new String(buf, start, len));
    }

//--------------------------------------------------------------------------

   public void cdsect(String text)
     throws IllegalArgumentException, IllegalStateException, IOException
             { StringBuffer buf = new StringBuffer("<![CDATA[");
               buf.append(text).append("]]>");
               if (degenerate) {
                  writer.write('>');
               }
               degenerate = false;
               writer.write(buf.toString());
             }
//--------------------------------------------------------------------------

   public void entityRef(String text)
     throws IllegalArgumentException, IllegalStateException { }
//--------------------------------------------------------------------------

   public void processingInstruction(String text)
     throws IllegalArgumentException, IllegalStateException { }
//--------------------------------------------------------------------------

   public void comment(String text)
     throws IllegalArgumentException, IllegalStateException    { }
//--------------------------------------------------------------------------

   public void docdecl(String text)
     throws IllegalArgumentException, IllegalStateException { }
//--------------------------------------------------------------------------

   public void ignorableWhitespace(String text)
     throws IllegalArgumentException, IllegalStateException { }
//--------------------------------------------------------------------------

   public void flush() throws IOException { writer.flush(); }
//--------------------------------------------------------------------------
}
// eof
