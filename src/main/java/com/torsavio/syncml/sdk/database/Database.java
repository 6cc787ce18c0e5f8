/*
 * Declares the operations a data store offers: opening by name, profile selection, closing and
 * clearing, current and next anchors, record counts, full and modified record lists as
 * DatabaseItemList, content types and supported fields, capability flags, a commit step for client
 * records, and a timeout setting. Only signatures are fixed here; each implementation supplies the
 * behaviour.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

public interface Database {
	void open(String name) throws DatabaseException;

	void setProfile(String profile) throws DatabaseException;

	void close() throws DatabaseException;

	void clear() throws DatabaseException;

	String getAnchor() throws DatabaseException;

	void setAnchor(String anchor) throws DatabaseException;

	String getNextAnchor() throws DatabaseException;

	int getMaxItemSize();

	int getRecordsCount() throws DatabaseException;
	
	int getSyncedRecordsCount() throws DatabaseException;
    
	int getModifiedRecordsCount() throws DatabaseException;
	
	DatabaseItemList getModifiedRecords() throws DatabaseException;

	DatabaseItemList getRecords() throws DatabaseException;

	Vector getContentTypes();

	boolean supportsHierarchy();

	boolean supportsFieldLevel();

	Vector getSupportedFields(ContentType contentType) throws DatabaseException;

	boolean isModifiedRecords() throws DatabaseException;

	void commitClientRecords();
	
	void setOperationsTimeout(int timeout);

	void reset() throws DatabaseException;
}
