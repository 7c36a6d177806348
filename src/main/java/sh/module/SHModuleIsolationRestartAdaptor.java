/*
 * Wraps an engine module so that its calls, except pause, resume, stop and cancel, are submitted
 * to one daemon worker thread and waited on with a timeout. Pause, resume, stop and cancel go
 * straight to the base class, not through the worker. They also set the paused and cancelled
 * flags, which steer speak's polling loop: speak checks the result once a second and counts only
 * the seconds spent unpaused against its bound. After a failure or an overrun, restart cancels and
 * closes the engine directly and waits briefly for the worker to come free. It replaces the worker
 * if the worker is still held, then initializes the engine again on the worker.
 */
package sh.module;

import core.utilities.StackTrace;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import log.common.CascadingLoggerInterface;

import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.connections.SHUpdateParametersInterface;

/**
 * Runs the engine's calls one at a time on a worker thread of its own, while cancel, stop, pause
 * and resume reach the engine at once. An engine that fails a message, or does not finish it
 * within a bound (30 s plus 200 ms a character, time spent paused not counted), is closed and
 * initialized again.
 * With speakSyncRequired the inner module is first wrapped for synchronous speaking.
 */
public class SHModuleIsolationRestartAdaptor extends SHModuleBase
{
   private static final long CALL_BOUND_MS = 60000; //Longest wait for a call other than speak
   private static final long SPEAK_BOUND_MS = 30000; //Longest wait for a speak: 30 s...
   private static final long SPEAK_BOUND_CHARACTER_MS = 200; //...plus 200 ms a character
   private static final long RELEASE_BOUND_MS = 5000; //Wait for a closed engine to free the worker

   /**
    * Single thread running the engine calls; restart replaces it when a hung call keeps it busy,
    * so it is not final.
    */
   private ExecutorService fWorker;
   /**
    * Set by pause and cleared by resume, stop and cancel; while it is set, speak's wait does not
    * advance toward its bound.
    */
   private volatile boolean fPaused = false;
   /**
    * Cleared at the start of each speak; while it is set, a false status is treated as a
    * cancellation rather than an engine failure.
    */
   private volatile boolean fCancelled = false; //The current message was cancelled or stopped

