package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseItem;

/**
 * this interface defines a method to calculate the checksum on a
 * <code>DatabaseItem</code> object
 * 
 */
public interface ChecksumCalculation {

	/**
	 * SimpleDataSnapshot compares this value with the stored one, so an unchanged item must give
	 * the same result.
	 */
	public abstract int calculate(DatabaseItem item) throws DataSnapshotException;

}
