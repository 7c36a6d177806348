/*
 * Tests the text layer by wrapping an anonymous module whose speak only records the message of the
 * envelope it receives, so each assertion reads back the exact text the adaptor passed inward.
 * Settings made through the adaptor stay in place for later calls within a test, so each assertion
 * depends on the set calls before it. Configuration locations are loaded once before any test
 * runs.
 */
package sh.module;

import static org.junit.Assert.assertEquals;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import org.junit.BeforeClass;
import org.junit.Test;

import sh.common.SHMessageEnvelope;
import sh.connections.SHMessageEnvelopeInterface;
import sh.independent.SHConfigIndependent;

/**
 * The text layer, through an inner module that keeps the text of the envelope it is handed.
 */
public class SHModuleTextProcessingAdaptorTest
{
   /**
    * Shared by the class setup and the adaptor; it is static because the BeforeClass method must
    * reach it.
    */
   private static CascadingLoggerInterface log = new SimpleLogger(SHModuleTextProcessingAdaptorTest.class, 2);

   /**
    * Holds the last text the inner module received; if the adaptor does not call speak, it keeps
    * the value from the call before.
    */
   private String spoken;
   /**
    * JUnit 4 builds a new test instance for each test method, so every test starts with a fresh
    * adaptor and no settings left over from another test.
    */
   private SHModuleTextProcessingAdaptor adaptor = new SHModuleTextProcessingAdaptor(new SHModuleBase()
   {
      public boolean speak(SHMessageEnvelopeInterface messageEnvelope)
      {
         spoken = messageEnvelope.getMessage();
         return true;
      }

      // Accepting every key lets each setProperty the adaptor forwards succeed, whatever the key.
      public boolean setProperty(String key, String value)
      {
         return true;
      }
   }, log);

   @BeforeClass
   public static void configure() throws Exception
   {
      SHConfigIndependent.configureLocations(log); // the engines' punctuation support is read
   }

   /**
    * Client "c1" and the fixed numbers are the same for every call; only the message type and text
    * vary.
    */
   private String speak(int type, String text)
   {
      adaptor.speak(new SHMessageEnvelope("c1", 1, text, type, 1, false, null));
      return spoken;
   }

   private void set(String... keyValues)
   {
      // Arguments are read as key, value pairs; an odd count would index past the end on the last
      // key.
      for(int n = 0; n < keyValues.length; n += 2)
      {
         adaptor.setProperty(keyValues[n], keyValues[n + 1]);
      }
   }

   @Test
   public void spellingCapitalsKeysAndCharacters()
   {
      int textType = SHMessageEnvelopeInterface.MESSAGE_TYPE_TEXT;
      set("module.spelling.mode", "true", "module.char.capital.indicator", "spell");
      // With spelling on and the capital indicator set to spell, every character is spoken on its
      // own: "A" becomes "capital A", the space "space" and "!" "exclamation".
      assertEquals("capital A b space c exclamation", speak(textType, "Ab c!"));
      set("module.char.capital.indicator", "none");
      // With the indicator at none, spelling still splits the letters but lowercases them, so "Ab"
      // gives "a b".
      assertEquals("a b", speak(textType, "Ab"));
      set("module.ssml.mode", "true");
      // With SSML mode on, markup passes through unchanged even though spelling is still on.
      assertEquals("<speak>Ab</speak>", speak(textType, "<speak>Ab</speak>"));

      int keyType = SHMessageEnvelopeInterface.MESSAGE_TYPE_KEY;
      // Key names are split into words: "kp--" is read as keypad followed by the second dash, and
      // "ctrl_pgup" as control page up.
      assertEquals("keypad enter", speak(keyType, "kp-enter"));
      assertEquals("shift a", speak(keyType, "shift_a"));
      assertEquals("keypad dash", speak(keyType, "kp--"));
      assertEquals("control page up", speak(keyType, "ctrl_pgup"));
      assertEquals("hash", speak(SHMessageEnvelopeInterface.MESSAGE_TYPE_CHAR, "#"));
   }

   @Test
   public void punctuationIsSpokenHereOnlyWhereTheEngineDoesNotOrTheClientAsks()
   {
      int textType = SHMessageEnvelopeInterface.MESSAGE_TYPE_TEXT;
      set("module.punctuation.level", "some", "module.engine.identifier", "espeak");
      // At level some with espeak selected, the text is passed unchanged and punctuation is left
      // to the engine.
      assertEquals("a#b.", speak(textType, "a#b."));
      set("module.engine.identifier", "marytts");
      // With marytts at level some, "#" is spoken here as "hash", while "." stays as it is.
      assertEquals("a hash b.", speak(textType, "a#b."));
      set("module.punctuation.level", "all");
      // At level all, "." is spoken too, and it leaves a trailing space behind.
      assertEquals("a hash b dot ", speak(textType, "a#b."));
      set("module.engine.identifier", "espeak", "module.handles.punctuation", "true");
      // Even when the module says it handles punctuation, level all still speaks it here, as the
      // client asked.
      assertEquals("a hash b dot ", speak(textType, "a#b."));
      set("module.punctuation.level", "none");
      // Level none leaves the text untouched.
      assertEquals("a#b.", speak(textType, "a#b."));
   }
}
