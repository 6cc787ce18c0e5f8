package com.torsavio.syncml.sdk.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream which wraps another InputStream allowing reading bytes only as specified
 * limit
 * 
 */
public class LimitedInputStream extends InputStream {
    private InputStream stream;
    private long limit;

    /**
     * Creates InputStream wrapper
     *
     * @param stream underlying stream to read data from
     * @param limit maximum bytes allowed to read, stream should never signal end of file before
     */
    public LimitedInputStream(InputStream stream, long limit) {
        this.stream = stream;
        this.limit = limit;
    }

    /*
     * JavaDoc
     *
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException {
        // Passed through unchanged, so the value may exceed the bytes still allowed by limit.
        return stream.available();
    }

    /*
     * JavaDoc
     *
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
        stream.close();
    }

    /*
     * JavaDoc
     *
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        int result;
        // limit counts the bytes still allowed; at 0 this reports end of stream without touching
        // the wrapped stream.
        if (limit != 0) {
            limit--;
            result = stream.read();
        } else {
            result = -1;
        }
        return result;
    }

    /*
     * JavaDoc
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] buffer, int off, int len) throws IOException {
        int result;
        if (limit != 0) {
            // The cast only happens when limit <= len, so the value fits in an int. With limit 5
            // and len 1024, at most 5 bytes are requested.
            result = stream.read(buffer, off, (limit <= len) ? (int) limit : len);
            limit -= result;
        } else {
            result = -1;
        }
        return result;
    }

    /*
     * JavaDoc
     *
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
        // Never asks the wrapped stream to skip past the limit; with limit 0 it asks for 0.
        final long result = stream.skip((limit <= n) ? limit : n);
        limit -= result;
        return result;
    }
}
