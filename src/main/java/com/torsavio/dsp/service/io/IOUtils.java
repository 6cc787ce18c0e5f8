package com.torsavio.dsp.service.io;

import java.io.IOException;

public final class IOUtils {
	
	private IOUtils() {
		super();
	}
	
	private static final String schemeDelimiter = "://";
	private static final String portDelimiter = ":";
	private static final String pathDelimiter = "/";

	/**
	 * Return the scheme associated to the connection string, if it is specified
	 * @param str the string url
	 * @return the http scheme
	 */
	public static String getScheme(String str) {
		int ix = str.indexOf(schemeDelimiter);
		if (ix >=0) {
			return str.substring(0, ix);
		}
		return null;
	}

	public static String getHost(String str) {
		int ix = str.indexOf(schemeDelimiter);
		int startIx = 0;
		if (ix >= 0) {
			startIx = ix + schemeDelimiter.length();
		}
		int p = str.indexOf(portDelimiter, startIx);
		int pathPos = str.indexOf(pathDelimiter, startIx);
    
		if (p >= 0 && (pathPos < 0 || p < pathPos)) {
			return str.substring(startIx, p);
		} else if (pathPos >= 0) {
			return str.substring(startIx, pathPos);
		} else {
			// No port and no path, trivially easy
			return str.substring(startIx);    
		}
	}

	public static String getPath(String str) {
		int ix = str.indexOf(schemeDelimiter);
		int startIx = 0;
		if (ix >= 0) {
			startIx = ix + schemeDelimiter.length();
		}
		int pathPos = str.indexOf(pathDelimiter, startIx);
    
		if (pathPos >= 0) {
			return str.substring(pathPos);
		} else {
			return null;
		}
	}

	public static String getPort(String str) {
		int ix = str.indexOf(schemeDelimiter);
		int startIx = 0;
		if (ix >= 0) {
			startIx = ix + schemeDelimiter.length();
		}
		int pathPos = str.indexOf(pathDelimiter, startIx);
		int portPos = str.indexOf(portDelimiter, startIx);
    
		if (portPos >= 0 && (pathPos < 0 || portPos < pathPos)) {
			if (pathPos < 0) {
				return str.substring(portPos + portDelimiter.length());
			} else {
				return str.substring(portPos + portDelimiter.length(), pathPos);
			}
		} else {
			// No port
			return null;
		}
	}
	
	/**
	 * Safely close the connection.
	 * @param con the connection.
	 */
	public static void safeCloseConnection(Connection con) {
		// A null connection is ignored; an IOException from close is printed, not rethrown.
		if (con != null) {
			try {
				con.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
}
