/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.handler;

import hrpc.common.HRHandlerInterface;
import hrpc.common.HRMessageHandlerJSONInterface;
import hrpc.common.HRSenderHandlerJSONInterface;
import hrpc.common.HRTransportInterface;

import java.io.IOException;

import log.common.CascadingLoggerInterface;

/**
 * Client side of a one-way JSON line exchange: the client sends one request line and the peer
 * answers it with one reply line; the peer never sends on its own.
 */
public class HRMessageHandlerClientJSONProtocolUnidirectional implements HRMessageHandlerJSONInterface
{
   private HRTransportInterface fTransport;

   /**
    * @param senderHandler Sender that carries its requests through this handler
    * @param receiverHandler Handler for lines the peer sends on its own; there are none in a
    * one-way exchange, so it is not used
    * @param logger Not used: failures reach the caller as exceptions
    */
   public HRMessageHandlerClientJSONProtocolUnidirectional(HRTransportInterface transport, HRSenderHandlerJSONInterface senderHandler, HRHandlerInterface receiverHandler, CascadingLoggerInterface logger)
   {
      fTransport = transport;
      senderHandler.setMessageHandler(this);
   }

   public void open() throws IOException
   {
      fTransport.open();
   }

   public void close() throws IOException
   {
      fTransport.close();
   }

   /**
    * One exchange at a time, so replies cannot cross between threads.
    */
   public synchronized String sendMessage(String message) throws IOException
   {
      fTransport.getStdout().print(message + "\n");
      String reply = fTransport.getStdin().readLine();
      if(reply == null)
      {
         throw new IOException("Connection closed before the reply to: " + message);
      }
      return reply;
   }
}
