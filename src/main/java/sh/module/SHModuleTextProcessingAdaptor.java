package sh.module;

import core.utilities.StackTrace;

import java.util.HashMap;
import java.util.Map;

import log.common.CascadingLoggerInterface;

import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.settings.SHEngineParameters;

/**
 * Client-side module that applies the client's text settings to each message before handing it
 * on: spelling, the capital letter indicator "spell", speakable key names and character names,
 * and punctuation words where the engine does not speak punctuation itself. Every property is
 * also forwarded to the inner module.
 */
public class SHModuleTextProcessingAdaptor extends SHModuleBase implements SHModuleInterface
{
   /**
    * Each level adds to the one before. Every character of these sets needs an entry in
    * CHARACTER_NAMES, since speakPunctuation appends the name without a null check.
    */
   private static final String PUNCTUATION_SOME = "#$%&*+/<=>@\\^_|~";
   private static final String PUNCTUATION_MOST = PUNCTUATION_SOME + "\"()[]{}:;`";
   private static final String PUNCTUATION_ALL = PUNCTUATION_MOST + ".,!?'-";

   private static final Map<Character, String> CHARACTER_NAMES = new HashMap<Character, String>();
   private static final Map<String, String> KEY_NAMES = new HashMap<String, String>();

   static
   {
      String[][] characterNames = {{"!", "exclamation"}, {"\"", "quote"}, {"#", "hash"}, {"$", "dollar"},
         {"%", "percent"}, {"&", "and"}, {"'", "apostrophe"}, {"(", "left paren"}, {")", "right paren"},
         {"*", "star"}, {"+", "plus"}, {",", "comma"}, {"-", "dash"}, {".", "dot"}, {"/", "slash"},
         {":", "colon"}, {";", "semicolon"}, {"<", "less than"}, {"=", "equals"}, {">", "greater than"},
         {"?", "question"}, {"@", "at"}, {"[", "left bracket"}, {"\\", "backslash"}, {"]", "right bracket"},
         {"^", "caret"}, {"_", "underscore"}, {"`", "grave"}, {"{", "left brace"}, {"|", "bar"},
         {"}", "right brace"}, {"~", "tilde"}};
      for(String[] characterName : characterNames)
      {
         // Keyed by the single char of each entry, so names are looked up per UTF-16 unit.
         CHARACTER_NAMES.put(characterName[0].charAt(0), characterName[1]);
      }
      // Looked up after lower-casing, so these keys must be lower case.
      String[][] keyNames = {{"ctrl", "control"}, {"kp", "keypad"}, {"pgup", "page up"}, {"pgdn", "page down"},
         {"prior", "page up"}, {"next", "page down"}, {"esc", "escape"}, {"bs", "backspace"}, {"del", "delete"}};
      for(String[] keyName : keyNames)
      {
         KEY_NAMES.put(keyName[0], keyName[1]);
      }
   }

   private boolean fSpellingMode = false;
   private String fCapitalIndicator = "none";
   private boolean fHandlesPunctuation = false;
   private String fPunctuationLevel = "none";
   private boolean fSSMLMode = false;
   private String fEngineIdentifier;

