/*
 * Buffers characters from another Reader and serves single characters, blocks, lines, skips and
 * mark/reset, all from one char array. Each reading method takes characters from nextChar up to
 * numChars and calls fill when they run out, and fill also keeps the marked characters in the
 * array. The skipLF flag is set when readLine stops at '\r' and is shared by all reading methods,
 * so whichever call comes next drops the '\n' of a "\r\n" pair. After close, every method except
 * close throws IOException.
 */
package com.torsavio.syncml.sdk.utils;

import java.io.IOException;
import java.io.Reader;

public class BufferedReader extends Reader{
    private static final int DEFAULT_CHAR_BUFFER_SIZE = 8192;
    private static final int DEFAULT_EXPECTED_LINE_LENGTH = 80;
    private static final int STATE_INVALIDATED = -2;
    private static final int STATE_UNMARKED = -1;

    private char[] buffer;
    private boolean skipLF;
    private boolean markedSkipLF;
    /**
     * markedChar is the buffer index of the mark: -1 when no mark is set, and -2 after fill has
     * dropped the mark for passing readAheadLimit.
     */
    private int markedChar = STATE_UNMARKED;
    private int readAheadLimit;
    /**
     * numChars counts the valid characters in buffer and nextChar indexes the next one to hand
     * out; nextChar >= numChars means the buffer is used up.
     */
    private int numChars;
    private int nextChar;
    private Reader input;

    private BufferedReader(Reader reader, int bufferSize) {
        super(reader);
        if (bufferSize <= 0) {
            throw new IllegalArgumentException();
        }
        this.input = reader;
        this.buffer = new char[bufferSize];
        this.nextChar = 0;
        this.numChars = 0;
    }

    public BufferedReader(Reader reader) {
        this(reader, DEFAULT_CHAR_BUFFER_SIZE);
    }

    public int read() throws IOException {
        ensureOpen();
        // Loops so that a '\n' dropped after a '\r' line end is followed by the next character,
        // refilling if needed; -1 comes only when fill adds nothing.
        while (true) {
            if (this.nextChar >= this.numChars) {
                fill();
                if (this.nextChar >= this.numChars) {
                    return -1;
                }
            }
            if (this.skipLF) {
                this.skipLF = false;
                if (this.buffer[this.nextChar] == '\n') {
                    this.nextChar++;
                    continue;
                }
            }
            return this.buffer[this.nextChar++];
        }
    }

    public int read(char[] targetBuffer, int offset, int length) throws IOException {
        int n;
        ensureOpen();
        if (offset < 0 || offset > targetBuffer.length || length < 0 || offset + length > targetBuffer.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            n = 0;
        } else {
            int charsRead = 0;
            int newRead = read1(targetBuffer, offset, length);
            if (newRead > 0) {
                int totalRead = newRead;
                // More chunks are read only while the wrapped reader reports ready, so once some
                // characters are copied the call does not wait for more.
                while (totalRead < length && this.input.ready()) {
                    newRead = read1(targetBuffer, offset + totalRead, length - totalRead);
                    if (newRead <= 0) {
                        break;
                    }
                    totalRead += newRead;
                }
                charsRead = totalRead;
            } else {
                charsRead = newRead;
            }
            n = charsRead;
        }
        return n;
    }

    public String readLine() throws IOException {
        StringBuffer stringbuffer = null;
        // omitLF carries a '\r' that ended the previous line, so a '\n' that opens this line is
        // skipped, even if it arrives only after a refill.
        boolean omitLF = this.skipLF;

        String ret = null;

        ensureOpen();

        while (true) {
            boolean eol;
            char c;
            int i;
            int startChar;

            if (this.nextChar >= this.numChars) {
                fill();
            }
            // At end of input a partly gathered line is returned, and null comes only when nothing
            // was gathered, so a last line without a terminator is still delivered.
            if (this.nextChar >= this.numChars) {
                if (stringbuffer != null && stringbuffer.length() > 0) {
                    ret = stringbuffer.toString();
                } else {
                    ret = null;
                }

                break;
            }
            eol = false;
            c = 0;

            if (omitLF && this.buffer[this.nextChar] == '\n') {
                this.nextChar++;
            }

            this.skipLF = false;
            omitLF = false;
            for (i = this.nextChar; i < this.numChars; i++) {
                c = this.buffer[i];
                if (c == '\n' || c == '\r') {
                    eol = true;
                    break;
                }
            }

            // For buffered "ab\r\ncd", the first call returns "ab" and leaves nextChar on the '\n'
            // with skipLF set; the next call skips that '\n', keeps "cd" and returns it once fill
            // reports the end.
            startChar = this.nextChar;
            this.nextChar = i;
            if (eol) {
                if (stringbuffer != null) {
                    stringbuffer.append(this.buffer, startChar, i - startChar);
                    ret = stringbuffer.toString();
                } else {
                    ret = new String(this.buffer, startChar, i - startChar);
                }

                this.nextChar++;
                // a '\n' directly following '\r' belongs to the same line end
                if (c == '\r') {
                    this.skipLF = true;
                }
                break;
            }

            // No terminator has been found yet, so these characters are kept before looping,
            // because the next fill, with no mark, overwrites the array from index 0.
            if (stringbuffer == null) {
                stringbuffer = new StringBuffer(DEFAULT_EXPECTED_LINE_LENGTH);
            }

            stringbuffer.append(this.buffer, startChar, i - startChar);
        }
        return ret;
    }

