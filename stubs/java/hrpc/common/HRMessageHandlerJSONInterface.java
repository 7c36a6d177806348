/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.common;

import java.io.IOException;

/**
 * Client side of a JSON line exchange over a transport.
 */
public interface HRMessageHandlerJSONInterface
{
   public void open() throws IOException;

   public void close() throws IOException;

   /**
    * Sends one request line and waits for its reply line.
    * @return The reply line
    */
   public String sendMessage(String message) throws IOException;
}
