package com.torsavio.syncml.sdk.utils;

import com.torsavio.syncml.sdk.database.RecurrencePattern;

/**
 * Helper class which does (en/de)coding of recurrence rules according to Versit RRULE property
 * 
 */
public final class VersitCodecRecurrence {
	/**
	 * string which contains encoding of day in three character - DAYS is concatenation of all
	 * recurrence rule day abbreviations
	 */
	private static final String DAYS = "SU MO TU WE TH FR SA ";

	/**
	 * This utility class should not be instantiated.
	 */
	private VersitCodecRecurrence() {}

	/**
	 * Encodes recurrence pattern into Versit RRULE value
	 *
	 * @param pattern
	 *            to encode
	 * @return pattern encoded into Versit RRULE value
	 */
	public static String encode(final RecurrencePattern pattern) {
		StringBuffer result = new StringBuffer();
		// Type numbers: 1 daily, 2 weekly, 3 monthly by day, 4 and 6 monthly by position, 5
		// yearly.
		switch (pattern.getType()) {
		case 1:
			result.append('D');
			result.append(pattern.getInterval());
			result.append(' ');
			break;
		case 2:
			result.append('W');
			result.append(pattern.getInterval());
			result.append(' ');
			result.append(encodeWeekdays(pattern.getDayOfWeek()));
			break;
		case 3:
			result.append("MD");
			result.append(pattern.getInterval());
			result.append(' ');
			result.append(pattern.getDayOfMonth());
			result.append(' ');
			break;
		case 4:
		case 6:
			result.append("MP");
			// type 6 is written as a monthly rule with an interval of 12 months
			result.append((pattern.getType() == 6) ?
					12 : pattern.getInterval());
			result.append(' ');
			result.append(pattern.getInstance());
			result.append("+ ");
			result.append(encodeWeekdays(pattern.getDayOfWeek()));
			break;
		case 5:
			result.append("YM");
			result.append(pattern.getInterval());
			result.append(' ');
			break;
		default:
			throw new IllegalArgumentException("unknown recurrence type");
		}
		// End type 0 writes "#0", end type 2 writes "#" plus the count, and any other value writes
		// the end date. Weekly, interval 1, Monday, 10 occurrences gives "W1 MO #10".
		if (pattern.getEndType() == 0) {
			result.append("#0");
		} else if (pattern.getEndType() == 2) {
			result.append('#');
			result.append(pattern.getOccurrences());
		} else {
			// date
			result.append(VersitDateFormat.dateTimeToVersit(pattern.getEndDate(),
					pattern.getEndDate().isUTC()));
		}
		return result.toString();
	}

	/**
	 * Encodes day of week bit mask into string as defined in Versit specification
	 *
	 * @param dayOfWeek
	 *            day of week bit mask to encode
	 * @return day of week bit mask as string
	 */
	private static String encodeWeekdays(final int dayOfWeek) {
		StringBuffer result = new StringBuffer();
		// Bit 0 is Sunday through bit 6, Saturday; each name in DAYS takes 3 chars including its
		// space. Mask 0x22 gives "MO FR ".
		for (int day = 0; day < 7; day++) {
			if (((dayOfWeek >> day) & 0x1) != 0) {
				result.append(DAYS.substring(day * 3, (day * 3) + 3));
			}
		}
		return result.toString();
	}

	/**
	 * Decodes Versit RRULE value to recurrence pattern
	 *
	 * @param value
	 *            to decode
	 * @return recurrence pattern decoded from RRULE value
	 * @throws IllegalArgumentException
	 *            when value is not valid Versit RRULE value
	 */
	public static RecurrencePattern decode(final String value) {
		RecurrencePattern pattern = new RecurrencePattern();
		StringTokenizerStrict tokens = new StringTokenizerStrict(value, ' ');
		String tok = tokens.nextToken();
		// intervalOffset is the length of the frequency prefix: 1 for D and W, and 2 for MD, MP
		// and YM (only 'Y' is checked).
		int intervalOffset = 1;

		// first token should be frequency of interval
		switch (tok.charAt(0)) {
		case 'D':
			pattern.setType(1);
			break;
		case 'W':
			pattern.setType(2);
			break;
		// Type 6 is never produced here; "MP12" decodes as type 4 with interval 12.
		case 'M':
			switch (tok.charAt(1)) {
			case 'D':
				pattern.setType(3);
				intervalOffset++;
				break;
			case 'P':
				pattern.setType(4);
				intervalOffset++;
				break;
			default:
				throw new IllegalArgumentException("unknown recurrence type:" + tok);
			}
			break;
		case 'Y':
			pattern.setType(5);
			intervalOffset++;
			break;
		default:
			throw new IllegalArgumentException("unknown recurrence type:" +
			tok);
		}
		// after frequency character comes interval
		pattern.setInterval(Integer.parseInt(tok.substring(intervalOffset)));

		// fill in rest of pattern values
		while (tokens.hasMoreTokens()) {
			tok = tokens.nextToken();
			int i;
			// Tokens longer than 3 chars or starting with '#' mark the end; upper-case tokens are
			// weekdays matched on their first two letters; anything else is a number.
			if ((tok.length() > 3) || (tok.charAt(0) == '#')) {
				if (tok.charAt(0) == '#') {
					// end mode
					if (tok.charAt(1) == '0') {
						pattern.setEndType(0);
					} else {
						// occurrences
						pattern.setEndType(2);
						pattern.setOccurrences(Integer.parseInt(tok.substring(1)));
					}
				} else {
					// date
					pattern.setEndType(1);
					pattern.setEndDate(VersitDateFormat.versitToDate(tok, false));
				}
			} else if ((tok.charAt(0) >= 'A') && (tok.charAt(0) <= 'Z')) {
				// day-of-week
				for (i = 0; i < 7; i++) {
					// A token that matches no day is ignored.
					if ((tok.charAt(0) == DAYS.charAt(i * 3)) &&
							(tok.charAt(1) == DAYS.charAt((i * 3) + 1))) {
						// write this day to the recurrence pattern
						pattern.setDayOfWeek(pattern.getDayOfWeek() | (1 << i));
						break;
					}
				}
			} else {
				// number
				int num;
				// A trailing '-' negates and a trailing '+' or none keeps it positive: "2-" gives
				// -2.
				if (tok.charAt(tok.length() - 1) == '-') {
					num = -1 * Integer.parseInt(tok.substring(0, tok.length() - 1));
				} else if (tok.charAt(tok.length() - 1) == '+') {
					num = Integer.parseInt(tok.substring(0, tok.length() - 1));
				} else {
					num = Integer.parseInt(tok);
				}
				// A number is the week instance for monthly-by-position rules and the day of month
				// otherwise.
				if (pattern.getType() == 4) {
					pattern.setInstance(num);
				} else {
					pattern.setDayOfMonth(num);
				}
			}
		}
		return pattern;
	}
}
