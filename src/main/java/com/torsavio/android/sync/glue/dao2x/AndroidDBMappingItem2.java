/*
 * Describes one mapping entry between a sync field id and a database table column: the table, the
 * column name and its cursor index, a mime type, optional restrictions, whether it is a parent, a
 * subitem or a standalone item, how its value is encoded, a limit and a priority. compareTo orders
 * entries by id, then by parent id, then by descending priority, so sorting places the
 * highest-priority candidate for an id first. Only the table setter normalises its input.
 */
package com.torsavio.android.sync.glue.dao2x;

import java.util.ArrayList;
import java.util.List;

public class AndroidDBMappingItem2 implements Comparable<AndroidDBMappingItem2> {

	/**
	 * Values for fComplexityType; any value other than SUBITEM, including NO_SUBITEMS, counts as
	 * not a subitem.
	 */
	public static final int SUBITEM = 3;
	public static final int HAS_SUBITEMS = 2;
	public static final int NO_SUBITEMS = 1;

	/**
	 * Values for fValueType, which select how a column value is encoded or parsed.
	 */
	public static final int VALUE_TYPE_STRING = 1;
	public static final int VALUE_TYPE_BOOLEAN = 2;
	public static final int VALUE_TYPE_DATE_3339 = 3;
	public static final int VALUE_TYPE_DATE_SAMSUNG = 4;
	public static final int VALUE_TYPE_DATE_LONG = 5;
	public static final int VALUE_TYPE_DATE_YYYYMMDD = 6;
	public static final int VALUE_TYPE_BINARY = 7;
	public static final int VALUE_TYPE_DATE_MMDDYYYY = 8;
	

	private int fId;
	private int fParentId;
	private String fTable;
	private String fColumnName;
	private int fColumnIndex ;
	private String fMimeType;
	private List<MappingRestriction> fRestrictions;
	private int fComplexityType;
	private int fValueType;
	private int fLimit;
	private int fPriority;

	/**
	 * Priority and column index are not taken here; they stay 0 until their setters run. Unlike
	 * setTable, this constructor stores an empty table string unchanged.
	 */
	public AndroidDBMappingItem2(int id, String table,
			String mimetype, int complexityType,
			String columnName, List<MappingRestriction> restrictions,
			int valueType, int	limit, int parentId) {
		this.fId = id;
		this.fParentId = parentId;
		this.fTable = table;
		this.fColumnName = columnName;
		this.fMimeType = mimetype;
		this.fComplexityType = complexityType;
		this.fRestrictions = restrictions;
		this.fValueType = valueType;
		this.fLimit = limit;
	}
	
	public String getDataColumnName() {
		return fColumnName;
	}

	public void setDataColumnName( String name ) {
		this.fColumnName = name;
	}
	
	public String getTable() {
		return fTable;
	}
	
	/**
	 * An empty string is stored as null, so an empty table and a missing table behave the same.
	 */
	public void setTable( String table ) {
		if ( "".equals(table) ) {
			this.fTable = null;
		} else {
			this.fTable = table;
		}
	}
	
	public String getMimeType() {
		return fMimeType;
	}
	
	public List<MappingRestriction> getRestrictions() {
		return fRestrictions;
	}
	
	/**
	 * Creates the restriction list on first use, so getRestrictions may return null until
	 * something is appended.
	 */
	public void appendRestriction(MappingRestriction newRestriction) {
		if ( fRestrictions == null ) {
			fRestrictions = new ArrayList<MappingRestriction>();
		}
		this.fRestrictions.add(newRestriction);
	}
	
	public boolean hasSubitems() {
		return fComplexityType == HAS_SUBITEMS;
	}
	
	public boolean isSubitem() {
		return fComplexityType == SUBITEM;
	}
	
	public boolean isNotSubitem() {
		return (fComplexityType != SUBITEM );
	}

	public void setComplexityType(int complexityType ) {
		this.fComplexityType = complexityType;
	}
	
	/**
	 * Two null mime types count as equal; a null here never matches a non-null argument.
	 */
	public boolean compareMimeType( String mimeType ) {
		if ( fMimeType == null ) {
			return mimeType==null;
		}
		return fMimeType.equals(mimeType);
	}

	public int getValueType() {
		return fValueType;
	}

	public void setValueType(int valueType) {
		this.fValueType = valueType;
	}
	
	public int getLimit() {
		return fLimit;
	}

	public int getParentId() {
		return fParentId;
	}

	public void setParentId(int parentId) {
		this.fParentId = parentId;
	}

	public int getId() {
		return fId;
	}
	
	public int getPriority() {
		return fPriority;
	}
	
	public void setPriority(int priority) {
		this.fPriority = priority;
	}

	
	public int getColumnIndex() {
		return fColumnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.fColumnIndex = columnIndex;
	}

	/**
	 * For two entries with id 5 and parent 0 but priorities 2 and 1, comparing the priority-2
	 * entry gives 1 - 2 = -1, so the entry with the higher priority sorts first.
	 */
	@Override
	public int compareTo(AndroidDBMappingItem2 o) {
		int result = fId - o.getId();
		if ( result == 0 ) {
			result = fParentId - o.getParentId();
			if (result == 0 ) {
				int result2 = o.getPriority() - fPriority ;
				return result2;
			}
		}
		return result;
	}
	
}
