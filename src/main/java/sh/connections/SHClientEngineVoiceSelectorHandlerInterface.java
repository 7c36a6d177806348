package sh.connections;

/**
 * Interface of the handler that selects an engine and voice for a client.
 */
public interface SHClientEngineVoiceSelectorHandlerInterface
{
   /**
    * Selects the given engine and voice for the client named by its identifier.
    */
   public boolean selectClientEngineVoice(String clientIdentifier, String engineIdentifier, String voiceIdentifier);
}
