/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.transport;

import core.utilities.StackTrace;

import hrpc.common.HRMessageHandlerInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import log.common.CascadingLoggerInterface;

/**
 * Listens on a TCP port of the loopback address on a thread of its own, serves the first
 * connection with the given message handler and ends the process when that connection is over,
 * as there is nothing left to serve.
 */
public class HRServerSingleSocketInet
{
   private CascadingLoggerInterface log;
   private ServerSocket fServerSocket;
   private HRMessageHandlerInterface fMessageHandler;

   /**
    * @param messageHandler Message handler that serves the exchange on the calling thread
    */
   public HRServerSingleSocketInet(int port, HRMessageHandlerInterface messageHandler, CascadingLoggerInterface logger) throws IOException
   {
      log = logger.clone(HRServerSingleSocketInet.class);
      fMessageHandler = messageHandler;
      fServerSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
      new Thread(new Runnable()
      {
         public void run()
         {
            accept();
         }
      }, "HRServerSingleSocketInet").start();
   }

   private void accept()
   {
      try
      {
         Socket socket = fServerSocket.accept();
         fServerSocket.close();
         fMessageHandler.setTransport(new HRTransportServerConnection(socket, "UTF-8"));
         fMessageHandler.open();
      }
      catch(Exception ex)
      {
         log.error("Error in accept method:\n" + StackTrace.stackToString(ex));
      }
      System.exit(0);
   }
}
