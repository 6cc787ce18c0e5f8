package com.torsavio.syncml.sdk.http;

import com.torsavio.syncml.sdk.utils.FastByteArrayOutputStream;
import com.torsavio.syncml.sdk.utils.LimitedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * standard HTTP 1.0 client
 *
 */
public class HttpConnector {
	
	/**
	 * Holds the request body; only its first getSize() bytes are sent.
	 */
	private FastByteArrayOutputStream outputStream = null;
	/**
	 * Holds the request headers until the request is sent, then the parsed response headers.
	 * exchange() empties it in between.
	 */
	private Vector properties = null;
	private StringBuffer stringBuffer = new StringBuffer(200);
	private InputStream rawInputStream = null;
	private OutputStream rawOutputStream = null;
	private LimitedInputStream limitedInputStream = null;
	private int responseCode;
	private String responseMessage;
	private SocketProvider socketProvider = null;
	private String url = null;

    /**
     * Set by close(); every public getter and setRequestProperty check it first.
     */
    private boolean closed = false;

	/**
	 * Nothing is sent here. The request goes out on the first call that needs the response.
	 */
	public HttpConnector(String url, SocketProvider socketProvider, FastByteArrayOutputStream outputStream) {
		properties = new Vector();
		this.outputStream = outputStream;
		this.socketProvider = socketProvider;
		this.url = url;
	}

	/**
	 * The input and output streams are closed before the socket provider that supplied them.
	 */
	public void close() throws IOException {

		outputStream = null;
		properties.setSize(0);
		properties = null;
		responseMessage = null;
		stringBuffer = null;
		url = null;
		
		try {
			if (rawOutputStream != null) {
				rawOutputStream.close();
			}
		} finally {
			rawOutputStream = null;
			closed = true;
			try {
				if (rawInputStream != null) {
					rawInputStream.close();
				}
			} finally {
				rawInputStream = null;
				limitedInputStream = null;
				if (socketProvider != null) {
					SocketProvider provider = socketProvider;
					socketProvider = null;
					provider.close();
				}
			}
		}
    }

	/**
	 * sends the request and receives the response
	 * 
	 * @throws IOException
	 */
	private void exchange() throws IOException {

		// The body length is read once, so the Content-Length header and the bytes written below
		// always agree.
		int bufferSize = outputStream.getSize();

		rawOutputStream = socketProvider.getOutputStream();
		// This is appended after the headers set by the caller, so it is always written last in
		// the header block.
		properties.addElement(new HttpProperty("Content-Length", new Integer(bufferSize).toString()));
		
		// send the request
		rawOutputStream.write("POST ".getBytes());
		// The url is written as given, so with "/sync" the request line is "POST /sync HTTP/1.0".
		rawOutputStream.write(url.getBytes());
		rawOutputStream.write(" HTTP/1.0\r\n".getBytes());

		Enumeration enu = properties.elements();
		HttpProperty httpProperty;

		while(enu.hasMoreElements()) {
			httpProperty = (HttpProperty) enu.nextElement();
			rawOutputStream.write(httpProperty.getKey().getBytes());
			rawOutputStream.write(": ".getBytes());
			rawOutputStream.write(httpProperty.getValue().getBytes());
			rawOutputStream.write("\r\n".getBytes());
		}

		rawOutputStream.write("\r\n".getBytes());
		rawOutputStream.write(outputStream.getByteArray(), 0, bufferSize);

		// This clears the request headers so that only the response headers parsed next remain.
		// Otherwise getPropertyValue could return the request's own Content-Length.
		properties.setSize(0);

		rawInputStream = socketProvider.getInputStream();
		parseResponse();

	}

	/**
	 * sets a request property
	 * 
	 * @param key property key
	 * @param value property value
	 * @throws IllegalStateException if the connector is closed
	 */
	public void setRequestProperty(String key, String value) throws IllegalStateException {

        if (closed) {
            throw new IllegalStateException("method called after close");
        }

        properties.addElement(new HttpProperty(key, value));
	}

	/**
	 * returns the content length given in the response header, or 0 if the
	 * header has no "Content-Length" field
	 * 
	 * @return the content length
	 * @throws IOException if a communication error occurs
	 * @throws IllegalStateException if the connector is closed
	 */
	public int getContentLength() throws IllegalStateException, IOException {

        if (closed) {
            throw new IllegalStateException("method called after close");
        }

        // A null raw input stream means the request has not been sent yet, so whichever getter
        // runs first triggers exchange().
        if (rawInputStream == null) {
			exchange();
		}
		// A missing header gives 0. A non-numeric one raises HttpFormatException, which is an
		// IOException, instead of NumberFormatException.
		int length = 0;
		String contentLength = getPropertyValue("Content-Length");

		// try to get the length from the HTTP header
		if (contentLength != null) {
			try {
				length = Integer.parseInt(contentLength);
			} catch (NumberFormatException e) {
				throw new HttpFormatException("cannot parse integer value");
			}
		}
		return length;

	}

	/**
	 * returns an inputstream filtered by a limited inputstream that stops
	 * reading the response when the content length value is reached
	 * 
	 * @return the limited inputstream
	 * @throws IOException if a communication error occurs
     * @throws IllegalStateException if the connector is closed
	 */
	public InputStream getInputStream() throws IllegalStateException, IOException {

        if (closed) {
            throw new IllegalStateException("method called after close");
        }

        // Created once; later calls return the same stream, so the length limit applies across all
        // reads.
        if (limitedInputStream == null) {
			if (rawInputStream == null) {
				exchange();
			}
			limitedInputStream = new LimitedInputStream(rawInputStream, getContentLength());
		}

		return limitedInputStream;

	}

