package sh.format;

import core.utilities.StackTrace;

import java.util.regex.Pattern;

import log.common.CascadingLoggerInterface;

/**
 * Rewrites numbers into a form the engine reads as one number: thousands separators are
 * removed ("1,234,567" becomes "1234567").
 */
public class SHNumberFormat
{
   //A comma between a digit and a group of exactly three digits
   private static final Pattern THOUSANDS_SEPARATOR = Pattern.compile("(?<=\\d),(?=\\d{3}(?!\\d))");

   private CascadingLoggerInterface log;

   public SHNumberFormat(CascadingLoggerInterface logger)
   {
      log = logger.clone(SHNumberFormat.class);
   }

   /**
    * @param text Text to speak
    * @return The text with its numbers rewritten
    */
   public String process(String text)
   {
      try
      {
         // Lookarounds keep the digits out of the match, so only commas go: "1,234.5" becomes
         // "1234.5", while "12,3456" and "3,14" keep their commas.
         return THOUSANDS_SEPARATOR.matcher(text).replaceAll("");
      }
      catch(Exception ex)
      {
         log.error("Error in process method:\n" + StackTrace.stackToString(ex));
         // Any failure yields null rather than the unchanged text.
         return null;
      }
   }
}
