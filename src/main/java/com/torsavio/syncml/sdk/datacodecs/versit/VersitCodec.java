/*
 * Converts between vCard/vCalendar-style property lines and Vectors of database fields, using a
 * table of tag entries that a subclass passes in. Encoding finds each field's entry by id and
 * builds the value through encodeSet, encodeSingleValue, fromFieldItem and encodeString. It then
 * writes the name, the encoding parameters gathered while encoding, and the value. Decoding
 * unfolds physical lines with readCompleteLine, splits them with parseLine, matches an entry by
 * name and parameters in decodeSet, and converts values back through decodeString and toFieldItem.
 * Per-entry option bits choose list, date, recurrence, integer, boolean or binary handling, while
 * codec-wide bits from setOption control X-REF2 marking and date handling.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.RecurrencePattern;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.utils.BufferedReader;
import com.torsavio.syncml.sdk.utils.StringReader;
import com.torsavio.syncml.sdk.utils.StringTokenizerStrict;
import com.torsavio.syncml.sdk.utils.VersitCodecRecurrence;
import com.torsavio.syncml.sdk.utils.VersitDate;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

/*
This class handles the encoding/decoding of a content (usually a PIM object)
represented as vCard/vCal/vNote in a Vector of databaseFields.
The constructor specifies the tag mapping, and the output side is given a
Vector of database fields and a byte array in return, while the input side
is given a byte array and produces a Vector of databaseFields.
The syntax for the mapping array is:
{"FieldName", {params},{SubFields}, options},
where fieldName is the full name (including the parameters)
{params} are the parameters that should appear next to the field name
SubFields are the list of subFields within the record
options is a bit set of encoding options for the tag
*/
public abstract class VersitCodec implements ContentCodec
{
	/**
	 * Tag table supplied by the subclass. Encoding uses the first entry whose tag id equals the
	 * field id, and decoding uses the first entry whose name and parameter set match the line, so
	 * entry order decides ties.
	 */
	private StaticTagEntry[] mapping;
	/**
	 * Codec-wide bit set filled by setOption and never cleared. Bit 0x01 turns on X-REF2 marking
	 * and stripping, and bit 0x02 is passed to VersitDateFormat.versitToDate for date-only tags.
	 */
	private int options;
	/**
	 * Per-call count of lines written for each full field name (tag plus fixed parameters). It is
	 * non-null only while encodeBinary runs, so encodeSingleField must be reached through
	 * encodeBinary.
	 */
	private Hashtable multipleFields;

	/**
	 * Encoding flags for one property line. On decoding they are collected from the line's
	 * parameters; on encoding they are set as a side effect of encoding the value and then written
	 * after the field name.
	 */
	private static final class VersitOptions
	{
		public static final int QUOTED_PRINTABLE = 0x01;
		public static final int ENCODING_UTF8 = 0x02;
		public static final int BASE64 = 0x04;

		private int options;

		public VersitOptions()
		{
			options = 0;
		}

		public VersitOptions(int options)
		{
			this.options = options;
		}

		public void setOption(int opt)
		{
			options |= opt;
		}

		public boolean isOptionSet(int opt)
		{
			return ((options & opt) != 0);
		}

		/**
		 * Only these three exact, case-sensitive spellings are recognised. Anything else returns
		 * false, so decodeParameter keeps it as an ordinary parameter that must match the tag
		 * entry.
		 */
		public boolean setOption(String opt)
		{
			boolean handled = true;
			if ( opt.equals("ENCODING=QUOTED-PRINTABLE") ) {
				setOption(QUOTED_PRINTABLE);
            } else if ( opt.equals("CHARSET=UTF-8") ) {
				setOption(ENCODING_UTF8);
            } else if ( opt.equals("ENCODING=BASE64") ) {
				setOption(BASE64);
            } else {
				handled = false;
            }
			return handled;
		}

		/**
		 * Parameters come out in a fixed order, whatever order they were set in. Quoted-printable
		 * plus UTF-8 gives ";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8", and no flags give an empty
		 * string.
		 */
		public String toString()
		{
			StringBuffer result = new StringBuffer();

			if ( (options & QUOTED_PRINTABLE) != 0 ) {
				result.append(";ENCODING=QUOTED-PRINTABLE");
            }
			if ( (options & ENCODING_UTF8) != 0 ) {
				result.append(";CHARSET=UTF-8");
            }
			if ( (options & BASE64) != 0 ) {
				result.append(";ENCODING=BASE64");
            }
			return result.toString();
		}
	}

	protected VersitCodec(StaticTagEntry[] mapping)
	{
		this.mapping = mapping;
	}

