/*
 * Reads the listening port and the debug flag from the server configuration and starts a
 * multi-socket Inet server with them. The server gets a factory whose getNewInstance builds a
 * fresh SHExtendedSSIPHandler on each call. Each such handler shares this object's debug flag and
 * cloned logger. Both fields are set before the server is constructed, since the factory reads
 * them whenever it is called.
 */
package sh.server.transport;

import hrpc.common.HRHandlerFactoryInterface;
import hrpc.common.HRHandlerInterface;
import hrpc.transport.HRServerMultiSocketInet;

import java.io.IOException;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.server.essip.SHExtendedSSIPHandler;

public class SHMainServerMultiSocketInet {
   private CascadingLoggerInterface log;
   /**
    * Parsing either succeeds or throws, so this initial value never survives the constructor.
    */
   private int fServerPort = 6564;
   private HRHandlerFactoryInterface fHandlerFactory;
   private boolean fDebugMode = false;

   public SHMainServerMultiSocketInet(CascadingLoggerInterface logger) throws IOException {
      log = logger.clone(SHMainServerMultiSocketInet.class);  // assume it is already configured
      String value = SHConfig.getServerProperty("server.socket.inet.port");
      // A missing property also ends up in the catch, because Integer.parseInt(null) throws
      // NumberFormatException.
      try { fServerPort = Integer.parseInt(value); }
      catch (NumberFormatException ex) {
         throw new NumberFormatException("Server prot number not specify correctly in server.config.txt file");
      }
      value = SHConfig.getServerProperty("server.debug.mode");
      // Only the text "true", in any letter case, turns debug on; a missing value or "yes" leaves
      // it false.
      fDebugMode = value != null && value.equalsIgnoreCase("true");
      fHandlerFactory = new HandlerFactory();
      new HRServerMultiSocketInet(fServerPort, 0, fHandlerFactory, fDebugMode, log);
   }

   /**
    * As an inner class it reads the outer fDebugMode and log at each call.
    */
   private class HandlerFactory implements HRHandlerFactoryInterface {
      @Override
      public HRHandlerInterface getNewInstance() {
         return new SHExtendedSSIPHandler(fDebugMode, log);
      }
   }
}
