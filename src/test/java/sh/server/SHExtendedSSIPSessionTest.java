/*
 * Starts the speech server in-process once, reads its port from the server settings file, and
 * drives it over sockets through SSIPClient, checking reply lines, event groups and audio. Message
 * ids come from the first reply line of a queued message, and event groups are the three lines
 * "70N-<message id>", "70N-<client id>" and "70N <text>". await reads lines until a given group
 * for a message closes, and events picks out the groups among those lines. With MESSAGE_DATA_MODE
 * on, GET MESSAGE_DATA returns base64 PCM after a message ends, so length, rms and period turn
 * parameter effects into numbers to compare. Later tests that reuse an engine or voice rely on
 * synthesis giving the same samples for the same input.
 */
package sh.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import org.junit.BeforeClass;
import org.junit.Test;

import sh.SHTestSupport.SSIPClient;
import sh.common.SHUpdateParameters;
import sh.independent.SHConfigIndependent;
import sh.independent.SHIndependentModulesController;

/**
 * SSIP sessions (identity, engines and voices, speaking, parameters, control, events, message
 * data, errors) against a MultiClientSocketInet server started in-process as SHServerIndependent
 * starts it, on the port of the settings; then the parser and event rules.
 */
public class SHExtendedSSIPSessionTest
{
   /**
    * Static because the BeforeClass setup writes it and every test connects to it.
    */
   private static int port;

   @BeforeClass
   public static void startServer() throws Exception
   {
      CascadingLoggerInterface log = new SimpleLogger(SHExtendedSSIPSessionTest.class, 1);
      SHConfigIndependent.configureLocations(log);
      // The launcher object is not kept; the test only needs the server it starts.
      new SHServerLauncher("MultiClientSocketInet", 0, new SHIndependentModulesController(true, log), log);
      Properties settings = new Properties();
      // The port is taken from the same settings file the server is said to use; a missing key
      // makes parseInt fail, and with it the whole class setup.
      settings.load(Files.newBufferedReader(Path.of("run/SpeechServer/server.config.txt")));
      port = Integer.parseInt(settings.getProperty("server.socket.inet.port"));
   }

   /** A named client with every notification on */
   private static SSIPClient open(String name) throws Exception
   {
      // Each client gets a three-part name and all notifications, so event groups arrive on its
      // socket.
      SSIPClient client = SSIPClient.connect(port);
      assertEquals("208 OK CLIENT NAME SET", last(client.command("SET self CLIENT_NAME test:" + name + ":junit")));
      assertEquals("220 OK NOTIFICATION SET", last(client.command("SET self NOTIFICATION ALL on")));
      return client;
   }

   private static String last(List<String> lines)
   {
      // The status line is always the last line of a reply, and data lines come before it; an
      // empty list would throw.
      return lines.get(lines.size() - 1);
   }

   private static String set(SSIPClient client, String setting) throws Exception
   {
      return last(client.command("SET self " + setting));
   }

   /** Sends a SPEAK block; returns its message id */
   private static String speak(SSIPClient client, String... lines) throws Exception
   {
      assertEquals("230 OK RECEIVING DATA", last(client.command("SPEAK")));
      client.send(lines);
      // The status is matched exactly, spacing included, and the id comes from the first reply
      // line.
      return queued(client.command("."), "225 OK  MESSAGE QUEUED");
   }

   private static String queued(List<String> reply, String status)
   {
      // The whole reply is the failure message, so a mismatch shows every line.
      assertEquals(reply.toString(), status, last(reply));
      // The first line is "225-<id>", and substring(4) drops the code and dash, so "225-17" gives
      // "17".
      return reply.get(0).substring(4);
   }