	/**
	 * Returns zero or more complete CRLF-terminated lines for one field. A field whose value is a
	 * Vector is treated as holding its sub-fields. They are copied into ordinaryFields so that
	 * encodeSet can remove them as it consumes them without altering the field.
	 */
	private String encodeSingleField(DatabaseField field)
	{
		StringBuffer result = new StringBuffer();
		Vector ordinaryFields = new Vector();
		String fieldId;

		if ( field.getValue() instanceof Vector )  {
			Vector fieldValues = (Vector) field.getValue();
			for (Enumeration e = fieldValues.elements() ; e.hasMoreElements() ;) {
				ordinaryFields.addElement(e.nextElement());
            }
		} else {
			ordinaryFields.addElement(field);
        }

		// Only the first entry with the field's id is used; a field id absent from the table
		// yields an empty string.
		for ( int i = 0; i < mapping.length; i++ ) {
			if ( mapping[i].getTagId() == field.getId() ) {
				String value;
				// With tag option 0x20 the loop repeats, and each pass consumes the next matching
				// field, until no value comes back. encodeSet returns null only when
				// ordinaryFields is empty.
				do {
					value = null;
					// A fresh flag set is made per line because encodeSet fills it while encoding,
					// and it must describe only this line's value.
					VersitOptions opts = new VersitOptions();
					int[] singleSet = new int[] { field.getId() };
					int[] fieldSet;

					// Entries with sub-fields encode their listed ids as positional parts;
					// otherwise the field id itself is the only part.
					if ( mapping[i].getSubFields().length > 0 ) {
						fieldSet = mapping[i].getSubFields();
                    } else {
						fieldSet = singleSet;
                    }
					try {
						value = encodeSet(ordinaryFields, fieldSet,
										mapping[i].getOptions(), opts);
					} catch ( UnsupportedEncodingException e ) {
						// ignore
					}
					if ( value != null ) {
						fieldId = constructFieldName(mapping[i].getName(), mapping[i].getParams());
						result.append(fieldId);
						// Written only after encodeSet has run, since only then are the
						// quoted-printable, UTF-8 and base64 flags known.
						result.append(opts.toString());
						// check for X-REF2
						if ( ((mapping[i].getOptions() & 0x100) != 0) &&
								((options & 1) != 0) ) {
							// Counts are keyed by the full field name, so EMAIL;INTERNET and
							// EMAIL;HOME are counted apart. The second line of one name gets
							// ";X-REF2"; third and later lines get nothing, since only a count of
							// exactly 2 matches.
							Integer count = (Integer)multipleFields.get(new String(fieldId));
							if ( count == null ) {
								count = new Integer(0);
                            }
							Integer newCount = new Integer(count.intValue() + 1);
							multipleFields.put(new String(fieldId), newCount);
							if ( newCount.intValue() == 2 ) {
								result.append(";X-REF2");
                            }
						}
						result.append(':');
						// Trailing empty positions are dropped, so ";John;" becomes ";John".
						result.append(stripTralingSemis(value));
						result.append("\r\n");
                    }
                } while ( (mapping[i].getOptions() & 0x20) != 0 && value != null );
				break;
            }
        }

		return result.toString();
	}

	/**
	 * Each element must be a DatabaseFieldImpl, or the cast fails; lines come out in the vector's
	 * order.
	 */
	private String encodeFields(Vector fieldsSrc)
	{
		StringBuffer result = new StringBuffer();

		for ( Enumeration e = fieldsSrc.elements() ; e.hasMoreElements() ; ) {
			DatabaseFieldImpl field = (DatabaseFieldImpl) e.nextElement();
			result.append(encodeSingleField(field));
		}

		return result.toString();
	}

