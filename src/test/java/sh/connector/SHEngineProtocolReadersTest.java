/*
 * Runs the native and MARY stdio readers against bash scripts with fixed output, so exact bytes
 * and the whole dialogue can be asserted. installFakeEngines writes both scripts with their
 * engine.properties into a temporary engines directory and points SHConfig at it once for the
 * class; each script appends what it read to log.txt beside it, which engineLog polls and compares
 * with the expected dialogue. Audio keeps every chunk and refuses those past its accept count,
 * which the readers pass on to the engine as a false acknowledgement.
 */
package sh.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sh.common.SHConfig;
import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connector.maryTTS.SHConnectorMaryTTSAdaptor;
import sh.connector.maryTTS.SHConnectorMaryTTSClientAdaptor;
import sh.connector.multiNative.SHConnectorMultiNativeAdaptor;
import sh.connector.multiNative.SHConnectorMultiNativeClientAdaptor;
import sh.independent.SHConfigIndependent;

/**
 * The native (hex lines) and MARY (AU, chunks) protocol readers, and the MARY connector's start and
 * default voice, against tiny fake engines whose bytes are known: bash scripts installed in a
 * scratch engines directory, each logging what the connector wrote to it (text lines,
 * acknowledgements) to log.txt beside it.
 */
public class SHEngineProtocolReadersTest
{
   /**
    * Created before installFakeEngines runs and removed after the last test.
    */
   @ClassRule
   public static TemporaryFolder temporary = new TemporaryFolder();

   private static CascadingLoggerInterface log = new SimpleLogger(SHEngineProtocolReadersTest.class, 2);
   private static Path engines;

   /**
    * Answers the set-up queries with fixed values and accepts only the voice v1; for speak it logs
    * each text line up to the "." line, sends two hex lines, logs each acknowledgement and stops
    * at the first that is not "true", then prints the speak result.
    */
   private static final String NATIVE_ENGINE = "LOG=\"$(dirname \"$0\")/log.txt\"\n"
      + "while read -r line; do\n"
      + "  case \"$line\" in\n"
      + "    'get version') echo 1;;\n"
      + "    'get voices') echo 1; echo v1,en-us;;\n"
      + "    'get samplerate') echo 22050;;\n"
      + "    'set voice v1') echo true;;\n"
      + "    set*) echo false;;\n"
      + "    speak)\n"
      + "      while read -r text && [ \"$text\" != . ]; do echo \"text $text\" >> \"$LOG\"; done\n"
      + "      result=true\n"
      + "      for hex in 0102aBcD7 7fff; do\n"
      + "        echo $hex; read -r ack; echo \"ack $ack\" >> \"$LOG\"\n"
      + "        [ \"$ack\" = true ] || { result=false; break; }\n"
      + "      done\n"
      + "      echo $result;;\n"
      + "    quit) exit 0;;\n"
      + "  esac\n"
      + "done\n";

   // AU header: ".snd", offset 24, size unknown, 16-bit big-endian PCM, 16000 Hz, mono; for the
   // text "split" it comes in two pieces, for "end" the engine exits inside the first sample pair
   private static final String MARY_ENGINE = "LOG=\"$(dirname \"$0\")/log.txt\"\n"
      + "while read -r request && [ \"$request\" != quit ]; do\n"
      + "  echo \"request $request\" >> \"$LOG\"\n"
      + "  while read -r text && [ \"$text\" != . ]; do echo \"text $text\" >> \"$LOG\"; last=$text; done\n"
      + "  head='.snd\\x00\\x00\\x00\\x18\\xff\\xff' tail='\\xff\\xff\\x00\\x00\\x00\\x03\\x00\\x00\\x3e\\x80\\x00\\x00\\x00\\x01'\n"
      + "  if [ \"$last\" = split. ]; then printf \"$head\"; sleep 0.3; printf \"$tail\"; else printf \"$head$tail\"; fi\n"
      + "  [ \"$last\" = end. ] && { printf '\\x01'; exit 0; }\n"
      + "  printf '\\x01\\x02\\x03\\x04\\x80\\x00'\n"
      + "  read -r ack; echo \"ack $ack\" >> \"$LOG\"; [ \"$ack\" = true ] || continue\n"
      + "  printf '\\x7f\\xff\\x80\\x00'\n"
      + "  read -r ack; echo \"ack $ack\" >> \"$LOG\"; [ \"$ack\" = true ] || continue\n"
      + "  printf '\\x80\\x00'\n"
      + "  read -r ack; echo \"ack $ack\" >> \"$LOG\"\n"
      + "done\n";

