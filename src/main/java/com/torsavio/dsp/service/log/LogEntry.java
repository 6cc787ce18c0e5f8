package com.torsavio.dsp.service.log;

/**
 * One record as passed to LogListener.logged. getException may be null.
 */
public interface LogEntry {
	/**
	 * Returns the Throwable associated with this entry
	 * @return the the Throwable associated with this entry, or null if no Throwable is associated
	 */
	Throwable getException();

	/**
	 * Returns the level flag associated with this entry
	 * @return flag associated with this entry
	 */
	int getLevel();

	/**
	 * Returns message associated with this entry
	 * @return message associated with this entry
	 */
	String getMessage();

	/**
	 * Returns the time associated with this entry
	 * @return the time of this entry
	 */
	long getTime();
}