	/**
	 * Joins physical lines into one logical property line and returns null only at end of input. A
	 * following line that starts with a space or tab continues the current one. In
	 * quoted-printable lines a trailing '=' is a soft break and is removed before joining. Leading
	 * spaces and tabs of every joined line, the first included, are dropped.
	 */
	private static String readCompleteLine(BufferedReader in) throws IOException
	{
		StringBuffer fullLine = new StringBuffer();
		String line;
		int spacePos;
		boolean readOne = false;
		boolean encodedQP = false;
		boolean lineComplete;

		line = in.readLine();
		while ( line != null ) {
			readOne = true;
			lineComplete = true;
			spacePos = 0;
			// Once quoted-printable is seen it stays on for the rest of this logical line, because
			// continuation lines do not repeat the parameter.
			if ( !encodedQP ) {
				// The text searched for is ";ENCODING=QUOTED-PRINTABLE", so the parameter must
				// appear in exactly that case.
				if ( line.indexOf((new VersitOptions(VersitOptions.QUOTED_PRINTABLE)).toString()) != -1 ) {
					encodedQP = true;
                } else {
					encodedQP = false;
                }
			}
			while ( spacePos < line.length() &&
					(line.charAt(spacePos) == ' ' || line.charAt(spacePos) == '\t') ) {
				spacePos++;
            }
			if ( encodedQP && line.length() > 0 && line.charAt(line.length() - 1) == '=' ) {
				fullLine.append(line.substring(spacePos, line.length() - 1));
				lineComplete = false;
			} else {
				fullLine.append(line.substring(spacePos));
            }
			if ( lineComplete ) {
				// Peeks one character and rewinds, so the first character of the next line is not
				// consumed when that line is not a continuation.
				in.mark(2);
				int nextCh = in.read();
				if ( nextCh == ' ' || nextCh == '\t' ) {
					lineComplete = false;
                }
				in.reset();
			}
			if ( !lineComplete ) {
				line = in.readLine();
            } else {
				break;
            }
		}

		if ( readOne )
		{
			return fullLine.toString();
		} else {
			return null;
        }
	}

	/**
	 * Returns base64 text when the BASE64 flag is set, which fromFieldItem does just before its
	 * call. Otherwise the bytes become a String in the platform charset.
	 */
	private static String encodeBinary(byte[] bytes, VersitOptions opts)
	{
		String encoded;

		if ( opts.isOptionSet(VersitOptions.BASE64) ) {
			opts.setOption(VersitOptions.BASE64);
			encoded = new String(Base64.encode(bytes));
		} else {
			encoded = new String(bytes);
		}

		return encoded;
	}

	/**
	 * Turns decoded text into a typed value by the first matching tag option bit, in this order:
	 * 0x02 date-only (with codec bit 0x02 as the flag), 0x04 date-time, 0x08 recurrence pattern,
	 * 0x10 Integer, and 0x800 Boolean, true only for "true" in any case. Bit 0x40 returns the raw
	 * decoded byte array; otherwise the text is returned. A malformed integer throws
	 * NumberFormatException, which decodeBinary wraps.
	 */
	private Object toFieldItem(Object fieldValue, int tagOpts)
	{
		String value;

		if ( fieldValue != null ) {
			value = fieldValue.toString();
		} else {
			value = null;
		}

		return (tagOpts & 0x02) != 0 ? VersitDateFormat.versitToDate(value,
				(options & 0x02) != 0 ? true : false) :
		       (tagOpts & 0x04) != 0 ? VersitDateFormat.versitToDate(value, false) :
		       (tagOpts & 0x08) != 0 ? VersitCodecRecurrence.decode(value) :
			   (tagOpts & 0x10) != 0 ? Integer.valueOf(value) :
			   (tagOpts & 0x800) != 0 ? new Boolean(value.toLowerCase().equals(String.valueOf(true))) :
			   (tagOpts & 0x40) != 0 ? fieldValue : value;
	}


	/**
	 * Joins the tag and its fixed parameters with ';', so "TEL" with {"HOME","VOICE"} gives
	 * "TEL;HOME;VOICE".
	 */
	private static String constructFieldName(String tag, String[] params)
	{
		if ( params.length != 0 ) {
			StringBuffer result = new StringBuffer(tag);

			for ( int i = 0; i < params.length; i++ ) {
				result.append(';');
				result.append(params[i]);
			}

			return result.toString();
		} else {
			return tag;
        }
	}

	/**
	 * Removes trailing ';' characters but keeps one escaped by a backslash just before the run.
	 * Traced: "a;b;;" stops at 'b' with pos 2 and returns "a;b". "a\;;" stops at '\' with pos 1,
	 * which moves to 2 and then 3, and returns "a\;". ";;" returns "", and an empty string comes
	 * back unchanged.
	 */
	private static String stripTralingSemis(String string)
	{
		int pos = string.length();
		char c = 0;

		while ( --pos >= 0 ) {
			c = string.charAt(pos);
			if ( c != ';' ) {
				break;
            }
		}

		if ( c == '\\' && pos + 1 != string.length() ) {
			pos++;
        }
		pos++;

		if ( pos != string.length() ) {
			return string.substring(0, pos);
        } else {
			return string;
        }
	}

