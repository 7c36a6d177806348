/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.sh.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.utilities.StackTrace;

import hrpc.common.HRMessageHandlerJSONInterface;
import hrpc.common.HRSenderHandlerJSONInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEventsListenerInterface;

/**
 * Engine connector whose engine runs in another process (protocol stdio.connector.json): each
 * call is sent as one JSON request and answered by one JSON reply. The audio of a speak reply
 * (16-bit little-endian PCM, Base64) goes to the audio data handler in chunks, until the handler
 * asks to stop; with no handler set it is played on the speaker. Subclasses set log,
 * fMessageHandler and fSenderHandler.
 */
public class SHEngineConnectorClientBase implements SHEngineConnectorInterface
{
   private static final int AUDIO_CHUNK_BYTES = 4096;

   protected CascadingLoggerInterface log;
   protected HRMessageHandlerJSONInterface fMessageHandler;
   protected HRSenderHandlerJSONInterface fSenderHandler;
   private SHAudioDataHandlerInterface fAudioDataHandler;

   public SHEngineConnectorClientBase() throws IOException
   {
   }

   /**
    * Opens the connection (starting the engine) and initializes the engine.
    */
   public boolean initialize()
   {
      try
      {
         fMessageHandler.open();
         return toBoolean(call("initialize"));
      }
      catch(Exception ex)
      {
         log.error("Error in initialize method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Tells the engine to close, then closes the connection, which ends the engine.
    */
   public boolean close()
   {
      try
      {
         boolean status = toBoolean(call("close"));
         fMessageHandler.close();
         return status;
      }
      catch(Exception ex)
      {
         log.error("Error in close method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /** Nothing to check here: initialize brings the connection up. */
   public void checkEngine()
   {
   }

   public String[] getEngineIdentifiers()
   {
      try
      {
         return toStringArray(call("getEngineIdentifiers"));
      }
      catch(Exception ex)
      {
         log.error("Error in getEngineIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public boolean selectEngine(String engineIdentifier)
   {
      try
      {
         return toBoolean(call("selectEngine", engineIdentifier));
      }
      catch(Exception ex)
      {
         log.error("Error in selectEngine method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean selectLanguage(String languageCode)
   {
      try
      {
         return toBoolean(call("selectLanguage", languageCode));
      }
      catch(Exception ex)
      {
         log.error("Error in selectLanguage method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public String[] getVoiceIdentifiers()
   {
      try
      {
         return toStringArray(call("getVoiceIdentifiers"));
      }
      catch(Exception ex)
      {
         log.error("Error in getVoiceIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public boolean selectVoice(String voiceIdentifier)
   {
      try
      {
         return toBoolean(call("selectVoice", voiceIdentifier));
      }
      catch(Exception ex)
      {
         log.error("Error in selectVoice method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public String[] getVariantIdentifiers()
   {
      try
      {
         return toStringArray(call("getVariantIdentifiers"));
      }
      catch(Exception ex)
      {
         log.error("Error in getVariantIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public boolean selectVariant(String variantIdentifier)
   {
      try
      {
         return toBoolean(call("selectVariant", variantIdentifier));
      }
      catch(Exception ex)
      {
         log.error("Error in selectVariant method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * The engine answers when the message is synthesized, so the call is synchronous whatever
    * speakSync says.
    */
   public boolean speak(int messageIdentifier, String message, boolean speakSync)
   {
      try
      {
         JsonObject reply = fSenderHandler.sendRequest("speak", messageIdentifier, message, speakSync);
         if(reply.has("audio") && fAudioDataHandler != null)
         {
            byte[] audio = Base64.getDecoder().decode(reply.get("audio").getAsString());
            for(int n = 0; n < audio.length; n += AUDIO_CHUNK_BYTES)
            {
               byte[] samples = Arrays.copyOfRange(audio, n, Math.min(n + AUDIO_CHUNK_BYTES, audio.length));
               if(!fAudioDataHandler.processAudio(samples))
               {
                  break;
               }
            }
         }
         else if(reply.has("audio"))
         {
            // No client takes the audio: the engine plays it on the speaker itself
            play(Base64.getDecoder().decode(reply.get("audio").getAsString()));
         }
         return toBoolean(reply.get("result"));
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean pause()
   {
      try
      {
         return toBoolean(call("pause"));
      }
      catch(Exception ex)
      {
         log.error("Error in pause method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean resume()
   {
      try
      {
         return toBoolean(call("resume"));
      }
      catch(Exception ex)
      {
         log.error("Error in resume method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean cancel()
   {
      try
      {
         return toBoolean(call("cancel"));
      }
      catch(Exception ex)
      {
         log.error("Error in cancel method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setVolume(float volume)
   {
      try
      {
         return toBoolean(call("setVolume", volume));
      }
      catch(Exception ex)
      {
         log.error("Error in setVolume method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setRate(float rate)
   {
      try
      {
         return toBoolean(call("setRate", rate));
      }
      catch(Exception ex)
      {
         log.error("Error in setRate method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setPitch(float pitch)
   {
      try
      {
         return toBoolean(call("setPitch", pitch));
      }
      catch(Exception ex)
      {
         log.error("Error in setPitch method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public String getProperty(String key)
   {
      try
      {
         return toText(call("getProperty", key));
      }
      catch(Exception ex)
      {
         log.error("Error in getProperty method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public boolean setProperty(String key, String value)
   {
      try
      {
         return toBoolean(call("setProperty", key, value));
      }
      catch(Exception ex)
      {
         log.error("Error in setProperty method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /** Events are not sent by the engine; the listener is accepted and not used. */
   public boolean setEventsListener(SHEventsListenerInterface eventsListener)
   {
      return true;
   }

   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
   {
      fAudioDataHandler = audioDataHandler;
      return true;
   }

   /** The engine has no use for the custom handlers; they are accepted and not used. */
   public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers)
   {
      return true;
   }

   /**
    * Plays the samples on the default audio device at the engine's sample rate, to their end.
    */
   private void play(byte[] audio) throws Exception
   {
      AudioFormat format = new AudioFormat(Float.parseFloat(getProperty("engine.sample.rate")), 16, 1, true, false);
      SourceDataLine line = AudioSystem.getSourceDataLine(format);
      line.open(format);
      line.start();
      line.write(audio, 0, audio.length);
      line.drain();
      line.close();
   }

   /**
    * @return The "result" of the engine's reply; missing when the result is null
    */
   private JsonElement call(String method, Object... arguments) throws IOException
   {
      return fSenderHandler.sendRequest(method, arguments).get("result");
   }

   private static boolean toBoolean(JsonElement result)
   {
      return result != null && !result.isJsonNull() && result.getAsBoolean();
   }

   private static String toText(JsonElement result)
   {
      return (result == null || result.isJsonNull()) ? null : result.getAsString();
   }

   private static String[] toStringArray(JsonElement result)
   {
      if(result == null || result.isJsonNull())
      {
         return null;
      }
      JsonArray array = result.getAsJsonArray();
      String[] texts = new String[array.size()];
      for(int n = 0; n < texts.length; n++)
      {
         texts[n] = array.get(n).getAsString();
      }
      return texts;
   }
}
