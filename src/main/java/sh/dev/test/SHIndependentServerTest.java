/*
 * Starts a standalone speech server from the command line. It sets up locations through
 * SHConfigIndependent, logs the working directory and any location messages, then builds an
 * SHServerIndependent and starts it. Any exception from these steps is logged with its stack trace
 * instead of being rethrown.
 */
package sh.dev.test;

import core.utilities.StackTrace;

import java.io.File;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import sh.independent.SHConfigIndependent;
import sh.server.SHServerLauncher;
import sh.server.independent.SHServerIndependent;

public class SHIndependentServerTest {
	
	private static SHServerLauncher fServerLauncher;

	public static void main(final String[] args) {
		final int logLevel = 2;

		CascadingLoggerInterface log;
		
		// The logger is tagged with SHServerIndependent rather than this test class.
		log = new SimpleLogger(SHServerIndependent.class, logLevel);

		try {
			SHConfigIndependent.configureLocations(log);
			
			final String locationsMessages = SHConfigIndependent.getMessages();
			
			log.notify("Independent server current directory:");
			
			// The absolute path of "." is the process working directory, which is what relative
			// paths resolve against.
			log.notify(new File(".").getAbsolutePath());
			
			// Location messages are logged only when there are some.
			if(locationsMessages.length() > 0) {
				log.notify("\n" + locationsMessages);
			}
			
			SHServerIndependent multiEngineServer;
			
			multiEngineServer = new SHServerIndependent(log);
			
			multiEngineServer.startServer("MultiClientSocketInet", 0);
		}
		catch (final Exception ex) {
			log.error("Error in main method:\n" + StackTrace.stackToString(ex));
		}
	}

}
