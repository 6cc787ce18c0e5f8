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
    * Appends fTime in fZone as "dd/MM/yy HH:mm:ss" and returns fSb.
    */
   public static StringBuffer appendFormattedTime(final StringBuffer fSb,
                                                  final long fTime,
                                                  final TimeZone fZone)
   {
      // fCalendar is one static instance shared by all callers, so setting it and reading its
      // fields must happen under a single lock.
      synchronized (fCalendar)
      {
         fCalendar.setTime(new Date(fTime));
         fCalendar.setTimeZone(fZone);

         final StringBuffer ret = fSb;
         append2DigNum(ret, fCalendar.get(Calendar.DAY_OF_MONTH)).append('/');
         append2DigNum(ret, fCalendar.get(Calendar.MONTH) + 1).append('/');
         append2DigNum(ret, fCalendar.get(Calendar.YEAR) % 100).append(' ');
         append2DigNum(ret, fCalendar.get(Calendar.HOUR_OF_DAY)).append(':');
         append2DigNum(ret, fCalendar.get(Calendar.MINUTE)).append(':');
         append2DigNum(ret, fCalendar.get(Calendar.SECOND));

         return ret;
      }
   }

   /**
    * Only 0..9 get a leading zero: 7 gives "07", 123 gives "123", and -3 gives "-3".
    */
   public static StringBuffer append2DigNum(final StringBuffer fSb, final int fNum)
   {
      if (fNum >= 0 && fNum < 10)
      {
         fSb.append('0');
      }
      return fSb.append(fNum);
   }

   public static int nextRandom()
   {
      return fRandom.nextInt();
   }

   /**
    * Returns 0..fMax-1. The >>> 1 clears the sign bit, so the remainder is never negative.
    */
   public static int nextRandom(final int fMax)
   {
      if (fMax <= 0)
      {
         throw new IllegalArgumentException();
      }
      return (fRandom.nextInt() >>> 1) % fMax;
   }

   /**
    * The NumberFormatException is replaced by an IllegalArgumentException without its cause.
    */
   public static int stringToInt(final String fStr, final int fRadix)
   {
      try
      {
         return Integer.parseInt(fStr, fRadix);
      }
      catch (NumberFormatException fe)
      {
         throw new IllegalArgumentException("value is not integer");
      }
   }

   public static String intToString(final int fNum, final int fRadix)
   {
      // Formats in the given radix.
      return Integer.toString(fNum, fRadix);
   }

   public static boolean isEmpty(final String fStr)
   {
      return fStr == null || fStr.length() == 0;
   }

   private static Calendar fCalendar = Calendar.getInstance();

   private static Random fRandom = new Random();
}
