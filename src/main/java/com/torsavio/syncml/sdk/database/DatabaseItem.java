/*
 * Declares one stored record: its id, parent id, content type, target, binary value, field list,
 * modification state and marking, and whether it carries field-level data.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

public interface DatabaseItem {
  byte[] getBinaryValue() throws DatabaseException;

  Vector getFields();

  public String getTarget();

  public void setTarget(String target);

  public void mark(boolean isNew) throws DatabaseException;

  public int modification();

  String getId();

  public String getContentType();

  public String getParentId();
  
  void setBinaryValue(byte[] value) throws DatabaseException;
  
  boolean isFieldLevel();
}
