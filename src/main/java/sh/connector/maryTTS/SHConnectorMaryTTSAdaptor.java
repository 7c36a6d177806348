/*
 * Presents a MaryTTS engine through SHEngineConnectorInterface by delegating to
 * SHConnectorMaryTTSClientAdaptor. It adds lazy initialization that selects engine "marytts", a
 * cached and reformatted voice list, and a choice of default voice by language code. It formats
 * currency and numbers in text before speaking and gives fixed answers for several capability
 * properties. Default-voice selection and currency formatting both read the language code stored
 * by selectLanguage. Debug output is printed only when the common property enables debug mode for
 * "all" or "marytts".
 */
package sh.connector.maryTTS;

import core.utilities.StackTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import log.common.BasicLogger;
import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEventsListenerInterface;
import sh.format.SHCurrencyFormat;
import sh.format.SHNumberFormat;
import sh.settings.SHEngineParameters;

public class SHConnectorMaryTTSAdaptor implements SHEngineConnectorInterface {

	private CascadingLoggerInterface log;
	private SHEngineConnectorInterface fEngine;
	private SHEngineParameters fEngineParameters;
	/**
	 * Set by a successful initialize and cleared by close. cancel and close skip the engine while
	 * it is false, and checkEngine and setProperty initialize on demand.
	 */
	private boolean fConnectorInitialized = false;
	/**
	 * Nothing shown here changes this field, so the voice cache uses the single key "default", and
	 * property lookups resolve it to "marytts".
	 */
	private String fSelectedEngineIdentifier = "default";
	private boolean fDebugMode = false;
	private String fSelectedLanguageCode = "";
	/**
	 * Holds the reformatted voice list per engine identifier, so the engine is asked for its
	 * voices only until one list has been cached.
	 */
	private Map<String, String[]> fVoiceIdentifiersCache;		
	private SHNumberFormat fNumberFormat;
	private SHCurrencyFormat fCurrencyFormat;

	//**********************	Public constructors	**********************

	public SHConnectorMaryTTSAdaptor(CascadingLoggerInterface logger) {
		log = logger.clone(SHConnectorMaryTTSAdaptor.class);
		fEngineParameters = SHEngineParameters.getInstance(log);				
		// Must come after fEngineParameters is set, because it reads common properties from it.
		loadEngineUserProperties();
		fVoiceIdentifiersCache = new HashMap<String, String[]>();
		fEngine = new SHConnectorMaryTTSClientAdaptor(log);
		// The formatters receive the caller's logger, not the clone.
		fNumberFormat = new SHNumberFormat(logger);
		fCurrencyFormat = new SHCurrencyFormat(logger);
	}

	//**********************	Public methods	**********************

	public boolean initialize() {
		try {
			if (! fEngine.initialize()) {
				return false;
			}
			// The result of selectEngine is ignored. The adaptor counts as initialized once the
			// engine's own initialize succeeds.
			fEngine.selectEngine("marytts");
			fConnectorInitialized = true;
			return true;
		} catch (Exception ex) {
			log.error("Error in initialize method:\n" + StackTrace.stackToString(ex));
		}
		return false;		
	}

	public boolean close() {
		try {
			if (! fConnectorInitialized) {
				debug("Skipping closing, since we're not initialized");
				return true;
			}
			debug("Closing");
			// The flag is cleared before the engine close, so the adaptor counts as uninitialized
			// even if that close fails.
			fConnectorInitialized = false;
			return fEngine.close();
		} catch (Exception ex) {
			log.error("Error in close method:\n" + ex);
		}
		return false;		
	}

	public String[] getEngineIdentifiers() {
		try {
			debug("getEngineIdentifiers method called");
			return fEngine.getEngineIdentifiers();
		} catch (Exception ex) {
			log.error("Error in getEngineIdentifiers method:\n" + ex);
		}
		return null;		
	}

	/**
	 * Accepts any identifier without storing it, which is why fSelectedEngineIdentifier stays
	 * "default".
	 */
	public boolean selectEngine(String engineIdentifier) {
		return true;
	}

	public boolean selectLanguage(String languageCode) {
		fSelectedLanguageCode = languageCode;
		// The delegate's result is ignored, and the method reports true regardless.
		fEngine.selectLanguage(languageCode);
		debug("selectLanguage method called");
		return true;
	}