   /** Reads lines until the event group code (701...706) of the message; returns them all */
   private static List<String> await(SSIPClient client, String code, String id) throws Exception
   {
      List<String> lines = new ArrayList<String>();
      // One 15-second deadline covers the whole wait, not each single line.
      long end = System.currentTimeMillis() + 15000;
      while(true)
      {
         // Once the deadline has passed, the timeout stays at 1 ms instead of going to zero or
         // below, and a null or "<EOF>" line then fails the assertion below.
         String line = client.next(Math.max(1, end - System.currentTimeMillis()));
         assertTrue("no " + code + " for " + id + "; read " + lines, line != null && !line.equals("<EOF>"));
         lines.add(line);
         int n = lines.size();
         // A group has closed when a line starts with the code and a space and the line two before
         // is "code-id". For example, "702-5", "702-3", "702 END" closes message 5. The id check
         // stops the wait from ending on another message's group.
         if(line.startsWith(code + " ") && n >= 3 && lines.get(n - 3).equals(code + "-" + id))
         {
            return lines;
         }
      }
   }

   /** The event groups among the lines, each as its first line "70N-<message id>" */
   private static List<String> events(List<String> lines)
   {
      List<String> events = new ArrayList<String>();
      // Starting at 2 keeps n - 2 in range; each closing line "70N <word>" marks a group whose
      // first line, the message id line, sits two lines earlier.
      for(int n = 2; n < lines.size(); n++)
      {
         if(lines.get(n).matches("70\\d [A-Za-z].*"))
         {
            events.add(lines.get(n - 2));
         }
      }
      return events;
   }

   /** Every line read within the time */
   private static List<String> readFor(SSIPClient client, long millis) throws Exception
   {
      List<String> lines = new ArrayList<String>();
      long end = System.currentTimeMillis() + millis;
      String line;
      // Collects lines until next gives null, that is, until nothing more arrives before the
      // deadline.
      while((line = client.next(Math.max(1, end - System.currentTimeMillis()))) != null)
      {
         lines.add(line);
      }
      return lines;
   }

   /** The group code for a message: "70N-<message id>", "70N-<client id>", "70N <text>" */
   private static void assertGroup(List<String> lines, String code, String id, String clientId, String text)
   {
      // indexOf finds the first "code-id" line, and the two lines after it must be the client id
      // line and the text line.
      int n = lines.indexOf(code + "-" + id);
      assertTrue(code + "-" + id + " in " + lines, n >= 0 && n + 2 < lines.size());
      assertEquals(List.of(code + "-" + clientId, code + " " + text), lines.subList(n + 1, n + 3));
   }

   private static String clientId(SSIPClient client) throws Exception
   {
      List<String> reply = client.command("HISTORY GET CLIENT_ID");
      assertEquals("245 OK CLIENT ID SENT", last(reply));
      // The reply's first line is "245-<id>", so substring(4) leaves just the id.
      return reply.get(0).substring(4);
   }

   /** Speaks with MESSAGE_DATA_MODE on and returns the message's audio (16-bit LE PCM) */
   private static short[] audio(SSIPClient client, String... lines) throws Exception
   {
      return audioOf(client, speak(client, lines));
   }

   /** The audio of a message once it has ended, from GET MESSAGE_DATA */
   private static short[] audioOf(SSIPClient client, String id) throws Exception
   {
      // Data is asked for only after the end group arrives, so it covers the whole message.
      await(client, "702", id);
      String data = client.command("GET MESSAGE_DATA audio " + id).get(0);
      // "272-NONE" means no data is stored, so the audio tests need a real payload.
      assertTrue(data, data.startsWith("272-") && !data.equals("272-NONE"));
      // The payload after "272-" is base64 of little-endian 16-bit samples; a trailing odd byte is
      // dropped by the division below.
      ByteBuffer bytes = ByteBuffer.wrap(Base64.getDecoder().decode(data.substring(4))).order(ByteOrder.LITTLE_ENDIAN);
      short[] samples = new short[bytes.remaining() / 2];
      bytes.asShortBuffer().get(samples);
      return samples;
   }

   private static double rms(short[] samples)
   {
      double sum = 0;
      for(short sample : samples)
      {
         sum += sample * (double) sample;
      }
      // Dividing by at least 1 makes an empty array give 0 instead of NaN.
      return Math.sqrt(sum / Math.max(1, samples.length));
   }