	/**
	 * Builds one property value from positional parts and returns null only when no fields are
	 * left. Each tag id takes its field out of fields, so every field is used once. A missing
	 * field still leaves its ';' separator, which keeps positions: sub-fields {last, first,
	 * middle} with only first present give ";John;".
	 */
	private String encodeSet(Vector fields, int[] tags, int tagOpts, VersitOptions opts)
					throws UnsupportedEncodingException
	{
		if ( fields.isEmpty() ) {
			return null;
        } else {
			StringBuffer result = new StringBuffer();

			Object value;

			for ( int i = 0; i < tags.length; i++ ) {
				// With list option 0x01 the whole vector is the value, and nothing is removed.
				if ( (tagOpts & 0x01) != 0 ) {
					value = fields;
				} else {
					value = findAndRemoveField(fields, tags[i]);
                }

				if ( value != null ) {
					result.append(encodeSingleValue(value, tagOpts, opts));
                }

				if ( i + 1 < tags.length ) {
					result.append(';');
                }
			}

			return result.toString();
		}
	}

	/**
	 * For list tags each element is encoded separately and joined with ';'. Because encodeString
	 * escapes ';' inside an element, elements stay apart.
	 */
	private static String encodeSingleValue(Object value, int tagOpts, VersitOptions opts)
				throws UnsupportedEncodingException
	{
		StringBuffer result = new StringBuffer();

		if ( (tagOpts & 0x01) != 0 )  {
			Vector valueList = (Vector) value;
			for ( Enumeration e = valueList.elements() ; e.hasMoreElements() ; )  {
				result.append(fromFieldItem(e.nextElement(), tagOpts, opts));
				if ( e.hasMoreElements() ) {
					result.append(';');
                }
			}
		} else {
			result.append(fromFieldItem(value, tagOpts, opts));
        }

		return result.toString();
	}

	/**
	 * Converts one typed value to text by tag option. Bit 0x40 byte arrays always go to base64;
	 * everything else goes through encodeString. A VersitDate keeps its UTC flag, while a plain
	 * Date is written as local time. The flags set in opts become the line's encoding parameters.
	 */
	private static String fromFieldItem(Object object, int tagOpts, VersitOptions opts)
			throws UnsupportedEncodingException
	{
		String encoded;

		if ( (tagOpts & 0x40) != 0 ) {
			opts.setOption(VersitOptions.BASE64);
			byte[] b = (byte[]) object;


			encoded = encodeBinary(b, opts);
		} else {
			String result;
			if ( (tagOpts & 0x02) != 0 ) {
				if ( object instanceof VersitDate ) {
					result = VersitDateFormat.dateOnlyToVersit((Date)object,
															((VersitDate)object).isUTC());
                } else {
					result = VersitDateFormat.dateOnlyToVersit((Date)object, false);
                }
            } else if ( (tagOpts & 0x04) != 0 ) {
				if ( object instanceof VersitDate ) {
					result = VersitDateFormat.dateTimeToVersit((Date) object, 
																((VersitDate)object).isUTC());
                } else {
					result = VersitDateFormat.dateTimeToVersit((Date) object, false);
                }
            } else if ( (tagOpts & 0x08) != 0 ) {
				result = VersitCodecRecurrence.encode((RecurrencePattern)object);
            } else if ( (tagOpts & 0x10) != 0 ) {
				result = ((Integer) object).toString();
            } else if ( (tagOpts & 0x800) != 0 ) {
				// A Boolean becomes "TRUE" or "FALSE".
				result = object.toString().toUpperCase();
            } else {
				result = (String)object;
            }

			encoded = encodeString(result, opts);
		}

		return encoded;
	}

	/**
	 * Escapes ';' and '\' with a backslash, and writes each byte outside printable ASCII, plus '='
	 * itself, as "=XX", which sets QUOTED-PRINTABLE. Non-ASCII text also sets CHARSET=UTF-8,
	 * detected when the UTF-8 byte count exceeds the character count. For example, "é" becomes
	 * "=C3=A9" and sets both flags.
	 */
	private static String encodeString(String string, VersitOptions opts)
			throws UnsupportedEncodingException
	{
		StringBuffer result = new StringBuffer();
		byte[] bytes;
		byte c;
		int lineLen = 0;

		bytes = string.getBytes("UTF-8");
		if ( string.length() != bytes.length ) {
			opts.setOption(VersitOptions.ENCODING_UTF8);
        }
		for ( int i = 0; i < bytes.length; i++ ) {
			c = bytes[i];
			// Bytes of multi-byte UTF-8 characters are negative as Java bytes, so they fail c >=
			// 32 and take the hex branch.
			if ( (c >= 32) && (c <= 126) && c != '=' ) {
				if ( c == ';' || c == '\\' ) {
					result.append('\\');
					lineLen++;
				}
				result.append((char)c);
				lineLen++;
			} else {
				opts.setOption(VersitOptions.QUOTED_PRINTABLE);
				result.append('=');
				result.append(byteToHex(c));
				lineLen += 3;
			}
			// Past 60 output characters the line is folded with CRLF and a tab, which
			// readCompleteLine removes. No fold is placed before a space or tab, because the
			// reader strips a continuation line's leading whitespace and would lose it.
			if ( lineLen > 60 && i + 1 < bytes.length && bytes[i + 1] != ' ' && bytes[i + 1] != 9 ) {
				result.append("\r\n\t");
				lineLen = 0;
			}
		}

		return result.toString();
	}

