/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.common;

/**
 * Handles the lines of one connection on the server side; the message handler feeds it.
 */
public interface HRHandlerInterface
{
   /** Gives the handler the message handler that sends its replies to the peer. */
   public void setMessageHandler(HRMessageHandlerInterface messageHandler);

   /** Called once the connection is over. */
   public void close();

   /**
    * @param message One received line, without its line end
    * @return False to close the connection
    */
   public boolean processMessage(String message);
}