   /** Median voice period (samples) over the loud 1024-sample frames, by autocorrelation */
   private static int period(short[] samples)
   {
      int frame = 1024;
      double loudest = 0;
      // The first pass finds the loudest full frame; the samples after the last full frame are
      // never looked at.
      for(int start = 0; start + frame <= samples.length; start += frame)
      {
         loudest = Math.max(loudest, rms(Arrays.copyOfRange(samples, start, start + frame)));
      }
      List<Integer> periods = new ArrayList<Integer>();
      for(int start = 0; start + frame <= samples.length; start += frame)
      {
         // Frames below half the loudest frame's rms are skipped, so silence and weak sounds give
         // no period. The loudest frame itself always passes, so the list is empty only when the
         // audio has fewer than 1024 samples.
         if(rms(Arrays.copyOfRange(samples, start, start + frame)) < loudest / 2)
         {
            continue;
         }
         int best = 0;
         double bestSum = -Double.MAX_VALUE;
         // Lags 40 to 399 samples are tried, and the one with the largest raw correlation sum
         // wins; a voice repeating every 100 samples peaks near lag 100.
         for(int lag = 40; lag < 400; lag++)
         {
            double sum = 0;
            for(int i = start; i + lag < start + frame; i++)
            {
               sum += samples[i] * (double) samples[i + lag];
            }
            if(sum > bestSum)
            {
               bestSum = sum;
               best = lag;
            }
         }
         periods.add(best);
      }
      periods.sort(null);
      // The median of the sorted per-frame lags is used, so a few frames that picked a wrong lag
      // do not move the result.
      return periods.get(periods.size() / 2);
   }

   /** Live non-daemon threads named as java.util.Timer names them (each handler has one) */
   private static int timerThreads()
   {
      int count = 0;
      for(Thread thread : Thread.getAllStackTraces().keySet())
      {
         // Counts only non-daemon threads whose names start with "Timer-", the prefix
         // java.util.Timer gives its unnamed threads.
         if(thread.getName().startsWith("Timer-") && !thread.isDaemon())
         {
            count++;
         }
      }
      return count;
   }

   @Test
   public void identityAndQuit() throws Exception
   {
      // The count taken before connecting is the baseline, since threads from other tests may
      // still be alive.
      int timers = timerThreads();
      SSIPClient client = SSIPClient.connect(port);
      // A two-part name is refused and a three-part name is accepted.
      assertEquals(List.of("301 Cannot set requested client name"), client.command("SET self CLIENT_NAME user:caption"));
      assertEquals(List.of("208 OK CLIENT NAME SET"), client.command("SET self CLIENT_NAME user:caption:module"));
      List<String> reply = client.command("HISTORY GET CLIENT_ID");
      assertEquals(2, reply.size());
      assertTrue(reply.get(0), reply.get(0).matches("245-\\d+"));
      assertEquals(List.of("231 OK CONNECTION CLOSED"), client.command("QUIT"));
      // After QUIT the server closes the socket, which the client reports as "<EOF>".
      assertEquals("<EOF>", client.next(5000));
      // The handler's timer thread ends with its connection
      long end = System.currentTimeMillis() + 5000;
      // Polls every 20 ms for up to 5 seconds, since the handler's thread may end a little after
      // the socket closes.
      while(timerThreads() > timers && System.currentTimeMillis() < end)
      {
         Thread.sleep(20);
      }
      assertTrue(timerThreads() <= timers);
   }

