/*
 * Starts a multi-socket server on a Unix domain socket whose path comes from the server
 * configuration, with the debug flag also read from configuration. A factory given to the server
 * builds a new SHExtendedSSIPHandler for each getNewInstance call. Every handler shares this
 * object's debug flag and cloned logger.
 */
package sh.server.transport;

import hrpc.common.HRHandlerFactoryInterface;
import hrpc.common.HRHandlerInterface;
import hrpc.transport.HRServerMultiSocketUnix;

import java.io.IOException;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.server.essip.SHExtendedSSIPHandler;

public class SHMainServerMultiSocketUnix {
   private CascadingLoggerInterface log;
   private String fSocketPath;
   private HRHandlerFactoryInterface fHandlerFactory;
   private boolean fDebugMode = false;

   public SHMainServerMultiSocketUnix(CascadingLoggerInterface logger) throws IOException {
      log = logger.clone(SHMainServerMultiSocketUnix.class);  // assume it is already configured
      fSocketPath = SHConfig.getServerProperty("server.socket.unix.path");
      // A missing path fails here with IOException, before any server object is built.
      if (fSocketPath == null) throw new IOException("Cannot obtain Unix socket path from configuration file");
      String value = SHConfig.getServerProperty("server.debug.mode");
      // Debug is on only for "true", ignoring case; null or any other text gives false.
      fDebugMode = value != null && value.equalsIgnoreCase("true");
      fHandlerFactory = new HandlerFactory();
      new HRServerMultiSocketUnix(fSocketPath, 0, fHandlerFactory, fDebugMode, log);
   }

   /**
    * Reads the enclosing instance's fields at call time, so they must be assigned before the
    * server is created.
    */
   private class HandlerFactory implements HRHandlerFactoryInterface {
      @Override
      public HRHandlerInterface getNewInstance() {
         return new SHExtendedSSIPHandler(fDebugMode, log);
      }
   }
}
