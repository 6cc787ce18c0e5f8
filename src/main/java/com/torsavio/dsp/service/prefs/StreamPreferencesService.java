/*
 * Persists Preferences as a binary stream: an int entry count, then for each entry a UTF key, an
 * int TYPE_ code and the value encoded for that type. Subclasses only supply the named input and
 * output streams. store writes with writeValue and restore reads back with putValue, so both
 * switches must stay in step.
 */
package com.torsavio.dsp.service.prefs;

import com.torsavio.commons.io.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public abstract class StreamPreferencesService extends PreferencesService {

	protected abstract OutputStream getOutputStream(String name) throws IOException;
	protected abstract InputStream getInputStream(String name) throws IOException;
	public void restore(Preferences prefs) throws IOException {
		DataInputStream dis = null;
		InputStream is = null;
		try{
			// A failure to open the stream is treated as nothing stored yet, leaving prefs
			// untouched.
			try {
				is = getInputStream(prefs.getName());
			} catch (IOException ioe) {
				// no stored contents
				return;
			}
			try {
				dis = new DataInputStream(is);
				int size = dis.readInt();
				for (int i = 0; i < size; i++) {
					String key = dis.readUTF();
					putValue(dis, prefs, key);
				}
			} catch (IOException ioe) {
				// A partial read is discarded so callers never see half-restored preferences, and
				// then the error propagates.
				prefs.clear();
				throw ioe;
			}
		} finally {
			IOUtils.safeClose(dis);
		}
	}
	public void store(Preferences prefs) throws IOException {
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(getOutputStream(prefs.getName()));
			dos.writeInt(prefs.size());
			for (Enumeration keys = prefs.keys(); keys.hasMoreElements(); ) {
				String key = (String)keys.nextElement();
				dos.writeUTF(key);
				// The type code is written here, not in writeValue, because putValue reads it
				// before choosing how to decode the value.
				dos.writeInt(prefs.getPropertyType(key));
				writeValue(dos, prefs, key);
			}
		} finally {
			IOUtils.safeClose(dos);
		}
	}
	private void putValue(DataInputStream dis, Preferences prefs, String key) throws IOException {
		int type = dis.readInt();
		switch (type) {
			case Preferences.TYPE_STRING:
				prefs.putProperty(key, dis.readUTF(), type);
				break;
      // Byte arrays are length-prefixed; readFully throws EOFException if the stream ends before
      // len bytes have been read.
      case Preferences.TYPE_BYTE_ARRAY:
        int len = dis.readInt();
        byte[] array = new byte[len];
        dis.readFully(array);
        prefs.putProperty (key, array, type);
        break;
			case Preferences.TYPE_BOOLEAN:
				prefs.putProperty(key, new Boolean(dis.readBoolean()), type);
				break;
			case Preferences.TYPE_INT:
				prefs.putProperty (key, new Integer(dis.readInt()), type);
				break;
			case Preferences.TYPE_LONG:
				prefs.putProperty(key, new Long(dis.readLong()), type);
				break;
			// An unknown type code aborts the read, which makes restore clear prefs.
			default:
				throw new IOException("Read of non-supported type: " + type);
      }
    }

    private void writeValue(DataOutputStream dos, Preferences prefs, String key) throws IOException {
      int type = prefs.getPropertyType(key);
      switch (type) {
			case Preferences.TYPE_STRING:
				dos.writeUTF((String)prefs.getPropertyValue(key));
				break;
			case Preferences.TYPE_BYTE_ARRAY:
				byte[] array = (byte[])prefs.getPropertyValue(key);
				// Written as the length followed by the raw bytes, the layout that the byte-array
				// case of putValue expects.
				dos.writeInt(array.length);
				dos.write(array);
				break;
			case Preferences.TYPE_BOOLEAN:
				dos.writeBoolean(((Boolean)prefs.getPropertyValue(key)).booleanValue());
				break;
			case Preferences.TYPE_INT:
				dos.writeInt(((Integer)prefs.getPropertyValue(key)).intValue());
				break;
			case Preferences.TYPE_LONG:
				dos.writeLong(((Long)prefs.getPropertyValue(key)).longValue());
				break;
			default:
				throw new IOException("Write of non-supported type: " + prefs.getPropertyType(key));
        }
    }
 }
