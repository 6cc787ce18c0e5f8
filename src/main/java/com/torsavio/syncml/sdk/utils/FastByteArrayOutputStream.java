package com.torsavio.syncml.sdk.utils;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream that gives its backing array out without copying it. Only the first
 * {@link #getSize()} bytes of that array hold data.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Returns the number of bytes written so far.
     */
    public int getSize() {
        return count;
    }

    /**
     * Returns the backing array itself, not a copy; it may be longer than {@link #getSize()}.
     */
    public byte[] getByteArray() {
        return buf;
    }
}
