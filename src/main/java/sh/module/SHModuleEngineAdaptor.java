package sh.module;

import core.utilities.StackTrace;

import java.util.HashMap;
import java.util.Map;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEngineInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleTimestampInterface;
import sh.connections.SHUpdateParametersInterface;

/**
 * Bottom module layer: turns an engine into a module. Applies the update parameters carried with
 * each message (only those that differ from what the engine was last given, or all of them for an
 * insert update), passes the client's punctuation and SSML settings to the engine, raises the
 * pitch of a spoken capital letter and speaks synchronously. Keys "engine.*" are the engine's;
 * other keys are kept here.
 */
public class SHModuleEngineAdaptor extends SHModuleBase
{
   private SHEngineInterface fEngine;
   private SHAudioDataHandlerInterface fAudioDataHandler; //Handler the engine hands its audio to
   private Map<String, String> fProperties; //Module properties kept locally
   private boolean fEngineSettingsPending = true; //Punctuation/SSML to be sent before the next speak
   private float fCapitalPitchLevel = 0F; //Pitch raise for a spoken capital letter

   //Values last given to the engine (null / UNCHANGED = not known)
   private String fEngineIdentifier;
   private String fLanguageCode;
   private String fVoiceIdentifier;
   private String fVariantIdentifier;
   private float fVolume;
   private float fRate;
   private float fPitch;

