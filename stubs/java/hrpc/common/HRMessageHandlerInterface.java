/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.common;

import java.io.IOException;

/**
 * Server-side message pump: reads lines from a transport into a handler and sends the handler's
 * messages back.
 */
public interface HRMessageHandlerInterface
{
   /** Sends the text and a CRLF to the peer; may be called from any thread. */
   public void dispatchMessage(String message);

   public void setTransport(HRTransportInterface transport);

   /** Opens the transport and starts reading from it. */
   public void open() throws IOException;
}
