/*
 * Checks the speak queue's ordering, self-cancel, pause/resume and cancel rules through one
 * handler that records every message it receives in started and, while blocking is true, waits on
 * the finish semaphore until cancelCurrentMessage or the test releases a permit. Tests either call
 * removeMessageFromQueue on their own thread, where the handler runs before the call returns so
 * next(0) finds its message at once, or start a daemon dispatch thread and wait with next(2000).
 */
package sh.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import log.common.SimpleLogger;

import org.junit.Test;

import sh.connections.SHClientParametersInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHMessageQueueHandlerInterface;

/**
 * The speak queue's rules, with a handler that records each message it is given and, while
 * "blocking" is set, holds it as the one being spoken until released (or cancelled).
 */
public class SHMessageQueueTest
{
   /**
    * Messages in the order the handler received them, read by next; a message handed over a second
    * time, as after resume, appears a second time.
    */
   private BlockingQueue<String> started = new LinkedBlockingQueue<String>();
   /**
    * Starts with no permits, so a blocking handler waits until a release comes from
    * cancelCurrentMessage or from the test.
    */
   private Semaphore finish = new Semaphore(0);
   /**
    * Volatile because the dispatch thread reads it while the test thread changes it.
    */
   private volatile boolean blocking = false;
   private AtomicInteger cancels = new AtomicInteger();
   private int messageIdentifier = 0;

   private SHMessageQueue queue = new SHMessageQueue(new SHMessageQueueHandlerInterface()
   {
      public void processMessage(SHMessageEnvelopeInterface messageEnvelope)
      {
         started.add(messageEnvelope.getMessage());
         // Recorded before the throw, so the failure test can still see that "boom" was
         // dispatched.
         if(messageEnvelope.getMessage().equals("boom"))
         {
            throw new IllegalStateException("handler failure");
         }
         if(blocking)
         {
            finish.acquireUninterruptibly();
         }
      }

      public boolean cancelCurrentMessage()
      {
         cancels.incrementAndGet();
         finish.release(); // the engine stops speaking
         return true;
      }

      public boolean parametersToModuleEngine(SHMessageEnvelopeInterface messageEnvelope)
      {
         return true;
      }

      public SHClientParametersInterface getClientParameters(String clientIdentifier)
      {
         return null;
      }
   }, new SimpleLogger(SHMessageQueueTest.class, 2));

   private void add(String client, String text, int priority, boolean selfCancel)
   {
      // Each envelope gets the next identifier, 1, 2, 3 and so on, and the queue must accept it.
      assertTrue(queue.addMessageToQueue(new SHMessageEnvelope(client, ++messageIdentifier, text,
         SHMessageEnvelopeInterface.MESSAGE_TYPE_TEXT, priority, selfCancel, null)));
   }

   private void startDispatch()
   {
      Thread thread = new Thread(new Runnable()
      {
         public void run()
         {
            while(true)
            {
               queue.removeMessageFromQueue();
            }
         }
      });
      // A daemon thread, so its endless loop does not keep the JVM alive after the tests end.
      thread.setDaemon(true);
      thread.start();
   }

   /** The message handed to the handler next, or null if none comes soon */
   private String next(long millis) throws InterruptedException
   {
      return started.poll(millis, TimeUnit.MILLISECONDS);
   }

   @Test
   public void higherPriorityFirstThenFirstComeFirstServed() throws Exception
   {
      add("A", "a1", 1, false);
      add("B", "b1", 3, false);
      add("A", "a2", 1, false);
      add("B", "b2", 3, false);
      for(String expected : new String[] {"b1", "b2", "a1", "a2"})
      {
         queue.removeMessageFromQueue();
         assertEquals(expected, next(0));
      }
   }

   @Test
   public void selfCancelDropsOwnOlderMessagesOfItsPriorityAndCancelsTheCurrentOne() throws Exception
   {
      blocking = true;
      add("A", "a1", 1, false);
      startDispatch();
      assertEquals("a1", next(2000));
      add("A", "a2", 1, false);
      add("A", "a3", 2, false);
      add("B", "b1", 1, false);
      // Cleared before a4 is added, so a3, b1 and a4 are handed over without waiting; were it
      // still true, a3 would hold the dispatch thread.
      blocking = false;
      // a4 self-cancels at priority 1: a1, being spoken, is cancelled once, and a2 (A's, priority
      // 1, older) is dropped, while a3 at priority 2 and B's b1 stay, a3 first by its higher
      // priority.
      add("A", "a4", 1, true);
      assertEquals(1, cancels.get());
      assertEquals("a3", next(2000));
      assertEquals("b1", next(2000));
      assertEquals("a4", next(2000));
      assertNull("a2 was dropped", next(300));
   }

   @Test
   public void pauseHoldsTheClientsMessagesAndResumeReleasesThemCurrentFirst() throws Exception
   {
      blocking = true;
      add("A", "a1", 1, false);
      startDispatch();
      assertEquals("a1", next(2000));
      add("A", "a2", 1, false);
      add("B", "b1", 1, false);
      assertFalse("not paused", queue.resume("A"));

      assertTrue(queue.pause("A"));
      // Stopping a1 while A is paused does not lose it: after resume it is handed over again
      // before a2.
      finish.release(); // the engine stops a1
      assertEquals("b1", next(2000));
      finish.release();
      assertNull("A is held", next(300));

      assertTrue(queue.resume("A"));
      assertEquals("a1", next(2000));
      finish.release();
      assertEquals("a2", next(2000));
      finish.release();
      assertFalse(queue.resume("A"));
   }

   @Test
   public void cancelDropsTheClientsMessagesAndAHandlerFailureIsSurvived() throws Exception
   {
      add("B", "boom", 1, false);
      add("A", "a1", 1, false);
      add("A", "a2", 2, false);
      // Returns true with A's a1 and a2 queued; a2's higher priority would otherwise have put it
      // ahead of boom.
      assertTrue(queue.cancel("A"));

      // The call returns normally although the handler throws, or the test would end here.
      queue.removeMessageFromQueue(); // the handler throws
      assertEquals("boom", next(0));
      // the failed message is no longer the current one: nothing to cancel
      add("B", "b1", 1, true);
      assertEquals(0, cancels.get());
      queue.removeMessageFromQueue();
      assertEquals("b1", next(0));
      startDispatch();
      // The dispatch thread finds only A's dropped messages, so nothing arrives.
      assertNull("A's messages were dropped", next(300));
   }
}
