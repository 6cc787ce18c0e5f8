package com.torsavio.dsp.service.log;

/**
 * Callback invoked with each new LogEntry.
 */
public interface LogListener {
	/**
	 * Notification of a new LogEntry object
	 * @param entry the new log entry
	 */
	void logged(LogEntry entry);
}