   @Test
   public void enginesAndVoices() throws Exception
   {
      SSIPClient client = open("voices");
      // The reply lists the engines in this order, one per line, before the status line.
      assertEquals(List.of("250-espeak", "250-ibmtts", "250-marytts", "250-freetts", "250 OK OUTPUT MODULE LIST SENT"),
         client.command("LIST OUTPUT_MODULES"));
      assertEquals("301 Cannot select requested engine", set(client, "OUTPUT_MODULE nosuch"));
      assertEquals("271 OK MESSAGE DATA SET", set(client, "MESSAGE_DATA_MODE on"));

      // MARY: its voices; LANGUAGE de switches to the German voice, SYNTHESIS_VOICE back
      assertEquals("216 OK OUTPUT MODULE SET", set(client, "OUTPUT_MODULE marytts"));
      List<String> voices = client.command("LIST SYNTHESIS_VOICES");
      assertTrue(voices.toString(), voices.containsAll(List.of("249-cmu-slt-hsmm en us", "249-bits1-hsmm de de")));
      // Data mode is on from the set above, so audio can fetch the samples; the English audio is
      // the reference for the voice switches.
      short[] english = audio(client, "hello world");
      assertEquals("201 OK LANGUAGE SET", set(client, "LANGUAGE de"));
      assertFalse("LANGUAGE de switches MARY to its German voice", Arrays.equals(english, audio(client, "hello world")));
      assertEquals("209 OK SYNTHESIS VOICE SET", set(client, "SYNTHESIS_VOICE cmu-slt-hsmm en us"));
      // Going back to the English voice must give exactly the same samples as before.
      assertArrayEquals(english, audio(client, "hello world"));

      // espeak: variants (VOICE) and the language of its default voice
      assertEquals("216 OK OUTPUT MODULE SET", set(client, "OUTPUT_MODULE espeak"));
      assertEquals("201 OK LANGUAGE SET", set(client, "LANGUAGE en"));
      english = audio(client, "hello world");
      assertTrue(client.command("LIST VOICES").contains("249-whisper"));
      assertEquals("209 OK VOICE SET", set(client, "VOICE whisper"));
      // The whisper variant must come out with less than 80% of the default's rms.
      assertTrue(rms(audio(client, "hello world")) < rms(english) * 0.8);
      assertEquals("209 OK VOICE SET", set(client, "VOICE default"));
      assertEquals("201 OK LANGUAGE SET", set(client, "LANGUAGE de"));
      assertFalse("LANGUAGE de changes espeak's default voice", Arrays.equals(english, audio(client, "hello world")));

      Properties factory = new Properties();
      // The expected value is read from the espeak engine's properties file, and the server must
      // return the same string; an unknown key gives "229-NONE".
      factory.load(Files.newBufferedReader(Path.of("stubs/engines/engine/espeak/engine.properties")));
      assertEquals(List.of("229-" + factory.getProperty("engine.supports.ssml"), "229 OK ENGINE FACTORY PROPERTY SENT"),
         client.command("GET ENGINE_FACTORY_PROPERTY espeak engine.supports.ssml"));
      assertEquals("229-NONE", client.command("GET ENGINE_FACTORY_PROPERTY espeak no.such.key").get(0));
      client.close();
   }

   @Test
   public void speakCharAndKeyReachTheSpeakerThroughEachEngine() throws Exception
   {
      // The file the audio device writes to can be set through SH_SPEAKER_FILE.
      File speaker = new File(System.getenv().getOrDefault("SH_SPEAKER_FILE", "/tmp/sh-speaker.raw"));
      SSIPClient client = open("speaker");
      for(String engine : new String[] {"espeak", "ibmtts", "marytts", "freetts"})
      {
         assertEquals("216 OK OUTPUT MODULE SET", set(client, "OUTPUT_MODULE " + engine));
         for(String kind : new String[] {"SPEAK", "CHAR", "KEY"})
         {
            // The length before each message is the reference for seeing audio arrive.
            long before = speaker.length();
            String id = kind.equals("SPEAK") ? speak(client, "hello world")
               : queued(client.command(kind + " a"), "225 OK " + kind + " QUEUED");
            List<String> lines = await(client, "702", id);
            assertTrue(lines.toString(), events(lines).contains("701-" + id));
            // The speaker file grows, or starts again when the device is opened anew
            long end = System.currentTimeMillis() + 2000;
            // The test accepts any change in length, not only growth, because reopening the device
            // can restart the file; it waits up to 2 seconds.
            while(speaker.length() == before && System.currentTimeMillis() < end)
            {
               Thread.sleep(20);
            }
            assertTrue(engine + " " + kind, speaker.length() != before && speaker.length() > 0);
         }
      }
      client.close();
   }

