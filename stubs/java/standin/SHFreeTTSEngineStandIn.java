/*
 * Stand-in for the FreeTTS engine server, which is not on this machine: the server side of the
 * hrpc JSON engine protocol (stdio.connector.json), speaking with the FreeTTS library
 * (net.sf.sociaal:freetts, voice kevin16).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;
import com.sun.speech.freetts.audio.NullAudioPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

/**
 * Answers one JSON request line {"method":..,"arguments":[..]} with one reply line
 * {"method":..,"result":..} ({"error":..} when the call fails); a speak reply also carries
 * "audio": the samples as 16-bit little-endian PCM in Base64. Started with --stdio it talks over
 * its standard input and output, with --port N it serves one connection on that local port. It
 * ends after the close call or when its input ends.
 */
public class SHFreeTTSEngineStandIn
{
   private static final String ENGINE_IDENTIFIER = "freetts";
   private static final String DEFAULT_VOICE = "kevin16";
   // FreeTTS defaults: 150 words per minute, 100 Hz
   private static final float DEFAULT_RATE = 150F;
   private static final float DEFAULT_PITCH = 100F;

   private Gson fGson = new Gson();
   private Voice fVoice;
   private AudioFormat fAudioFormat;
   private ByteArrayOutputStream fAudio = new ByteArrayOutputStream();
   private float fVolume = 1F;
   private float fRate = DEFAULT_RATE;
   private float fPitch = DEFAULT_PITCH;

   public static void main(String[] arguments) throws Exception
   {
      System.setProperty("freetts.voices", "com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory");
      if(arguments.length == 1 && arguments[0].equals("--stdio"))
      {
         // The real standard output carries the replies; anything the library prints goes to
         // standard error.
         PrintStream replies = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
         System.setOut(System.err);
         new SHFreeTTSEngineStandIn().serve(System.in, replies);
      }
      else if(arguments.length == 2 && arguments[0].equals("--port"))
      {
         SHFreeTTSEngineStandIn engine = new SHFreeTTSEngineStandIn();
         Socket socket;
         try(ServerSocket serverSocket = new ServerSocket(Integer.parseInt(arguments[1]), 0, InetAddress.getLoopbackAddress()))
         {
            socket = serverSocket.accept();
         }
         engine.serve(socket.getInputStream(), new PrintStream(socket.getOutputStream(), true, "UTF-8"));
         socket.close();
      }
      else
      {
         System.err.println("Usage: SHFreeTTSEngineStandIn --stdio | --port N");
         System.exit(1);
      }
      System.exit(0);
   }

   public SHFreeTTSEngineStandIn()
   {
      selectVoice(DEFAULT_VOICE);
   }

   private void serve(InputStream input, PrintStream output) throws Exception
   {
      BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
      String line;
      while((line = reader.readLine()) != null)
      {
         JsonObject request = JsonParser.parseString(line).getAsJsonObject();
         String method = request.get("method").getAsString();
         Map<String, Object> reply = new LinkedHashMap<String, Object>();
         reply.put("method", method);
         try
         {
            reply.put("result", call(method, request.getAsJsonArray("arguments"), reply));
         }
         catch(Exception ex)
         {
            reply.put("error", ex.toString());
         }
         output.print(fGson.toJson(reply) + "\n");
         if(method.equals("close"))
         {
            return;
         }
      }
   }

