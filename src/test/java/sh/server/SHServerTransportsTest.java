/*
 * Starts the speech server as its own Java process for each test, inside a scratch installation
 * from SHIsolatedRun, and talks to it through SSIPClient over a TCP port, a Unix socket or the
 * process's standard streams. Each process that server() starts is recorded, so tearDown stops it
 * before the scratch directory is deleted. connect and connectUnix poll until the server accepts a
 * connection, and they fail early with the log text if the process has died. Assertions cover
 * reply codes, exit codes and text in the server's log files.
 */
package sh.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sh.SHIsolatedRun;
import sh.SHTestSupport;
import sh.SHTestSupport.SSIPClient;

/**
 * The server SHServerIndependent with each transport, its usage errors, instance lock and log
 * files, and its idle auto-shutdown, each server run as a program in a scratch installation.
 */
public class SHServerTransportsTest
{
   /**
    * Main class run by server(); it has to be on the class path built from target/classes and
    * target/lib.
    */
   private static final String SERVER = "sh.server.independent.SHServerIndependent";

   private SHIsolatedRun run;
   /**
    * Holds every started process, including ones a test already waited for, so tearDown can stop
    * any still running even after an assertion failed midway.
    */
   private List<Process> processes = new ArrayList<Process>();

   @Before
   public void setUp() throws Exception
   {
      run = new SHIsolatedRun();
   }

   @After
   public void tearDown() throws Exception
   {
      // Processes are stopped before the scratch directory is deleted, because a running server
      // may still be writing its logs there.
      for(Process process : processes)
      {
         SHIsolatedRun.stop(process);
      }
      run.delete();
   }

