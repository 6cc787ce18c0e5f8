/*
 * Declares access to a set of database items: lookup by id, enumeration, and single or batch add,
 * replace and delete.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

public interface DatabaseItemList
{
    
    DatabaseItem get(String recordId) throws DatabaseException;

    DatabaseEnumeration items() throws DatabaseException;

    /**
     * This add takes no id while create takes one; both return the resulting item.
     */
    DatabaseItem add(byte[] value, String contentType, String parentId) throws DatabaseException;
    
    DatabaseItem create(String id, byte[] value, String contentType, String parentId) throws DatabaseException;

    DatabaseItem replace(String recordId, byte[] value, boolean mark) throws DatabaseException;

    void delete(String id) throws DatabaseException;

    void add(Vector items) throws DatabaseException;

    void replace(Vector items) throws DatabaseException;

    void delete(Vector ids) throws DatabaseException;
}