	/**
	 * Always gives two uppercase digits, so 10 gives "0A" and -1 gives "FF". Masking with 0xFF
	 * maps the signed byte to 0 through 255.
	 */
	private static String byteToHex(byte b)
	{
		return ((b & 0xFF) < 16 ? "0" + Integer.toHexString(b & 0xFF) :
				Integer.toHexString(b & 0xFF)).toUpperCase();
	}

	/**
	 * Removes the first field with the id and returns its value, or returns null when none
	 * matches. The removal is what lets repeated passes and sub-field positions each take a
	 * different field.
	 */
	private Object findAndRemoveField(Vector fields, int id)
	{
		DatabaseField element;
		for ( int i = 0; i < fields.size(); i++ ) {
			element = (DatabaseField)fields.elementAt(i);
			if ( element.getId() == id )  {
				fields.removeElementAt(i);
				return element.getValue();
			}
		}

		return null;
	}

    /**
     * Maps a parsed line to a field using the first entry with the same name and parameter set;
     * otherwise it returns null and the line is dropped. An empty value gives a field with a null
     * value. With sub-fields, the value is split on unescaped ';' and the j-th part goes to the
     * j-th sub-field id. Empty parts are skipped but still use up their position, and extra parts
     * are ignored. If no part survives, the value is null rather than an empty vector.
     */
    private DatabaseField decodeSet(StringBuffer tag, Vector params,
		    					StringBuffer value, VersitOptions opts)
							throws UnsupportedEncodingException
	{
		for ( int i = 0; i < mapping.length; i++ ) {
			if ( mapping[i].getName().equals(tag.toString()) &&
				 paramsEqual(params, mapping[i].getParams()) ) {
				DatabaseField result = null;
				StringTokenizerStrict st;

				if ( value.length() == 0 ) {
					result = new DatabaseFieldImpl(mapping[i].getTagId(), null);
                } else if ( mapping[i].getSubFields().length == 0 ) {
					result = decodeSingleValue(mapping[i].getTagId(), mapping[i].getOptions(),
                            opts, value.toString());
				} else {
                    DatabaseField field;
					Vector subFields = new Vector();

					String subValue;
					st = new StringTokenizerStrict(value.toString(), ';', '\\');
					for ( int j = 0; (j < mapping[i].getSubFields().length) &&
										st.hasMoreTokens() ; j++ ) {
						subValue = st.nextToken();
						if ( subValue.length() != 0 ) {
							field = decodeSingleValue(mapping[i].getSubFields()[j],
											mapping[i].getOptions(), opts, subValue);

							if ( field != null ) {
								subFields.addElement(field);
                            }
						}
					}
					if ( subFields.isEmpty() ) {
						subFields = null;
                    }
					result = new DatabaseFieldImpl(mapping[i].getTagId(), subFields);
				}

				return result;
			}
		}

		return null;
	}

    /**
     * Case-sensitive; the order does not count (EMAIL;HOME;INTERNET is EMAIL;INTERNET;HOME).
     * Encoding parameters are already removed, but any other, such as CHARSET=ISO-8859-1, stays
     * and prevents a match.
     */
    private static boolean paramsEqual(Vector actualParams, String[] expectedParams)
	{
		boolean equal = false;

		// Sizes must be equal first, so an extra parameter on the line, such as "PREF", prevents
		// the match.
		if ( actualParams.size() == expectedParams.length ) {
			equal = true;
			for ( int i = 0; i < expectedParams.length; i++ ) {
				if ( !actualParams.contains(expectedParams[i]) ) {
					equal = false;
					break;
				}
			}
		}
		return equal;
	}

	/**
	 * Returns null for empty text. List tags are split on unescaped ';' before each part is
	 * unescaped and converted, so an escaped "\;" stays inside one element.
	 */
	private DatabaseField decodeSingleValue(int id, int tagOpts,
		    	VersitOptions opts, String value) throws UnsupportedEncodingException
	{
		DatabaseField result = null;
		StringTokenizerStrict st;

		if ( value != null && value.length() != 0 ) {
			if ( (tagOpts & 0x01) != 0 ) {
				Vector values = new Vector();
				st = new StringTokenizerStrict(value, ';','\\');
				while ( st.hasMoreTokens() ) {
					values.addElement(toFieldItem(
						decodeString(st.nextToken(), opts, tagOpts), tagOpts));
				}
				result = new DatabaseFieldImpl(id, values);
			} else {
				result = new DatabaseFieldImpl(id, toFieldItem(
						decodeString(value, opts, tagOpts), tagOpts));
            }
		}

		return result;
	}