	public String[] getVoiceIdentifiers() {
		try {
			String[] voiceIdentifiersArray = fVoiceIdentifiersCache.get(fSelectedEngineIdentifier);
      		if (voiceIdentifiersArray != null) {
      			return voiceIdentifiersArray;
      		} 
			String[] voiceArray = fEngine.getVoiceIdentifiers();
			if (voiceArray == null ) {
				return null;
			}
			debug("Available voice identifiers:");
			if (fDebugMode) {
				for (int n = 0; n < voiceArray.length; n++) {
					debug(voiceArray[n]);
				}
			}
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < voiceArray.length; i++) {
				// Each entry is split as name, then language-country. Example: "voice1,de-DE"
				// becomes "voice1 de DE", and "voice2,en" becomes "voice2 en none". An entry with
				// no comma throws ArrayIndexOutOfBoundsException, which is caught below; the
				// method then returns null and caches nothing.
				String[] fields = voiceArray[i].split(",");
				String name = fields[0];
				String[] subFields = fields[1].split("-");
				String language = subFields[0];
				String country = "none";
				if (subFields.length == 2) {
					country = subFields[1];
				}
				list.add(name + " " + language + " " + country);
			}
			voiceIdentifiersArray = list.toArray(new String[list.size()]);
      		// Later calls return this same array without asking the engine again.
      		fVoiceIdentifiersCache.put(fSelectedEngineIdentifier, voiceIdentifiersArray);                     	
			return voiceIdentifiersArray;
		} catch (Exception ex) {
			log.error("Error in getVoiceIdentifiers method:\n" + ex);
		}
		return null;		
	}

	
	public boolean selectVoice(String voiceIdentifier) {
		try {
			debug("Selecting voice: " + voiceIdentifier);
			String codePattern;
			// If the default voice shall be selected
			if (voiceIdentifier.equalsIgnoreCase("default")) {
				String[] voiceIdentifiersArray = getVoiceIdentifiers();
				// The pattern is padded with spaces to match a whole field. Example: "de" gives "
				// de ", which matches "voice1 de DE" once lowercased. With no match, the
				// identifier stays "default" and is passed to the engine as is. A null voice list
				// throws here, and the method returns false.
				codePattern = (" " + fSelectedLanguageCode + " ").toLowerCase();
				// A code with a region, "de-DE", matches the last two fields, listed as " de de".
				if (fSelectedLanguageCode.contains("-")) {
					codePattern = (" " + fSelectedLanguageCode.replace('-', ' ')).toLowerCase();
				}
				// go through the list of voice identifiers...
				for (int n = 0; n < voiceIdentifiersArray.length; n++) {							
					// ...and take the first one that matches our language code as default voice
					if (voiceIdentifiersArray[n].toLowerCase().contains(codePattern)) {
						voiceIdentifier = voiceIdentifiersArray[n];
						break;
					}
				}
			}
			return fEngine.selectVoice(voiceIdentifier);
		} catch (Exception ex) {
			log.error("Error in selectVoice method:\n" + ex);
		}
		return false;		
	}

	public String[] getVariantIdentifiers() {
		return new String[0];
	}

	public boolean selectVariant(String variantIdentifier) {
		return true;
	}

	public boolean speak(int MessageIdentifier, String message, boolean speakSync) {
		try {
			debug("Speaking message: " + message);
			debug("speakSync flag is set to: " + speakSync);
			// Currency is formatted first, using the selected language code, and number formatting
			// then runs on its output.
			message = fCurrencyFormat.process(message, fSelectedLanguageCode);
			message = fNumberFormat.process(message);
			return fEngine.speak(MessageIdentifier, message, speakSync);
		} catch (Exception ex) {
			log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
		}
		return false;		
	}

	public boolean pause() {
		try {
			debug("Pausing speech");
			return fEngine.pause();
		} catch (Exception ex) {
			log.error("Error in pause method:\n" + ex);
		}
		return false;		
	}

	public boolean resume() {
		try {
			debug("Resuming speech");
			return fEngine.resume();
		} catch (Exception ex) {
			log.error("Error in resume method:\n" + ex);
		}
		return false;		
	}

	public boolean cancel() {
		try {
			// Unlike pause and resume, cancel does not reach the engine before initialization and
			// reports success instead.
			if ( ! fConnectorInitialized ) {
				debug("Skipping cancel speech since we're not initialized.");				
				return true;
			}
			debug("Cancelling speech");
			return fEngine.cancel();
		} catch (Exception ex) {
			log.error("Error in cancel method:\n" + ex);
		}
		return false;		
	}

	public boolean setVolume(float volume) {
		try {
			debug("Volume: " + volume);
			return fEngine.setVolume(volume);
		} catch (Exception ex) {
			log.error("Error in setVolume method:\n" + ex);
		}
		return false;		
	}

	public boolean setRate(float rate) {
		try {
			debug("Rate: " + rate);
			return fEngine.setRate(rate);
		} catch (Exception ex) {
			log.error("Error in setRate method:\n" + ex);
		}
		return false;		
	}

	public boolean setPitch(float pitch) {
		try {
			debug("Pitch: " + pitch);
			return fEngine.setPitch(pitch);
		} catch (Exception ex) {
			log.error("Error in setPitch method:\n" + ex);
		}
		return false;		
	}

	public String getProperty(String key) {
		try { 	
			if ( key == null ) {
				return null;
			}
			// The five fixed keys answer without initializing the engine.
			if ( key.equals("engine.supports.speak.sync") ) {
				return "true";
			}
			if ( key.equals("engine.requires.isolation.restart") ) {
				return "true";
			}						
			if ( key.equals("engine.supports.audio.data") ) {
				return "true";
			}
			if ( key.equals("engine.supports.pause.resume") ) {
				return "true";
			}			
			if ( key.equals("engine.identifier.default") ) {
				return "marytts";
			}			
			String enginePropertiesIdentifier = fSelectedEngineIdentifier;
			if (enginePropertiesIdentifier.equals("default")) {
				// The recursive call resolves "default" through the fixed answer above, giving
				// "marytts".
				enginePropertiesIdentifier = getProperty("engine.identifier.default");
			}			
			// These three keys are read from the factory properties of the resolved engine, also
			// without initializing it.
			if ( key.equals("engine.supports.punctuation") ) {
				return fEngineParameters.getEngineFactoryProperty(enginePropertiesIdentifier, key);
			}
			if ( key.equals("engine.supports.ssml") ) {
				return fEngineParameters.getEngineFactoryProperty(enginePropertiesIdentifier, key);
			}
			if ( key.equals("engine.use.sonic") ) {
				return fEngineParameters.getEngineFactoryProperty(enginePropertiesIdentifier, key);
			}
			// Any other key initializes the engine on demand and is answered by the engine itself.
			checkEngine();
			return fEngine.getProperty(key);
		} catch (Exception ex) {
			log.error("Error in getProperty method:\n" + ex);
		}
		return null;		
	}

	public boolean setProperty(String key, String value) {
		try {
			// A null key or value is rejected before any initialization.
			if (key == null||value == null) {
				return false;
			}
			if (! fConnectorInitialized ) {
				// The result of initialize is ignored, so the property is sent to the engine even
				// if initialization failed.
				initialize();
			}
			debug("set property key: " + key + " value: " + value);
			return fEngine.setProperty(key, value);
		} catch (Exception ex) {
			log.error("Error in setProperty method:\n" + ex);
		}
		return false;		
	}

	/**
	 * The listener is neither stored nor forwarded. The call only logs and reports success.
	 */
	public boolean setEventsListener(SHEventsListenerInterface eventsListener) {
		debug("set event listener");
		return true;
	}

	public boolean  setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler) {
		try {
			debug("set audio data handler");
			return fEngine.setAudioDataHandler(audioDataHandler);
		} catch (Exception ex) {
			log.error("Error in setAudioDataHandler method:\n" + ex);
		}
		return false;			
	}	

	public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers) {
		try {
			debug("set custome handlers");
			return fEngine.setCustomeHandlers(customeHandlers);
		} catch (Exception ex) {
			log.error("Error in setCustomeHandlers method:\n" + ex);
		}
		return false;		
	}

	//**********************	Public helper methods	**********************

	public void checkEngine() {
		if (! fConnectorInitialized) {
			initialize();
		}
	}

	//**********************	Private methods	**********************

	private void loadEngineUserProperties() {
		try { 
			fDebugMode = false;
			String debugModeConnectorIdentifier = fEngineParameters.getEngineCommonProperty("engine.debug.mode.connector.identifier");
			// A null value or "none" disables debug mode, and "all" or "marytts" enables it. Any
			// other value leaves the false set above.
			if (debugModeConnectorIdentifier == null || debugModeConnectorIdentifier.equals("none")) {
				fDebugMode = false;
			} else if (debugModeConnectorIdentifier.equals("all") || debugModeConnectorIdentifier.equals("marytts")) {
				fDebugMode = true;
			}
		} catch (Exception ex) {
			log.error("Error in loadEngineUserProperties method:\n" + ex);
		}
	}

	private void debug(String message) {
		if (fDebugMode) {
			BasicLogger.notifyPrintln(message);
		}
	}

}
