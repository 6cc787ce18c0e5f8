/*
 * String, number and random helpers that share one static Calendar and one static Random.
 * Formatting locks the Calendar, because setTime and setTimeZone change it for every caller.
 */
package com.torsavio.commons.lang;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public final class LangUtils
{
   private LangUtils()
   {
   }

   /**
    * Appends time in zone as "dd/MM/yy HH:mm:ss" and returns buffer.
    */
   public static StringBuffer appendFormattedTime(final StringBuffer buffer,
                                                  final long time,
                                                  final TimeZone zone)
   {
      // The lock stops another thread from changing the time or zone between these reads.
      synchronized (fCalendar)
      {
         fCalendar.setTime(new Date(time));
         fCalendar.setTimeZone(zone);

         final StringBuffer ret = buffer;
         append2DigNum(ret, fCalendar.get(Calendar.DAY_OF_MONTH)).append('/');
         // MONTH counts from 0, hence the +1. YEAR % 100 keeps two digits, so 1999 gives 99.
         append2DigNum(ret, fCalendar.get(Calendar.MONTH) + 1).append('/');
         append2DigNum(ret, fCalendar.get(Calendar.YEAR) % 100).append(' ');
         append2DigNum(ret, fCalendar.get(Calendar.HOUR_OF_DAY)).append(':');
         append2DigNum(ret, fCalendar.get(Calendar.MINUTE)).append(':');
         append2DigNum(ret, fCalendar.get(Calendar.SECOND));

         return ret;
      }
   }

   /**
    * Pads only 0 to 9 with a leading zero: 7 gives "07", while 123 and -5 are appended unchanged.
    */
   public static StringBuffer append2DigNum(final StringBuffer buffer, final int number)
   {
      if (number >= 0 && number < 10)
      {
         buffer.append('0');
      }
      return buffer.append(number);
   }

   public static int nextRandom()
   {
      return fRandom.nextInt();
   }

   /**
    * Returns 0..max-1. The >>> 1 clears the sign bit, so the remainder is never negative.
    */
   public static int nextRandom(final int max)
   {
      if (max <= 0)
      {
         throw new IllegalArgumentException();
      }
      // For example, nextInt returning -1 becomes 2147483647, which with max 10 yields 7.
      return (fRandom.nextInt() >>> 1) % max;
   }

   /**
    * Any parse failure, including a null str, reaches the caller as IllegalArgumentException.
    */
   public static int stringToInt(final String str, final int radix)
   {
      try
      {
         return Integer.parseInt(str, radix);
      }
      catch (NumberFormatException fe)
      {
         throw new IllegalArgumentException("value is not integer");
      }
   }

   public static String intToString(final int number, final int radix)
   {
      // Formats in the given radix.
      return Integer.toString(number, radix);
   }

   public static boolean isEmpty(final String str)
   {
      return str == null || str.length() == 0;
   }

   private static Calendar fCalendar = Calendar.getInstance();

   private static Random fRandom = new Random();
}
