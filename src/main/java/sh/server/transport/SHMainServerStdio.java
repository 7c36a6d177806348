/*
 * Serves requests over standard input and output instead of a socket. One SHExtendedSSIPHandler is
 * wrapped in an HRMessageHandlerServer, a UTF-8 stdio transport is attached, and then the message
 * handler is opened. The debug flag comes from the server configuration, as in the socket
 * variants.
 */
package sh.server.transport;

import hrpc.common.HRHandlerInterface;
import hrpc.common.HRMessageHandlerInterface;
import hrpc.common.HRTransportInterface;
import hrpc.handler.HRMessageHandlerServer;
import hrpc.transport.HRTransportStdioServer;

import java.io.IOException;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.server.essip.SHExtendedSSIPHandler;

public class SHMainServerStdio {
    private CascadingLoggerInterface log;
    private boolean fDebugMode = false;

    public SHMainServerStdio(CascadingLoggerInterface logger) throws IOException {
        log = logger.clone(SHMainServerStdio.class);  // assume it is already configured
        String value = SHConfig.getServerProperty("server.debug.mode");
        // A null or non-"true" value leaves debug off.
        fDebugMode = value != null && value.equalsIgnoreCase("true");
        HRHandlerInterface handler = new SHExtendedSSIPHandler(fDebugMode, log);
        HRTransportInterface serverTransport = new HRTransportStdioServer("UTF-8");
        HRMessageHandlerInterface messageHandler = new HRMessageHandlerServer(handler, false, fDebugMode, log);
        // The transport is attached first so that it is already in place when open is called.
        messageHandler.setTransport(serverTransport);
        messageHandler.open();
    }
}