	/**
	 * Base64 text becomes a byte array for binary tags and a String otherwise. Other text is
	 * unescaped: a backslash takes the next character literally, and a trailing lone backslash is
	 * kept. "=XX" is read as one byte only when quoted-printable is set. Each character is cast to
	 * a byte, keeping its low 8 bits, and the bytes are decoded as UTF-8, so "=C3=A9" gives "é".
	 */
	private static Object decodeString(String string, VersitOptions opts, int tagOpts)
			throws UnsupportedEncodingException
	{
		Object decoded = string;

		if ( opts.isOptionSet(VersitOptions.BASE64) ) {
			if ( (tagOpts & 0x40) != 0 ) {
				decoded = Base64.decode(string);
			} else {
				decoded = new String(Base64.decode(string));
            }
        } else if ( string != null && string.length() != 0 ) {
			byte ch;
			byte[] chars = new byte[string.length()];
			int count = 0;
			for ( int i = 0; i < string.length(); i++ ) {
				ch = (byte)(string.charAt(i));
				if ( ch == '\\' && (i < string.length() - 1) ) {
					i++;
					ch = (byte)(string.charAt(i));
				} else if ( ch == '=' && opts.isOptionSet(VersitOptions.QUOTED_PRINTABLE) )  {
					// Bad hex raises NumberFormatException, an IllegalArgumentException that
					// decodeBinary turns into ContentCodecException. A truncated escape is
					// reported the same way.
					if ( i + 3 > string.length() ) {
						throw new IllegalArgumentException("incomplete quoted-printable escape");
					}
					ch = (byte)Integer.valueOf(string.substring(i + 1, i + 3), 16).intValue();
					i += 2;
				}
				chars[count++] = ch;
			}
			decoded = new String(chars, 0, count, "UTF-8");
		}

		return decoded;
	}


	/**
	 * Splits at the first ':', so later colons stay in the value. The text before it is split on
	 * ';' into the tag and its parameters. A line without ':' gives null, and decodeBinary skips
	 * it.
	 */
	private ParsedLine parseLine(String line)
	{
		int posVal;
		Vector params = new Vector();
		StringBuffer value = new StringBuffer();
		StringBuffer tag = new StringBuffer();
		StringTokenizerStrict st;
		VersitOptions opts = new VersitOptions();

		posVal = line.indexOf(':');
		if ( posVal != -1 ) {
			value.append(line.substring(posVal + 1));
			st = new StringTokenizerStrict(line.substring(0, posVal), ';');
			tag.append(st.nextToken());
			while (st.hasMoreTokens()) {
				decodeParameter(params, st.nextToken(), opts);
            }
			return new ParsedLine(tag, params, value, opts);
		} else {
            return null;
        }
	}

	/**
	 * Encoding parameters go into opts instead of params, so they never take part in paramsEqual.
	 * With codec bit 0x01, a parameter starting with "X-REF2" is also dropped, so a
	 * second-occurrence line matches the same entry as the first.
	 */
	private void decodeParameter(Vector params, String param, VersitOptions opts)
	{
		if (!opts.setOption(param) ) {
			if ( !param.startsWith("X-REF2") || (options & 0x01) == 0 ) {
				params.addElement(param);
            }
        }
	}

    
    /**
     * This template method is intended to allow subclasses to supply
     * default supported field entries before the mapping field entries
     * are processed by formatSupportedFields.  Subclasses should
     * call super.addDefaultSupportedFields(vector) first, then add 
     * their own default entries to the end of the vector,
     * e.g., 
     *      protected void addDefaultSupportedFields(Vector dflts) {
     *          super.addDefaultSupportedFields(dflts);
     *          dflts.addElement(field1);
     *          dflts.addElement(field2);
     *      }
     * The default implementation does nothing.
     */
    protected void addDefaultSupportedFields(Vector supportedFields) {
    }
    