   @Test
   public void parametersChangeWhatIsSpoken() throws Exception
   {
      SSIPClient client = open("parameters");
      assertEquals("271 OK MESSAGE DATA SET", set(client, "MESSAGE_DATA_MODE on"));
      short[] plain = audio(client, "hello world");

      assertEquals("203 OK RATE SET", set(client, "RATE 80"));
      short[] fast = audio(client, "hello world");
      assertEquals("203 OK RATE SET", set(client, "RATE -80"));
      // At rate 80 the audio must be less than half as long as at -80.
      assertTrue(fast.length * 2 < audio(client, "hello world").length);
      set(client, "RATE 0");

      assertEquals("204 OK PITCH SET", set(client, "PITCH 80"));
      int high = period(audio(client, "hello world"));
      assertEquals("204 OK PITCH SET", set(client, "PITCH -80"));
      // A higher pitch gives a shorter voice period, so the period at -80 must be more than 1.5
      // times the period at 80.
      assertTrue("voice period high " + high, high * 1.5 < period(audio(client, "hello world")));
      set(client, "PITCH 0");

      assertEquals("218 OK VOLUME SET", set(client, "VOLUME 0"));
      double normal = rms(audio(client, "hello world"));
      assertEquals("218 OK VOLUME SET", set(client, "VOLUME -50"));
      assertTrue(rms(audio(client, "hello world")) < normal * 0.7);
      assertEquals("218 OK VOLUME SET", set(client, "VOLUME -100"));
      // Volume -100 must be close to silence, with an rms under 1.
      assertTrue(rms(audio(client, "hello world")) < 1);
      set(client, "VOLUME 0");
      // FreeTTS applies the volume itself
      assertEquals("216 OK OUTPUT MODULE SET", set(client, "OUTPUT_MODULE freetts"));
      normal = rms(audio(client, "hello world"));
      set(client, "VOLUME -60");
      assertTrue(rms(audio(client, "hello world")) < normal * 0.6);
      set(client, "VOLUME 0");
      set(client, "OUTPUT_MODULE espeak");

      short[] unspoken = audio(client, "hello, world.");
      assertEquals("205 OK PUNCTUATION SET", set(client, "PUNCTUATION all"));
      // Spoken punctuation makes "hello, world." more than 20% longer.
      assertTrue(unspoken.length * 1.2 < audio(client, "hello, world.").length);
      set(client, "PUNCTUATION none");

      short[] letter = audioOf(client, queued(client.command("CHAR A"), "225 OK CHAR QUEUED"));
      assertEquals("206 OK CAP LET RECOGNITION SET", set(client, "CAP_LET_RECOGN spell"));
      // With spell on, the capital letter is announced, so "A" takes more than 1.5 times as long.
      assertTrue(letter.length * 1.5 < audioOf(client, queued(client.command("CHAR A"), "225 OK CHAR QUEUED")).length);
      set(client, "CAP_LET_RECOGN none");

      assertEquals("207 OK SPELLING SET", set(client, "SPELLING on"));
      // Spelling reads each letter, which more than doubles the length of the plain audio from the
      // start of the test.
      assertTrue(plain.length * 2 < audio(client, "hello world").length);
      set(client, "SPELLING off");

      String markup = "<speak>hello <break time=\"500ms\"/> world</speak>";
      short[] readOut = audio(client, markup);
      assertEquals("219 OK SSML MODE SET", set(client, "SSML_MODE on"));
      // With SSML on, the markup is interpreted instead of read aloud, so the audio is less than
      // two-thirds as long, even with the 500 ms break.
      assertTrue(audio(client, markup).length * 1.5 < readOut.length);
      set(client, "SSML_MODE off");

      assertEquals("228 OK RATE BOOST SET", set(client, "RATE_BOOST_MODE on"));
      // Rate boost makes the plain text more than 20% shorter (plain exceeds 1.2 times the boosted
      // length).
      assertTrue(audio(client, "hello world").length * 1.2 < plain.length);
      set(client, "RATE_BOOST_MODE off");

      assertEquals("270 OK SILENCE BEFORE MESSAGE SET", set(client, "SILENCE_BEFORE_MESSAGE 1000"));
      long start = System.currentTimeMillis();
      await(client, "701", speak(client, "hello world"));
      // The time includes the SPEAK round trip; 900 leaves 100 ms of slack below the 1000 ms
      // silence.
      assertTrue(System.currentTimeMillis() - start >= 900);
      set(client, "SILENCE_BEFORE_MESSAGE 0");
      assertEquals("271 OK MESSAGE DATA SET", set(client, "MESSAGE_DATA_MODE off"));

      // A text message cancels the client's older text message
      assertEquals("202 OK PRIORITY SET", set(client, "PRIORITY text"));
      // Both blocks go out in one send without waiting for replies, so the second message arrives
      // while the first is still pending.
      client.send("SPEAK", "first text", ".", "SPEAK", "second text", ".");
      List<String> lines = new ArrayList<String>();
      List<String> ids = new ArrayList<String>();
      while(ids.size() < 2)
      {
         // Lines are gathered until each "225-" id line, and all of them are kept so that event
         // lines arriving in between are not lost.
         for(String line : client.waitFor("225-", 10000))
         {
            lines.add(line);
            if(line.startsWith("225-"))
            {
               ids.add(line.substring(4));
            }
         }
      }
      lines.addAll(await(client, "702", ids.get(1)));
      // The first message must be cancelled (703) and must never end normally (702).
      assertTrue(lines.toString(), events(lines).contains("703-" + ids.get(0)) && !events(lines).contains("702-" + ids.get(0)));
      client.close();
   }

