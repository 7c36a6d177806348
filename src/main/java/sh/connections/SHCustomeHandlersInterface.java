package sh.connections;

/**
 * Interface of the callback handlers that are external to a module and handed to it.
 */
public interface SHCustomeHandlersInterface
{
   /**
    * Gives the handler that modules call to select a client's engine and voice.
    */
   public SHClientEngineVoiceSelectorHandlerInterface getClientEngineVoiceSelectorHandler();
}
