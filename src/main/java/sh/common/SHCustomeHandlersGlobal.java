package sh.common;

import sh.connections.SHClientEngineVoiceSelectorHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;

/**
 * Global registry of the handlers that are handed to modules through setCustomeHandlers.
 */
public class SHCustomeHandlersGlobal implements SHCustomeHandlersInterface
{
   private static SHCustomeHandlersGlobal fInstance = null;

   private SHMessageQueue fMessageQueuePeekHandler;
   private SHClientEngineVoiceSelectorHandlerInterface fClientEngineVoiceSelectorHandler;

   /**
    * Only getInstance creates the instance.
    */
   private SHCustomeHandlersGlobal()
   {
   }

   /**
    * Creation is under the class lock, so concurrent first calls still share one instance.
    */
   public static synchronized SHCustomeHandlersGlobal getInstance()
   {
      if(fInstance == null)
      {
         fInstance = new SHCustomeHandlersGlobal();
      }
      return fInstance;
   }

   /**
    * @param messageQueue The server message queue
    */
   public synchronized void setMessageQueuePeekHandler(SHMessageQueue messageQueue)
   {
      fMessageQueuePeekHandler = messageQueue;
   }

   /**
    * @param clientEngineVoiceSelectorHandler Handler that selects the engine and voice of a client
    */
   public synchronized void setClientEngineVoiceSelectorHandler(SHClientEngineVoiceSelectorHandlerInterface clientEngineVoiceSelectorHandler)
   {
      fClientEngineVoiceSelectorHandler = clientEngineVoiceSelectorHandler;
   }

   public synchronized SHClientEngineVoiceSelectorHandlerInterface getClientEngineVoiceSelectorHandler()
   {
      return fClientEngineVoiceSelectorHandler;
   }
}
