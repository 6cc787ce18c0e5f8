package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.log.LogEntry;
import com.torsavio.dsp.service.log.LogListener;
import com.torsavio.dsp.service.log.LogService;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * log service implementation.
 *
 */
public class LogServiceImpl implements BundleActivator, LogService, LogListener {

    /**
     * bundle context
     */
    private BundleContext fContext;

    /**
     * log level.
     *
     */
    private int fThreshold;

    /**
     * calendar instance for formatted output.
     *
     */
    private Calendar fCalendar;

    /**
     * starts the instance.
     *
     * @param context the context
     */
    @Override
    public void start(BundleContext context) throws Exception {
        fContext = context;
        // get threshold
        String level = (String) fContext.getServiceReference(LogService.class.getName()).getProperty("logger.level");
        // The level comes from this service's own registration properties.
        if (level != null) {
            // A non-numeric value throws NumberFormatException and aborts start.
            fThreshold = Integer.parseInt(level);
        } else {
            // by default, discard debug messages
            fThreshold = -1;
        }
    }

    /**
     * stops the instance.
     *
     * @param context the context
     */
    @Override
    public void stop(BundleContext context) throws Exception {
    }

    /**
     * Logs a message at the specified level, with the specified message, and with an associated throwable.
     *
     * @param level The importance level of the log entry.  Must be one of the defined levels.
     * @param message The log entry.
     * @param throwable An exception.
     */
    @Override
    public void log(int level, String message, Throwable throwable) {
        // check if we should discard this .... due to level
        if (fThreshold <= level) {
            // try to find reference of all LogListener services and hand over log data
            ServiceReference[] listeners = fContext.getServiceReferences(LogListener.class.getName());
            // Entries pass when level >= threshold; with -1, INFO 800 passes and DEBUG
            // Integer.MIN_VALUE is dropped. Each listener gets a new entry with its own timestamp.
            for (int i = 0; i < listeners.length; i++) {
                LogListener listener = (LogListener) listeners[i].getService();
                listener.logged(new LogEntryImpl(level, message, throwable));
            }
        }
    }

    /**
     * Logs a message at the specified level with the specified message.
     *
     * @param level The importance level of the log entry.  Must be one of the defined levels.
     * @param message The log entry.
     */
    @Override
    public void log(int level, String message) {
        log(level, message, null);
    }

    /**
     * Logs the specified log entry by formatting and displaying a human-readable message to the system console.
     *
     * @param logEntry the log entry
     */
    @Override
    public void logged(LogEntry logEntry) {
        StringBuffer buf = new StringBuffer(128);
        // create a string representation of the log entry
        appendFormattedTime(buf, System.currentTimeMillis(), TimeZone.getDefault());
        // Example output: "05-03-24 14:07:09.123 | INFO | started | <exception>".
        buf.append(" | ").append(getLevelString(logEntry.getLevel())).append(" | ").append(logEntry.getMessage());
        if (logEntry.getException() != null) {
            buf.append(" | ").append(logEntry.getException());
        }
        // send to std out
        System.out.println(buf);
    }

    /**
     * gets a level string.
     *
     * @param level the level
     *
     * @return the level string
     */
    private String getLevelString(int level) {
        String s;
        switch (level) {
            // These values match those used by d, i, w and e; any other level prints "UNKNOWN".
            case Integer.MIN_VALUE:
                s = "DEBUG";
                break;
            case 800:
                s = "INFO";
                break;
            case 900:
                s = "WARNING";
                break;
            case 1000:
                s = "ERROR";
                break;
            default:
                s = "UNKNOWN";
                break;
        }
        return s;
    }

    /**
     * appends the time as dd-MM-yy HH:mm:ss.millis.
     *
     * @param buf the buffer to append to
     * @param timeMillis the time in milliseconds
     * @param tz the time zone
     *
     * @return the buffer
     */
    private synchronized StringBuffer appendFormattedTime(StringBuffer buf, long timeMillis, TimeZone tz) {
        // use a calendar for formatting
        if (fCalendar == null) {
            // lazy creation of calendar instance
            fCalendar = Calendar.getInstance();
        }
        // set calendar 
        fCalendar.setTime(new Date(timeMillis));
        // The zone is set on every call because the calendar instance is reused.
        fCalendar.setTimeZone(tz);
        // get time information from calendar
        append2DigNum(buf, fCalendar.get(Calendar.DAY_OF_MONTH)).append('-');
        // Calendar months are zero-based: January is 0, so +1 prints 01.
        append2DigNum(buf, fCalendar.get(Calendar.MONTH) + 1).append('-');
        // Only the last two digits are kept: 2024 becomes 24.
        append2DigNum(buf, fCalendar.get(Calendar.YEAR) % 100).append(' ');
        append2DigNum(buf, fCalendar.get(Calendar.HOUR_OF_DAY)).append(':');
        append2DigNum(buf, fCalendar.get(Calendar.MINUTE)).append(':');
        append2DigNum(buf, fCalendar.get(Calendar.SECOND)).append('.');
        // Milliseconds range 0..999 and are zero-padded to three digits.
        int ms = fCalendar.get(Calendar.MILLISECOND);
        if (ms < 100) {
            buf.append('0');
        }
        append2DigNum(buf, ms);
        return buf;
    }

    /**
     * appends a number, padded with a leading zero if it has a single digit.
     *
     * @param buf the buffer to append to
     * @param i the number
     *
     * @return the buffer
     */
    private StringBuffer append2DigNum(StringBuffer buf, int i) {
        // Only 0..9 gets a leading zero; for example 7 becomes "07".
        if (i >= 0 && i < 10) {
            buf.append('0');
        }
        return buf.append(i);
    }

    /**
     * safe method for debug.
     *
     * @param message
     */
    @Override
    public void d(String message) {
        // Integer.MIN_VALUE passes only when the threshold is also Integer.MIN_VALUE.
        log(Integer.MIN_VALUE, message);
    }

    /**
     * safe method for info.
     *
     * @param message
     */
    @Override
    public void i(String message) {
        log(LOG_INFO, message);
    }

    /**
     * safe method for warning.
     *
     * @param message
     */
    @Override
    public void w(String message) {
        log(LOG_WARNING, message);
    }

    /**
     * safe method for error.
     *
     * @param message
     */
    @Override
    public void e(String message) {
        log(LOG_ERROR, message);
    }

}
