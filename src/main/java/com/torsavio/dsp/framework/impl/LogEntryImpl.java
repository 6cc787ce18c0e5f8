package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.log.LogEntry;

/**
 * log entry implementation.
 *
 */
public class LogEntryImpl implements LogEntry {
    /**
     * log level.
     */
    private int fLevel;

    /**
     * log message.
     */
    private String fMessage;

    /**
     * exception if any.
     */
    private Throwable fException;

    /**
     * time of instance creation.
     */
    private long fTime = System.currentTimeMillis();

    /**
     * the constructor.
     *
     * @param level the level
     * @param msg the message
     * @param t the throwable
     */
    public LogEntryImpl(int level, String msg, Throwable t) {
        // The creation time is stamped by the field initializer, not passed in. The throwable may
        // be null, and getException then returns null.
        fLevel = level;
        fMessage = msg;
        fException = t;
    }

    /**
     * gets the exception.
     *
     * @return the exception, null if unavailable
     */
    @Override
    public Throwable getException() {
        return fException;
    }

    /**
     * gets the level.
     *
     * @return the level
     */
    @Override
    public int getLevel() {
        return fLevel;
    }

    /**
     * gets the message.
     *
     * @return the message
     */
    @Override
    public String getMessage() {
        return fMessage;
    }

    /**
     * gets the time.
     *
     * @return the time
     */
    @Override
    public long getTime() {
        // Milliseconds since the epoch, taken when this entry was constructed.
        return fTime;
    }
}
