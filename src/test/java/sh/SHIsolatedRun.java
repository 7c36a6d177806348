package sh;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs main classes as a user does, with SH_INSTALLATION=portable, but from a scratch working
 * directory whose sh_config_ip.properties keeps the read-write settings (SpeechServer) and system
 * directories inside it and reads settings/ and the engines from the repo: tests never touch run/.
 * Each program's stdout and stderr go, merged, to a file.
 */
public class SHIsolatedRun
{
   /**
    * This is the working directory of the test JVM. It must be the repo root, since settings/,
    * stubs/ and target/ are resolved from it.
    */
   public static final String ROOT = System.getProperty("user.dir");

   public final Path dir;
   public final Path settings; // the read-write settings directory
   public final Path speaker;  // the speaker file of the programs run here

   public SHIsolatedRun() throws IOException
   {
      // A new temporary directory for each instance, so runs share no state. delete() removes it.
      dir = Files.createTempDirectory("sh-test");
      settings = dir.resolve("SpeechServer");
      speaker = dir.resolve("speaker.raw");
      // Read-only settings and engines come from the repo (the engines from stubs/engines). The
      // read-write settings and system directories are made inside dir.
      write("sh_config_ip.properties", "settings.parent.dir.r=" + ROOT + "\nsettings.dir.name.r=settings\n"
         + "settings.parent.dir.rw=" + dir + "\nsettings.dir.name.rw=SpeechServer\n"
         + "engine.parent.dir.r=" + ROOT + "/stubs\nengine.dir.name.r=engines\n"
         + "system.parent.dir.rw=" + dir + "\nsystem.dir.name.rw=system\n");
      Files.copy(Path.of(ROOT, "version.properties"), dir.resolve("version.properties"));
   }

   public void write(String relativePath, String text) throws IOException
   {
      Path path = dir.resolve(relativePath);
      Files.createDirectories(path.getParent());
      Files.writeString(path, text);
   }

   public String read(String relativePath) throws IOException
   {
      return Files.readString(dir.resolve(relativePath), StandardCharsets.UTF_8);
   }

   /** Up-to-date read-write settings whose server listens on the port */
   public void serverSettings(int port) throws IOException
   {
      String config = Files.readString(Path.of(ROOT, "settings/server.config.txt"));
      // This is a regular expression, so "." matches any character. When the key is absent, the
      // file is written unchanged.
      write("SpeechServer/server.config.txt", config.replaceAll("server.socket.inet.port=\\d+", "server.socket.inet.port=" + port));
      write("SpeechServer/upgrade.properties", "version=1.1.0\n");
   }

   public Process start(String mainClass, String... arguments) throws IOException
   {
      // Uses the same java as the test JVM. The class path is joined with ':', the path separator
      // on Unix-like systems.
      List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
         "-cp", ROOT + "/target/classes:" + ROOT + "/target/lib/*", mainClass));
      command.addAll(List.of(arguments));
      ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
      // Each start overwrites out.txt, so output() shows only the last program started.
      builder.redirectOutput(dir.resolve("out.txt").toFile());
      builder.environment().put("SH_INSTALLATION", "portable");
      builder.environment().put("SH_SPEAKER_FILE", speaker.toString());
      builder.environment().put("ALSA_CONFIG_PATH", ROOT + "/stubs/alsa/asound.conf");
      return builder.start();
   }

   /** Output (stdout and stderr) of the last program started */
   public String output() throws IOException
   {
      return read("out.txt");
   }

   /**
    * Runs a program to its end.
    * @return Its exit code; AssertionError if it runs past the time limit
    */
   public int run(long timeoutSeconds, String mainClass, String... arguments) throws Exception
   {
      Process process = start(mainClass, arguments);
      try
      {
         // On timeout, the output is read into the error before the finally block kills the
         // process.
         if(!process.waitFor(timeoutSeconds, TimeUnit.SECONDS))
         {
            throw new AssertionError(mainClass + " still running after " + timeoutSeconds + " s:\n" + output());
         }
         return process.exitValue();
      }
      finally
      {
         // The process is always stopped, even after a normal exit, so child processes it left
         // running are killed too.
         stop(process);
      }
   }

   /** Ends the process and every process it started */
   public static void stop(Process process)
   {
      // Descendants are killed first: once the parent is gone, its children are no longer listed
      // as its descendants.
      Iterator<ProcessHandle> descendants = process.descendants().iterator();
      while(descendants.hasNext())
      {
         descendants.next().destroyForcibly();
      }
      process.destroyForcibly();
   }

   /** 16-bit mono PCM audio: a wave file (its header checked) or the raw speaker file */
   public static class Audio
   {
      public int rate;
      public short[] samples;

      public static Audio wave(Path file) throws IOException
      {
         ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
         String header = new String(bytes.array(), 0, 44, StandardCharsets.ISO_8859_1);
         // These are the checks of a canonical 44-byte header: RIFF size = length - 8, format 1
         // (PCM), 1 channel, 16 bits, byte rate = 2 × sample rate (16000 Hz gives 32000), and data
         // size = length - 44. A file shorter than 44 bytes throws when the header is read.
         if(!header.startsWith("RIFF") || !header.startsWith("WAVEfmt ", 8) || !header.startsWith("data", 36)
            || bytes.getInt(4) != bytes.limit() - 8 || bytes.getShort(20) != 1 || bytes.getShort(22) != 1
            || bytes.getShort(34) != 16 || bytes.getInt(28) != 2 * bytes.getInt(24) || bytes.getInt(40) != bytes.limit() - 44)
         {
            throw new AssertionError("not a 16-bit mono PCM wave file: " + file);
         }
         // slice() resets the byte order to big-endian, so little-endian is set again.
         return new Audio(bytes.position(44).slice().order(ByteOrder.LITTLE_ENDIAN), bytes.getInt(24));
      }

      public static Audio raw(Path file, int rate) throws IOException
      {
         return new Audio(ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN), rate);
      }

      private Audio(ByteBuffer data, int sampleRate)
      {
         rate = sampleRate;
         // An odd trailing byte is dropped. For example, 32001 bytes give 16000 samples.
         samples = new short[data.remaining() / 2];
         data.asShortBuffer().get(samples);
      }

      public double seconds()
      {
         // For example, 32000 samples at 16000 Hz give 2.0 s.
         return samples.length / (double) rate;
      }

      public double rms()
      {
         double sum = 0;
         for(short sample : samples)
         {
            sum += sample * (double) sample;
         }
         // max(1, …) makes empty audio give 0 instead of NaN.
         return Math.sqrt(sum / Math.max(1, samples.length));
      }
   }

   public void delete() throws IOException
   {
      delete(dir.toFile());
   }

   private static void delete(File file)
   {
      // listFiles gives null for a plain file, which ends the recursion. A failed delete is
      // ignored.
      File[] files = file.listFiles();
      if(files != null)
      {
         for(File inner : files)
         {
            delete(inner);
         }
      }
      file.delete();
   }
}
