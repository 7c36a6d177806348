/*
 * Stand-in for the installed native speech engines "espeak" and "ibmtts", which the server starts
 * as <engineDir>/stdio-l64/sh_<engine> <synthdata>: speaks their stdin/stdout line protocol and
 * synthesizes with Debian's espeak-ng.
 */
package standin;

import core.utilities.StackTrace;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

/**
 * Native engine stand-in: one request line in, its reply out. Voices are espeak-ng's voice files
 * (listed as "name,lang-dialect", name = file name), variants espeak-ng's variant files; speech
 * goes out as hex lines of 16-bit samples, each acknowledged by the client.
 */
public class SHNativeEngineStandIn
{
   private static final int SAMPLES_PER_LINE = 512;

   private CascadingLoggerInterface log;

   private BufferedReader fIn;
   private PrintStream fOut;

   private String fDefaultVoice; // espeak-ng -v value used until a voice is set
   private String fVoice;
   private String fVariant = null; // null = no variant
   private int fSpeed = 175;
   private int fPitch = 50;
   private boolean fSsml = false;
   private String fPunctuation = null; // null = none, "" = all, else the characters to speak
   private int fSampleRate = 0;

   private List<String[]> fVoices = null; // {name, lang-dialect, espeak-ng voice file}
   private List<String> fVariants = null;

   public SHNativeEngineStandIn(String engineIdentifier, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHNativeEngineStandIn.class);

      fIn = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      fOut = new PrintStream(new FileOutputStream(FileDescriptor.out), false, StandardCharsets.UTF_8);

