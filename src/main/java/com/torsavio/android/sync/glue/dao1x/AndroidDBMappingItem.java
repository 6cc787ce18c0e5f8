/*
 * Describes one mapping entry: a table, a data column, an integer kind and type, an auxiliary
 * value, an occurrence limit and an id. Natural ordering uses only the id, through compareTo.
 * compareByContent orders the entry against a lookup key: first by table, then by column, then by
 * kind, then by type. A null table or column sorts after any non-null one.
 */
package com.torsavio.android.sync.glue.dao1x;

public class AndroidDBMappingItem implements Comparable<AndroidDBMappingItem> {
	private String fTable, fData;
	private int fKind, fType, fLimit, fAuxData, fId;

	public AndroidDBMappingItem(int id, String table, int kind, int type,
			String dataColumnName, int timesCanAppear) {
		super();
		fId = id;
		fTable = table;
		fKind = kind;
		fType = type;
		fData = dataColumnName;
		fLimit = timesCanAppear;
		// When no aux value is given, it defaults to -1.
		fAuxData = -1;
	}

	public AndroidDBMappingItem(int id, String table, int kind, int type,
			int auxData, String dataColumnName, int timesCanAppear) {
		super();
		fId = id;
		fTable = table;
		fKind = kind;
		fType = type;
		fData = dataColumnName;
		fLimit = timesCanAppear;
		fAuxData = auxData;
	}

	public int getKind() {
		return fKind;
	}

	public void setKind(int kind) {
		fKind = kind;
	}

	public int getType() {
		return fType;
	}

	public void setType(int type) {
		fType = type;
	}

	public String getDataColumnName() {
		return fData;
	}

	public void setDataColumnName(String data) {
		fData = data;
	}

	public String getTable() {
		return fTable;
	}

	public void setTable(String tbl) {
		// An empty name is stored as null, so compareByContent handles it the same as a missing
		// table.
		if ("".equals(tbl)) fTable = null;
		else fTable = tbl;
	}

	public int getLimit() {
		return fLimit;
	}

	public int getAux() {
		return fAuxData;
	}

	public void setAuxData(int auxData) {
		fAuxData = auxData;
	}

	public int getId() {
		return fId;
	}

	@Override
	public int compareTo(AndroidDBMappingItem anotherItem) {
		// The result is the id difference: id 3 against id 5 gives -2.
		return fId - anotherItem.getId();
	}

	public int compareByContent(String tableName, String columnName, int kind,
			int type) {

		int cmp = 0;
		// With a null table, the result is 0 if tableName is also null and 1 otherwise. For
		// example, null against "people" gives 1.
		if (fTable == null) {
			if (tableName != null) cmp = 1;
		} else {
			if (tableName == null) cmp = -1;
			else cmp = fTable.compareTo(tableName);
		}

		if (cmp == 0) {
			if (fData == null) {
				if (columnName != null) cmp = 1;
			} else {
				if (columnName == null) cmp = -1;
				else cmp = fData.compareTo(columnName);
			}

			if (cmp == 0) {
				// Kind and type are compared only when table and column both match. The result is
				// the raw difference: kind 2 against 5 gives -3.
				cmp = fKind - kind;
				if (cmp == 0) cmp = fType - type;
			}
		}

		return cmp;
	}

}
