package sh.module;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;

/**
 * Makes speak return only once the message has been spoken: the inner module is asked to speak
 * synchronously, one message at a time. Cancel and stop are not held back by a running speak.
 */
public class SHModuleSpeakSyncAdaptor extends SHModuleBase
{
   public SHModuleSpeakSyncAdaptor(SHModuleInterface module, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHModuleSpeakSyncAdaptor.class);
      fModule = module;
   }

   /**
    * Both speak methods hold this object's lock, so only one message is spoken at a time; cancel
    * and stop are not synchronized here and reach the inner module while a speak holds the lock.
    */
   public synchronized boolean speak(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         return fModule.speak(messageEnvelope);
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public synchronized boolean speak(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         // speakSync is forced to true whatever the caller passed.
         return fModule.speak(messageIdentifier, text, true);
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }
}
