/*
 * Builds a FreeTTS engine connector that talks to its server over standard input and output.
 * getEngineConnector looks up the "freetts" stdio start command and creates a stdio client
 * transport with it, using UTF-8. It layers a JSON sender handler and a unidirectional client JSON
 * message handler on that transport and wraps both in SHConnectorFreeTTSClientAdaptor. A missing
 * command or any exception is logged and yields null. main runs configure, build, initialize,
 * select voice, speak and close in that order.
 */
package sh.connector.freeTTS;

import core.utilities.StackTrace;

import hrpc.common.HRMessageHandlerJSONInterface;
import hrpc.common.HRSenderHandlerJSONInterface;
import hrpc.common.HRTransportInterface;
import hrpc.handler.HRMessageHandlerClientJSONProtocolUnidirectional;
import hrpc.handler.HRSenderHandlerJSON;
import hrpc.transport.HRTransportStdioClient;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import sh.connections.SHEngineConnectorInterface;
import sh.engine.SHEngineCommand;
import sh.independent.SHConfigIndependent;

public class SHFreeTTSStdioClientSetup {
	private CascadingLoggerInterface log;
	SHEngineCommand fEngineCommand;

	//**********************	Test method	**********************
	static public void main(String[] arguments) {
		int logLevel = 2;
		CascadingLoggerInterface logger = new SimpleLogger(SHFreeTTSStdioClientSetup.class, logLevel);
		try {			
			SHConfigIndependent.configureLocations(logger);
			SHFreeTTSStdioClientSetup setup = new SHFreeTTSStdioClientSetup(logger);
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

	public SHFreeTTSStdioClientSetup(CascadingLoggerInterface logger) {
		log = logger.clone(SHFreeTTSStdioClientSetup.class);
		// The engine command receives the caller's logger, not the clone held in log.
		fEngineCommand = new SHEngineCommand(logger);
	}

	//**********************	Public methods  **********************

	public SHEngineConnectorInterface getEngineConnector() {
		try {
			String[] commandArray = fEngineCommand.getStartStdioCommand("freetts");	
			// Without a start command no transport can be built, so the method returns null before
			// creating any handler.
			if ( commandArray == null ) {
				log.error("Error in method: Command not found in engine properties file");
				return null;
			}
			HRTransportInterface client = new HRTransportStdioClient(commandArray, null, "freetts server","UTF-8", log); 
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
