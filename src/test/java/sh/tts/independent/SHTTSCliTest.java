/*
 * Runs the sh-say command-line program through SHIsolatedRun in a scratch directory and checks
 * what it produces. The wave file written with -w is loaded as Audio and judged by its length, its
 * loudness and whether its samples change when an option changes. The voice listing and the
 * bad-flag run are judged by exit code and printed text. The FreeTTS run is judged by the raw
 * audio it leaves in the run's speaker file.
 */
package sh.tts.independent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sh.SHIsolatedRun;
import sh.SHIsolatedRun.Audio;

/**
 * The command-line speaker sh-say run as a program.
 */
public class SHTTSCliTest
{
   private static final String CLI = "sh.tts.independent.SHTTSCli";
   private static final String TEXT = "Hello there, this is a test";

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

   /** Runs sh-say to a good end; returns the audio of its -w file (out.wav) */
   private Audio say(String... arguments) throws Exception
   {
      // Deleted first, so a file left by an earlier call cannot pass for this run's output.
      Files.deleteIfExists(run.dir.resolve("out.wav"));
      int code = run.run(60, CLI, arguments);
      // The program's output becomes the failure message when the exit code is not 0.
      assertEquals(run.output(), 0, code);
      return Audio.wave(run.dir.resolve("out.wav"));
   }

   /** Speech of the text: loud enough and about as long as the text takes to say */
   private static void assertSpeech(Audio audio)
   {
      // For this TEXT at default settings, speech must last between 1 s and 4 s, and an RMS above
      // 500 rules out silence.
      assertTrue("seconds: " + audio.seconds(), audio.seconds() > 1.0 && audio.seconds() < 4.0);
      assertTrue("rms: " + audio.rms(), audio.rms() > 500);
   }

   @Test
   public void writesAWaveListsVoicesAndRejectsABadFlag() throws Exception
   {
      assertSpeech(say("-w", run.dir + "/out.wav", TEXT));

      assertEquals(0, run.run(60, CLI, "-l"));
      assertTrue(run.output(), run.output().contains("en-US en us\n"));

      assertEquals(1, run.run(60, CLI, "-x", TEXT));
      assertTrue(run.output(), run.output().contains("Unknown option x") && run.output().contains("Usage: sh-say"));
   }

   @Test
   public void speedPitchVoiceFileAndDirectoryEachHaveTheirEffect() throws Exception
   {
      String wave = run.dir + "/out.wav";
      Audio normal = say("-w", wave, TEXT);
      // Speed 100 has to cut the length to under 70% of the default.
      assertTrue(say("-s", "100", "-w", wave, TEXT).seconds() < 0.7 * normal.seconds());
      Audio high = say("-p", "100", "-w", wave, TEXT);
      assertFalse(Arrays.equals(normal.samples, high.samples));
      // A higher pitch changes the samples but keeps the length within 0.3 s of the default.
      assertEquals(normal.seconds(), high.seconds(), 0.3);
      assertFalse(Arrays.equals(normal.samples, say("-v", "de", "-w", wave, TEXT).samples));
      // -d makes the relative -f and -w paths
      run.write("text.txt", TEXT);
      // The same text read from a file under -d must give exactly the default samples, which shows
      // that -f and -w are resolved against the directory.
      assertArrayEquals(normal.samples, say("-d", run.dir.toString(), "-f", "text.txt", "-w", "out.wav").samples);
   }

   @Test
   public void speaksThroughMaryAndFreeTTS() throws Exception
   {
      assertSpeech(say("-e", "marytts", "-w", run.dir + "/out.wav", TEXT));

      assertEquals(0, run.run(60, CLI, "-e", "freetts", TEXT));
      // Without -w the audio goes to the speaker file, which is read back as raw samples.
      assertSpeech(Audio.raw(run.speaker, 16000));
   }
}
