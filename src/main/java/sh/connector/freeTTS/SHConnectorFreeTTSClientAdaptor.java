/*
 * Gives the engine connector client base lazy, one-time initialization. initialize calls the base
 * only while no earlier call has succeeded. close skips the base when nothing was initialized, and
 * clears the flag only when the base close succeeds. selectEngine and getProperty call checkEngine
 * first, so they initialize on demand. setProperty and setCustomeHandlers are not supported and
 * return false.
 */
package sh.connector.freeTTS;

import hrpc.common.HRMessageHandlerJSONInterface;
import hrpc.common.HRSenderHandlerJSONInterface;
import hrpc.sh.client.SHEngineConnectorClientBase;

import java.io.IOException;

import log.common.CascadingLoggerInterface;

import sh.connections.SHCustomeHandlersInterface;

public class SHConnectorFreeTTSClientAdaptor extends SHEngineConnectorClientBase {
	/**
	 * True only after a base initialize has succeeded and no successful close has followed it.
	 */
	private boolean fInitialized = false;

	//**********************	Public methods	**********************

	public SHConnectorFreeTTSClientAdaptor(HRMessageHandlerJSONInterface messageHandler, HRSenderHandlerJSONInterface senderHandler, CascadingLoggerInterface logger) throws IOException {
		// The logger is cloned under the base class, and both handlers go into fields the base
		// class reads.
		log = logger.clone(SHEngineConnectorClientBase.class);
		fMessageHandler = messageHandler;
		fSenderHandler = senderHandler;
	}
	
	//**********************	Overriding methods	**********************

	public boolean initialize() {
		if (! fInitialized ) {
			fInitialized =  super.initialize();
		}
		return fInitialized;
	}

	public boolean close() {
		if (! fInitialized ) {
			return true;
		}
		boolean status = super.close();
		if ( ! status ) {
			return false;
		}
		// The flag is cleared only after the base close succeeds, so a failed close leaves the
		// adaptor initialized and the close can be retried.
		fInitialized = false;
		return status;
	}

	public boolean selectEngine(String engineIdentifier) {
		checkEngine();
		return super.selectEngine(engineIdentifier);
	}

	public String getProperty(String key) {
		checkEngine();
		return super.getProperty(key);
	}

	public boolean setProperty(String key, String value) {
		return false;
	}

	//**********************	Overriding helper methods	**********************

	public void checkEngine() {
		if (! fInitialized) {
			// initialize() already updates the flag, so this assignment only repeats its result.
			fInitialized = initialize();
		}
	}

	//**********************	Overriding unsupported methods	**********************

	public boolean setCustomeHandlers(SHCustomeHandlersInterface customHandler) {
		return false;
	}
}
