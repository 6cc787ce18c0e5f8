package com.torsavio.dsp.service.log;

public interface LogService {
	public static final String LOGGER_LEVEL = "logger.level";
	
	public static final String LOGGER_NAME = "logger.name";
	
	/**
	 * LOG_DEBUG is Integer.MIN_VALUE and LOG_OFF is Integer.MAX_VALUE. In numeric order: DEBUG <
	 * INFO 800 < WARNING 900 < ERROR 1000 < OFF.
	 */
	public static final int LOG_DEBUG = 0x80000000;
	
	public static final int LOG_ERROR = 1000;
	
	public static final int LOG_INFO = 800;
	
	public static final int LOG_OFF = 0x7FFFFFFF;
	
	public static final int LOG_WARNING = 900;

	/**
	 * Logs a message at the debug level
	 * @param msg the info 
	 */
	void d(String msg);

	/**
	 * Logs a message at the error level
	 * @param msg the info
	 */
	void e(String msg);

	/**
	 * Logs a message at the info level
	 * @param msg the info
	 */
	void i(String msg);
	
	/**
	 * Logs a message at the given level
	 * @param level the level of the log entry
	 * @param msg the info 
	 */
	void log(int level, String msg);

	/**
	 * Logs a message and associated Throwable object at the given level
	 * @param level the level of the log entry
	 * @param msg the info 
	 * @param exception the throwable
	 */
	void log(int level, String msg, Throwable exception);

	/**
	 * Logs a message at the warning level
	 * @param msg the info 
	 */
	void w(String msg);

}
