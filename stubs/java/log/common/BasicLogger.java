/*
 * Replacement for the maker's logging library, which cannot be had: only the members that the
 * speech server calls.
 */
package log.common;

/**
 * Plain console output.
 */
public class BasicLogger
{
   public static void notifyPrintln(String message)
   {
      System.out.println(message);
   }

   public static void notifyPrintf(String format, Object... args)
   {
      System.out.printf(format, args);
   }
}