   @BeforeClass
   public static void installFakeEngines() throws Exception
   {
      // Locations are configured first; the engines location is then replaced with the scratch
      // directory.
      SHConfigIndependent.configureLocations(log);
      engines = temporary.newFolder("engines").toPath();
      install("fakenative", "stdio.native", "1.0", NATIVE_ENGINE);
      install("marytts", "stdio.marytts", "2.0", MARY_ENGINE);
      // The MARY voice files: v.xml gives en_US the voice female, w.xml gives de-DE the voice
      // german.
      Files.createDirectories(engines.resolve("engine/marytts/stdio/installed"));
      Files.writeString(engines.resolve("engine/marytts/stdio/installed/v.xml"),
         "<marytts-install><voice name=\"female\" locale=\"en_US\"/></marytts-install>");
      Files.writeString(engines.resolve("engine/marytts/stdio/installed/w.xml"),
         "<marytts-install><voice name=\"german\" locale=\"de-DE\"/></marytts-install>");
      // The temporary folder is the root and "engines" the directory name, so each engine/<id>/
      // made by install lies under it.
      SHConfig.configureEnginesLocations(engines.getParent().toString(), engines.getFileName().toString());
   }

   @Before
   public void clearMaryLog() throws Exception
   {
      // Both MARY tests append to the same log and their order is not fixed, so each starts with
      // no log.
      Files.deleteIfExists(engines.resolve("engine/marytts/log.txt"));
   }

   private static void install(String engineIdentifier, String protocol, String version, String script) throws Exception
   {
      Path directory = Files.createDirectories(engines.resolve("engine/" + engineIdentifier));
      // The start command names $ENGINE_DIR rather than a fixed path, so the same text serves both
      // engine directories; the scripts find log.txt through $0.
      Files.writeString(directory.resolve("engine.properties"), "engine.identifier=" + engineIdentifier
         + "\nengine.protocol=" + protocol + "\nengine.protocol.version=" + version
         + "\nengine.start.stdio.command=bash $ENGINE_DIR/engine.sh\n");
      Files.writeString(directory.resolve("engine.sh"), script);
   }

   /** What the fake engine logged, once it holds the expected lines (or after 3 s) */
   private static List<String> engineLog(String engineIdentifier, List<String> expected) throws Exception
   {
      Path file = engines.resolve("engine/" + engineIdentifier + "/log.txt");
      List<String> lines = new ArrayList<String>();
      // Polls up to 60 times at 50 ms, that is 3 s, stopping as soon as the lines match; on
      // timeout the last read is returned so the assertion shows the difference.
      for(int n = 0; n < 60 && !lines.equals(expected); n++)
      {
         Thread.sleep(50);
         // While the file is missing the previous lines are kept, so the script may create it
         // late.
         lines = Files.exists(file) ? Files.readAllLines(file) : lines;
      }
      return lines;
   }

   /** Keeps the audio chunks it gets and accepts as many as it is told to */
   private static class Audio implements SHAudioDataHandlerInterface
   {
      List<byte[]> chunks = new ArrayList<byte[]>();
      int accept;
      int lineUpdates;

      public boolean processAudio(byte[] samples)
      {
         chunks.add(samples);
         // With accept = 2 the first two chunks return true and the third false; with accept = 0
         // even the first is refused.
         return chunks.size() <= accept;
      }

      public boolean updateAudioLine()
      {
         // Counted so tests can see the audio line is set up once for a format, not once per
         // message.
         lineUpdates++;
         return true;
      }

      public boolean processAudio(SHMessageEnvelopeInterface messageEnvelope)
      {
         return false;
      }
   }

   @Test
   public void nativeReaderDecodesHexLittleEndianAndAFalseAckStopsTheStream() throws Exception
   {
      SHConnectorMultiNativeClientAdaptor connector = new SHConnectorMultiNativeClientAdaptor(log);
      try
      {
         assertTrue(connector.selectEngine("fakenative"));
         Audio audio = new Audio();
         audio.accept = 2;
         connector.setAudioDataHandler(audio);
         // A line starting with "." reaches the engine with a second dot, as the expected log
         // below shows.
         assertTrue(connector.speak(1, ".hidden\nplain", true));
         assertEquals(2, audio.chunks.size());
         // "0102aBcD7": 0x0102 and 0xABCD stored low byte first, the odd trailing digit ignored
         assertArrayEquals(new byte[] {0x02, 0x01, (byte) 0xCD, (byte) 0xAB}, audio.chunks.get(0));
         assertArrayEquals(new byte[] {(byte) 0xFF, 0x7F}, audio.chunks.get(1));

         audio.chunks.clear();
         audio.accept = 0;
         // The refused chunk makes the engine log "ack false" and answer false, and speak returns
         // false; only that one chunk reached the handler.
         assertFalse(connector.speak(2, "again", true));
         assertEquals(1, audio.chunks.size());
         List<String> expected = List.of("text ..hidden", "text plain", "ack true", "ack true", "text again", "ack false");
         assertEquals(expected, engineLog("fakenative", expected));
         assertEquals("22050", connector.getProperty("engine.sample.rate")); // the stream is still in step
      }
      finally
      {
         connector.close();
      }
   }

