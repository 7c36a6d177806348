/*
 * Stand-in for the MaryTTS engine, which the server starts as <engineDir>/stdio-l64/sh_marytts
 * <synthdata>: speaks its stdin/stdout protocol (MARY request line, text block, AU audio in
 * acknowledged chunks) and synthesizes with Debian's espeak-ng.
 */
package standin;

import core.utilities.StackTrace;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

/**
 * MaryTTS stand-in: each request is a line "MARY [LOCALE=xx-YY] [VOICE=name] ..." (absent
 * parameters keep their previous values) and a text block ended by a lone "."; the reply is a
 * 24-byte AU header and 16-bit big-endian samples in chunks ended by the bytes 0x80 0x00, each
 * acknowledged by the client, then an empty chunk. The espeak-ng voice is the requested locale.
 */
public class SHMaryTTSStandIn
{
   private static final int CHUNK_SAMPLES = 2048;

   private CascadingLoggerInterface log;

   private BufferedReader fIn;
   private DataOutputStream fOut;

   // The connector expects MARY's 48 kHz voices before the first header, so espeak-ng's audio
   // is sent at that rate
   private static final int SAMPLE_RATE = 48000;

   private String fLocale = "en-US";

   public SHMaryTTSStandIn(CascadingLoggerInterface logger)
   {
      log = logger.clone(SHMaryTTSStandIn.class);

      fIn = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      fOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 65536));
   }

   /**
    * Arguments: the synthdata path (not used).
    */
   public static void main(String[] args)
   {
      new SHMaryTTSStandIn(new SimpleLogger(SHMaryTTSStandIn.class, 1)).run();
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
            if(!line.startsWith("MARY"))
            {
               log.error("Unknown request: " + line);
               continue;
            }
            for(String item : line.split(" "))
            {
               if(item.startsWith("LOCALE="))
               {
                  fLocale = item.substring(7);
               }
            }
            String text = readText();
            if((text == null) || !speak(text))
            {
               return;
            }
         }
      }
      catch(Exception ex)
      {
         log.error("Error in run method:\n" + StackTrace.stackToString(ex));
      }
   }

   /**
    * @return The text block with the dot-stuffing undone, or null at the end of the input
    */
   private String readText() throws IOException
   {
      StringBuilder text = new StringBuilder();
      String line;

      while(((line = fIn.readLine()) != null) && !line.equals("."))
      {
         text.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
      }
      return (line == null) ? null : text.toString();
   }

   /**
    * Synthesizes the text in the current locale ("en_US" and "en-US" become espeak-ng's "en-us")
    * and sends it; espeak-ng failing gives a header and no samples.
    * @return False when the input ended
    */
   private boolean speak(String text) throws IOException
   {
      List<String> options = new ArrayList<String>();
      options.add("-v");
      options.add(fLocale.toLowerCase().replace('_', '-'));

      Process process = null;
      InputStream audio;
      int espeakRate = SAMPLE_RATE;
      long inputSamples = 0;
      long outputSamples = 0;

      try
      {
         try
         {
            process = SHNativeEngineStandIn.startEspeak(options, text);
            audio = process.getInputStream();
            espeakRate = SHNativeEngineStandIn.readWaveHeader(audio);
         }
         catch(IOException ex)
         {
            log.error("No audio from espeak-ng for locale " + fLocale + ": " + ex);
            audio = InputStream.nullInputStream();
         }

         fOut.writeInt(0x2e736e64); // ".snd"
         fOut.writeInt(24);         // data offset
         fOut.writeInt(0xffffffff); // data size unknown
         fOut.writeInt(3);          // 16-bit linear PCM, big-endian
         fOut.writeInt(SAMPLE_RATE);
         fOut.writeInt(1);          // mono
         fOut.flush();

         byte[] buffer = new byte[CHUNK_SAMPLES * 2];
         int count;

         while((count = audio.readNBytes(buffer, 0, buffer.length)) >= 2)
         {
            for(int i = 0; i + 1 < count; i += 2)
            {
               short sample = (short)(((buffer[i + 1] & 0xff) << 8) | (buffer[i] & 0xff));
               // Each sample is repeated for its share of the output rate; 0x8000 is the chunk end
               // marker, so that sample goes out one step higher.
               for(inputSamples++; outputSamples * espeakRate < inputSamples * SAMPLE_RATE; outputSamples++)
               {
                  fOut.writeShort((sample == Short.MIN_VALUE) ? Short.MIN_VALUE + 1 : sample);
               }
            }
            fOut.write(0x80);
            fOut.write(0x00);
            fOut.flush();

            String reply = fIn.readLine();
            if(reply == null)
            {
               return false;
            }
            if(!reply.equalsIgnoreCase("true"))
            {
               // The client stops reading at "false", so no end marker follows.
               return true;
            }
         }
         fOut.write(0x80);
         fOut.write(0x00);
         fOut.flush();

         // The client acknowledges the end of the stream as well.
         return fIn.readLine() != null;
      }
      finally
      {
         if(process != null)
         {
            process.destroy();
         }
      }
   }
}