	/**
	 * returns the HTTP header properties
	 * 
	 * @return the HTTP header properties
	 * @throws IOException if a communication error occurs
	 * @throws IllegalStateException if the connector is closed
	 */
	public Vector getResponseProperties() throws IllegalStateException, IOException {

        if (closed) {
            throw new IllegalStateException("method called after close");
        }

        if (rawInputStream == null) {
			exchange();
		}
		return properties;

	}

	/**
	 * get the value of a property
	 * 
	 * @param keyword the key of the property
	 * @return the value of the property
	 * @throws IOException if a communication error occurs
	 * @throws IllegalStateException if the connector is closed
	 */
	public String getPropertyValue(String keyword) throws IllegalStateException, IOException {

        if (closed) {
            throw new IllegalStateException("method called after close");
        }

        if (rawInputStream == null) {
			exchange();
		}

		Enumeration enu = properties.elements();
		HttpProperty httpProperty;
		while(enu.hasMoreElements()) {
			httpProperty = (HttpProperty) enu.nextElement();
			// Names match regardless of case; when a header name repeats, the first entry wins.
			if (httpProperty.getKey().toLowerCase().equals(keyword.toLowerCase())) {
				return httpProperty.getValue();
			}
		}

		return null;

	}

	/**
	 * returns the HTTP response code
	 * 
	 * @return the HTTP response code
	 * @throws IOException if a communication error occurs
	 * @throws IllegalStateException if the connector is closed
	 */
	public int getResponseCode() throws IllegalStateException, IOException {

        if (closed) {
            throw new IllegalStateException("method called after close");
        }

        if (rawInputStream == null) {
			exchange();
		}
		return responseCode;

	}

	/**
	 * returns the HTTP response message
	 * 
	 * @return the HTTP response message
	 * @throws IOException if a communication error occurs
	 * @throws IllegalStateException if the connector is closed
	 */
	public String getResponseMessage() throws IllegalStateException, IOException {

        if (closed) {
            throw new IllegalStateException("method called after close");
        }


        if (rawInputStream == null) {
			exchange();
		}
		return responseMessage;

	}

	/**
	 * gets one response line from the raw response inputstream
	 * 
	 * @return the response line
	 * @throws IOException
	 */
	private String getResponseLine() throws IOException {

		// stringBuffer is shared, so each call overwrites the previous line.
		stringBuffer.setLength(0);

		int octet = 0;
		char prevChar = (char) 0;
		char currentChar = (char) 0;

	    do { 
			prevChar = currentChar;
			octet = rawInputStream.read();
			// end of stream ends the line
			if (octet == -1) {
				break;
			}
			currentChar = (char) octet;
			// Only CR LF ends a line, and a bare LF stays in the text. The CR already appended is
			// removed here.
			if ((prevChar == '\r') && (currentChar == '\n')) {
				stringBuffer.setLength(stringBuffer.length()-1);
				break;
			}
		    stringBuffer.append(currentChar);
	    } while(true);

	    return stringBuffer.toString();

	}

	/**
	 * parse an entry of HTTP header field
	 * 
	 * @param line header field
	 * @throws HttpFormatException
	 */
	private void parsePropertyLine(String line) throws HttpFormatException {

		int semicolonPosition;

		semicolonPosition = line.indexOf((int) ':');
		if (semicolonPosition != -1) {
			// The value is the text after the colon, with surrounding spaces removed. "Content-Length: 42"
			// gives key "Content-Length" and value "42".
			properties.addElement(new HttpProperty(line.substring(0, semicolonPosition), line.substring(semicolonPosition+1).trim()));
		} else {
			throw new HttpFormatException("missing semicolon");
		}

	}

	/**
	 * parse the HTTP status line and the following header fields up to the
	 * first empty line
	 * 
	 * @throws IOException
	 */
	private void parseResponse() throws IOException {

		String line = null;

		line = getResponseLine();
		parseResponseCodeLine(line);

		while(true) {

			line = getResponseLine();
			
			// An empty line ends the header block. End of stream also yields "", so a response cut
			// off inside the headers ends parsing without an error.
			if (line.equals("")) {
				
				break;
			
			} else {
			
				line = line.trim();
				parsePropertyLine(line);
			
			}
		
		}

	}

	/**
	 * parse an entry of HTTP header field containing the HTTP response code
	 * 
	 * @param line header field
	 * @throws HttpFormatException
	 */
	private void parseResponseCodeLine(String line) throws HttpFormatException {

		int spacePosition1, spacePosition2;

		// "HTTP/1.0 200 OK" gives code 200 and message "OK". A second space is required, and the
		// message runs to the end of the line, spaces included.
		spacePosition1 = line.indexOf((int) ' ');
		
		if (spacePosition1 != -1) {
		
			spacePosition2 = line.indexOf((int) ' ', spacePosition1+1);
			
			if (spacePosition2 != -1) {
			
				try {
					responseCode = Integer.parseInt(line.substring(spacePosition1+1, spacePosition2));
				} catch (NumberFormatException e) {
					throw new HttpFormatException("cannot parse integer");
				}
				responseMessage = line.substring(spacePosition2+1);

			
			} else {
				throw new HttpFormatException("missing space character");
			}
		
		} else {
			
			throw new HttpFormatException("missing space character");
		
		}

	}

	public class HttpProperty {
		
		private String key;
		private String value;

		public HttpProperty(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

	}

}
