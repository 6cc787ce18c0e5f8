package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Enumeration;
import java.util.Vector;

/**
 * this class is an example implementation, that calculates a hashcode and
 * returns it as the checksum of an item. all fields and sub-fields will be
 * taken into account.
 * 
 */
public class HashcodeCalc implements ChecksumCalculation {

	/**
	 * implementation that will return a hashcode for a DatabaseItem, built
	 * from the ids and values of all its fields and sub-fields
	 * 
	 * @param item
	 *            the item to return the checksum for
	 * @return int a hashcode
	 */
	@Override
	public int calculate(DatabaseItem item) throws DataSnapshotException {
		return hashItemList(item.getFields().elements());
	}

    /**
     * Contributions are summed, so field order does not change the result, and int overflow wraps
     * silently.
     */
    private int hashItemList(Enumeration fields) {
		int acc = 17;
		while (fields.hasMoreElements()) {
			DatabaseField field = (DatabaseField)fields.nextElement();
			
			// field 86 set to FALSE does not count
			if ((field.getId() == 86) && Boolean.FALSE.equals(field.getValue()))
				continue;
						
            // A list whose first element is a DatabaseField is hashed as sub-fields weighted by
            // the parent id. An empty list is hashed as a plain value.
            if ((field.getValue() instanceof Vector)) {
                Vector fieldlist = (Vector)field.getValue();
                if (!fieldlist.isEmpty() && fieldlist.elementAt(0) instanceof DatabaseField)
                    acc += field.getId() * (hashItemList(fieldlist.elements()));
                else
                    acc += hashOneItem(field);
			} else {
				acc += hashOneItem(field);
			}
				
		}
		return acc;
	}

    private int hashOneItem(DatabaseField field) {
        Object value = field.getValue();
        // For byte[] this default is replaced by a content hash. Bytes {1, 2} give (17*31+1)*31+2
        // = 16370.
        // An empty property (TITLE:) has a null value and counts as absent.
        int code = value == null ? 0 : value.hashCode();
        if(value instanceof byte[]) {
            byte[] bytes = (byte[])value;
            // Decimal 31 is a magic number that gives a quite nice and
            // even distribution for hashcodes. For example, Java's
            // String object uses this to calculate hashcodes.
            code = 17;
            for(int i=0; i<bytes.length; i++) {
                code = (code * 31) + bytes[i];
            }
        } else if(value instanceof Vector) {
            // Each element adds hashCode()+1, so element order does not matter.
            code = 17;
            Enumeration list = ((Vector)value).elements();
            while(list.hasMoreElements()) {
                code += (list.nextElement().hashCode()) + 1;
            }
        }
        // A field with id 0 always contributes 0.
        return (field.getId() * code);
    }
}
