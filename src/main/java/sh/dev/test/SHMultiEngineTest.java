/*
 * Exercises the native multi-engine connector end to end. After configuring locations, it wraps
 * SHConnectorMultiNativeAdaptor in SHEngineFilterAdaptor and initializes the result. It then lists
 * engine, voice and variant identifiers, selects "ibmtts" and English, times two speak calls and
 * closes the engine. Only the setup steps sit inside the try block; every call from initialize
 * onward runs outside it.
 */
package sh.dev.test;

import core.utilities.StackTrace;
import core.utilities.Stopwatch;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEngineInterface;
import sh.connector.multiNative.SHConnectorMultiNativeAdaptor;
import sh.engine.SHEngineFilterAdaptor;
import sh.independent.SHConfigIndependent;

public class SHMultiEngineTest {

	public static void main(final String[] args) {
		final int logLevel = 2;
				
		CascadingLoggerInterface log;
		
		log = new SimpleLogger(SHMultiEngineTest.class, logLevel);
		
		SHEngineInterface engine;
		
		try {
			SHConfigIndependent.configureLocations(log);
			
			final String locationsMessages = SHConfigIndependent.getMessages();
			
			if(locationsMessages.length() > 0) {
				log.notify("\n" + locationsMessages);
			}
			
			// The connector is built first because the filter adaptor takes it, together with the
			// logger, as its constructor arguments.
			final SHEngineConnectorInterface engineConnector = new SHConnectorMultiNativeAdaptor(log);
			
			engine = new SHEngineFilterAdaptor(engineConnector, log);
		}
		catch (final Exception ex) {
			log.error("Error in main method:\n" + StackTrace.stackToString(ex));
			// Without this return, engine would not be definitely assigned on the exception path,
			// and the uses below would not compile.
			return;
		}
		
		// initialize runs before any identifier query or selection on the engine.
		engine.initialize();
		
		final String[] engineArray = engine.getEngineIdentifiers();
		
		log.notify("Available engine identifiers:");
		
		for (int n = 0; n < engineArray.length; n++) {
			log.notify(engineArray[n]);
		}
		
		// The voice and variant lists below are read after this engine selection.
		engine.selectEngine("ibmtts");
		
		final String[] voiceIdentifiers = engine.getVoiceIdentifiers();
		
		log.notify("\nVoice Identifiers:\n");
		
		for (int n = 0; n < voiceIdentifiers.length; n++) {
			log.notify(voiceIdentifiers[n]);
		}
		
		final String[] variantIdentifiers = engine.getVariantIdentifiers();
		
		log.notify("\nVariant Identifiers:\n");
		
		for (int n = 0; n < variantIdentifiers.length; n++) {
			log.notify(variantIdentifiers[n]);
		}
		
		// The timed span covers only selectLanguage and the two speak calls, not initialization or
		// the listing.
		final Stopwatch stopwatch = new Stopwatch();
		
		stopwatch.start();
		
		engine.selectLanguage("en");
		engine.speak(1, "hello", false);
		engine.speak(2, "It works!", true);
		
		stopwatch.stop();
		
		log.notify(stopwatch.toString());

		engine.close();
	}

}
