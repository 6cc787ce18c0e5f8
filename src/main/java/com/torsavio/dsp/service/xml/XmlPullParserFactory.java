/*
 * Declares a factory that supplies new XML pull parsers and XML serializers.
 */
package com.torsavio.dsp.service.xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public interface XmlPullParserFactory {
   public XmlPullParser newPullParser();

   public XmlSerializer newSerializer();
}
