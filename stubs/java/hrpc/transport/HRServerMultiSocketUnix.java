/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.transport;

import core.utilities.StackTrace;

import hrpc.common.HRHandlerFactoryInterface;
import hrpc.handler.HRMessageHandlerServer;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import log.common.CascadingLoggerInterface;

/**
 * Listens on a Unix-domain socket file on a thread of its own, replacing a stale file; every
 * accepted connection is served on its own thread with a new handler from the factory.
 */
public class HRServerMultiSocketUnix
{
   private CascadingLoggerInterface log;
   private ServerSocketChannel fServerChannel;
   private HRHandlerFactoryInterface fHandlerFactory;
   private boolean fDebugMode;

   /**
    * @param backlog Queue length for waiting connections; 0 for the system default
    */
   public HRServerMultiSocketUnix(String socketPath, int backlog, HRHandlerFactoryInterface handlerFactory, boolean debugMode, CascadingLoggerInterface logger) throws IOException
   {
      log = logger.clone(HRServerMultiSocketUnix.class);
      fHandlerFactory = handlerFactory;
      fDebugMode = debugMode;
      Path path = Path.of(socketPath);
      Files.deleteIfExists(path);
      fServerChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
      fServerChannel.bind(UnixDomainSocketAddress.of(path), backlog);
      new Thread(new Runnable()
      {
         public void run()
         {
            accept();
         }
      }, "HRServerMultiSocketUnix").start();
   }

   private void accept()
   {
      while(true)
      {
         try
         {
            SocketChannel channel = fServerChannel.accept();
            HRMessageHandlerServer messageHandler = new HRMessageHandlerServer(fHandlerFactory.getNewInstance(), false, fDebugMode, log);
            messageHandler.setTransport(new HRTransportServerConnection(channel, "UTF-8"));
            messageHandler.open();
         }
         catch(Exception ex)
         {
            log.error("Error in accept method:\n" + StackTrace.stackToString(ex));
         }
      }
   }
}
