package com.torsavio.syncml.sdk.utils;

import java.util.NoSuchElementException;

/**
 * Implements String tokenizer in strict way which will not skip empty tokens.<br>
 * Consecutive delimiters results in empty token and string consist of only delimiter return one
 * empty string token
 * <p/>
 * Each token is not trimmed. It is not trimmed so it is not treated as delimiter that would
 * complicate nextToken method.
 * <p/>
 * When delimiter is encountered it could be optionally preceded by escape character. In this case
 * this character is removed and delimiter should be part of result
 * 
 */
public final class StringTokenizerStrict {
	private final String source;
	private final char delimiter;
	private final char escape;
	private int currentPosition;
	private int maxPosition;

	/**
	 * Constructs tokenizer object
	 *
	 * @param source string to use as source of tokens
	 * @param delimiter token delimiter to use
	 * @param escape token escape character to use, if escape is set to '\0' then it means no escape
	 * character is used
	 */
	public StringTokenizerStrict(String source, char delimiter, char escape) {
		this.source = source;
		this.delimiter = delimiter;
		this.escape = escape;
		currentPosition = 0;
		maxPosition = source.length();
	}

	/**
	 * Constructs tokenizer which does not use escape characters
	 *
	 * @param source string to use as source of tokens
	 * @param delimiter token delimiter to use
	 */
	public StringTokenizerStrict(String source, char delimiter) {
		this(source, delimiter, '\0');
	}

	/**
	 * token strings from iterator source using configured delimiter and escape.
	 *
	 * @return next token
	 * @throws NoSuchElementException if there is no token available to return
	 */
	public String nextToken() {
		// A trailing delimiter yields no final empty token: "a," gives only "a", "," gives one
		// empty token, and "a,,b" gives "a", "", "b".
		if (currentPosition >= maxPosition) {
			throw new NoSuchElementException();
		}

		StringBuffer buf = null;
		int position = currentPosition;
		int previous = currentPosition;
		for (; position < maxPosition; position++) {
			if (source.charAt(position) == delimiter) {
				// found delimiter
				if ((position != 0) && (source.charAt(position - 1) == escape)) {
					// this delimiter is escaped and must be included
					if (buf == null) {
						buf = new StringBuffer();
					}
					// With escape '\\', the source "a\,b,c" yields "a,b" and then "c": the escape
					// is dropped and the delimiter kept.
					buf.append(source.substring(previous, position - 1)).append(source.charAt(position));
					// set previous to position after delimiter
					previous = position + 1;
				} else {
					// not escaped, end of token
					break;
				}
			}
		}
		String result;
		if (buf == null) {
			// With no escaped delimiter, the token is a plain substring.
			result = source.substring(currentPosition, position);
		} else {
			result = buf.append(source.substring(previous, position)).toString();
		}
		// Steps past the delimiter; at the end of the source this moves past maxPosition, which
		// hasMoreTokens treats as exhausted.
		currentPosition = position + 1;
		return result;
	}

	/**
	 * Checks if there are more tokens available in iterator source using configured delimiter
	 *
	 * @return true when there are more tokens available
	 */
	public boolean hasMoreTokens() {
		return currentPosition < maxPosition;
	}
}