   @Test
   public void pauseResumeStopAndCancel() throws Exception
   {
      SSIPClient client = open("control");
      String clientId = clientId(client);
      String id = speak(client, "paused message");
      await(client, "701", id);
      assertEquals("211 OK PAUSED", last(client.command("PAUSE")));
      // Reads for 1.2 s while paused, to see the pause group and check that no end group comes.
      List<String> lines = readFor(client, 1200);
      assertGroup(lines, "704", id, clientId, "PAUSED");
      assertFalse("no end while paused: " + lines, events(lines).contains("702-" + id));
      assertEquals("212 OK RESUMED", last(client.command("RESUME")));
      assertGroup(await(client, "705", id), "705", id, clientId, "RESUMED");
      // A second RESUME is refused because the client is no longer paused.
      assertEquals("401 Cannot resume, not in paused state", last(client.command("RESUME")));
      await(client, "702", id);

      id = speak(client, "stopped message");
      await(client, "701", id);
      assertEquals(List.of("200 OK STOPPED"), client.command("STOP"));
      assertGroup(await(client, "703", id), "703", id, clientId, "CANCELED");

      // The long text keeps this message speaking while the next one is queued and CANCEL arrives.
      String speaking = speak(client, "cancelled message, long enough to be still speaking when the cancel comes");
      await(client, "701", speaking);
      id = speak(client, "queued message");
      assertEquals(List.of("213 OK CANCELED"), client.command("CANCEL"));
      lines = await(client, "703", id);
      // CANCEL reports the speaking message first and then the queued one, and no other group
      // appears in these lines.
      assertEquals(List.of("703-" + speaking, "703-" + id), events(lines));
      assertGroup(lines, "703", id, clientId, "CANCELED");
      client.close();
   }

   @Test
   public void notificationsGiveEventGroups() throws Exception
   {
      SSIPClient client = open("events");
      String clientId = clientId(client);
      assertEquals("271 OK MESSAGE DATA SET", set(client, "MESSAGE_DATA_MODE on"));
      String id = speak(client, "hello");
      List<String> lines = await(client, "702", id);
      assertGroup(lines, "701", id, clientId, "BEGIN");
      assertGroup(lines, "706", id, clientId, "Audio available");
      assertGroup(lines, "702", id, clientId, "END");
      // With every notification on and data mode on, the groups come in this order: begin, audio
      // available, end.
      assertEquals(List.of("701-" + id, "706-" + id, "702-" + id), events(lines));

      // Each kind switches on its own
      assertEquals("220 OK NOTIFICATION SET", set(client, "NOTIFICATION BEGIN off"));
      id = speak(client, "hello");
      // Switching off BEGIN removes only the 701 group.
      assertFalse(events(await(client, "702", id)).contains("701-" + id));
      // ALL off switches audio-available off too
      assertEquals("220 OK NOTIFICATION SET", set(client, "NOTIFICATION ALL off"));
      assertEquals("220 OK NOTIFICATION SET", set(client, "NOTIFICATION END on"));
      id = speak(client, "hello");
      // After ALL off, switching END on alone leaves the end group as the only event.
      assertEquals(List.of("702-" + id), events(await(client, "702", id)));
      client.close();
   }

