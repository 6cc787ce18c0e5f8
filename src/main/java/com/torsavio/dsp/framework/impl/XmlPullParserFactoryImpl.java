/*
 * Supplies kXML pull parsers and serializers, creating a new instance on each call, and registers
 * itself as a service when its bundle starts.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.xml.XmlPullParserFactory;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlPullParserFactoryImpl implements BundleActivator, XmlPullParserFactory {
  public XmlPullParserFactoryImpl() {
    super();
  }

  public void start( BundleContext context ) throws Exception {
    // Other bundles find this factory under the interface name.
    context.registerService( XmlPullParserFactory.class.getName(), this );

  }

  public void stop( BundleContext context ) throws Exception {
  }

  public XmlPullParser newPullParser() {
    return new KXmlParser();
  }

  public XmlSerializer newSerializer() {
    return new KXmlSerializer();
  }
}
