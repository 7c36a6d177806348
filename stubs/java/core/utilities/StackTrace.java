/*
 * Replacement for the maker's utility library, which cannot be had: only the members that the
 * speech server calls.
 */
package core.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception's stack trace into text.
 */
public class StackTrace
{
   public static String stackToString(Throwable throwable)
   {
      StringWriter writer = new StringWriter();
      throwable.printStackTrace(new PrintWriter(writer));
      return writer.toString();
   }
}