   @Test
   public void messageDataGivesTextAndAudio() throws Exception
   {
      SSIPClient client = open("data");
      String id = speak(client, "before");
      await(client, "702", id);
      // Without data mode, no text is kept for the message.
      assertEquals("272-NONE", client.command("GET MESSAGE_DATA text " + id).get(0));
      assertEquals("271 OK MESSAGE DATA SET", set(client, "MESSAGE_DATA_MODE on"));
      id = speak(client, "first line", "second line");
      short[] samples = audioOf(client, id);
      assertTrue(samples.length > 5000 && rms(samples) > 300);
      // The lines of the block are joined with a single space.
      assertEquals(List.of("272-first line second line", "272 OK MESSAGE DATA SENT"), client.command("GET MESSAGE_DATA text " + id));
      assertEquals("272-NONE", client.command("GET MESSAGE_DATA other " + id).get(0));
      assertEquals("213 OK CANCELED", last(client.command("CANCEL")));
      // After CANCEL, data for the ended message is no longer returned.
      assertEquals("272-NONE", client.command("GET MESSAGE_DATA text " + id).get(0));
      client.close();
   }

   @Test
   public void errorReplies() throws Exception
   {
      SSIPClient client = open("errors");
      assertEquals(List.of("300 command type FOO bar not supported by server"), client.command("FOO bar"));
      for(String command : new String[] {"SET self", "SET self NOTIFICATION ALL", "CHAR", "KEY", "LIST", "GET MESSAGE_DATA text"})
      {
         // The error names the first word of the command, so "SET self" gives "300 command SET has
         // missing parameters".
         assertEquals(List.of("300 command " + command.split(" ")[0] + " has missing parameters"), client.command(command));
      }
      assertEquals(List.of("300 command type NO_SUCH not supported by server"), client.command("SET self NO_SUCH 1"));
      // A lone "." outside a block has no reply: the next reply is the next command's
      client.send(".");
      assertTrue(client.command("HISTORY GET CLIENT_ID").get(0).startsWith("245-"));
      client.close();
   }

   /** A direct update for the client the engine serves is kept in the client's settings too */
   @Test
   public void directUpdateForTheServedClientIsStored() throws Exception
   {
      SSIPClient client = open("direct");
      // Inside the server, the client is known by its SSIP id with "CI-" in front.
      String internal = "CI-" + clientId(client);
      SHMultiplexer multiplexer = SHMultiplexer.getInstance(new SimpleLogger(SHExtendedSSIPSessionTest.class, 1));
      // Empty strings and UNCHANGED leave those fields alone, so only the variant and the rate
      // (50) change.
      assertTrue(multiplexer.updateParametersDirectly(internal, new SHUpdateParameters("", "", "", "whisper", SHUpdateParameters.UNCHANGED, 50F, SHUpdateParameters.UNCHANGED)));
      assertEquals(50F, multiplexer.getRate(internal), 0F);
      assertEquals("whisper", multiplexer.getSelectedVariantIdentifier(internal));
      client.close();
   }

