/*
 * Checks the multiplexer from getInstance without any engine selected: direct parameter updates
 * land in the client's own parameters object, and control calls and messages for unknown clients
 * return without error. The first test registers parameters for "c1" and then applies two updates,
 * reading the merged result both from that object and from the multiplexer's getters.
 */
package sh.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import log.common.SimpleLogger;

import org.junit.Test;

import sh.common.SHClientParameters;
import sh.common.SHMessageEnvelope;
import sh.common.SHUpdateParameters;

public class SHMultiplexerTest
{
   /** With no engine serving the client, an update is stored; "" and -998F leave a value as it is */
   @Test
   public void updateForAClientTheEngineDoesNotServeIsStoredUnchangedMarksKept()
   {
      SHMultiplexer multiplexer = SHMultiplexer.getInstance(new SimpleLogger(SHMultiplexerTest.class, 2));
      SHClientParameters parameters = new SHClientParameters("c1");
      // The test keeps this object and reads the engine, language, voice and variant fields from
      // it after the updates.
      multiplexer.setClientParameters("c1", parameters);

      // Argument order, as the later checks show: engine, language, voice, variant, volume, rate,
      // pitch.
      assertTrue(multiplexer.updateParametersDirectly("c1", new SHUpdateParameters("espeak", "en", "v1", "x1", 10F, 20F, 30F)));
      // The second update changes only the voice to v2 and the rate to 50; everything else keeps
      // the first update's values.
      assertTrue(multiplexer.updateParametersDirectly("c1", new SHUpdateParameters("", "", "v2", "", SHUpdateParameters.UNCHANGED, 50F, SHUpdateParameters.UNCHANGED)));
      assertEquals("espeak", parameters.getEngineIdentifier());
      assertEquals("en", parameters.getLanguageCode());
      assertEquals("v2", parameters.getVoiceIdentifier());
      assertEquals("x1", parameters.getVariantIdentifier());
      assertEquals(10F, multiplexer.getVolume("c1"), 0F);
      assertEquals(50F, multiplexer.getRate("c1"), 0F);
      assertEquals(30F, multiplexer.getPitch("c1"), 0F);

      // For a client with no parameters, the update returns false, and the getters return -999F.
      assertFalse(multiplexer.updateParametersDirectly("unknown", new SHUpdateParameters("", "", "v3", "", 1F, 1F, 1F)));
      assertEquals(-999F, multiplexer.getRate("unknown"), 0F);
   }

   /** No engine is ever selected here: control calls answer, and a message of a client with no parameters is dropped */
   @Test
   public void beforeAnyEngineControlCallsAndUnknownClientMessagesReturn()
   {
      SHMultiplexer multiplexer = SHMultiplexer.getInstance(new SimpleLogger(SHMultiplexerTest.class, 2));
      // Each control call returns true even though no engine has been chosen.
      assertTrue(multiplexer.cancel("c2"));
      assertTrue(multiplexer.stop("c2"));
      assertTrue(multiplexer.pause("c2", true));
      assertTrue(multiplexer.resume("c2", true));
      assertTrue(multiplexer.pause("c2", false));
      assertTrue(multiplexer.resume("c2", false));
      // "gone" has no parameters, so the message is dropped; the test passes as long as nothing is
      // thrown.
      multiplexer.processMessage(new SHMessageEnvelope("gone", 1, "hello", SHMessageEnvelope.MESSAGE_TYPE_TEXT, 2, false, new SHUpdateParameters("espeak", "en", "", "", SHUpdateParameters.UNCHANGED, SHUpdateParameters.UNCHANGED, SHUpdateParameters.UNCHANGED)));
   }
}
