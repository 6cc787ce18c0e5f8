/*
 * Opens named connections; modes are bit flags, READ_WRITE being READ | WRITE (0x1 | 0x2).
 */
package com.torsavio.dsp.service.io;

import java.io.IOException;

public interface ConnectorService {
	public static final int READ = 0x1;
	
	public static final int WRITE = 0x2;
	
	public static final int READ_WRITE = 0x3;
	
	Connection open(String name, int mode) throws IOException;
}