      // Each engine identifier answers with its own default voice.
      fDefaultVoice = engineIdentifier.equals("ibmtts") ? "en-us" : "en";
      fVoice = fDefaultVoice;
   }

   /**
    * Arguments: the engine identifier (espeak or ibmtts), then the synthdata path (not used).
    */
   public static void main(String[] args)
   {
      CascadingLoggerInterface logger = new SimpleLogger(SHNativeEngineStandIn.class, 1);

      if((args.length < 1) || !(args[0].equals("espeak") || args[0].equals("ibmtts")))
      {
         logger.error("Usage: SHNativeEngineStandIn espeak|ibmtts [synthdata]");
         System.exit(1);
      }
      new SHNativeEngineStandIn(args[0], logger).run();
   }

   /**
    * Answers requests until "quit" or the end of the input.
    */
   public void run()
   {
      try
      {
         String line;

         while(((line = fIn.readLine()) != null) && !line.equals("quit"))
         {
            if(line.equals("get version"))
            {
               writeln("1");
            }
            else if(line.equals("get voices"))
            {
               loadVoices();
               writeln(Integer.toString(fVoices.size()));
               for(String[] voice : fVoices)
               {
                  writeln(voice[0] + "," + voice[1]);
               }
            }
            else if(line.equals("get variants"))
            {
               loadVariants();
               writeln(Integer.toString(fVariants.size()));
               for(String variant : fVariants)
               {
                  writeln(variant);
               }
            }
            else if(line.equals("get samplerate"))
            {
               writeln(Integer.toString(getSampleRate()));
            }
            else if(line.startsWith("set "))
            {
               String[] items = line.split(" ", 3);
               writeln(Boolean.toString((items.length == 3) && set(items[1], items[2].trim())));
            }
            else if(line.equals("speak"))
            {
               speak();
            }
            else
            {
               log.error("Unknown request: " + line);
               writeln("false");
            }
         }
      }
      catch(Exception ex)
      {
         log.error("Error in run method:\n" + StackTrace.stackToString(ex));
      }
   }

   private boolean set(String key, String value) throws IOException
   {
      try
      {
         if(key.equals("voice"))
         {
            return selectVoice(value);
         }
         if(key.equals("variant"))
         {
            return selectVariant(value);
         }
         if(key.equals("pitch"))
         {
            // SSIP -100..100 onto espeak-ng 0..99, 0 -> 50.
            fPitch = Math.round(Math.min(99F, 50F + clamp(Float.parseFloat(value)) / 2F));
            return true;
         }
         if(key.equals("speed"))
         {
            // SSIP -100..100 onto espeak-ng 80..450 words per minute, 0 -> 175.
            float rate = clamp(Float.parseFloat(value));
            fSpeed = Math.round(rate < 0 ? 175F + rate * 0.95F : 175F + rate * 2.75F);
            return true;
         }
         if(key.equals("ssml"))
         {
            if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on"))
               fSsml = true;
            else if(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off"))
               fSsml = false;
            else
               return false;
            return true;
         }
         if(key.equals("punctuation"))
         {
            if(value.equalsIgnoreCase("none"))
               fPunctuation = null;
            else if(value.equalsIgnoreCase("some"))
               fPunctuation = "#$%&*+/<=>@\\^_|~";
            else if(value.equalsIgnoreCase("most"))
               fPunctuation = "#$%&*+/<=>@\\^_|~\"'()-:;[]{}";
            else if(value.equalsIgnoreCase("all"))
               fPunctuation = "";
            else
               return false;
            return true;
         }
         return false;
      }
      catch(NumberFormatException ex)
      {
         return false;
      }
   }

   private static float clamp(float value)
   {
      return Math.max(-100F, Math.min(100F, value));
   }

   /**
    * Accepts "default", a listed name, or a listed entry ("name,lang-dialect" or the facade's
    * "name lang dialect"); only the name counts.
    */
   private boolean selectVoice(String voiceIdentifier) throws IOException
   {
      String name = voiceIdentifier.split("[ ,]")[0];

      if(name.equalsIgnoreCase("default"))
      {
         fVoice = fDefaultVoice;
         return true;
      }
      loadVoices();
      for(String[] voice : fVoices)
      {
         if(voice[0].equalsIgnoreCase(name))
         {
            fVoice = voice[2];
            return true;
         }
      }
      return false;
   }

   /**
    * Accepts "default" (no variant) or a listed variant.
    */
   private boolean selectVariant(String variantIdentifier) throws IOException
   {
      if(variantIdentifier.equalsIgnoreCase("default"))
      {
         fVariant = null;
         return true;
      }
      loadVariants();
      for(String variant : fVariants)
      {
         if(variant.equalsIgnoreCase(variantIdentifier))
         {
            fVariant = variant;
            return true;
         }
      }
      return false;
   }

   /**
    * Reads "espeak-ng --voices": columns priority, language, age/gender, voice name, file. The
    * list is ordered by espeak-ng's priority, so the first voice of a language is its main one.
    */
   private void loadVoices() throws IOException
   {
      if(fVoices == null)
      {
         List<String[]> rows = listEspeak("--voices");

         rows.sort(new Comparator<String[]>()
         {
            public int compare(String[] first, String[] second)
            {
               return Integer.compare(Integer.parseInt(first[0]), Integer.parseInt(second[0]));
            }
         });
         fVoices = new ArrayList<String[]>();
         for(String[] columns : rows)
         {
            String[] language = columns[1].toLowerCase().split("-");
            String langDialect = language[0] + ((language.length > 1) ? "-" + language[1] : "");

            fVoices.add(new String[] { baseName(columns[4]), langDialect, columns[4] });
         }
      }
   }

   private void loadVariants() throws IOException
   {
      if(fVariants == null)
      {
         fVariants = new ArrayList<String>();
         for(String[] columns : listEspeak("--voices=variant"))
         {
            fVariants.add(baseName(columns[4]));
         }
      }
   }

   private static String baseName(String file)
   {
      return file.substring(file.lastIndexOf('/') + 1);
   }

   /**
    * Runs an espeak-ng listing and returns its rows (header skipped) split into columns.
    */
   private static List<String[]> listEspeak(String option) throws IOException
   {
      List<String[]> rows = new ArrayList<String[]>();
      Process process = new ProcessBuilder("espeak-ng", option).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
      String line = reader.readLine();

      while((line = reader.readLine()) != null)
      {
         String[] columns = line.trim().split("\\s+");
         if(columns.length >= 5)
         {
            rows.add(columns);
         }
      }
      reader.close();
      return rows;
   }

   /**
    * The rate espeak-ng writes in its wave header, read once from a synthesis of a space.
    */
   private int getSampleRate() throws IOException
   {
      if(fSampleRate == 0)
      {
         Process process = startEspeak(new ArrayList<String>(), " ");
         fSampleRate = readWaveHeader(process.getInputStream());
         process.destroy();
      }
      return fSampleRate;
   }

   /**
    * Reads the message block (a line "." ends it, a leading ".." was dot-stuffed), synthesizes it
    * and streams the samples as hex lines until the end or the client's "false".
    */
   private void speak() throws IOException
   {
      StringBuilder text = new StringBuilder();
      String line;

      while(((line = fIn.readLine()) != null) && !line.equals("."))
      {
         text.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
      }
      if(line == null)
      {
         return;
      }

      List<String> options = new ArrayList<String>();
      options.add("-v");
      options.add((fVariant == null) ? fVoice : fVoice + "+" + fVariant);
      options.add("-s");
      options.add(Integer.toString(fSpeed));
      options.add("-p");
      options.add(Integer.toString(fPitch));
      if(fSsml)
      {
         options.add("-m");
      }
      if(fPunctuation != null)
      {
         options.add(fPunctuation.isEmpty() ? "--punct" : "--punct=" + fPunctuation);
      }

      Process process = null;
      boolean success;

      try
      {
         process = startEspeak(options, text.toString());
         InputStream audio = process.getInputStream();
         byte[] buffer = new byte[SAMPLES_PER_LINE * 2];
         StringBuilder hex = new StringBuilder(SAMPLES_PER_LINE * 4);
         int count;

         readWaveHeader(audio);
         while((count = audio.readNBytes(buffer, 0, buffer.length)) >= 2)
         {
            hex.setLength(0);
            for(int i = 0; i + 1 < count; i += 2)
            {
               // little-endian sample out as four hex digits, most significant first
               int sample = ((buffer[i + 1] & 0xff) << 8) | (buffer[i] & 0xff);
               hex.append(Character.forDigit(sample >> 12, 16)).append(Character.forDigit((sample >> 8) & 0xf, 16))
                  .append(Character.forDigit((sample >> 4) & 0xf, 16)).append(Character.forDigit(sample & 0xf, 16));
            }
            writeln(hex.toString());

            String reply = fIn.readLine();
            if(reply == null)
            {
               return;
            }
            if(!reply.equalsIgnoreCase("true"))
            {
               writeln("true");
               return;
            }
         }
         success = (process.waitFor() == 0);
      }
      catch(IOException ex)
      {
         log.error("No audio from espeak-ng: " + ex);
         success = false;
      }
      catch(InterruptedException ex)
      {
         success = false;
      }
      finally
      {
         if(process != null)
         {
            process.destroy();
         }
      }
      writeln(Boolean.toString(success));
   }

   /**
    * Starts "espeak-ng --stdout --stdin" with the given options and hands it the text; its
    * errors go to this program's standard error.
    * @throws IOException When espeak-ng cannot be started
    */
   static Process startEspeak(List<String> options, String text) throws IOException
   {
      List<String> command = new ArrayList<String>();
      command.add("espeak-ng");
      command.add("--stdout");
      command.add("--stdin");
      command.addAll(options);

      Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // With --stdin espeak-ng reads all of its input before it writes audio, so this cannot block.
      OutputStream input = process.getOutputStream();
      try
      {
         input.write(text.getBytes(StandardCharsets.UTF_8));
         input.close();
      }
      catch(IOException ex)
      {
         // espeak-ng ended without reading its input; its missing audio tells the caller.
      }
      return process;
   }

   /**
    * Reads a wave header up to the start of the samples, which must be 16-bit mono PCM.
    * @return The sample rate
    */
   static int readWaveHeader(InputStream in) throws IOException
   {
      DataInputStream data = new DataInputStream(in);
      byte[] id = new byte[4];
      int sampleRate = -1;

      data.readFully(id);
      if(!new String(id, StandardCharsets.US_ASCII).equals("RIFF"))
         throw new IOException("not a wave stream");
      data.skipBytes(4);
      data.readFully(id);
      if(!new String(id, StandardCharsets.US_ASCII).equals("WAVE"))
         throw new IOException("not a wave stream");

      for(;;)
      {
         data.readFully(id);
         int size = Integer.reverseBytes(data.readInt());
         String chunk = new String(id, StandardCharsets.US_ASCII);

         if(chunk.equals("data"))
         {
            if(sampleRate <= 0)
               throw new IOException("wave stream without format");
            return sampleRate;
         }
         byte[] body = new byte[size];
         data.readFully(body);
         if(chunk.equals("fmt "))
         {
            int format = (body[0] & 0xff) | ((body[1] & 0xff) << 8);
            int channels = (body[2] & 0xff) | ((body[3] & 0xff) << 8);
            int bits = (body[14] & 0xff) | ((body[15] & 0xff) << 8);
            if((format != 1) || (channels != 1) || (bits != 16))
               throw new IOException("wave stream is not 16-bit mono PCM");
            sampleRate = (body[4] & 0xff) | ((body[5] & 0xff) << 8) | ((body[6] & 0xff) << 16) | ((body[7] & 0xff) << 24);
         }
      }
   }

   private void writeln(String text)
   {
      fOut.print(text + "\n");
      fOut.flush();
   }
}
