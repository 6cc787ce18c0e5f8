package com.torsavio.syncml.sdk.http;

import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Hashtable;

/**
 * <code>HttpException</code> is a transport exception that carries the HTTP
 * status code and HTTP header information.
 */
public class HttpException extends TransportException {

    /**
     * HTTP response code
     */
    private int mStatusCode;

    /**
     * HTTP headers
     */
    private Hashtable mHeaders;

    /**
     * Constructor of <code>HttpException</code>
     *
     * @param statusCode HTTP response code
     * @param headers    HTTP headers, keyed by lower case name
     */
    public HttpException(int statusCode, Hashtable headers) {

        mStatusCode = statusCode;
        // Stored as given, so keys in the passed table must already be lower case for getHeader to
        // find them.
        mHeaders = headers;

    }

    /**
     * Getter of HTTP response code
     *
     * @return HTTP response code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Get the value of an header
     *
     * @return value of an header
     */
    public Object getHeader(String key) {
        if (mHeaders == null) {
            return null;
        }
        // Keys are lower-cased on both put and get, so lookups ignore case.
        return mHeaders.get(key.toLowerCase());
    }

    /**
     * Set the value of an header
     *
     * @param key   header name
     * @param value header value
     */
    public void putHeader(String key, Object value) {

        if (mHeaders == null) {
            // Created on the first put, so an exception built with null headers can still take
            // headers.
            mHeaders = new Hashtable();
        }

        mHeaders.put(key.toLowerCase(), value);
    }

    @Override
    protected String getName() {
        return "HttpException";
    }
}
