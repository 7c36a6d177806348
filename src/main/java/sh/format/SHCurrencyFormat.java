package sh.format;

import core.utilities.StackTrace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import log.common.CascadingLoggerInterface;

/**
 * Rewrites currency amounts into words the engine can speak: "$5" becomes "5 dollars", "€3.50"
 * and "3,50 €" become "3 euros 50 cents". Unit names follow the language (en, de, fr; others
 * get English).
 */
public class SHCurrencyFormat
{
   private static final String SYMBOLS = "$€£¥";
   //Amount: digits with optional thousands groups, then optional decimals (one or two digits)
   private static final String AMOUNT = "(\\d+(?:[.,]\\d{3})*)(?:[.,](\\d{1,2}))?";
   /**
    * The negative lookahead keeps a match from ending inside a longer run of digits.
    */
   private static final Pattern SYMBOL_BEFORE = Pattern.compile("([" + SYMBOLS + "])\\s?" + AMOUNT + "(?!\\d)");
   /**
    * Runs on the first pass's output, whose words hold no symbols, so no amount is converted
    * twice; the lookbehind keeps it from starting mid-number.
    */
   private static final Pattern SYMBOL_AFTER = Pattern.compile("(?<![\\d.,])" + AMOUNT + "\\s?([" + SYMBOLS + "])");

   private static final String[] LANGUAGES = {"en", "de", "fr"};
   //Per language, per symbol in SYMBOLS order: unit singular, unit plural, cent singular, cent plural
   private static final String[][][] NAMES = {
      {{"dollar", "dollars", "cent", "cents"}, {"euro", "euros", "cent", "cents"}, {"pound", "pounds", "penny", "pence"}, {"yen", "yen", "sen", "sen"}},
      {{"Dollar", "Dollar", "Cent", "Cent"}, {"Euro", "Euro", "Cent", "Cent"}, {"Pfund", "Pfund", "Penny", "Pence"}, {"Yen", "Yen", "Sen", "Sen"}},
      {{"dollar", "dollars", "cent", "cents"}, {"euro", "euros", "centime", "centimes"}, {"livre", "livres", "penny", "pence"}, {"yen", "yens", "sen", "sen"}}
   };

   private CascadingLoggerInterface log;

   public SHCurrencyFormat(CascadingLoggerInterface logger)
   {
      log = logger.clone(SHCurrencyFormat.class);
   }

   /**
    * @param text Text to speak
    * @param languageCode Selected language, e.g. "en" or "en-us" (may be empty)
    * @return The text with its currency amounts in words
    */
   public String process(String text, String languageCode)
   {
      try
      {
         // English by default; codes match by prefix, so "de-at" picks German.
         String[][] names = NAMES[0];
         for(int n = 0; n < LANGUAGES.length; n++)
         {
            if((languageCode != null) && languageCode.toLowerCase().startsWith(LANGUAGES[n]))
            {
               names = NAMES[n];
            }
         }

         Matcher matcher = SYMBOL_BEFORE.matcher(text);
         StringBuilder result = new StringBuilder();
         while(matcher.find())
         {
            matcher.appendReplacement(result, toWords(names, matcher.group(1), matcher.group(2), matcher.group(3)));
         }
         matcher.appendTail(result);

         matcher = SYMBOL_AFTER.matcher(result.toString());
         result = new StringBuilder();
         while(matcher.find())
         {
            // Groups here are amount, decimals, then symbol.
            matcher.appendReplacement(result, toWords(names, matcher.group(3), matcher.group(1), matcher.group(2)));
         }
         matcher.appendTail(result);
         return result.toString();
      }
      catch(Exception ex)
      {
         log.error("Error in process method:\n" + StackTrace.stackToString(ex));
         // On error the caller gets null, not the original text.
         return null;
      }
   }

   //"1,234" and "5" give "1234 dollars", "5 dollars"; cents are added when not zero
   private static String toWords(String[][] languageNames, String symbol, String units, String cents)
   {
      // The patterns only match a character of SYMBOLS, so the index is never -1.
      String[] names = languageNames[SYMBOLS.indexOf(symbol)];
      units = units.replaceAll("[.,]", "");
      // One decimal digit means tenths: "3.5" gives 50 cents, "3.05" gives 5.
      int centsValue = (cents == null) ? 0 : Integer.parseInt((cents.length() == 1) ? cents + "0" : cents);

      // Only exactly "1" takes the singular; "01" takes the plural.
      String words = units + " " + (units.equals("1") ? names[0] : names[1]);
      if(centsValue > 0)
      {
         String centsWords = centsValue + " " + ((centsValue == 1) ? names[2] : names[3]);
         // Under one unit only the cents are spoken: "$0.50" gives "50 cents".
         words = units.matches("0+") ? centsWords : words + " " + centsWords;
      }

      // Quoted because appendReplacement treats $ and backslash in the replacement as special.
      return Matcher.quoteReplacement(words);
   }
}
