package sh.common;

import core.utilities.StackTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import log.common.CascadingLoggerInterface;

import sh.connections.SHClientParametersInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHMessageQueueHandlerInterface;

/**
 * Speak queue of the server: messages wait in order of priority (higher first, first come first
 * served within one priority) and the dispatch thread hands them one by one to the handler. A
 * paused client's messages are held until it resumes. Before a message the dispatch thread keeps
 * the client's silence (module property "module.silence.before.message", milliseconds).
 */
public class SHMessageQueue
{
   private CascadingLoggerInterface log;
   private SHMessageQueueHandlerInterface fHandler;

   private LinkedList<SHMessageEnvelopeInterface> fQueue = new LinkedList<SHMessageEnvelopeInterface>();
   private Set<String> fPausedClients = new HashSet<String>();
   private Map<String, SHMessageEnvelopeInterface> fPausedMessages = new HashMap<String, SHMessageEnvelopeInterface>();

   // Message taken by the dispatch thread; null once it is done, put back or dropped
   private SHMessageEnvelopeInterface fCurrentMessage;
   // True once the current message has been handed to the handler
   private boolean fCurrentSpeaking = false;

   public SHMessageQueue(SHMessageQueueHandlerInterface handler, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHMessageQueue.class);
      fHandler = handler;
   }

   /**
    * Queues a message. A self-cancelling message drops the same client's queued messages of its
    * priority and cancels that client's current message; each of them is reported as cancelled.
    * @return True if the message is queued
    */
   public boolean addMessageToQueue(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         List<SHMessageEnvelopeInterface> cancelledMessages = new ArrayList<SHMessageEnvelopeInterface>();
         synchronized(this)
         {
            String clientIdentifier = messageEnvelope.getClientIdentifier();
            if(messageEnvelope.isSelfCancel())
            {
               // The current message is cancelled whether it is spoken or still in its silence.
               // The handler is told only when it is being spoken.
               if(isCurrentMessageOf(clientIdentifier))
               {
                  if(fCurrentSpeaking)
                  {
                     fHandler.cancelCurrentMessage();
                  }
                  cancelledMessages.add(fCurrentMessage);
                  // Clearing this ends the dispatch thread's silence wait once notifyAll runs. Its
                  // finally block then leaves the state alone.
                  fCurrentMessage = null;
               }
               Iterator<SHMessageEnvelopeInterface> iterator = fQueue.iterator();
               while(iterator.hasNext())
               {
                  SHMessageEnvelopeInterface queued = iterator.next();
                  if(Objects.equals(queued.getClientIdentifier(), clientIdentifier) && queued.getPriority() == messageEnvelope.getPriority())
                  {
                     iterator.remove();
                     cancelledMessages.add(queued);
                  }
               }
               // A held message that was dropped is forgotten, so resume does not report it. With
               // none held, contains(null) is false.
               if(cancelledMessages.contains(fPausedMessages.get(clientIdentifier)))
               {
                  fPausedMessages.remove(clientIdentifier);
               }
            }
            // After the last message of equal or higher priority
            int index = 0;
            // For example, queued priorities [5,5,3] and a new 5 give index 2; a new 9 gives index
            // 0.
            while(index < fQueue.size() && fQueue.get(index).getPriority() >= messageEnvelope.getPriority())
            {
               index++;
            }
            fQueue.add(index, messageEnvelope);
            notifyAll();
         }
         // Listeners are called outside the queue lock.
         reportCancelled(cancelledMessages);
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in addMessageToQueue method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Waits until a message of a client that is not paused is queued, keeps that client's silence
    * before the message, then hands the message to the handler on the calling thread.
    */
   public void removeMessageFromQueue()
   {
      SHMessageEnvelopeInterface messageEnvelope = null;
      try
      {
         synchronized(this)
         {
            messageEnvelope = getNextMessage();
            // The loop guards against wakeups with nothing eligible, such as only paused clients'
            // messages. Add, resume and cancel all notify.
            while(messageEnvelope == null)
            {
               wait();
               messageEnvelope = getNextMessage();
            }
            // The message taken may not be the head: earlier messages of paused clients stay
            // queued.
            fQueue.remove(messageEnvelope);
            fCurrentMessage = messageEnvelope;
            fCurrentSpeaking = false;

            // A cancel or pause during the silence takes the message away
            long silence = getSilenceBeforeMessage(messageEnvelope.getClientIdentifier());
            // The deadline is fixed, so wakeups do not lengthen the silence. For example, with 500
            // ms and a wakeup at 200 ms, the wait continues for the remaining 300 ms.
            long end = System.currentTimeMillis() + silence;
            while(silence > 0 && fCurrentMessage == messageEnvelope)
            {
               wait(silence);
               silence = end - System.currentTimeMillis();
            }
            // Cancel, pause or a self-cancel cleared it; a pause has already put it back.
            if(fCurrentMessage != messageEnvelope)
            {
               return;
            }
            fCurrentSpeaking = true;
         }
         // The handler runs outside the lock, so pause and cancel can run while it speaks.
         fHandler.processMessage(messageEnvelope);
      }
      catch(Exception ex)
      {
         log.error("Error in removeMessageFromQueue method:\n" + StackTrace.stackToString(ex));
      }
      finally
      {
         synchronized(this)
         {
            // The state is cleared only if nothing else has already taken this message.
            if(messageEnvelope != null && fCurrentMessage == messageEnvelope)
            {
               fCurrentMessage = null;
               fCurrentSpeaking = false;
            }
         }
      }
   }

   /**
    * Holds the client's messages; its current message is put back at the head of them.
    * @return True
    */
   public boolean pause(String clientIdentifier)
   {
      try
      {
         SHMessageEnvelopeInterface pausedMessage = null;
         synchronized(this)
         {
            fPausedClients.add(clientIdentifier);
            // Pausing does not stop the handler here.
            if(isCurrentMessageOf(clientIdentifier))
            {
               pausedMessage = fCurrentMessage;
               // Head of its priority, so it is spoken again first
               int index = 0;
               // Strict > puts it before queued messages of equal priority, unlike the >= used
               // when adding. For example, [5,5] with a paused 5 gives index 0.
               while(index < fQueue.size() && fQueue.get(index).getPriority() > pausedMessage.getPriority())
               {
                  index++;
               }
               fQueue.add(index, pausedMessage);
               // One held message per client is remembered so resume can report it.
               fPausedMessages.put(clientIdentifier, pausedMessage);
               fCurrentMessage = null;
            }
            notifyAll();
         }
         if(pausedMessage != null)
         {
            SHEventsListenerInterface eventsListener = getEventsListener(clientIdentifier);
            if(eventsListener != null)
            {
               eventsListener.messagePause(clientIdentifier, pausedMessage.getMessageIdentifier());
            }
         }
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in pause method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Releases the client's held messages.
    * @return False when the client is not paused
    */
   public boolean resume(String clientIdentifier)
   {
      try
      {
         SHMessageEnvelopeInterface pausedMessage;
         synchronized(this)
         {
            // Set.remove returns false when the client was not paused.
            if(!fPausedClients.remove(clientIdentifier))
            {
               return false;
            }
            pausedMessage = fPausedMessages.remove(clientIdentifier);
            notifyAll();
         }
         if(pausedMessage != null)
         {
            SHEventsListenerInterface eventsListener = getEventsListener(clientIdentifier);
            if(eventsListener != null)
            {
               eventsListener.messageResume(clientIdentifier, pausedMessage.getMessageIdentifier());
            }
         }
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in resume method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Drops the client's queued and held messages, and its current message if it is still waiting
    * for its silence to end. The caller cancels the message being spoken.
    * @return True
    */
   public boolean cancel(String clientIdentifier)
   {
      try
      {
         synchronized(this)
         {
            Iterator<SHMessageEnvelopeInterface> iterator = fQueue.iterator();
            while(iterator.hasNext())
            {
               if(Objects.equals(iterator.next().getClientIdentifier(), clientIdentifier))
               {
                  iterator.remove();
               }
            }
            fPausedMessages.remove(clientIdentifier);
            // For a message already handed to the handler this only forgets it; the handler keeps
            // running.
            if(isCurrentMessageOf(clientIdentifier))
            {
               fCurrentMessage = null;
            }
            notifyAll();
         }
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in cancel method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   private boolean isCurrentMessageOf(String clientIdentifier)
   {
      return fCurrentMessage != null && Objects.equals(fCurrentMessage.getClientIdentifier(), clientIdentifier);
   }

   private SHMessageEnvelopeInterface getNextMessage()
   {
      for(SHMessageEnvelopeInterface messageEnvelope : fQueue)
      {
         // A paused client's messages are skipped, so another client's lower-priority message can
         // go first.
         if(!fPausedClients.contains(messageEnvelope.getClientIdentifier()))
         {
            return messageEnvelope;
         }
      }
      return null;
   }

   private SHEventsListenerInterface getEventsListener(String clientIdentifier)
   {
      // An unknown client gives null parameters and so no listener.
      SHClientParametersInterface clientParameters = fHandler.getClientParameters(clientIdentifier);
      return (clientParameters == null) ? null : clientParameters.getEventsListener();
   }

   private long getSilenceBeforeMessage(String clientIdentifier)
   {
      SHClientParametersInterface clientParameters = fHandler.getClientParameters(clientIdentifier);
      if(clientParameters == null)
      {
         return 0;
      }
      String silence = clientParameters.getProperty("module.silence.before.message");
      try
      {
         // Whitespace is trimmed and a negative value gives 0. For example, "abc" is logged and
         // gives 0.
         return (silence == null) ? 0 : Math.max(0, Long.parseLong(silence.trim()));
      }
      catch(NumberFormatException ex)
      {
         log.error("Error in getSilenceBeforeMessage method: not a number of milliseconds: " + silence);
         return 0;
      }
   }

   /**
    * Reports the messages as cancelled, oldest first, since the listener ignores a cancel older
    * than the last one reported.
    */
   private void reportCancelled(List<SHMessageEnvelopeInterface> cancelledMessages)
   {
      // The list is sorted in place by ascending message identifier.
      Collections.sort(cancelledMessages, new Comparator<SHMessageEnvelopeInterface>()
      {
         public int compare(SHMessageEnvelopeInterface first, SHMessageEnvelopeInterface second)
         {
            return Integer.compare(first.getMessageIdentifier(), second.getMessageIdentifier());
         }
      });
      for(SHMessageEnvelopeInterface messageEnvelope : cancelledMessages)
      {
         SHEventsListenerInterface eventsListener = getEventsListener(messageEnvelope.getClientIdentifier());
         if(eventsListener != null)
         {
            eventsListener.messageCancel(messageEnvelope.getClientIdentifier(), messageEnvelope.getMessageIdentifier());
         }
      }
   }
}