   /**
    * @param reply Reply being built; speak adds the audio to it
    * @return The result of the call
    */
   private Object call(String method, JsonArray arguments, Map<String, Object> reply) throws Exception
   {
      switch(method)
      {
         case "initialize":
         case "close":
         case "cancel":
            // Nothing runs between calls: the audio of a message is handed back with its reply.
            return true;
         case "pause":
         case "resume":
            return false;
         case "getEngineIdentifiers":
            return new String[] { ENGINE_IDENTIFIER };
         case "selectEngine":
            String engineIdentifier = arguments.get(0).getAsString();
            return engineIdentifier.equals(ENGINE_IDENTIFIER) || engineIdentifier.equals("default");
         case "selectLanguage":
            return selectLanguage(arguments.get(0).getAsString());
         case "getVoiceIdentifiers":
            List<String> names = new ArrayList<String>();
            for(Voice voice : VoiceManager.getInstance().getVoices())
            {
               names.add(voice.getName());
            }
            return names;
         case "selectVoice":
            return selectVoice(arguments.get(0).getAsString());
         case "getVariantIdentifiers":
            return new String[0];
         case "selectVariant":
            return false;
         case "speak":
            boolean status = speak(arguments.get(1).getAsString());
            reply.put("audio", Base64.getEncoder().encodeToString(fAudio.toByteArray()));
            return status;
         case "setVolume":
            // 0..100 onto FreeTTS's 0..1
            fVolume = Math.max(0F, Math.min(100F, arguments.get(0).getAsFloat())) / 100F;
            fVoice.setVolume(fVolume);
            return true;
         case "setRate":
            // -100..100 onto half to double the default rate
            fRate = DEFAULT_RATE * (float) Math.pow(2, arguments.get(0).getAsFloat() / 100F);
            fVoice.setRate(fRate);
            return true;
         case "setPitch":
            fPitch = DEFAULT_PITCH * (float) Math.pow(2, arguments.get(0).getAsFloat() / 100F);
            fVoice.setPitch(fPitch);
            return true;
         case "getProperty":
            return getProperty(arguments.get(0).getAsString());
         case "setProperty":
            return false;
         default:
            throw new IllegalArgumentException("Unknown method " + method);
      }
   }

   private boolean selectLanguage(String languageCode)
   {
      String language = languageCode.split("[-_]")[0];
      for(Voice voice : VoiceManager.getInstance().getVoices())
      {
         if(voice.getLocale().getLanguage().equalsIgnoreCase(language))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Loads the voice, keeping the volume, rate and pitch already set.
    */
   private boolean selectVoice(String voiceIdentifier)
   {
      if(voiceIdentifier.equals("default"))
      {
         voiceIdentifier = DEFAULT_VOICE;
      }
      Voice voice = VoiceManager.getInstance().getVoice(voiceIdentifier);
      if(voice == null)
      {
         return false;
      }
      voice.allocate();
      voice.setAudioPlayer(new CapturePlayer());
      voice.setVolume(fVolume);
      voice.setRate(fRate);
      voice.setPitch(fPitch);
      if(fVoice != null)
      {
         fVoice.deallocate();
      }
      fVoice = voice;
      fAudioFormat = null;
      return true;
   }

   /**
    * Synthesizes the text into fAudio as 16-bit little-endian samples, scaled by the volume.
    */
   private boolean speak(String text)
   {
      fAudio.reset();
      boolean status = fVoice.speak(text);
      boolean bigEndian = fAudioFormat != null && fAudioFormat.isBigEndian();
      byte[] samples = fAudio.toByteArray();
      for(int n = 0; n + 1 < samples.length; n += 2)
      {
         int high = bigEndian ? n : n + 1;
         int low = bigEndian ? n + 1 : n;
         int sample = Math.round(((samples[high] << 8) | (samples[low] & 0xFF)) * fVolume);
         samples[n] = (byte) sample;
         samples[n + 1] = (byte) (sample >> 8);
      }
      fAudio.reset();
      fAudio.write(samples, 0, samples.length);
      return status;
   }

   private String getProperty(String key)
   {
      switch(key)
      {
         case "engine.identifier.default":
            return ENGINE_IDENTIFIER;
         case "engine.supports.audio.data":
         case "engine.supports.speak.sync":
         case "engine.supports.volume":
            return "true";
         case "engine.requires.isolation.restart":
            return "false";
         case "engine.sample.rate":
            if(fAudioFormat == null)
            {
               // An utterance without words gives the voice's audio format and no samples.
               speak(".");
            }
            return Integer.toString((int) fAudioFormat.getSampleRate());
         default:
            return null;
      }
   }

   /**
    * Audio player that keeps what the voice writes instead of playing it.
    */
   private class CapturePlayer extends NullAudioPlayer
   {
      public void setAudioFormat(AudioFormat format)
      {
         fAudioFormat = format;
      }

      public AudioFormat getAudioFormat()
      {
         return fAudioFormat;
      }

      public boolean write(byte[] audioData)
      {
         return write(audioData, 0, audioData.length);
      }

      public boolean write(byte[] audioData, int offset, int size)
      {
         fAudio.write(audioData, offset, size);
         return true;
      }
   }
}
