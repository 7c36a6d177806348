/*
 * Runs the high-level TTS facade against local modules. It builds a non-server
 * SHIndependentModulesController, registers it with SHConfig, and only then obtains the SHTTS
 * instance for a fixed client identifier. It then lists engines, selects "espeak" and English,
 * lists voices and variants, and selects the "default" voice. Finally it speaks four short
 * messages, two of them "{", cancels, logs the elapsed time and closes.
 */
package sh.dev.test;

import core.utilities.StackTrace;
import core.utilities.Stopwatch;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import sh.common.SHConfig;
import sh.connections.SHTTSInterface;
import sh.independent.SHConfigIndependent;
import sh.independent.SHIndependentModulesController;
import sh.services.SHTTSModulesControllerServiceInterface;
import sh.tts.SHTTS;

public class SHTTSTest {
	/**
	 * Passed as the first constructor argument of the modules controller, false in this test.
	 */
	private static final boolean SERVER_MODE = false;
	/**
	 * Identifier under which SHTTS.getInstance is asked for its instance.
	 */
	private static final String CLIENT_IDENTIFIER = "DefaultClient";

	public static void main(String[] args) {
		final int logLevel = 2;

		CascadingLoggerInterface log;

		log = new SimpleLogger(SHTTSTest.class, logLevel);
		SHTTSInterface tts = null;
		
		String[] engineArray;

		try {
			SHConfigIndependent.configureLocations(log);

			final String locationsMessages = SHConfigIndependent
					.getMessages();

			if (locationsMessages.length() > 0) {
				log.notify("\n" + locationsMessages);
			}
			
			SHTTSModulesControllerServiceInterface modulesController = new SHIndependentModulesController(SERVER_MODE, log);
			
			// The controller is registered in SHConfig before getInstance is called.
			SHConfig.setTTSModulesControllerService(modulesController);
			
			tts = SHTTS.getInstance(CLIENT_IDENTIFIER, log);

		} catch (final Exception ex) {
			log.error("Error in main method:\n" + StackTrace.stackToString(ex));

			// Setup failures end main here, before any engine query.
			return;
		}
		
		engineArray = tts.getEngineIdentifiers();
		
		log.notify("Engines available:");
		
		for (int n = 0; n < engineArray.length; n++) {
			log.notify(engineArray[n]);
		}
		
		// selectEngine reports success as a boolean. On false, main returns before any language,
		// voice or speech call.
		if(!tts.selectEngine("espeak")) {
			log.error("Module selection failed!");
			return;
		}

		// The stopwatch is created here but started only before the speak calls, so the listing
		// and voice selection are not timed.
		final Stopwatch stopwatch = new Stopwatch();
		
		tts.selectLanguage("en");
		
		final String[] voiceArray = tts.getVoiceIdentifiers();
		
		log.notify("voices available:");
		
		for (int n = 0; n < voiceArray.length; n++) {
			log.notify(voiceArray[n]);
		}
		
		final String[] variantIdentifiers = tts.getVariantIdentifiers();
		
		log.notify("\nVariant Identifiers:\n");
		
		for (int n = 0; n < variantIdentifiers.length; n++) {
			log.notify(variantIdentifiers[n]);
		}
		
		tts.selectVoice("default");
		
		stopwatch.start();

		// Each speak call carries its own number as the first argument: 1, 2, 4 and 5 here.
		tts.speak(1, "hello", true);
		
		tts.speak(2, "It works!", true);
		
		//Test speaking non-language char:
		tts.speak(4, "{", true);
		
		tts.speak(5, "{", true);
		
		// cancel runs after all four speak calls and inside the timed span.
		tts.cancel();
		
		stopwatch.stop();

		log.notify(stopwatch.toString());

		// close is reached only when engine selection succeeded.
		tts.close();
	}
}