	/**
	 * Describes the tags this codec can carry for the given database fields, one SupportedField
	 * per tag name, after any defaults added by addDefaultSupportedFields. Entries whose tag id is
	 * absent from fields are skipped. Several entries can share a name, so per-name data is
	 * gathered in the hashtables and merged first. After the defaults, output order follows
	 * hashtable enumeration, which is unspecified.
	 */
	public Vector formatSupportedFields(Vector fields)
	{
        
		Hashtable fieldsByName = new Hashtable();
		Hashtable subFieldsByName = new Hashtable();
		Hashtable sizesByName = new Hashtable();
		Hashtable fieldOccursByName = new Hashtable();
		Hashtable propOccursByName = new Hashtable();
		Hashtable truncateByName = new Hashtable();
		Vector result = new Vector();

        addDefaultSupportedFields(result);
		Vector props;
		DatabaseSupportedField field;
		for ( int i = 0; i < mapping.length; i++ ) {
			StaticTagEntry entry = mapping[i];
			field = lookupInSupported(fields, entry.getTagId());
			if ( field != null ) {
				props = (Vector)fieldsByName.get(entry.getName());
				if ( props == null ) {
					props = new Vector();
                }
				// Each entry's fixed parameters become one allowed parameter set. When tag options
				// 0x100 and 0x20 and codec bit 0x01 are all set, the same set plus "X-REF2" is
				// also offered, matching what encodeSingleField writes for a second occurrence.
				if ( entry.getParams().length != 0 ) {
					props.addElement(entry.getParams());
					if ( (entry.getOptions() & 0x120) == 0x120 &&
						  (options & 0x01) != 0 ) {
						String[] params = new String[entry.getParams().length + 1];
						System.arraycopy(entry.getParams(), 0, params, 0, entry.getParams().length);
						params[entry.getParams().length] = "X-REF2";
						props.addElement(params);
					}
				}
				// Sub-fields are given as positions in the entry's list, so entry sub-fields
				// {10,11,12} with supported {12,10} give "2,0". A later entry with the same name
				// replaces the earlier string.
				if ( entry.getSubFields().length != 0 &&
					 field.getSubFields().length != 0 ) {
					int[] subFieldIds = field.getSubFields();
					StringBuffer subFields = new StringBuffer();

					int[] entrySubFieldIds;
					int idx;
					for ( int j = 0; j < subFieldIds.length; j++ ) {
						idx = -1;
						entrySubFieldIds = entry.getSubFields();
						for ( int ej = 0; ej < entrySubFieldIds.length; ej++ ) {
							if ( subFieldIds[j] == entrySubFieldIds[ej] ) {
								idx = ej;
								break;
                            }
						}
						if ( idx != -1 ) {
							subFields.append(idx);
							if ( j + 1 < subFieldIds.length ) {
								subFields.append(',');
                            }
                        }
					}
					subFieldsByName.put(entry.getName(), subFields.toString());
				}
				fieldsByName.put(entry.getName(), props);
				Integer maxSize = (Integer)sizesByName.get(entry.getName());

				// The first non-zero maximum size for a name is kept; later entries fill it only
				// while it is still absent or 0.
				if ( (maxSize == null) || (maxSize.intValue() == 0) ) {
					maxSize = new Integer(field.getMaxSize());
                }
				sizesByName.put(entry.getName(), maxSize);
				// The first entry seen for a name decides truncation.
				if ( (Boolean)truncateByName.get(entry.getName()) == null ) {
					truncateByName.put(entry.getName(), new Boolean(field.mayTruncate()));
                }
				// With fixed parameters the limit is recorded per parameter set. Without them it
				// applies to the whole name, and a later entry overwrites an earlier one.
				if ( field.getMaxOccurs() > 0 ) {
					if ( entry.getParams().length != 0 ) {
						SupportedField.FieldOccurrences occurrence =
							new SupportedField.FieldOccurrences(entry.getParams(),
								field.getMaxOccurs());
						Vector occurrences = (Vector)propOccursByName.get(entry.getName());
						if ( occurrences == null ) {
							occurrences = new Vector();
                        }
						occurrences.addElement(occurrence);

						propOccursByName.put(entry.getName(), occurrences);
					} else {
						fieldOccursByName.put(entry.getName(), new Integer(field.getMaxOccurs()));
                    }
                }
			}
		}

		Enumeration e = fieldsByName.keys();


		while ( e.hasMoreElements() ) {
			String key = (String)e.nextElement();
			SupportedField supportedField = new SupportedField();
			supportedField.setName(key);

			props = (Vector)fieldsByName.get(key);
			if ( props != null ) {
				// Parameter sets are deduplicated by their comma-joined text, so the X-REF2
				// variant, or an identical set from another entry, appears once.
				Hashtable uniqueParams = new Hashtable();
				String[] params;
				Enumeration paramIter = props.elements();
				while ( paramIter.hasMoreElements() ) {
					StringBuffer formattedParams = new StringBuffer();
					params = (String[])paramIter.nextElement();
					for ( int i = 0; i < params.length; i++ ) {
						formattedParams.append(params[i]);
						if ( i + 1 < params.length ) {
							formattedParams.append(',');
                        }
					}
					uniqueParams.put(formattedParams.toString(), params);
				}
				props = new Vector();
				paramIter = uniqueParams.elements();
				while ( paramIter.hasMoreElements() ) {
					props.addElement(paramIter.nextElement());
				}
				// A name whose entries had no parameters gets no params at all.
				if ( props.size() > 0 ) {
					supportedField.setParams(props);
                }
			}
			String subFields = (String)subFieldsByName.get(key);
			if ( subFields != null ) {
				supportedField.setSubFields(subFields);
            }
			Integer maxSize = (Integer)sizesByName.get(key);
			// A size of 0 is left unset, and so is an occurrence limit of 0 below.
			if ( (maxSize != null) && (maxSize.intValue() != 0) ) {
				supportedField.setMaxSize(maxSize);
            }
			Boolean truncate = (Boolean)truncateByName.get(key);
			if ( truncate != null ) {
				supportedField.setMayTruncate(truncate);
            }
			Integer maxOccurs = (Integer)fieldOccursByName.get(key);
			if ( (maxOccurs != null) && (maxOccurs.intValue() != 0) ) {
				supportedField.setMaxOccurs(maxOccurs);
            }
			Vector occurrences = (Vector)propOccursByName.get(key);
			if ( occurrences != null ) {
				supportedField.setPropsOccurs(occurrences);
            }

			result.addElement(supportedField);
		}
		return result;
	}

