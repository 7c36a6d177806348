package sh.connector.sapi5;

import log.common.CascadingLoggerInterface;

import sh.connector.speechPlatform.SHConnectorSpeechPlatformAdaptorAudioPlugin;
import sh.connector.speechPlatform.SHSpeechPlatformComWrapperAudioPlugin;

/**
 * Engine connector for SAPI 5 engines via the audio plugin (does not handle its own audio): the
 * Speech Platform connector on the SAPI 5 COM wrapper, with engine identifier "sapi5".
 */
public class SHConnectorSAPI5AdaptorAudioPlugin extends SHConnectorSpeechPlatformAdaptorAudioPlugin
{
   private static final String ENGINE_IDENTIFIER = "sapi5";

   public SHConnectorSAPI5AdaptorAudioPlugin(CascadingLoggerInterface logger)
   {
      super(logger);
   }

   /**
    * Only the COM wrapper differs from the Speech Platform connector; its ProgIds select SAPI 5.
    */
   @Override
   protected SHSpeechPlatformComWrapperAudioPlugin createComWrapper(CascadingLoggerInterface logger)
   {
      return new SHSAPI5ComWrapperAudioPlugin(logger);
   }

   @Override
   public String[] getEngineIdentifiers()
   {
      return new String[] { ENGINE_IDENTIFIER };
   }

   @Override
   public String getProperty(String key)
   {
      // Answered here so the default engine is this connector's own; other keys go to the Speech
      // Platform connector.
      if("engine.identifier.default".equals(key))
      {
         return ENGINE_IDENTIFIER;
      }
      return super.getProperty(key);
   }

   public static boolean isAvailable(CascadingLoggerInterface logger)
   {
      return SHSAPI5ComWrapperAudioPlugin.isAvailable(logger);
   }
}