   @Test
   public void nativeFacadeSendsTheEngineTheNameOfTheLanguagesDefaultVoice() throws Exception
   {
      SHConnectorMultiNativeAdaptor connector = new SHConnectorMultiNativeAdaptor(log);
      try
      {
         assertTrue(connector.selectEngine("fakenative"));
         connector.checkEngine(); // initialized, so close unloads the engine
         // The engine reported "v1,en-us"; the facade lists it as "v1 en us".
         assertArrayEquals(new String[] {"v1 en us"}, connector.getVoiceIdentifiers());
         assertTrue(connector.selectLanguage("en"));
         // The script accepts only "set voice v1", so each selectVoice("default") succeeding shows
         // that both en and en-US resolved to the name v1.
         assertTrue(connector.selectVoice("default"));
         assertTrue(connector.selectLanguage("en-US"));
         assertTrue(connector.selectVoice("default"));
         assertTrue(connector.selectVoice("v1 en us"));
      }
      finally
      {
         connector.close();
      }
   }

   /**
    * Bounded so that a reader waiting for bytes that never come fails the test instead of hanging
    * it.
    */
   @Test(timeout = 20000)
   public void maryReaderTakesTheAUHeaderAndBigEndianChunksAndAcknowledgesEach() throws Exception
   {
      SHConnectorMaryTTSClientAdaptor connector = new SHConnectorMaryTTSClientAdaptor(log);
      try
      {
         assertTrue(connector.initialize());
         Audio audio = new Audio();
         audio.accept = 2;
         connector.setAudioDataHandler(audio);
         // As the expected log shows, "..hi" reaches the engine as "hi" and ".there" as
         // "..there.", the last line gaining a closing period.
         assertTrue(connector.speak(1, "..hi\n.there", true));
         assertEquals("16000", connector.getProperty("engine.sample.rate"));
         // The header's sample rate becomes the engine.sample.rate property and sets the audio
         // line up once.
         assertEquals(1, audio.lineUpdates);
         assertEquals(2, audio.chunks.size());
         // The big-endian sample pairs reach the handler low byte first, the same order the native
         // reader gives.
         assertArrayEquals(new byte[] {0x02, 0x01, 0x04, 0x03}, audio.chunks.get(0));
         assertArrayEquals(new byte[] {(byte) 0xFF, 0x7F}, audio.chunks.get(1));

         audio.chunks.clear();
         audio.accept = 0;
         // Unlike the native reader, this speak still returns true after the handler refuses the
         // first chunk and the engine logs "ack false".
         assertTrue(connector.speak(2, "again", true));
         assertEquals(1, audio.chunks.size());
         // The same header as before does not set the line up again.
         assertEquals(1, audio.lineUpdates);
         // The first request carries locale, voice and log level while the second is bare "MARY";
         // three "ack true" follow the first message although the handler was called only twice,
         // so the third acknowledgement goes out without a handler call.
         List<String> expected = List.of("request MARY LOCALE=en-US VOICE=female LOG_LEVEL=1", "text hi", "text ..there.",
            "ack true", "ack true", "ack true", "request MARY", "text again.", "ack false");
         assertEquals(expected, engineLog("marytts", expected));

         audio.chunks.clear();
         audio.accept = 2;
         // The script waits 0.3 s between the pieces, so the reader has to gather the 24 header
         // bytes over more than one read.
         assertTrue(connector.speak(3, "split", true)); // the header comes in two pieces
         assertEquals(2, audio.chunks.size());
         assertFalse(connector.speak(4, "end", true)); // the engine exits within the audio
      }
      finally
      {
         connector.close();
      }
   }

   @Test
   public void maryConnectorReportsAFailedStartAndTakesTheDefaultVoiceOfALanguageWithARegion() throws Exception
   {
      SHConnectorMaryTTSAdaptor connector = new SHConnectorMaryTTSAdaptor(log);
      try
      {
         // An engines directory name that does not exist makes the start fail; the real one is set
         // back before the second initialize.
         SHConfig.configureEnginesLocations(engines.getParent().toString(), "missing");
         assertFalse(connector.initialize());
         SHConfig.configureEnginesLocations(engines.getParent().toString(), engines.getFileName().toString());
         assertTrue(connector.initialize());

         connector.setAudioDataHandler(new Audio());
         // de-DE matches w.xml's locale, so the default voice is german, as the request line below
         // shows.
         assertTrue(connector.selectLanguage("de-DE"));
         assertTrue(connector.selectVoice("default"));
         // The fresh Audio accepts no chunk, so the engine logs "ack false", yet speak returns
         // true.
         assertTrue(connector.speak(1, "hallo", true));
         List<String> expected = List.of("request MARY LOCALE=de-DE VOICE=german LOG_LEVEL=1", "text hallo.", "ack false");
         assertEquals(expected, engineLog("marytts", expected));
      }
      finally
      {
         // Restored here as well, so a failed assertion above cannot leave later tests pointed at
         // the missing directory.
         SHConfig.configureEnginesLocations(engines.getParent().toString(), engines.getFileName().toString());
         connector.close();
      }
   }
}
