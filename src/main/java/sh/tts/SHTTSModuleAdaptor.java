package sh.tts;

import core.utilities.StackTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import log.common.CascadingLoggerInterface;

import sh.common.SHMessageEnvelope;
import sh.common.SHUpdateParameters;
import sh.connections.SHEngineInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.connections.SHUpdateParametersInterface;
import sh.module.SHModuleAudioSpeechPlayerAdaptor;
import sh.module.SHModuleBase;
import sh.module.SHModuleEngineAdaptor;

/**
 * Module of an engine in client (API) mode: speaks through the engine to the speaker, or to the
 * audio data handler set on it. Messages are spoken one after the other on the module's own
 * thread; a synchronous speak waits for its message.
 */
public class SHTTSModuleAdaptor extends SHModuleBase implements SHModuleInterface
{
   private static final int DEFAULT_PRIORITY = 2; //Level of an unnamed SSIP priority
   private static final float UNCHANGED = SHUpdateParametersInterface.UNCHANGED;

   private String fClientIdentifier;
   private ThreadPoolExecutor fSpeaker; //Speaks the messages in order

   /**
    * Constructor
    * @param engine Engine to speak through
    * @param clientIdentifier Client the messages are spoken for
    * @param logger Logging wrapper
    */
   public SHTTSModuleAdaptor(SHEngineInterface engine, String clientIdentifier, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHTTSModuleAdaptor.class);
      fClientIdentifier = clientIdentifier;

      // The audio-data property is read from the engine adaptor before any wrapping. When it is
      // "true", speak passes through the player first and then the engine adaptor.
      fModule = new SHModuleEngineAdaptor(engine, log);
      if("true".equals(fModule.getProperty("engine.supports.audio.data")))
      {
         //Engine hands its audio over: play it (or pass it to the audio data handler)
         fModule = new SHModuleAudioSpeechPlayerAdaptor(fModule, log);
      }

      // There is one thread and an unbounded queue. Messages are spoken one at a time in the order
      // submitted, and queuing never blocks.
      fSpeaker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
      {
         public Thread newThread(Runnable runnable)
         {
            Thread thread = new Thread(runnable, SHTTSModuleAdaptor.class.getName());
            // Daemon thread, so a waiting speaker thread does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
         }
      });
   }

   @Override
   public boolean close()
   {
      try
      {
         // Waiting messages are dropped before the module closes, so none of them start on the
         // closed module.
         dropWaitingMessages();
         return fModule.close();
      }
      catch(Exception ex)
      {
         log.error("Error in close method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * @param speakSync True to return once the message is spoken, false to return at once
    * @return For a synchronous speak, true if the message was spoken; else true if it was queued
    */
   @Override
   public boolean speak(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         SHMessageEnvelopeInterface messageEnvelope = new SHMessageEnvelope(fClientIdentifier, messageIdentifier, text,
               SHMessageEnvelopeInterface.MESSAGE_TYPE_TEXT, DEFAULT_PRIORITY, false,
               new SHUpdateParameters("", "", "", "", UNCHANGED, UNCHANGED, UNCHANGED));

         // submit wraps the Callable in a FutureTask. dropWaitingMessages relies on this when it
         // casts each queued Runnable to a Future.
         Future<Boolean> spoken = fSpeaker.submit(new Callable<Boolean>()
         {
            public Boolean call() throws Exception
            {
               return fModule.speak(messageEnvelope);
            }
         });
         // An asynchronous speak reports only that the message was queued. Whether it was spoken
         // is not reported.
         if(!speakSync)
         {
            return true;
         }

         // This blocks until the message is done. An exception thrown while speaking arrives as an
         // ExecutionException and is logged by the general catch.
         return spoken.get();
      }
      catch(CancellationException ex)
      {
         //Dropped by cancel before it was spoken
         return false;
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Drops the messages waiting to be spoken and cancels the current one.
    */
   @Override
   public boolean cancel()
   {
      try
      {
         // The waiting messages are dropped first. Otherwise the thread could start the next one
         // as soon as the current one is cancelled.
         dropWaitingMessages();
         return fModule.cancel();
      }
      catch(Exception ex)
      {
         log.error("Error in cancel method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   @Override
   public String getProperty(String key)
   {
      try
      {
         // A null key throws here. The catch logs it and returns null.
         if(key.equals("module.client.identifier"))
         {
            return fClientIdentifier;
         }

         return fModule.getProperty(key);
      }
      catch(Exception ex)
      {
         log.error("Error in getProperty method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   @Override
   public boolean setProperty(String key, String value)
   {
      try
      {
         // The new identifier is also passed on to the wrapped module. It applies to envelopes
         // built after this call; messages already queued keep the old one.
         if(key.equals("module.client.identifier"))
         {
            fClientIdentifier = value;
         }

         return fModule.setProperty(key, value);
      }
      catch(Exception ex)
      {
         log.error("Error in setProperty method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   private void dropWaitingMessages()
   {
      List<Runnable> waitingMessages = new ArrayList<Runnable>();
      // drainTo removes the tasks from the queue. cancel(false) on each one makes a synchronous
      // speak waiting on it get a CancellationException, and so false.
      fSpeaker.getQueue().drainTo(waitingMessages);
      for(Runnable waitingMessage : waitingMessages)
      {
         ((Future<?>) waitingMessage).cancel(false);
      }
   }
}
