/*
 * Builds a FreeTTS engine connector that reaches its server over an inet socket.
 * getEngineConnector reads the "freetts" server port, then the start command for that port. It
 * builds a socket client transport from them and layers a JSON sender handler and a unidirectional
 * client JSON message handler on top. Both handlers are wrapped in
 * SHConnectorFreeTTSClientAdaptor. Any exception is logged and yields null. main shows the call
 * order: configure locations, build the connector, initialize, select a voice, speak, then close.
 */
package sh.connector.freeTTS;

import core.utilities.StackTrace;

import hrpc.common.HRMessageHandlerJSONInterface;
import hrpc.common.HRSenderHandlerJSONInterface;
import hrpc.common.HRTransportInterface;
import hrpc.handler.HRMessageHandlerClientJSONProtocolUnidirectional;
import hrpc.handler.HRSenderHandlerJSON;
import hrpc.transport.HRTransportSocketInetClient;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import sh.connections.SHEngineConnectorInterface;
import sh.engine.SHEngineCommand;
import sh.independent.SHConfigIndependent;

public class SHFreeTTSSocketInetClientSetup {
	private CascadingLoggerInterface log = null;
	private SHEngineCommand fEngineCommand;
	
	//**********************	Test method	**********************
	static public void main(String[] arguments) {
		int logLevel = 2;
		CascadingLoggerInterface logger = new SimpleLogger(SHFreeTTSSocketInetClientSetup.class, logLevel);
		try {			
			// Locations are configured before the setup and its engine command are created.
			SHConfigIndependent.configureLocations(logger);
			SHFreeTTSSocketInetClientSetup setup = new SHFreeTTSSocketInetClientSetup(logger);
			SHEngineConnectorInterface engine = setup.getEngineConnector();
			engine.initialize();
			engine.selectVoice("kevin16");
			engine.speak(1, "Hello it works!", true);
			engine.close();
		} catch (Exception ex) {
			logger.error("Error in test method:\n" + StackTrace.stackToString(ex));
		}
	}	 

	//**********************	Public constructor  **********************

	public SHFreeTTSSocketInetClientSetup(CascadingLoggerInterface logger) {
		log = logger.clone(SHFreeTTSSocketInetClientSetup.class);
		// The engine command receives the caller's logger rather than the clone.
		fEngineCommand = new SHEngineCommand(logger);
	}

	//**********************	Public methods  **********************

	public SHEngineConnectorInterface getEngineConnector() {
		try {
			String serverPort = fEngineCommand.getSocketInetServerPort("freetts");
			String[] commandArray = fEngineCommand.getStartSocketInetCommand("freetts", serverPort);
			// Integer.parseInt throws NumberFormatException if the port is null or not numeric.
			// The catch below logs that and returns null.
			HRTransportInterface client = new HRTransportSocketInetClient(commandArray, null, "freetts server", Integer.parseInt(serverPort), false, "UTF-8", log); 
			HRSenderHandlerJSONInterface senderHandlerClient = new HRSenderHandlerJSON(log);
			HRMessageHandlerJSONInterface messageHandlerClient = new HRMessageHandlerClientJSONProtocolUnidirectional(client, senderHandlerClient, null, log);
			return new SHConnectorFreeTTSClientAdaptor(messageHandlerClient, senderHandlerClient, log);				
		} catch (Exception ex) {
			log.error("Error in getEngineConnector method:\n" + StackTrace.stackToString(ex));
		}
		// Reached only when an exception was caught above.
		return null;		
	}	

}
