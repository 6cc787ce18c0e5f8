package com.torsavio.syncml.sdk.utils;

/**
 * Helper class to gave additional behavior to Arrays.
 * 
 */
public final class ArrayTools {
	private ArrayTools() {}
	
	/**
	 * Calculates hash code for byte array. Will return 0 when argument is null.
	 * @param array input array
	 * @return hash code of array
	 */
	public static int hashCode(final byte[] array) {
		int result = 0;
		if (array != null) {
			// Starting at 1 rather than 0 lets null hash to 0 while an empty array hashes to 1.
			result = 1;
			for (int i = 0; i < array.length; i++) {
				// Bytes are signed, so 0xFF adds -1; {1} gives 31 * 1 + 1 = 32.
				result = 31 * result + array[i];
			}
		}
		return result;
	}
	
	/**
	 * @param arr1 array 1
	 * @param arr2 array 2
	 * @return true if arrays are equal and false otherwise
	 */
	public static boolean equals(final byte[] arr1, final byte[] arr2) {
		boolean result = true;
		// The same reference, including both null, is equal without comparing elements.
		if (arr1 != arr2) {
			if ((arr1 == null) || (arr2 == null)) {
				result = false;
			} else if (arr1.length != arr2.length) {
				result = false;
			} else {
				// array has same non null size
				final int length = arr1.length;
				for (int i = 0; i < length; i++) {
					if (arr1[i] != arr2[i]) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}
}
