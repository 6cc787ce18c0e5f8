package com.torsavio.syncml.sdk.utils;

import java.util.Date;

public class VersitDate extends Date {

	/** Indicates if date should be considered in UTC or not */
	private boolean isUTC;

	/**
	 * Represents Versit date and a flag which indicates if this date is in UTC.
	 *
	 * @param src copy time stamp from this Date to initialize VersitDate
	 * @param isUTC indicates if date is in UTC
	 */
	public VersitDate(Date src, boolean isUTC) {
		// Only the millisecond time is taken from src.
		this(src.getTime(), isUTC);
	}

	/**
	 * Represents Versit date and a flag which indicates if this date is in UTC.
	 *
	 * @param time indicates a date
	 * @param isUTC indicates if date is in UTC
	 */
	public VersitDate(long time, boolean isUTC) {
		super(time);
		this.isUTC = isUTC;
	}

	/** {@inheritDoc} */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isUTC ? 1231 : 1237);
		return result;
	}

	/** {@inheritDoc} */
	public boolean equals(Object obj) {
		boolean ret = true;
		if (this == obj) {
			ret = true;
		} else if (!super.equals(obj)) {
			ret = false;
		} else if (getClass() != obj.getClass()) {
			// A plain Date with the same time is not equal to a VersitDate.
			ret = false;
		} else {
			final VersitDate other = (VersitDate) obj;
			if (isUTC != other.isUTC) {
				ret = false;
			}
		}
		return ret;
	}

	public boolean isUTC() {
		return isUTC;
	}

	/**
	 * Sets or unsets the UTC flag of this date.
	 * 
	 * @param isUTC
	 *            whether this date is in UTC
	 */
	public void setUTC(boolean isUTC) {
		this.isUTC = isUTC;
	}

}
