/*
 * Runs the development mains as separate programs in an SHIsolatedRun, with a fresh run made in
 * setUp and deleted in tearDown. runToEnd demands exit code 0 and no "ERROR" in the output; tests
 * then match that output against the expected sequence of log lines and measure the audio the
 * program left in the run's wave or speaker file. The server test instead starts its main in the
 * background and speaks SSIP to it over a free port.
 */
package sh.dev.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sh.SHIsolatedRun;
import sh.SHIsolatedRun.Audio;
import sh.SHTestSupport;
import sh.SHTestSupport.SSIPClient;

/**
 * The development mains (the native engine speaker, the facade, multi-engine and server tests),
 * run as programs.
 */
public class SHDevMainsTest
{
   private SHIsolatedRun run;

   @Before
   public void setUp() throws Exception
   {
      run = new SHIsolatedRun();
   }

   @After
   public void tearDown() throws Exception
   {
      run.delete();
   }

   /** Runs the main to a good end, with no error logged; returns its output */
   private String runToEnd(String mainClass, String... arguments) throws Exception
   {
      // Each main gets 60 s, and its output is the failure message, so a failing run shows why.
      int code = run.run(60, "sh.dev.test." + mainClass, arguments);
      String output = run.output();
      assertEquals(output, 0, code);
      assertFalse(output, output.contains("ERROR"));
      return output;
   }

   /** Speech, loud enough and of a length within the bounds */
   private static void assertSpeech(Audio audio, double minSeconds, double maxSeconds)
   {
      // Both bounds are exclusive; an rms above 500 tells speech from silence or a near-silent
      // file.
      assertTrue("seconds: " + audio.seconds(), audio.seconds() > minSeconds && audio.seconds() < maxSeconds);
      assertTrue("rms: " + audio.rms(), audio.rms() > 500);
   }

   @Test
   public void nativeEngineCliWritesTheWaveOrPlaysItWhole() throws Exception
   {
      runToEnd("SHNativeEngineCliTest", "-e", "ibmtts", "-w", run.dir + "/out.wav", "Hello there, this is a test");
      Audio wave = Audio.wave(run.dir.resolve("out.wav"));
      assertSpeech(wave, 1.0, 4.0);
      // Played, the message reaches the speaker whole only when the engine's close() closes the line
      runToEnd("SHNativeEngineCliTest", "-e", "ibmtts", "Hello there, this is a test");
      // The played output, read as raw 22050 Hz samples, must hold exactly as many samples as the
      // written wave.
      assertEquals(wave.samples.length, Audio.raw(run.speaker, 22050).samples.length);
   }

   @Test
   public void ttsTestSpeaksThroughTheFacade() throws Exception
   {
      String output = runToEnd("SHTTSTest");
      // "(?s)" lets ".*" cross lines; exactly four engine lines must follow "Engines available:",
      // and the output must end with espeak's close line.
      assertTrue(output, output.matches("(?s).*Engines available:\n(\\[SHTTSTest\\] \\w+\n){4}.*voices available:.*"
         + "Variant Identifiers:.*\\[SHTTSTest\\] \\d+ ms\n\\[HRTransportStdioClient\\] espeak engine closed\n"));
      assertSpeech(Audio.raw(run.speaker, 22050), 0.5, 10);
   }

   @Test
   public void multiEngineTestSpeaksThroughIbmtts() throws Exception
   {
      String output = runToEnd("SHMultiEngineTest");
      // espeak and ibmtts must be the listed identifiers in that order, and ibmtts the engine
      // closed at the end.
      assertTrue(output, output.matches("(?s).*Available engine identifiers:\n\\[SHMultiEngineTest\\] espeak\n"
         + "\\[SHMultiEngineTest\\] ibmtts\n.*Voice Identifiers:.*Variant Identifiers:.*"
         + "\\[SHMultiEngineTest\\] \\d+ ms\n\\[HRTransportStdioClient\\] ibmtts engine closed\n"));
      assertSpeech(Audio.raw(run.speaker, 22050), 0.5, 10);
   }

   @Test
   public void independentServerTestServesSSIPOnTheSettingsPort() throws Exception
   {
      int port = SHTestSupport.freePort();
      // The free port is written into the run's settings, where the server main has to find it.
      run.serverSettings(port);
      Process server = run.start("sh.dev.test.SHIndependentServerTest");
      try
      {
         SSIPClient client = connect(port, server);
         List<String> reply = client.command("SET self CLIENT_NAME test:dev:main");
         assertEquals("208 OK CLIENT NAME SET", reply.get(reply.size() - 1));
         client.close();
         // Closing the client must leave the server running.
         assertTrue(server.isAlive());
      }
      finally
      {
         // Runs even after a failure, so no server process outlives the test.
         SHIsolatedRun.stop(server);
      }
   }

   /** Connects once the server listens (20 s at most) */
   private SSIPClient connect(int port, Process server) throws Exception
   {
      // 200 tries 100 ms apart make the 20 s; each failed try first checks the server is alive, so
      // a server that died fails at once with its output.
      for(int n = 0; n < 200; n++)
      {
         try
         {
            return SSIPClient.connect(port);
         }
         catch(IOException ex)
         {
            assertTrue(run.output(), server.isAlive());
            Thread.sleep(100);
         }
      }
      throw new AssertionError("server not listening on " + port + ":\n" + run.output());
   }
}