   /**
    * The worker is created here, so every queued call of this instance runs on the same thread
    * until a restart replaces it.
    */
   public SHModuleIsolationRestartAdaptor(SHModuleInterface module, boolean speakSyncRequired, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHModuleIsolationRestartAdaptor.class);
      fModule = speakSyncRequired ? new SHModuleSpeakSyncAdaptor(module, logger) : module;
      fWorker = newWorker();
   }

   /**
    * An engine that fails a message which was not cancelled, or does not finish it within the
    * bound, is restarted.
    */
   public boolean speak(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         // Reset before submitting, so a cancel of the previous message does not excuse a failure
         // of this one.
         fCancelled = false;
         Future<Boolean> result = fWorker.submit(new Callable<Boolean>()
         {
            public Boolean call() throws Exception
            {
               return fModule.speak(messageEnvelope);
            }
         });
         // Example: a 50-character message gets 30000 + 200 × 50 = 40000 ms of unpaused waiting.
         long bound = SPEAK_BOUND_MS + SPEAK_BOUND_CHARACTER_MS * messageEnvelope.getMessage().length();
         long waited = 0;
         while (waited < bound)
         {
            try
            {
               // Waiting in one-second steps lets the loop check fPaused between waits; an
               // exception thrown by the engine ends in the outer catch, returning false without a
               // restart.
               boolean status = result.get(1000, TimeUnit.MILLISECONDS);
               if (!status && !fCancelled)
               {
                  log.error("Engine failed message " + messageEnvelope.getMessageIdentifier() + "; restarting it");
                  restart(result);
               }
               return status;
            }
            catch(TimeoutException ex)
            {
               // Only timeouts while not paused count, so a message paused for a minute and then
               // spoken for 10 s uses about 10000 ms of its bound.
               if (!fPaused)
               {
                  waited += 1000;
               }
            }
         }
         // The worker may still be inside fModule.speak here; restart closes the engine to release
         // it.
         log.error("Engine did not finish message " + messageEnvelope.getMessageIdentifier() + " within " + bound + " ms; restarting it");
         restart(result);
         return false;
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean initialize()
   {
      try
      {
         // Bounded by CALL_BOUND_MS; a timeout or an engine exception is caught below and gives
         // false, while the task may still be running and delaying later calls.
         return call(new Callable<Boolean>()
         {
            public Boolean call() throws Exception
            {
               return fModule.initialize();
            }
         });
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
         return call(new Callable<Boolean>()
         {
            public Boolean call() throws Exception
            {
               return fModule.close();
            }
         });
      }
      catch(Exception ex)
      {
         log.error("Error in close method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public String[] getVoiceIdentifiers()
   {
      try
      {
         return call(new Callable<String[]>()
         {
            public String[] call() throws Exception
            {
               return fModule.getVoiceIdentifiers();
            }
         });
      }
      catch(Exception ex)
      {
         log.error("Error in getVoiceIdentifiers method:\n" + StackTrace.stackToString(ex));
         // Null, not an empty array, is what a failed or timed-out call returns.
         return null;
      }
   }

   public String[] getVariantIdentifiers()
   {
      try
      {
         return call(new Callable<String[]>()
         {
            public String[] call() throws Exception
            {
               return fModule.getVariantIdentifiers();
            }
         });
      }
      catch(Exception ex)
      {
         log.error("Error in getVariantIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   /**
    * This speak runs under the general 60 s bound, without the per-character bound or the restart
    * of the envelope speak.
    */
   public boolean speak(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         return call(new Callable<Boolean>()
         {
            public Boolean call() throws Exception
            {
               return fModule.speak(messageIdentifier, text, speakSync);
            }
         });
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public String getProperty(String key)
   {
      try
      {
         return call(new Callable<String>()
         {
            public String call() throws Exception
            {
               return fModule.getProperty(key);
            }
         });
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
         return call(new Callable<Boolean>()
         {
            public Boolean call() throws Exception
            {
               return fModule.setProperty(key, value);
            }
         });
      }
      catch(Exception ex)
      {
         log.error("Error in setProperty method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean updateParametersDirectly(SHUpdateParametersInterface updateParameters)
   {
      try
      {
         return call(new Callable<Boolean>()
         {
            public Boolean call() throws Exception
            {
               return fModule.updateParametersDirectly(updateParameters);
            }
         });
      }
      catch(Exception ex)
      {
         log.error("Error in updateParametersDirectly method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean pause()
   {
      // Set before the engine is paused, so speak stops counting at once; it stays set even if the
      // engine's pause fails.
      fPaused = true;
      return super.pause();
   }

   public boolean resume()
   {
      fPaused = false;
      return super.resume();
   }

   public boolean stop()
   {
      // Clearing fPaused ends any pause-extended wait, and fCancelled makes a false result from
      // the stopped speak skip the restart.
      fPaused = false;
      fCancelled = true;
      return super.stop();
   }

   public boolean cancel()
   {
      fPaused = false;
      fCancelled = true;
      return super.cancel();
   }

   /**
    * Each task queues behind anything still on the worker, including a speak, so the 60 s bound
    * covers that wait plus the call itself.
    */
   private <T> T call(Callable<T> task) throws Exception
   {
      return fWorker.submit(task).get(CALL_BOUND_MS, TimeUnit.MILLISECONDS);
   }

   /**
    * Closing the engine ends the call it hangs in; a worker still held after that is abandoned.
    */
   private void restart(Future<Boolean> hungCall) throws Exception
   {
      // Runs on the caller's thread, since the worker may be the thread stuck in the engine.
      fModule.cancel();
      fModule.close();
      try
      {
         // Gives the hung speak up to 5 s to return once the engine is closed; its result is not
         // used.
         hungCall.get(RELEASE_BOUND_MS, TimeUnit.MILLISECONDS);
      }
      catch(TimeoutException ex)
      {
         // cancel(true) and shutdownNow interrupt the old thread and drop its queued tasks; the
         // old daemon thread is left to end on its own.
         hungCall.cancel(true);
         fWorker.shutdownNow();
         fWorker = newWorker();
      }
      // Initialized on the current, possibly new, worker so the next speak finds the engine ready;
      // the result is not checked.
      call(new Callable<Boolean>()
      {
         public Boolean call() throws Exception
         {
            return fModule.initialize();
         }
      });
   }

   private ExecutorService newWorker()
   {
      return Executors.newSingleThreadExecutor(new ThreadFactory()
      {
         public Thread newThread(Runnable runnable)
         {
            Thread thread = new Thread(runnable, SHModuleIsolationRestartAdaptor.class.getName());
            // A daemon thread does not keep the JVM alive, so a worker stuck in the engine cannot
            // hold up shutdown.
            thread.setDaemon(true);
            return thread;
         }
      });
   }
}
