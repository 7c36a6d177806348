package sh.module;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.connections.SHEventsListenerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;

/**
 * Outermost engine-side layer: raises the speech events of each message on the listener set on
 * it (begin before speaking; end after a completed speak, or cancel when the message was cancelled,
 * stopped or failed; pause and resume of the message being spoken). A cancel raises the cancel of
 * the message being spoken before it returns.
 */
public class SHModuleEventsAdaptor extends SHModuleBase
{
   private volatile SHEventsListenerInterface fEventsListener;
   private volatile SHMessageEnvelopeInterface fMessageEnvelope; //Message being spoken
   private volatile boolean fCancelled = false;

   public SHModuleEventsAdaptor(SHModuleInterface module, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHModuleEventsAdaptor.class);
      fModule = module;
   }

   public boolean speak(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         String clientIdentifier = messageEnvelope.getClientIdentifier();
         int messageIdentifier = messageEnvelope.getMessageIdentifier();
         // Reset and set before the begin event, so a cancel or stop arriving while speaking finds
         // this message and marks it.
         fCancelled = false;
         fMessageEnvelope = messageEnvelope;
         // Read into a local each time because setEventsListener may replace the listener at any
         // moment.
         SHEventsListenerInterface eventsListener = fEventsListener;
         if (eventsListener != null)
         {
            eventsListener.messageBegin(clientIdentifier, messageIdentifier);
         }
         boolean status = fModule.speak(messageEnvelope);
         eventsListener = fEventsListener;
         // Taking the envelope decides who raises the final event: null means a cancel already
         // took it and raised messageCancel, so nothing more is raised here.
         if ((takeMessageEnvelope() != null) && (eventsListener != null))
         {
            // A false status and a stop during speaking both end as messageCancel.
            if (status && !fCancelled)
            {
               eventsListener.messageEnd(clientIdentifier, messageIdentifier);
            }
            else
            {
               eventsListener.messageCancel(clientIdentifier, messageIdentifier);
            }
         }
         return status;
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
         boolean status = fModule.pause();
         SHMessageEnvelopeInterface messageEnvelope = fMessageEnvelope;
         SHEventsListenerInterface eventsListener = fEventsListener;
         // Raised only when the engine accepted the pause and a message is being spoken.
         if (status && (messageEnvelope != null) && (eventsListener != null))
         {
            eventsListener.messagePause(messageEnvelope.getClientIdentifier(), messageEnvelope.getMessageIdentifier());
         }
         return status;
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
         boolean status = fModule.resume();
         SHMessageEnvelopeInterface messageEnvelope = fMessageEnvelope;
         SHEventsListenerInterface eventsListener = fEventsListener;
         if (status && (messageEnvelope != null) && (eventsListener != null))
         {
            eventsListener.messageResume(messageEnvelope.getClientIdentifier(), messageEnvelope.getMessageIdentifier());
         }
         return status;
      }
      catch(Exception ex)
      {
         log.error("Error in resume method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean stop()
   {
      // Stop leaves the envelope in place; speak raises messageCancel once the engine returns.
      fCancelled = true;
      return super.stop();
   }

   public boolean cancel()
   {
      fCancelled = true;
      // Taken before the engine is cancelled, so the speak returning from the cancelled engine
      // finds nothing and the cancel event is raised here, exactly once.
      SHMessageEnvelopeInterface messageEnvelope = takeMessageEnvelope();
      boolean status = super.cancel();
      SHEventsListenerInterface eventsListener = fEventsListener;
      if ((messageEnvelope != null) && (eventsListener != null))
      {
         eventsListener.messageCancel(messageEnvelope.getClientIdentifier(), messageEnvelope.getMessageIdentifier());
      }
      return status;
   }

   /**
    * @return The message being spoken, taken so that its end or cancel is raised once; null when
    * it was already taken
    */
   private synchronized SHMessageEnvelopeInterface takeMessageEnvelope()
   {
      SHMessageEnvelopeInterface messageEnvelope = fMessageEnvelope;
      fMessageEnvelope = null;
      return messageEnvelope;
   }

   /**
    * The listener is kept here and not passed to the engine.
    */
   public boolean setEventsListener(SHEventsListenerInterface eventsListener)
   {
      fEventsListener = eventsListener;
      return true;
   }
}