    public long skip(long charsToSkip) throws IOException {
        if (charsToSkip < 0) {
            throw new IllegalArgumentException();
        }
        ensureOpen();
        long toSkip = charsToSkip;
        while (toSkip > 0) {
            if (this.nextChar >= this.numChars) {
                fill();
            }
            if (this.nextChar >= this.numChars) {
                break;
            }
            if (this.skipLF) {
                this.skipLF = false;
                if (this.buffer[this.nextChar] == '\n') {
                    this.nextChar++;
                }
            }
            // Only the part still needed is consumed, so skipping 25 with 10 buffered takes 10,
            // refills and takes 15 more; less than was asked is returned only at end of input.
            long available = (long) (this.numChars - this.nextChar);
            if (toSkip <= available) {
                this.nextChar = (int) (((long) this.nextChar) + toSkip);
                toSkip = 0;
            } else {
                toSkip -= available;
                this.nextChar = this.numChars;
            }
        }
        return charsToSkip - toSkip;
    }

    public boolean ready() throws IOException {
        boolean ready = true;
        ensureOpen();
        // A pending '\n' is consumed here, refilling only when the wrapped reader reports ready,
        // so a lone '\n' after '\r' does not count as available text.
        if (this.skipLF) {
            if (this.nextChar >= this.numChars && this.input.ready()) {
                fill();
            }
            if (this.nextChar < this.numChars) {
                if (this.buffer[this.nextChar] == '\n') {
                    this.nextChar++;
                }
                this.skipLF = false;
            }
        }
        if (this.nextChar >= this.numChars) {
            if (!this.input.ready()) {
                ready = false;
            }
        }
        return ready;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int newReadAheadLimit) throws IOException {
        if (newReadAheadLimit < 0) {
            throw new IllegalArgumentException();
        }
        ensureOpen();
        this.readAheadLimit = newReadAheadLimit;
        // The mark saves skipLF along with the position, so reset also restores whether a '\n' is
        // still to be dropped.
        this.markedChar = this.nextChar;
        this.markedSkipLF = this.skipLF;
    }

    public void reset() throws IOException {
        ensureOpen();
        if (this.markedChar < 0) {
            throw new IOException();
        }
        this.nextChar = this.markedChar;
        this.skipLF = this.markedSkipLF;
    }

    public void close() throws IOException {
        if (this.input != null) {
            this.input.close();
            this.input = null;
            this.buffer = null;
        }
    }

    private void ensureOpen() throws IOException {
        if (this.input == null) {
            throw new IOException();
        }
    }

    private void fill() throws IOException {
        int dst;
        if (this.markedChar <= -1) {
            dst = 0;
        } else {
            // delta counts the characters read since the mark.
            int delta = this.nextChar - this.markedChar;
            if (delta >= this.readAheadLimit) {
                // read-ahead limit exceeded: the mark is invalidated
                this.markedChar = STATE_INVALIDATED;
                this.readAheadLimit = 0;
                dst = 0;
            } else {
                // The marked characters move to index 0, into a new array of readAheadLimit chars
                // when the limit exceeds the buffer, so reset can still reach them; for example, a
                // mark at 8000 in an 8192 buffer, read to the end with limit 500, moves 192 chars
                // and reads into indexes 192 to 8191.
                if (this.readAheadLimit <= this.buffer.length) {
                    System.arraycopy(this.buffer, this.markedChar, this.buffer, 0, delta);
                    this.markedChar = 0;
                    dst = delta;
                } else {
                    char[] ncb = new char[this.readAheadLimit];
                    System.arraycopy(this.buffer, this.markedChar, ncb, 0, delta);
                    this.buffer = ncb;
                    this.markedChar = 0;
                    dst = delta;
                }
                this.nextChar = delta;
                this.numChars = delta;
            }
        }
        
        while (true) {
            // A zero count is retried; on -1 the counters stay as they were, so nextChar >=
            // numChars tells the caller that the input has ended.
            int readCount = this.input.read(this.buffer, dst, this.buffer.length - dst);
            if (readCount != 0) {
                if (readCount > 0) {
                    this.numChars = dst + readCount;
                    this.nextChar = dst;
                    return;
                }
                return;
            }
        }
    }

    private int read1(char[] cbuf, int offset, int length) throws IOException {
        if (this.nextChar >= this.numChars) {
            // A request at least as large as the buffer, with nothing buffered, no mark and no
            // pending '\n', is read straight into the caller's array, saving a copy.
            if (length >= this.buffer.length && this.markedChar <= -1 && !this.skipLF) {
                return this.input.read(cbuf, offset, length);
            }
            fill();
        }
        if (this.nextChar >= this.numChars) {
            return -1;
        }
        // Dropping a pending '\n' can empty the buffer, so this may refill once more before
        // copying at most length characters.
        if (this.skipLF) {
            this.skipLF = false;
            if (this.buffer[this.nextChar] == '\n') {
                this.nextChar++;
                if (this.nextChar >= this.numChars) {
                    fill();
                }
                if (this.nextChar >= this.numChars) {
                    return -1;
                }
            }
        }
        int available = this.numChars - this.nextChar;
        if (length < available) {
            available = length;
        }
        System.arraycopy(this.buffer, this.nextChar, cbuf, offset, available);
        this.nextChar += available;
        return available;
    }    
}
