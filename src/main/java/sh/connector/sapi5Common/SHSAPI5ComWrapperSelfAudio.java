package sh.connector.sapi5Common;

import core.utilities.StackTrace;
import core.windows.registry.WinRegistry;

import log.common.CascadingLoggerInterface;

import sh.connector.speechPlatform.SHSpeechPlatformComWrapperSelfAudio;

/**
 * SAPI 5 COM wrapper that plays its audio itself: the Speech Platform wrapper on SAPI 5's own
 * SpVoice object.
 */
public class SHSAPI5ComWrapperSelfAudio extends SHSpeechPlatformComWrapperSelfAudio
{
   private static final String SAPI5_SPVOICE_PROGID = "SAPI.SpVoice";

   public SHSAPI5ComWrapperSelfAudio(CascadingLoggerInterface logger)
   {
      super(logger);
      // Only SpVoice is needed, as this wrapper plays its own audio and uses no memory stream.
      fSpVoiceProgId = SAPI5_SPVOICE_PROGID;
   }

   /**
    * @return True if the SAPI 5 SpVoice class is registered.
    */
   public static boolean isAvailable(CascadingLoggerInterface logger)
   {
      try
      {
         // 0x80000002 is HKEY_LOCAL_MACHINE
         if(WinRegistry.readString(0x80000002, "software\\classes\\" + SAPI5_SPVOICE_PROGID + "\\CLSID", "") == null)
         {
            logger.notify(SAPI5_SPVOICE_PROGID + " CLSID not found, probably SAPI 5 not installed");
            return false;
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
