/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.common;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Turns calls into JSON requests and hands back the peer's replies.
 */
public interface HRSenderHandlerJSONInterface
{
   /** Given by the message handler that carries the requests. */
   public void setMessageHandler(HRMessageHandlerJSONInterface messageHandler);

   /**
    * Sends {"method":..,"arguments":[..]} and waits for the reply.
    * @return The reply, holding "result" (and "audio" after speak)
    * @throws IOException When the exchange fails or the peer reports an error
    */
   public JsonObject sendRequest(String method, Object... arguments) throws IOException;
}
