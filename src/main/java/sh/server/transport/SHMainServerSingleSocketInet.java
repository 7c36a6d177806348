/*
 * Serves on a single Inet socket at a port given by the caller, unlike the multi-socket variants
 * that read it from configuration. One SHExtendedSSIPHandler is built up front and wrapped in an
 * HRMessageHandlerServer. That wrapper, not a factory, is handed to HRServerSingleSocketInet, so
 * that one handler instance serves whatever that server routes to it.
 */
package sh.server.transport;

import hrpc.common.HRHandlerInterface;
import hrpc.common.HRMessageHandlerInterface;
import hrpc.handler.HRMessageHandlerServer;
import hrpc.transport.HRServerSingleSocketInet;

import java.io.IOException;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.server.essip.SHExtendedSSIPHandler;

public class SHMainServerSingleSocketInet {
    private CascadingLoggerInterface log;
    private int fServerPort;
    private boolean fDebugMode = false;

    public SHMainServerSingleSocketInet(int serverPort, CascadingLoggerInterface logger) throws IOException {
        log = logger.clone(SHMainServerSingleSocketInet.class);  // assume it is already configured
        fServerPort = serverPort;
        String value = SHConfig.getServerProperty("server.debug.mode");
        // Debug is enabled only when the property equals "true" ignoring case.
        fDebugMode = value != null && value.equalsIgnoreCase("true");
        HRHandlerInterface handler = new SHExtendedSSIPHandler(fDebugMode, log);
        // The handler is passed with true here, where the stdio server passes false.
        HRMessageHandlerInterface messageHandler = new HRMessageHandlerServer(handler, true, fDebugMode, log);
        new HRServerSingleSocketInet(fServerPort, messageHandler, log);
    }
}
