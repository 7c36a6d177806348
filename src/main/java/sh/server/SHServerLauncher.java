/*
 * Starts the server: registers the TTS controller service and loads server properties into
 * SHConfig, then constructs the transport named by the transport string. Properties must be set
 * before SHServerAutoShutdown.getInstance, because its constructor reads the auto-shutdown
 * property. Only the two multi-client transports start the idle timer. An unrecognized transport
 * name creates nothing and raises no error.
 */
package sh.server;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.server.transport.SHMainServerMultiSocketInet;
import sh.server.transport.SHMainServerMultiSocketUnix;
import sh.server.transport.SHMainServerSingleSocketInet;
import sh.server.transport.SHMainServerStdio;
import sh.services.SHTTSModulesControllerServiceInterface;
import sh.settings.SHEnhancedPropertiesList;
import sh.settings.SHPropertiesFileLocations;

public class SHServerLauncher {
	private CascadingLoggerInterface log;
	
	public SHServerLauncher(String serverSocketTransport, int serverSocketInetPort, SHTTSModulesControllerServiceInterface TTSModulesControllerService, CascadingLoggerInterface Logger) throws Exception {
		log = Logger.clone(SHServerLauncher.class);
		
		SHConfig.setTTSModulesControllerService(TTSModulesControllerService);

		SHPropertiesFileLocations propertiesFileLocations = new SHPropertiesFileLocations(log);
		String path = propertiesFileLocations.getConfigurationServerPropertiesFilesPath();
		// The server properties path comes from the standard file locations.
		SHEnhancedPropertiesList properties = new SHEnhancedPropertiesList(path);
		SHConfig.setServerProperties(properties);
		SHServerAutoShutdown serverAutoShutdown = SHServerAutoShutdown.getInstance(log);
		if (serverSocketTransport.equals("MultiClientSocketInet")) {
			new SHMainServerMultiSocketInet(log);
			serverAutoShutdown.startTimer();
		} else if (serverSocketTransport.equals("MultiClientSocketUnix")) {
			new SHMainServerMultiSocketUnix(log);
			serverAutoShutdown.startTimer();
		} else if (serverSocketTransport.equals("SingleClientSocketInet")) {
			// The port argument is used only by this transport; single-client and stdio servers
			// never start the auto-shutdown timer.
			new SHMainServerSingleSocketInet(serverSocketInetPort, log);
		} else if (serverSocketTransport.equals("Stdio")) {
			new SHMainServerStdio(log);
		}
	}
}
