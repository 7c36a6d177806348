package sh.connections;

/**
 * Interface of the handler that the message queue calls back.
 */
public interface SHMessageQueueHandlerInterface
{
   public void processMessage(SHMessageEnvelopeInterface messageEnvelope);
   public boolean cancelCurrentMessage();
   /**
    * Passes the envelope's update parameters on to the client's module engine.
    */
   public boolean parametersToModuleEngine(SHMessageEnvelopeInterface messageEnvelope);
   public SHClientParametersInterface getClientParameters(String clientIdentifier);
}
