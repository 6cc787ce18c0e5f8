package com.torsavio.syncml.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * I/O stream which wrap ByteArrayOutputStream but allows to get input stream for it.<br>
 * Consider this as one time solution - the input stream is created once from the data written
 * so far; data written afterwards is not visible through it.
 *
 */
public class BidirectionalByteStream {
    private ByteArrayInputStream is;
    private ByteArrayOuputStreamWrapper os;

    /**
     * Return output stream for this stream object
     *
     * @return the output stream
     */
    public OutputStream getOutput() {
        // The output buffer is created lazily on first request, and every later call returns the
        // same one.
        if (os == null) {
            os = new ByteArrayOuputStreamWrapper();
        }
        return os;
    }

    /**
     * Return input stream for this stream object <br>
     * The same input stream object is returned on every call.
     *
     * @return input stream
     * @throws IllegalStateException when called before output was returned at least once
     */
    public InputStream getInput() {
        // getInput needs the buffer created by getOutput, so it cannot be called first.
        if (os == null) {
            throw new IllegalStateException("getOutput() should be called first");
        }
        // The input view wraps the backing array without copying it; its length is fixed to the
        // count at this moment.
        if (is == null) {
            is = new ByteArrayInputStream(os.getBuffer(), 0, os.getBufferLength());
        }
        return is;
    }

    /**
     * Returns copy of data written
     *
     * @return copy of data written to output
     */
    public byte[] getOutputData() {
        // Precondition: getOutput has been called, since os is only created there.
        byte[] result = new byte[os.getBufferLength()];
        // Copies only the written bytes, so callers cannot alter the stream's buffer through the
        // result.
        System.arraycopy(os.getBuffer(), 0, result, 0, result.length);
        return result;
    }

    /**
     * This class "extends" ByteArrayOutputStream exposing internals allowing to read from it as from
     * it allowing reading from same stream
     *
     */
    private final class ByteArrayOuputStreamWrapper extends ByteArrayOutputStream {
        /**
         * Creates byte array output stream
         */
        public ByteArrayOuputStreamWrapper() {
            super();
        }

        /**
         * Returns buffer which backs this stream
         *
         * @return buffer which backs this stream
         */
        public byte[] getBuffer() {
            // Returns the backing array itself, which may be longer than the data written; pair it
            // with getBufferLength.
            return buf;
        }

        /**
         * Returns length of written data
         *
         * @return number of bytes written
         */
        public int getBufferLength() {
            return count;
        }
    }
}