   @Test
   public void twoClientsKeepTheirOwnEnginesAndSettings() throws Exception
   {
      SSIPClient plain = open("plain");
      SSIPClient other = open("other");
      assertEquals("271 OK MESSAGE DATA SET", set(plain, "MESSAGE_DATA_MODE on"));
      assertEquals("271 OK MESSAGE DATA SET", set(other, "MESSAGE_DATA_MODE on"));
      short[] own = audio(plain, "hello world");
      // The other client's voice, variant and rate on the same engine stay its own
      assertEquals("209 OK SYNTHESIS VOICE SET", set(other, "SYNTHESIS_VOICE de"));
      assertEquals("209 OK VOICE SET", set(other, "VOICE whisper"));
      assertEquals("203 OK RATE SET", set(other, "RATE 80"));
      short[] changed = audio(other, "hello world");
      // The other client's audio must be under half the length and under 80% of the rms of the
      // plain client's audio.
      assertTrue(changed.length * 2 < own.length && rms(changed) < rms(own) * 0.8);
      // Identical samples show that the other client's changes did not reach this one.
      assertArrayEquals("voice, variant and rate of one client reach another", own, audio(plain, "hello world"));
      assertArrayEquals(changed, audio(other, "hello world"));
      // and so does its engine
      assertEquals("216 OK OUTPUT MODULE SET", set(other, "OUTPUT_MODULE marytts"));
      short[] mary = audio(other, "hello world");
      assertArrayEquals(own, audio(plain, "hello world"));
      assertArrayEquals(mary, audio(other, "hello world"));
      assertTrue(other.command("LIST SYNTHESIS_VOICES").contains("249-cmu-slt-hsmm en us"));
      // The plain client stays on its engine, which does not list the MARY voice.
      assertFalse(plain.command("LIST SYNTHESIS_VOICES").contains("249-cmu-slt-hsmm en us"));
      plain.close();
      other.close();
   }

   @Test
   public void parserBranches() throws Exception
   {
      SSIPClient client = SSIPClient.connect(port);
      // GET and SET work before the client is named; SET makes the client
      assertEquals("272-NONE", client.command("GET MESSAGE_DATA text 1").get(0));
      assertEquals("271 OK MESSAGE DATA SET", set(client, "MESSAGE_DATA_MODE on"));
      // An unknown LIST type has no reply
      client.send("LIST NO_SUCH");
      assertTrue(client.command("HISTORY GET CLIENT_ID").get(0).startsWith("245-"));
      assertEquals(List.of("300 command HISTORY has missing parameters"), client.command("HISTORY"));
      assertEquals(List.of("300 command HISTORY has missing parameters"), client.command("HISTORY GET"));
      assertEquals(List.of("300 history SET command type NO_SUCH not supported by server"), client.command("HISTORY GET NO_SUCH"));
      assertEquals(List.of("300 history command type SET not supported by server"), client.command("HISTORY SET self"));
      // In a block a leading dot is dropped once, and commands are text
      String id = speak(client, "..one", ".two", "QUIT", "HISTORY GET CLIENT_ID");
      assertEquals("272-.one two QUIT HISTORY GET CLIENT_ID", client.command("GET MESSAGE_DATA text " + id).get(0));
      client.close();
   }

   @Test
   public void noEventsForEndedOrCancelledMessages() throws Exception
   {
      SSIPClient client = open("filter");
      String id = speak(client, "ended");
      await(client, "702", id);
      assertEquals(List.of("213 OK CANCELED"), client.command("CANCEL"));
      // A message that has already ended gets no 703 group when CANCEL comes.
      assertEquals("no cancel event for an ended message", List.of(), events(readFor(client, 500)));

      String speaking = speak(client, "cancelled while speaking");
      await(client, "701", speaking);
      String waiting = speak(client, "cancelled in the queue");
      client.command("CANCEL");
      await(client, "703", waiting);
      List<String> later = events(readFor(client, 1500));
      // After the cancel, the queued message never begins or ends, and the speaking one never
      // ends.
      assertFalse(later.toString(), later.contains("701-" + waiting) || later.contains("702-" + waiting) || later.contains("702-" + speaking));
      // A newer message is reported again
      id = speak(client, "after");
      // Filtering applies only to the cancelled messages; a newer message gets its begin group
      // again.
      assertTrue(events(await(client, "702", id)).contains("701-" + id));
      client.close();
   }
}
