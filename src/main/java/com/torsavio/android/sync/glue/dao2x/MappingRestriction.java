/*
 * Holds one column-name and value pair attached to a mapping item, together with the position of
 * that column in the query projection, which MappingProcessor2's index calculation fills in. The
 * two-argument constructor leaves the access-data flag false.
 */
package com.torsavio.android.sync.glue.dao2x;

public class MappingRestriction {
	private String fColumnName;
	private String fValue;
    /**
     * Stays zero until setColumnIndex runs.
     */
    private int fColumnIndex;
    private boolean fAccessData;

	public MappingRestriction(String colName, String val) {
	    this(colName, val, false);
	}

	public MappingRestriction(String colName, String val, boolean accessData) {
        super();
        fColumnName = colName;
        fValue = val;
        fAccessData = accessData;
    }

    public String getColumnName() {
		return fColumnName;
	}

	public String getValue() {
		return fValue;
	}
	
	public int getColumnIndex(){
	    return fColumnIndex;
	}
	
	public void setColumnIndex(int columnIndex){
	    fColumnIndex = columnIndex;
	}

    public boolean isAccessData() {
        return fAccessData;
    }

    public void setAccessData(boolean accessData) {
        fAccessData = accessData;
    }


}
