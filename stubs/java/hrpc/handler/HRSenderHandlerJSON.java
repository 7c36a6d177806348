/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hrpc.common.HRMessageHandlerJSONInterface;
import hrpc.common.HRSenderHandlerJSONInterface;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import log.common.CascadingLoggerInterface;

/**
 * Writes a call as the line {"method":"name","arguments":[...]} and reads the reply line
 * {"method":"name","result":...}, or {"method":"name","error":"text"} when the call failed.
 */
public class HRSenderHandlerJSON implements HRSenderHandlerJSONInterface
{
   private HRMessageHandlerJSONInterface fMessageHandler;
   private Gson fGson = new Gson();

   /**
    * @param logger Not used: failures reach the caller as exceptions
    */
   public HRSenderHandlerJSON(CascadingLoggerInterface logger)
   {
   }

   public void setMessageHandler(HRMessageHandlerJSONInterface messageHandler)
   {
      fMessageHandler = messageHandler;
   }

   public JsonObject sendRequest(String method, Object... arguments) throws IOException
   {
      Map<String, Object> request = new LinkedHashMap<String, Object>();
      request.put("method", method);
      request.put("arguments", arguments);
      String replyLine = fMessageHandler.sendMessage(fGson.toJson(request));
      JsonObject reply = JsonParser.parseString(replyLine).getAsJsonObject();
      if(!reply.has("method") || !reply.get("method").getAsString().equals(method))
      {
         throw new IOException("Reply does not answer " + method + ": " + replyLine);
      }
      if(reply.has("error"))
      {
         throw new IOException("Error from the peer in " + method + ": " + reply.get("error").getAsString());
      }
      return reply;
   }
}
