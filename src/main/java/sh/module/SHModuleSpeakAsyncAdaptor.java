/*
 * Hands each envelope to one daemon thread and returns true once it is queued, so the caller never
 * waits for the engine. Messages are spoken in the order they were submitted, and the engine's
 * result is discarded.
 */
package sh.module;

import core.utilities.StackTrace;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import log.common.CascadingLoggerInterface;

import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;

/**
 * Speaks on its own thread, one message after the other, and returns at once.
 */
public class SHModuleSpeakAsyncAdaptor extends SHModuleBase
{
   private ExecutorService fSpeaker;

   public SHModuleSpeakAsyncAdaptor(SHModuleInterface module, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHModuleSpeakAsyncAdaptor.class);
      fModule = module;
      fSpeaker = Executors.newSingleThreadExecutor(new ThreadFactory()
      {
         public Thread newThread(Runnable runnable)
         {
            Thread thread = new Thread(runnable, SHModuleSpeakAsyncAdaptor.class.getName());
            thread.setDaemon(true);
            return thread;
         }
      });
   }

   public boolean speak(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         // Only a rejected task gives false; a false result or an exception inside run never
         // reaches the caller.
         fSpeaker.execute(new Runnable()
         {
            public void run()
            {
               fModule.speak(messageEnvelope);
            }
         });
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }
}