   /**
    * @param module Inner module, which takes envelopes
    * @param logger Logging wrapper
    */
   public SHModuleTextProcessingAdaptor(SHModuleInterface module, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHModuleTextProcessingAdaptor.class);
      fModule = module;
   }

   /**
    * Keeps the text settings this layer applies and forwards every property to the inner module.
    */
   @Override
   public boolean setProperty(String key, String value)
   {
      try
      {
         if(key != null && value != null)
         {
            // Same lock as processText, so one message is processed with one consistent set of
            // settings.
            synchronized(this)
            {
               // Keys match in any case; a null key or value changes no setting but is still
               // forwarded.
               String name = key.toLowerCase();
               if(name.equals("module.spelling.mode"))
               {
                  // Only "true", in any case, turns a flag on; any other value turns it off.
                  fSpellingMode = value.equalsIgnoreCase("true");
               }
               else if(name.equals("module.char.capital.indicator"))
               {
                  // Trimmed and lower-cased because the checks compare with "spell", "pitch",
                  // "all", "most" and "none" exactly.
                  fCapitalIndicator = value.trim().toLowerCase();
               }
               else if(name.equals("module.handles.punctuation"))
               {
                  fHandlesPunctuation = value.equalsIgnoreCase("true");
               }
               else if(name.equals("module.punctuation.level"))
               {
                  fPunctuationLevel = value.trim().toLowerCase();
               }
               else if(name.equals("module.ssml.mode"))
               {
                  fSSMLMode = value.equalsIgnoreCase("true");
               }
               else if(name.equals("module.engine.identifier"))
               {
                  fEngineIdentifier = value;
               }
            }
         }
         return fModule.setProperty(key, value);
      }
      catch(Exception ex)
      {
         log.error("Error in setProperty method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Applies the text settings to the envelope's text and hands the envelope on.
    */
   @Override
   public boolean speak(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         String message = messageEnvelope.getMessage();
         // A null text is handed on unchanged.
         if(message != null)
         {
            // The envelope is changed in place, so inner modules see the processed text.
            messageEnvelope.setMessage(processText(message, messageEnvelope.getMessageType()));
         }
         return fModule.speak(messageEnvelope);
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   private synchronized String processText(String message, int messageType)
   {
      // Key and character messages are converted even in SSML or spelling mode.
      if(messageType == SHMessageEnvelopeInterface.MESSAGE_TYPE_KEY)
      {
         return getKeyText(message);
      }
      if(messageType == SHMessageEnvelopeInterface.MESSAGE_TYPE_CHAR)
      {
         // Only a single code point is named; a surrogate pair counts as one, and longer text
         // passes unchanged.
         return (message.codePointCount(0, message.length()) == 1) ? getCharacterText(message.codePointAt(0)) : message;
      }
      // Markup is left to the engine
      if(fSSMLMode)
      {
         return message;
      }
      // Spelling takes precedence over punctuation words.
      if(fSpellingMode)
      {
         return spell(message);
      }
      if(!fPunctuationLevel.equals("none") && isPunctuationHandledHere())
      {
         return speakPunctuation(message);
      }
      return message;
   }

   /**
    * Punctuation is spoken by this layer when the client asks for it or the client's engine does
    * not speak punctuation itself.
    */
   private boolean isPunctuationHandledHere()
   {
      // Without an engine identifier the engine's abilities are unknown, so punctuation is spoken
      // here.
      if(fHandlesPunctuation || fEngineIdentifier == null)
      {
         return true;
      }
      String supportsPunctuation = SHEngineParameters.getInstance(log).getEngineFactoryProperty(fEngineIdentifier, "engine.supports.punctuation");
      // An absent or non-"true" factory property counts as no punctuation support.
      return !"true".equalsIgnoreCase(supportsPunctuation);
   }

   private String speakPunctuation(String message)
   {
      // Any level other than "all" or "most", unknown ones included, uses the "some" set.
      String punctuation = fPunctuationLevel.equals("all") ? PUNCTUATION_ALL :
                           fPunctuationLevel.equals("most") ? PUNCTUATION_MOST : PUNCTUATION_SOME;
      StringBuilder text = new StringBuilder();
      for(int n = 0; n < message.length(); n++)
      {
         char c = message.charAt(n);
         // Per UTF-16 unit, which is enough because all listed characters are ASCII. E.g. at
         // "some", "a+b" gives "a plus b".
         if(punctuation.indexOf(c) >= 0)
         {
            text.append(' ').append(CHARACTER_NAMES.get(c)).append(' ');
         }
         else
         {
            text.append(c);
         }
      }
      return text.toString();
   }

   private String spell(String message)
   {
      StringBuilder text = new StringBuilder();
      // Steps by code point so a surrogate pair is spelled as one character. E.g. with "spell",
      // "Ab c" gives "capital A b space c".
      for(int n = 0; n < message.length(); n += Character.charCount(message.codePointAt(n)))
      {
         if(text.length() > 0)
         {
            text.append(' ');
         }
         text.append(getCharacterText(message.codePointAt(n)));
      }
      return text.toString();
   }

   /**
    * A single character as words: its name for punctuation and blanks, "capital" before an
    * upper-case letter when the capital indicator is "spell" (with "pitch" the engine side raises
    * the pitch of a lone upper-case letter instead).
    */
   private String getCharacterText(int codePoint)
   {
      // Checked before the names, so a tab or newline also reads as "space".
      if(Character.isWhitespace(codePoint))
      {
         return "space";
      }
      // The range check comes first: casting a larger code point to char would cut it and could
      // hit a punctuation name.
      if(codePoint < 0x10000 && CHARACTER_NAMES.containsKey((char) codePoint))
      {
         return CHARACTER_NAMES.get((char) codePoint);
      }
      String character = new String(Character.toChars(codePoint));
      if(Character.isUpperCase(codePoint) && fCapitalIndicator.equals("spell"))
      {
         return "capital " + character;
      }
      // Only the "pitch" indicator keeps the upper-case letter, which the engine side raises
      if(Character.isUpperCase(codePoint) && !fCapitalIndicator.equals("pitch"))
      {
         return character.toLowerCase();
      }
      return character;
   }

   /**
    * A key name as words, e.g. "shift_a" gives "shift a", "kp-enter" gives "keypad enter".
    */
   private String getKeyText(String key)
   {
      key = key.trim();
      if(key.codePointCount(0, key.length()) == 1)
      {
         return getCharacterText(key.codePointAt(0));
      }
      StringBuilder text = new StringBuilder();
      // Split on "_" into parts, then each part once on "-", so "a-b-c" gives "a" and "b-c". Empty
      // words from doubled or edge separators are dropped.
      for(String part : key.split("_"))
      {
         for(String word : part.toLowerCase().split("-", 2))
         {
            if(word.isEmpty())
            {
               continue;
            }
            if(text.length() > 0)
            {
               text.append(' ');
            }
            // Parts are lower-cased first, so a one-letter key word never gets the capital
            // indicator.
            if(word.codePointCount(0, word.length()) == 1)
            {
               text.append(getCharacterText(word.codePointAt(0)));
            }
            else
            {
               // Unknown words such as "enter" pass through. E.g. "ctrl_pgup" gives "control page
               // up".
               text.append(KEY_NAMES.containsKey(word) ? KEY_NAMES.get(word) : word);
            }
         }
      }
      return text.toString();
   }
}
