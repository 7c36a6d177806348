/*
 * Wraps one engine connector as an engine. Every call except close, speak and setAudioDataHandler
 * is forwarded unchanged, and every call catches any exception, logs it and returns false or null
 * (checkEngine returns nothing). setAudioDataHandler records the handler that it forwards, and
 * speak compares that handler with a lazily built player module that sits over an engine adaptor
 * of this same object. While no other handler is recorded and the connector reports audio-data
 * support, speak routes each message through that player, and a flag sends any speak that reaches
 * this object while the player's speak runs straight to the connector. close tears the player down
 * first when one exists.
 */
package sh.engine;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.common.SHMessageEnvelope;
import sh.common.SHUpdateParameters;
import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEngineInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.module.SHModuleAudioSpeechPlayerAdaptor;
import sh.module.SHModuleEngineAdaptor;

/**
 * An engine over a connector: every call is passed to the connector as it is; audio for which no
 * audio data handler was set is played on the speaker.
 */
public class SHEngineFilterAdaptor implements SHEngineInterface
{
   private CascadingLoggerInterface log;
   private SHEngineConnectorInterface fConnector;
   /**
    * Last value passed to setAudioDataHandler; it is null until then, and close sets it to null
    * again when a player exists.
    */
   private SHAudioDataHandlerInterface fAudioDataHandler; //Audio data handler set on the engine
   /**
    * Created on the first speak that takes the player path and kept until close; it is built over
    * this filter through SHModuleEngineAdaptor.
    */
   private SHModuleInterface fPlayer; //Plays the audio when no other audio data handler is set
   /**
    * Guards against reentry: it is true only for the duration of the player's speak call.
    */
   private boolean fPlaying = false; //A speak of the player is on its way to the connector

   public SHEngineFilterAdaptor(SHEngineConnectorInterface connector, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHEngineFilterAdaptor.class);
      fConnector = connector;
   }

   public boolean initialize()
   {
      try
      {
         return fConnector.initialize();
      }
      catch(Exception ex)
      {
         log.error("Error in initialize method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean close()
   {
      try
      {
         // The player closes its line, then the connector through this engine
         SHModuleInterface player = fPlayer;
         // When a player exists, its close result is returned and the connector is not closed
         // here. Both fields are cleared first, so a close that comes back into this method takes
         // the connector branch, and with both fields null again the next speak may build a fresh
         // player.
         if(player != null)
         {
            fPlayer = null;
            fAudioDataHandler = null;
            return player.close();
         }
         return fConnector.close();
      }
      catch(Exception ex)
      {
         log.error("Error in close method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public void checkEngine()
   {
      try
      {
         fConnector.checkEngine();
      }
      catch(Exception ex)
      {
         log.error("Error in checkEngine method:\n" + StackTrace.stackToString(ex));
      }
   }

   public String[] getEngineIdentifiers()
   {
      try
      {
         return fConnector.getEngineIdentifiers();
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
         return fConnector.selectEngine(engineIdentifier);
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
         return fConnector.selectLanguage(languageCode);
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
         return fConnector.getVoiceIdentifiers();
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
         return fConnector.selectVoice(voiceIdentifier);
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
         return fConnector.getVariantIdentifiers();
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
         return fConnector.selectVariant(variantIdentifier);
      }
      catch(Exception ex)
      {
         log.error("Error in selectVariant method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean speak(int messageIdentifier, String message, boolean speakSync)
   {
      // Worked case: before any setAudioDataHandler both fields are null, so they compare equal;
      // if the connector answers "true", the first speak builds the player and goes through it,
      // while an answer of "false" or null goes to the connector. Once any handler other than the
      // player object is set, the comparison fails and every speak goes to the connector.
      try
      {
         // Without another audio data handler the engine's audio is played on the speaker: each
         // speak goes through one player, the engine's audio data handler, which drains the
         // message's audio before it returns
         if(!fPlaying && (fAudioDataHandler == fPlayer) && "true".equals(fConnector.getProperty("engine.supports.audio.data")))
         {
            // SHModuleEngineAdaptor is given this object, so the player is built on top of the
            // filter that owns it.
            if(fPlayer == null)
            {
               fPlayer = new SHModuleAudioSpeechPlayerAdaptor(new SHModuleEngineAdaptor(this, log), log);
            }
            // Set before the player's speak, so that a speak reaching this method during it fails
            // the !fPlaying test and is forwarded to the connector instead of starting another
            // player speak.
            fPlaying = true;
            // The envelope carries a null client identifier, the text message kind and update
            // parameters of empty strings and UNCHANGED, which SHUpdateParametersInterface defines
            // as no change; speakSync is not passed on.
            boolean status = fPlayer.speak(new SHMessageEnvelope(null, messageIdentifier, message, SHMessageEnvelopeInterface.MESSAGE_TYPE_TEXT, 0, false,
                                           new SHUpdateParameters("", "", "", "", SHUpdateParameters.UNCHANGED, SHUpdateParameters.UNCHANGED, SHUpdateParameters.UNCHANGED)));
            fPlaying = false;
            return status;
         }
         // Reached whenever the player path is not taken, including the reentrant speak during the
         // player's run.
         return fConnector.speak(messageIdentifier, message, speakSync);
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
         return fConnector.pause();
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
         return fConnector.resume();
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
         return fConnector.cancel();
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
         return fConnector.setVolume(volume);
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
         return fConnector.setRate(rate);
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
         return fConnector.setPitch(pitch);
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
         return fConnector.getProperty(key);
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
         return fConnector.setProperty(key, value);
      }
      catch(Exception ex)
      {
         log.error("Error in setProperty method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setEventsListener(SHEventsListenerInterface eventsListener)
   {
      try
      {
         return fConnector.setEventsListener(eventsListener);
      }
      catch(Exception ex)
      {
         log.error("Error in setEventsListener method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
   {
      try
      {
         // Recorded before forwarding, so speak's comparison uses the new handler even when the
         // connector refuses it. Setting null while a player exists makes the comparison fail, so
         // speak then forwards directly.
         fAudioDataHandler = audioDataHandler;
         return fConnector.setAudioDataHandler(audioDataHandler);
      }
      catch(Exception ex)
      {
         log.error("Error in setAudioDataHandler method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers)
   {
      try
      {
         return fConnector.setCustomeHandlers(customeHandlers);
      }
      catch(Exception ex)
      {
         log.error("Error in setCustomeHandlers method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }
}
