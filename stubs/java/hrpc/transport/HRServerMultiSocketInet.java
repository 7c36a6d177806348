/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.transport;

import core.utilities.StackTrace;

import hrpc.common.HRHandlerFactoryInterface;
import hrpc.handler.HRMessageHandlerServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import log.common.CascadingLoggerInterface;

/**
 * Listens on a TCP port of the loopback address on a thread of its own; every accepted connection
 * is served on its own thread with a new handler from the factory.
 */
public class HRServerMultiSocketInet
{
   private CascadingLoggerInterface log;
   private ServerSocket fServerSocket;
   private HRHandlerFactoryInterface fHandlerFactory;
   private boolean fDebugMode;

   /**
    * @param backlog Queue length for waiting connections; 0 for the system default
    */
   public HRServerMultiSocketInet(int port, int backlog, HRHandlerFactoryInterface handlerFactory, boolean debugMode, CascadingLoggerInterface logger) throws IOException
   {
      log = logger.clone(HRServerMultiSocketInet.class);
      fHandlerFactory = handlerFactory;
      fDebugMode = debugMode;
      fServerSocket = new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
      new Thread(new Runnable()
      {
         public void run()
         {
            accept();
         }
      }, "HRServerMultiSocketInet").start();
   }

   private void accept()
   {
      while(true)
      {
         try
         {
            Socket socket = fServerSocket.accept();
            HRMessageHandlerServer messageHandler = new HRMessageHandlerServer(fHandlerFactory.getNewInstance(), false, fDebugMode, log);
            messageHandler.setTransport(new HRTransportServerConnection(socket, "UTF-8"));
            messageHandler.open();
         }
         catch(Exception ex)
         {
            log.error("Error in accept method:\n" + StackTrace.stackToString(ex));
         }
      }
   }
}
