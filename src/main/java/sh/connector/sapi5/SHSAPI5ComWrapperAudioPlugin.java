package sh.connector.sapi5;

import core.utilities.StackTrace;
import core.windows.registry.WinRegistry;

import log.common.CascadingLoggerInterface;

import sh.connector.speechPlatform.SHSpeechPlatformComWrapperAudioPlugin;

/**
 * SAPI 5 COM wrapper that hands the synthesized audio to an audio data handler: the Speech
 * Platform wrapper on SAPI 5's own SpVoice and SpMemoryStream objects.
 */
public class SHSAPI5ComWrapperAudioPlugin extends SHSpeechPlatformComWrapperAudioPlugin
{
   private static final String SAPI5_SPVOICE_PROGID = "SAPI.SpVoice";
   private static final String SAPI5_SPMEMORYSTREAM_PROGID = "SAPI.SpMemoryStream";

   public SHSAPI5ComWrapperAudioPlugin(CascadingLoggerInterface logger)
   {
      super(logger);
      // Replaces the ProgIds the base wrapper uses for its COM objects.
      fSpVoiceProgId = SAPI5_SPVOICE_PROGID;
      fSpMemoryStreamProgId = SAPI5_SPMEMORYSTREAM_PROGID;
   }

   /**
    * @return True if the SAPI 5 SpVoice and SpMemoryStream classes are registered.
    */
   public static boolean isAvailable(CascadingLoggerInterface logger)
   {
      try
      {
         // Both classes are needed: SpVoice speaks and SpMemoryStream holds the audio for the
         // handler.
         for(String progId : new String[] { SAPI5_SPVOICE_PROGID, SAPI5_SPMEMORYSTREAM_PROGID })
         {
            // 0x80000002 is HKEY_LOCAL_MACHINE
            if(WinRegistry.readString(0x80000002, "software\\classes\\" + progId + "\\CLSID", "") == null)
            {
               logger.notify(progId + " CLSID not found, probably SAPI 5 not installed");
               // The first missing ProgId ends the check.
               return false;
            }
         }
         return true;
      }
      catch(Exception ex)
      {
         // A failed registry read is logged and counts as not available.
         logger.error("Error in isAvailable method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }
}
