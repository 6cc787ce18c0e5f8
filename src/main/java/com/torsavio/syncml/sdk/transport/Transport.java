/*
 * Declares a transport: prepare takes connection info and returns an OutputStream, exchange
 * returns an InputStream.
 */
package com.torsavio.syncml.sdk.transport;

import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {
  public OutputStream prepare(ConnectionInfo connectionInfo) throws TransportException;

  public InputStream exchange() throws TransportException;

  public void close();
}