	/**
	 * Linear search that returns the first field with the id, or null when the id is not
	 * supported.
	 */
	private static DatabaseSupportedField lookupInSupported(Vector fields, int fieldId)
	{
		DatabaseSupportedField field;
		Enumeration e = fields.elements();

		while ( e.hasMoreElements() ) {
			field = (DatabaseSupportedField)e.nextElement();

			if ( field.getId() == fieldId )  {
				return field;
            }
		}

		return null;
	}


	/**
	 * Reads logical lines until end of input, adding a field for each line that parses and matches
	 * a tag entry and skipping the rest. Read errors and format errors, such as bad
	 * quoted-printable or integer text, end decoding with a ContentCodecException and no partial
	 * result.
	 */
	public Vector decodeBinary(byte[] data) throws ContentCodecException
	{
		Vector result = new Vector();
        BufferedReader in = new BufferedReader(new StringReader(data));
		DatabaseField field;
		ParsedLine parsedLine;

		try {
			String line = readCompleteLine(in);
			while ( line != null ) {
				if ( (parsedLine = parseLine(line)) != null ) {
					try {
						field = decodeSet(parsedLine.getTag(),
								parsedLine.getParams(),
								parsedLine.getValue(),
								parsedLine.getOpts());
						if ( field != null ) {
							result.addElement(field);
                        }
					} catch (UnsupportedEncodingException x ) {
						//ignore - there is nothing we could do
					}
				}
				line = readCompleteLine(in);
			}
		} catch (IOException ioe) {
			throw new ContentCodecException("failed to decode", ioe);
		} catch (IllegalArgumentException ile) {
			throw new ContentCodecException("failed to decode", ile);
		}

		return result;
	}

	/**
	 * X-REF2 counters start fresh for each object and are dropped afterward. The platform charset
	 * is used for the bytes; text from encodeString is printable ASCII plus CR, LF and tab.
	 */
	public byte[] encodeBinary(Vector fields) throws ContentCodecException
	{
		multipleFields = new Hashtable();
		String s = encodeFields(fields);
		multipleFields = null;

		return s.getBytes();
	}

	/**
	 * Bits are only added, never cleared, and they affect every later encode and decode call.
	 */
	public void setOption(int option) throws ContentCodecException
	{
		options  |= option;
	}

	/**
	 * Carries one line's tag, remaining parameters, raw value and encoding flags from parseLine to
	 * decodeSet.
	 */
	private static class ParsedLine
	{
        private final StringBuffer tag;
        private final Vector params;
        private final StringBuffer value;
		private final VersitOptions opts;


		public ParsedLine(StringBuffer tag, Vector params,
						StringBuffer value, VersitOptions opts)
		{
			this.tag = tag;
			this.params = params;
			this.value = value;
			this.opts = opts;
		}

		public VersitOptions getOpts()
		{
			return opts;
		}

		public Vector getParams()
		{
			return params;
		}

		public StringBuffer getTag()
		{
			return tag;
		}

		public StringBuffer getValue()
		{
			return value;
		}
	}
}
