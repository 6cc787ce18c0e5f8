/*
 * Describes one field a database supports: its id, sub-field ids, size and occurrence limits, and
 * whether its value may be truncated.
 */
package com.torsavio.syncml.sdk.database;

public final class DatabaseSupportedField {

	private final boolean mayTruncate;

	private final int id;

	private final int[] subFields;

	private final int maxSize;

	private final int maxOccurs;

	public DatabaseSupportedField(int id, int[] subFields, int maxSize,
			int maxOccurs, boolean partSend) {
		this.id = id;
		this.subFields = subFields;
		this.maxSize = maxSize;
		this.maxOccurs = maxOccurs;
		// The partSend argument is stored as mayTruncate.
		mayTruncate = partSend;
	}
	
	/**
	 * The shorter constructors default to an empty sub-field array, maxSize and maxOccurs of 0,
	 * and truncation allowed.
	 */
	public DatabaseSupportedField(int id, int[] subFields) {
		this(id, subFields, 0, 0, true);
	}
	
	public DatabaseSupportedField(int id, int maxSize, int maxOccurs, boolean partSend) {
		this(id, new int[0], maxSize, maxOccurs, partSend);
	}
	
	public DatabaseSupportedField(int id) {
		this(id, new int[0], 0, 0, true);
	}

	public int getId() {
		return this.id;
	}

	public int getMaxOccurs() {
		return this.maxOccurs;
	}

	public int getMaxSize() {
		return this.maxSize;
	}

	/**
	 * Returns the array itself, so writes by a caller change this field's sub-field list.
	 */
	public int[] getSubFields() {
		return this.subFields;
	}

	public boolean mayTruncate() {
		return mayTruncate;
	}
}