   public SHModuleEngineAdaptor(SHEngineInterface engine, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHModuleEngineAdaptor.class);
      fEngine = engine;
      fProperties = new HashMap<String, String>();
      // With nothing recorded as applied, the first message gives the engine every value it sets.
      clearApplied();
   }

   public boolean initialize()
   {
      try
      {
         return fEngine.initialize();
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
         // A closed (restarted) engine has lost its settings; the next message gives them all again
         clearApplied();
         return fEngine.close();
      }
      catch(Exception ex)
      {
         log.error("Error in close method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean configureTiming(SHModuleTimestampInterface moduleTimestamp, boolean masterCancel)
   {
      // Timing settings are accepted and not used at this layer.
      return true;
   }

   public boolean setPriority(int priorityLevel, boolean selfCancel)
   {
      // Priority is not supported here; always false.
      return false;
   }

   public String[] getEngineIdentifiers()
   {
      try
      {
         return fEngine.getEngineIdentifiers();
      }
      catch(Exception ex)
      {
         log.error("Error in getEngineIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public String[] getVoiceIdentifiers()
   {
      try
      {
         return fEngine.getVoiceIdentifiers();
      }
      catch(Exception ex)
      {
         log.error("Error in getVoiceIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public String[] getVariantIdentifiers()
   {
      try
      {
         return fEngine.getVariantIdentifiers();
      }
      catch(Exception ex)
      {
         log.error("Error in getVariantIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public boolean speak(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         // The update goes first: a new engine marks the punctuation and SSML settings pending, so
         // the next line sends them to that engine.
         applyUpdate(messageEnvelope.getUpdateParameters());
         applyEngineSettings();
         // The engine may have changed with the update: its audio handler takes the sample rate now,
         // before the engine is busy speaking
         if (fAudioDataHandler != null)
         {
            fAudioDataHandler.updateAudioLine();
         }

         String text = messageEnvelope.getMessage();
         // Only a single upper-case character spoken as a char message gets the raised pitch, and
         // only when a level is set; "a", "1" or "AB" do not.
         boolean capital = (messageEnvelope.getMessageType() == SHMessageEnvelopeInterface.MESSAGE_TYPE_CHAR) &&
                           (text.length() == 1) && Character.isUpperCase(text.charAt(0)) && (fCapitalPitchLevel != 0F);
         // An unknown pitch counts as 0: with level 20 the letter is spoken at 20 and the pitch is
         // then set to 0.
         float pitch = (fPitch == SHUpdateParametersInterface.UNCHANGED) ? 0F : fPitch;
         if (capital)
         {
            fEngine.setPitch(pitch + fCapitalPitchLevel);
         }
         // Synchronous, so the pitch is put back only after the letter has been spoken.
         boolean status = fEngine.speak(messageEnvelope.getMessageIdentifier(), text, true);
         if (capital)
         {
            fEngine.setPitch(pitch);
            // The engine now has this pitch, so later updates compare against it.
            fPitch = pitch;
         }
         return status;
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean speak(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         // Goes straight to the engine: no update, no punctuation or SSML settings and no capital
         // pitch.
         return fEngine.speak(messageIdentifier, text, speakSync);
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean speakChar(int messageIdentifier, String text, boolean speakSync)
   {
      // Char and key messages sent this way are spoken like plain text.
      return speak(messageIdentifier, text, speakSync);
   }

   public boolean speakKey(int messageIdentifier, String text, boolean speakSync)
   {
      return speak(messageIdentifier, text, speakSync);
   }

   public boolean pause()
   {
      try
      {
         return fEngine.pause();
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
         return fEngine.resume();
      }
      catch(Exception ex)
      {
         log.error("Error in resume method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean stop()
   {
      // Stop and cancel are the same here.
      return cancel();
   }

   public boolean cancel()
   {
      try
      {
         return fEngine.cancel();
      }
      catch(Exception ex)
      {
         log.error("Error in cancel method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public String getProperty(String key)
   {
      try
      {
         // Engine keys are read from the engine, not from the values stored locally.
         if (key.startsWith("engine."))
         {
            return fEngine.getProperty(key);
         }
         return fProperties.get(key);
      }
      catch(Exception ex)
      {
         log.error("Error in getProperty method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   /**
    * Punctuation and SSML settings are sent to the engine before the next message (the engine may
    * not be running yet, or may be changed by that message). "engine.*" keys and
    * "components.configuration" go to the engine at once.
    */
   public boolean setProperty(String key, String value)
   {
      try
      {
         // Stored first, so a value that later fails (bad number, refused by the engine) is still
         // kept.
         fProperties.put(key, value);
         if (key.equals("module.punctuation.level") || key.equals("module.handles.punctuation") || key.equals("module.ssml.mode"))
         {
            fEngineSettingsPending = true;
         }
         else if (key.equals("module.char.capital.indicator.pitch.level"))
         {
            fCapitalPitchLevel = (value == null) ? 0F : Float.parseFloat(value);
         }
         else if (key.startsWith("engine.") || key.equals("components.configuration"))
         {
            // A null value is stored but not sent; the result is then false.
            return (value != null) && fEngine.setProperty(key, value);
         }
         return true;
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
         return fEngine.setEventsListener(eventsListener);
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
         // Kept so speak can ask it to reread the sample rate.
         fAudioDataHandler = audioDataHandler;
         return fEngine.setAudioDataHandler(audioDataHandler);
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
         return fEngine.setCustomeHandlers(customeHandlers);
      }
      catch(Exception ex)
      {
         log.error("Error in setCustomeHandlers method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * @return False only when the engine named in the update cannot be selected
    */
   public boolean updateParametersDirectly(SHUpdateParametersInterface updateParameters)
   {
      try
      {
         return applyUpdate(updateParameters);
      }
      catch(Exception ex)
      {
         log.error("Error in updateParametersDirectly method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Gives the engine each value of the update that is set ("" and -998F are not) and differs
    * from what the engine was last given; an insert update or a new engine gives all of them.
    */
   private boolean applyUpdate(SHUpdateParametersInterface updateParameters)
   {
      boolean status = true;

      if (updateParameters.isInsertUpdate())
      {
         // Everything is forgotten, so every value set in this update is given again.
         clearApplied();
      }
      String engineIdentifier = updateParameters.getEngineIdentifier();
      if (isChanged(engineIdentifier, fEngineIdentifier))
      {
         // Cleared before the new engine is selected, so the values below all go to it.
         clearApplied();
         // Only the engine selection decides the result; the other selections and settings are not
         // checked.
         status = fEngine.selectEngine(engineIdentifier);
         fEngineIdentifier = engineIdentifier;
      }
      String languageCode = updateParameters.getLanguageCode();
      if (isChanged(languageCode, fLanguageCode))
      {
         fEngine.selectLanguage(languageCode);
         fLanguageCode = languageCode;
         fVoiceIdentifier = null; //The "default" voice depends on the language
      }
      String voiceIdentifier = updateParameters.getVoiceIdentifier();
      // After a full update or a new language, a voice or variant left empty is the default one
      // (of that language), not the one another client selected
      if (voiceIdentifier.equals("") && (fVoiceIdentifier == null))
      {
         voiceIdentifier = "default";
      }
      if (isChanged(voiceIdentifier, fVoiceIdentifier))
      {
         fEngine.selectVoice(voiceIdentifier);
         fVoiceIdentifier = voiceIdentifier;
      }
      String variantIdentifier = updateParameters.getVariantIdentifier();
      if (variantIdentifier.equals("") && (fVariantIdentifier == null))
      {
         variantIdentifier = "default";
      }
      if (isChanged(variantIdentifier, fVariantIdentifier))
      {
         fEngine.selectVariant(variantIdentifier);
         fVariantIdentifier = variantIdentifier;
      }
      float volume = updateParameters.getVolume();
      // Volume, rate and pitch are sent only when set and different: with 50 last given, 50 again
      // is skipped.
      if ((volume != SHUpdateParametersInterface.UNCHANGED) && (volume != fVolume))
      {
         fEngine.setVolume(volume);
         fVolume = volume;
      }
      float rate = updateParameters.getRate();
      if ((rate != SHUpdateParametersInterface.UNCHANGED) && (rate != fRate))
      {
         fEngine.setRate(rate);
         fRate = rate;
      }
      float pitch = updateParameters.getPitch();
      if ((pitch != SHUpdateParametersInterface.UNCHANGED) && (pitch != fPitch))
      {
         fEngine.setPitch(pitch);
         fPitch = pitch;
      }
      return status;
   }

   private boolean isChanged(String value, String appliedValue)
   {
      // "" means not set; a null applied value means unknown, so any set value counts as changed.
      return !value.equals("") && !value.equals(appliedValue);
   }

   private void clearApplied()
   {
      fEngineIdentifier = null;
      fLanguageCode = null;
      fVoiceIdentifier = null;
      fVariantIdentifier = null;
      fVolume = SHUpdateParametersInterface.UNCHANGED;
      fRate = SHUpdateParametersInterface.UNCHANGED;
      fPitch = SHUpdateParametersInterface.UNCHANGED;
      // A cleared state also resends the punctuation and SSML settings.
      fEngineSettingsPending = true;
   }

   /**
    * The engine speaks punctuation at the client's level unless the module handles punctuation
    * itself ("module.handles.punctuation" = true), in which case the engine is told "none".
    */
   private void applyEngineSettings()
   {
      if (!fEngineSettingsPending)
      {
         return;
      }
      // Cleared before sending, so each change is sent once, whatever the engine answers.
      fEngineSettingsPending = false;
      String punctuationLevel = fProperties.get("module.punctuation.level");
      // With no level set, nothing is sent, even if the module handles punctuation.
      if (punctuationLevel != null)
      {
         if ("true".equalsIgnoreCase(fProperties.get("module.handles.punctuation")))
         {
            punctuationLevel = "none";
         }
         fEngine.setProperty("engine.punctuation.level", punctuationLevel);
      }
      String ssmlMode = fProperties.get("module.ssml.mode");
      if (ssmlMode != null)
      {
         fEngine.setProperty("engine.ssml.mode", ssmlMode);
      }
   }
}
