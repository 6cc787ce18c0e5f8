/*
 * Holds one record's id, content type, target, fields, version, checksum and modification code for
 * the sync engine, and hands marking and binary value reads and writes to its AndroidDatabase. The
 * version and checksum are the two halves AndroidDataSnapshot packs into one stored long.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Vector;

public class AndroidDatabaseItem implements DatabaseItem {
	
	private Vector<DatabaseField> fFields;
	private String fContentType;
	private String fId;
	private String fTarget;
	/**
	 * Left null by the no-argument constructor; mark, getBinaryValue and setBinaryValue
	 * dereference it, so setDatabase must run before any of them.
	 */
	private AndroidDatabase fDatabase;
	private int fCrc;
	/**
	 * The enumerations set 1 for an item without a snapshot entry or from the full listing, 2 when
	 * its checksum differs from the stored one, and 4 for an id only the snapshot still holds; 0,
	 * the default, makes the modified-items enumeration skip the item.
	 */
	private int fModification;
	private int fVersion;

	public AndroidDatabaseItem(AndroidDatabase db){
		fDatabase = db;
	}
	
	public AndroidDatabaseItem(){
		fDatabase = null;
	}
	
	@Override
	public String getContentType() {
		return fContentType;
	}

	@Override
	public String getTarget() {
		return fTarget;
	}

	public void setTarget(String target) {
		this.fTarget = target;
	}
	
	public void setContentType(String contentType) {
		this.fContentType = contentType;
	}

	@Override
	public Vector<DatabaseField> getFields() {
		return fFields;
	}

	public void setFields(Vector<DatabaseField> fields) {
		this.fFields = fields;
	}

	@Override
	public String getId() {
		return fId;
	}

	public void setId(String id) {
		this.fId = id;
	}
    
	@Override
	public String getParentId() {
		// Always null, so every item is reported without a parent.
		return null;
	}
	
	public int getCrc() {
		return fCrc;
	}

	public void setCrc(int crc) {
		this.fCrc = crc;
	}

	@Override
	public boolean isFieldLevel() {
		return false;
	}

	@Override
	public void mark(boolean modified) throws DatabaseException {
		fDatabase.markDatabaseItem(this, modified);
	}

	@Override
	public int modification() {
		return fModification;
	}

	public void setModification(int modification) {
		fModification = modification;
	}

	@Override
	public byte[] getBinaryValue() throws DatabaseException {
		return fDatabase.getItemBinaryValue(this);
	}

	@Override
	public void setBinaryValue(byte[] value) throws DatabaseException {
		fDatabase.setItemBinaryValue(this, value);
	}

	public void setDatabase(AndroidDatabase fDB) {
		fDatabase = fDB;
	}

	public void setVersion(int fVersion) {
		this.fVersion = fVersion;
	}

	public int getVersion() {
		return fVersion;
	}

}
