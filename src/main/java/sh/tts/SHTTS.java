/*
 * Wraps the module chosen through the modules controller that SHConfig holds: getInstance builds
 * the object, selectEngine fetches and sets up the module, and the other calls pass through to it.
 * Only getEngineIdentifiers works before an engine is selected, because it asks the controller
 * directly. Every public method catches any exception, logs its stack trace and returns false or
 * null, so callers never see an exception. Each parameter setter fills only its own field of an
 * SHUpdateParameters and passes empty strings and UNCHANGED for the rest.
 */
package sh.tts;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.common.SHUpdateParameters;
import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHModuleInterface;
import sh.connections.SHTTSInterface;
import sh.connections.SHUpdateParametersInterface;
import sh.services.SHTTSModulesControllerServiceInterface;

/**
 * Client-mode speech API: selects an engine through the modules controller kept by SHConfig and
 * drives the module of that engine.
 */
public class SHTTS implements SHTTSInterface
{
   /**
    * Fills the numeric fields (volume, rate, pitch order as used below: fifth, sixth, seventh)
    * that a call does not set.
    */
   private static final float UNCHANGED = SHUpdateParametersInterface.UNCHANGED;

   private CascadingLoggerInterface log;
   /**
    * Handed to each selected module as its module.client.identifier property.
    */
   private String fClientIdentifier;
   private SHTTSModulesControllerServiceInterface fModulesController;
   private SHModuleInterface fModule; //Module of the selected engine, null until selectEngine succeeds

   /**
    * Returns a new speech API object. SHConfig.setTTSModulesControllerService must be done first.
    * @param clientIdentifier Client the messages are spoken for
    * @param logger Logging wrapper
    * @return The speech API, or null when no modules controller is set
    */
   public static SHTTSInterface getInstance(String clientIdentifier, CascadingLoggerInterface logger)
   {
      try
      {
         // A missing controller gives null instead of an object whose every call would fail later.
         SHTTSModulesControllerServiceInterface modulesController = SHConfig.getTTSModulesControllerService();
         if(modulesController == null)
         {
            logger.error("Error in getInstance method: no modules controller set in SHConfig");
            return null;
         }

         return new SHTTS(clientIdentifier, modulesController, logger);
      }
      catch(Exception ex)
      {
         logger.error("Error in getInstance method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   /**
    * Private, so every instance comes from getInstance with a controller that is not null.
    */
   private SHTTS(String clientIdentifier, SHTTSModulesControllerServiceInterface modulesController, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHTTS.class);

      fClientIdentifier = clientIdentifier;
      fModulesController = modulesController;
   }

   public String[] getEngineIdentifiers()
   {
      try
      {
         return fModulesController.getTTSEngineIdentifiers();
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
         // On a refused selection fModule is left as it was, so a previously selected engine stays
         // in use.
         if(!fModulesController.selectTTSModule(engineIdentifier))
         {
            return false;
         }

         // fModule is replaced before the update below, so even when that update returns false the
         // new module stays selected.
         fModule = fModulesController.getSelectedTTSModule();
         // Sent again on every selection because the new module may be a different object from the
         // previous one.
         fModule.setProperty("module.client.identifier", fClientIdentifier);

         //The controller may have chosen the default engine instead of the requested one
         return fModule.updateParametersDirectly(new SHUpdateParameters(fModulesController.getSelectedTTSModuleEngineIdentifier(),
                                                                        "", "", "", UNCHANGED, UNCHANGED, UNCHANGED));
      }
      catch(Exception ex)
      {
         log.error("Error in selectEngine method: engineIdentifier: " + engineIdentifier + "\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean selectLanguage(String languageCode)
   {
      try
      {
         // Only the second field, the language, is set; for example selectLanguage("en") leaves
         // engine, voice, variant, rate and pitch as they are.
         return getModule().updateParametersDirectly(new SHUpdateParameters("", languageCode, "", "", UNCHANGED, UNCHANGED, UNCHANGED));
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
         return getModule().getVoiceIdentifiers();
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
         return getModule().updateParametersDirectly(new SHUpdateParameters("", "", voiceIdentifier, "", UNCHANGED, UNCHANGED, UNCHANGED));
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
         return getModule().getVariantIdentifiers();
      }
      catch(Exception ex)
      {
         log.error("Error in getVariantIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public boolean speak(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         // speakSync is passed through, so whether this call blocks until the message is spoken
         // depends on the module.
         return getModule().speak(messageIdentifier, text, speakSync);
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean cancel()
   {
      try
      {
         return getModule().cancel();
      }
      catch(Exception ex)
      {
         log.error("Error in cancel method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean close()
   {
      try
      {
         // fModule keeps pointing at the closed module, so later calls still reach it rather than
         // failing in getModule.
         return getModule().close();
      }
      catch(Exception ex)
      {
         log.error("Error in close method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setRate(float rate)
   {
      try
      {
         // Rate goes in the sixth field; setRate(1.5f) builds ("", "", "", "", UNCHANGED, 1.5f,
         // UNCHANGED).
         return getModule().updateParametersDirectly(new SHUpdateParameters("", "", "", "", UNCHANGED, rate, UNCHANGED));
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
         // Pitch goes in the seventh field, after rate.
         return getModule().updateParametersDirectly(new SHUpdateParameters("", "", "", "", UNCHANGED, UNCHANGED, pitch));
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
         return getModule().getProperty(key);
      }
      catch(Exception ex)
      {
         log.error("Error in getProperty method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
   {
      try
      {
         return getModule().setAudioDataHandler(audioDataHandler);
      }
      catch(Exception ex)
      {
         log.error("Error in setAudioDataHandler method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Before a successful selectEngine this throws; each caller's catch block turns that into a
    * logged error and a false or null result.
    */
   private SHModuleInterface getModule()
   {
      if(fModule == null)
      {
         throw new IllegalStateException("No engine selected");
      }

      return fModule;
   }
}