   /** Starts the server in the scratch directory; stdout piped or to <name>.out, stderr to <name>.err */
   private Process server(String name, boolean pipeStdout, String... arguments) throws IOException
   {
      List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
         SHIsolatedRun.ROOT + "/target/classes:" + SHIsolatedRun.ROOT + "/target/lib/*", SERVER));
      command.addAll(List.of(arguments));
      // The working directory is the scratch directory, so relative files such as system/log.txt,
      // which the tests read later, are written inside it.
      ProcessBuilder builder = new ProcessBuilder(command).directory(run.dir.toFile());
      builder.redirectError(run.dir.resolve(name + ".err").toFile());
      // With pipeStdout the caller reads stdout itself, as the Stdio and usage tests need;
      // otherwise stdout goes to a file, so an unread pipe cannot fill up and stall the server.
      if(!pipeStdout)
      {
         builder.redirectOutput(run.dir.resolve(name + ".out").toFile());
      }
      builder.environment().put("SH_INSTALLATION", "portable");
      builder.environment().put("SH_JAVA_INSTALLATION", "portable");
      // Sends the server's audio to the run's speaker file, where tests can read it back.
      builder.environment().put("SH_SPEAKER_FILE", run.speaker.toString());
      builder.environment().put("ALSA_CONFIG_PATH", SHIsolatedRun.ROOT + "/stubs/alsa/asound.conf");
      Process process = builder.start();
      // The process is recorded before it is returned, so tearDown stops it even if the caller's
      // next step fails.
      processes.add(process);
      return process;
   }

   private String read(String relativePath) throws IOException
   {
      Path path = run.dir.resolve(relativePath);
      // A missing file reads as empty text, so assertion messages still work before the server has
      // written the file, and contains checks on it simply fail.
      return Files.exists(path) ? Files.readString(path) : "";
   }

   /** Connects once the server listens (20 s at most) */
   private SSIPClient connect(int port, Process server) throws Exception
   {
      // 200 attempts with a 100 ms sleep after each add up to about 20 s.
      for(int n = 0; n < 200; n++)
      {
         try
         {
            return SSIPClient.connect(port);
         }
         catch(IOException ex)
         {
            // A dead server will never listen, so the test fails at once with its error output
            // instead of waiting through the whole loop.
            assertTrue(read("server.err"), server.isAlive());
            Thread.sleep(100);
         }
      }
      throw new AssertionError("not listening on " + port + ":\n" + read("server.err"));
   }

   private static String last(List<String> reply)
   {
      // A reply can span several lines, and the tests check its last line, which holds the status;
      // an empty reply would throw here.
      return reply.get(reply.size() - 1);
   }

   @Test
   public void usageErrorsExitWithOne() throws Exception
   {
      // Three invocations that are each expected to be refused with exit code 1 and the usage
      // text.
      String[][] cases = {{"-trt", "Bogus"}, {"-sip", "x"}, {"-trt", "MultiClientSocketInet", "-sip", "5000"}};
      List<Process> started = new ArrayList<Process>();
      // All of them are started before any is waited on, so their start-ups overlap.
      for(String[] arguments : cases)
      {
         started.add(server("usage" + started.size(), true, arguments));
      }
      for(int n = 0; n < cases.length; n++)
      {
         Process process = started.get(n);
         // Stdout is read to its end before waitFor, so a full pipe cannot keep the process from
         // exiting; readAllBytes returns once the process closes stdout.
         String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
         assertTrue(String.join(" ", cases[n]), process.waitFor(20, TimeUnit.SECONDS));
         assertEquals(output, 1, process.exitValue());
         assertTrue(output, output.contains("Usage:"));
      }
   }

   @Test
   public void singleClientSocketInetServesOneClientThenEnds() throws Exception
   {
      int port = SHTestSupport.freePort();
      Process server = server("server", false, "-trt", "SingleClientSocketInet", "-sip", Integer.toString(port));
      SSIPClient client = connect(port, server);
      assertEquals("208 OK CLIENT NAME SET", last(client.command("SET self CLIENT_NAME test:single:junit")));
      // After QUIT, the next read should hit end of stream, which next reports as <EOF>.
      assertEquals(List.of("231 OK CONNECTION CLOSED", "<EOF>"), List.of(last(client.command("QUIT")), client.next(5000)));
      // A single-client server exits with status 0 once its one client has left.
      assertTrue("the server ends with its client", server.waitFor(15, TimeUnit.SECONDS));
      assertEquals(0, server.exitValue());
   }

   @Test
   public void stdioServesOnStandardStreamsThenEnds() throws Exception
   {
      Process server = server("server", true, "-trt", "Stdio");
      // The client writes to the server's stdin and reads from its stdout.
      SSIPClient client = new SSIPClient(server.getInputStream(), server.getOutputStream());
      // The first line on stdout is the reply: no log output there
      assertEquals(List.of("208 OK CLIENT NAME SET"), client.command("SET self CLIENT_NAME test:stdio:junit"));
      assertEquals("245 OK CLIENT ID SENT", last(client.command("HISTORY GET CLIENT_ID")));
      // Closing the server's stdin gives it end of input, which is what should end the process.
      server.getOutputStream().close();
      assertTrue("the server ends at the end of its input", server.waitFor(15, TimeUnit.SECONDS));
      assertEquals(0, server.exitValue());
   }

   @Test
   public void multiClientSocketUnixServesClientsOnTheSettingsPath() throws Exception
   {
      Properties settings = new Properties();
      settings.load(Files.newBufferedReader(Path.of(SHIsolatedRun.ROOT, "settings/server.config.txt")));
      String socketPath = settings.getProperty("server.socket.unix.path");
      // The path from the settings file is resolved against the scratch directory, which is the
      // server's working directory.
      Path socket = run.dir.resolve(socketPath);
      Files.createDirectories(socket.getParent());
      Process server = server("server", false, "-trt", "MultiClientSocketUnix");
      SSIPClient first = connectUnix(socket, server);
      // The second connection opens while the first is still open, so the server has to serve both
      // at the same time.
      SSIPClient second = connectUnix(socket, server);
      assertEquals("208 OK CLIENT NAME SET", last(first.command("SET self CLIENT_NAME test:unix1:junit")));
      assertEquals("208 OK CLIENT NAME SET", last(second.command("SET self CLIENT_NAME test:unix2:junit")));
      // The first reply lines differ, so each connection gets a client id of its own.
      assertNotEquals(first.command("HISTORY GET CLIENT_ID").get(0), second.command("HISTORY GET CLIENT_ID").get(0));
      assertEquals("231 OK CONNECTION CLOSED", last(first.command("QUIT")));
      // The second client still answers after the first has quit, so one client leaving does not
      // stop the server.
      assertEquals("245 OK CLIENT ID SENT", last(second.command("HISTORY GET CLIENT_ID")));
      // Multi-client transports log to <system>/log.txt
      assertTrue(read("system/log.txt"), read("system/log.txt").contains("started on socket file " + socketPath));
   }

   /** Connects to the Unix socket once it is there (20 s at most) */
   private SSIPClient connectUnix(Path socket, Process server) throws Exception
   {
      // Same 20 s budget as connect; connecting before the socket file exists throws IOException,
      // and the loop tries again.
      for(int n = 0; n < 200; n++)
      {
         try
         {
            SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            channel.connect(UnixDomainSocketAddress.of(socket));
            // Channels' own streams lock the channel while a read blocks; these do not
            InputStream in = new InputStream()
            {
               public int read() throws IOException
               {
                  byte[] one = new byte[1];
                  // The one-byte read goes through the array read; a negative count means end of
                  // stream, and the byte is masked to 0..255 so that 0xff is not read as -1.
                  return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xff);
               }

               public int read(byte[] bytes, int offset, int length) throws IOException
               {
                  // The channel returns -1 at end of stream, which matches the InputStream rule.
                  return channel.read(ByteBuffer.wrap(bytes, offset, length));
               }
            };
            OutputStream out = new OutputStream()
            {
               public void write(int b) throws IOException
               {
                  write(new byte[] {(byte) b}, 0, 1);
               }

               public void write(byte[] bytes, int offset, int length) throws IOException
               {
                  ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                  // A channel write may send only part of the buffer, so it loops until every byte
                  // is out.
                  while(buffer.hasRemaining())
                  {
                     channel.write(buffer);
                  }
               }
            };
            return new SSIPClient(in, out);
         }
         catch(IOException ex)
         {
            assertTrue(read("system/log.txt"), server.isAlive());
            Thread.sleep(100);
         }
      }
      throw new AssertionError("no socket at " + socket + ":\n" + read("system/log.txt"));
   }

   @Test
   public void secondMultiClientSocketInetAbortsThenIdleServerShutsDown() throws Exception
   {
      int port = SHTestSupport.freePort();
      run.serverSettings(port);
      Path config = run.settings.resolve("server.config.txt");
      // Turns idle auto-shutdown on by replacing text, which works only if the settings file holds
      // exactly server.auto.shutdown=false.
      Files.writeString(config, Files.readString(config).replace("server.auto.shutdown=false", "server.auto.shutdown=true"));
      // Passes no arguments, so the transport and port come from the settings written above, as
      // the later port check in the log confirms.
      Process server = server("server", false);
      SSIPClient client = connect(port, server);
      // Time of the connection, the starting point for the idle wait below.
      long connected = System.currentTimeMillis();
      assertEquals("208 OK CLIENT NAME SET", last(client.command("SET self CLIENT_NAME test:idle:junit")));

      // A second instance finds the lock and aborts, its errors in log_new_instance.txt
      Process second = server("second", false);
      assertTrue(second.waitFor(20, TimeUnit.SECONDS));
      assertTrue(read("system/log_new_instance.txt"), read("system/log_new_instance.txt").contains("Aborting another instance exists"));
      assertTrue(read("system/log.txt"), read("system/log.txt").contains("started on port " + port));
      // The first instance's log must not contain the abort, which shows the second instance
      // logged to its own file.
      assertFalse(read("system/log.txt").contains("Aborting"));

      // Portable timing shuts an idle server down after 3 checks of 2.5 s: not while a client is there
      Thread.sleep(Math.max(0, connected + 8500 - System.currentTimeMillis()));
      // 8.5 s after connecting is past three 2.5 s checks (7.5 s), so a server that ignored its
      // connected client would already be gone; max(0, …) skips the sleep if that time has already
      // passed.
      assertTrue("the server stays up while a client is connected", server.isAlive());
      // Closing the only client leaves the server idle, and the 15 s wait covers its shutdown
      // checks.
      client.close();
      assertTrue("the idle server shuts down", server.waitFor(15, TimeUnit.SECONDS));
      assertEquals(0, server.exitValue());
   }
}
