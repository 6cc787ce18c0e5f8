package com.torsavio.syncml.sdk.utils;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader which supplies characters from a String.
 */
public class StringReader extends Reader {

    private int length;
    /**
     * nextPos is the index of the next char to return; markPos starts at 0, so reset without mark
     * goes back to the start.
     */
    private int nextPos = 0;
    private int markPos = 0;
    private String string;

    /**
     * Construct a new StringReader with source string 's'. The StringReader will be ready to
     * supply content from the beginning of the string.
     *
     * @param s the source string for this StringReader
     */
    public StringReader(String s) {
        // s must not be null; its length is cached for all later bounds checks.
        string = s;
        length = s.length();
    }

    public StringReader(byte[] s) {
        // ISO-8859-1 maps each byte to the char of the same value, so a reader of these chars
        // (VersitCodec) can take them back as the original bytes.
        this(new String(s, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /**
     * Answers a <code>int</code> representing the next character in the source string.
     *
     * @return the next character in the source string or -1 if the end of the source string has
     * been reached
     *
     * @throws IOException if this StringReader is closed
     */
    public int read() throws IOException {
        ensureOpen();
        if (nextPos >= length) {
            return -1;
        }
        return string.charAt(nextPos++);
    }

    /**
     * <p>Answers the requested number of characters starting at a given offset from the source
     * string or as many as are remaining in the source string, in a character array.</p>
     * <p/>
     * A possible IndexOutOfBoundsException is thrown if the specified byte count (len) or offset
     * (off) are out of bounds.
     *
     * @param c   a character array in which to write the requested characters
     * @param off the starting offset within the buffer.
     * @param len the number of characters to write to the buffer.
     *
     * @return the actual number of characters read or -1 if the end of the source string has been
     * reached.
     *
     * @throws IOException if this StringReader is closed
     */

    public int read(char[] c, int off, int len) throws IOException {
        ensureOpen();

        // the last check catches int overflow of off + len
        if ((off < 0) || (off > c.length) || (len < 0)
                || (off + len > c.length)
                || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length request returns 0 even at the end of the string, because it is checked
        // before the end test.
        if (len == 0) {
            return 0;
        }
        if (nextPos >= length) {
            return -1;
        }
        // With length 10, nextPos 8 and len 5, toRead is 2.
        int toRead = Math.min(length - nextPos, len);
        string.getChars(nextPos, nextPos + toRead, c, off);
        nextPos += toRead;
        return toRead;
    }

    /**
     * Skip up to the requested number of characters in the source string. Only as many characters
     * as are available are skipped.
     *
     * @param n the number of characters to skip
     *
     * @return the number of characters actually skipped
     * @throws IOException if this StringReader is closed
     */
    public long skip(long n) throws IOException {
        ensureOpen();
        // At the end this returns 0 rather than -1, as Reader.skip requires.
        if (nextPos >= length) {
            return 0;
        }
        long toRead = Math.min(length - nextPos, n);
        nextPos += toRead;
        return toRead;
    }

    /**
     * Indicate whether this Reader is ready to be read without blocking. Since operations
     * on a StringReader will never block, always answer true unless the StringReader has been
     * closed.
     *
     * @return true if this Reader will not block when read, false otherwise
     * @throws IOException if this StringReader is closed
     */
    public boolean ready() throws IOException {
        ensureOpen();
        return true;
    }

    /**
     * Indicate whether this StringReader supports the mark() and reset() methods, which
     * it does.
     *
     * @return true
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Set a rollback zone on the source string at the current position.
     * Read-ahead limit is ignored as it is irrelevant here and it must
     * be non-negative.
     *
     * @throws IOException if this StringReader is closed
     */
    public void mark(int readAheadLimit) throws IOException {
        // The argument is checked before ensureOpen, so a negative limit gives
        // IllegalArgumentException even on a closed reader.
        if (readAheadLimit < 0) {
            throw new IllegalArgumentException();
        }
        ensureOpen();
        // Only the position is remembered; the read-ahead limit is never enforced, because the
        // whole string stays available.
        markPos = nextPos;
    }

    /**
     * Reset the stream to the mark location.  The mark location will initially be at position
     * zero, but can be set to any arbitrary location (via the mark() method).
     *
     * @throws IOException if this StringReader is closed
     */
    public void reset() throws IOException {
        ensureOpen();
        nextPos = markPos;
    }

    /**
     * Close this StringReader. Once a StringReader is closed, read operations will result in
     * IOExceptions being thrown. It is safe to close an StringReader more than once, although
     * subsequent calls to close are ignored.
     */
    public void close() {
        // A null string is the closed marker that ensureOpen tests; calling close again just sets
        // it to null again.
        string = null;
    }

    private void ensureOpen() throws IOException {
        if (string == null) {
            throw new IOException();
        }
    }
}
