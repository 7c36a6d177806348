/*
 * Skeleton engine connector whose methods log their call and return fixed answers: true for the
 * action methods, sample arrays for the identifier queries and set strings for known property
 * keys. Most method bodies sit in a try block whose catch logs the exception and returns false or
 * null, so failures surface as return values rather than exceptions. getProperty answers a fixed
 * set of capability keys and returns null for any other key. setProperty accepts two keys and
 * rejects the rest with false.
 */
package sh.dev;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEventsListenerInterface;

/*******************************************************************************
 * 
 * Template for any engine connector
 * 
 *******************************************************************************/
public class SHEngineConnectorTemplate implements SHEngineConnectorInterface {
	/*******************************************************************************
	 * 
	 * Declarations
	 * 
	 *******************************************************************************/
	private CascadingLoggerInterface log;
	
	
	/*******************************************************************************
	 * 
	 * Constructor
	 * 
	 *******************************************************************************/
	public SHEngineConnectorTemplate(CascadingLoggerInterface logger) {
		// The clone tags this class's messages; every later log call goes through this field.
		log = logger.clone(SHEngineConnectorTemplate.class);
	}
	
	
	/*******************************************************************************
	 * 
	 * Initialize your engine
	 * 
	 *******************************************************************************/
	public boolean initialize() {
		// No engine is started, so true is returned unconditionally; the catch path runs only if
		// logging itself throws.
		try {
			log.notify("Initializing");
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in initialize method:\n" + ex);
			return false;
		}
	}
	
	
	/*******************************************************************************
	 * 
	 * Close your engine
	 * 
	 *******************************************************************************/
	public boolean close() {
		// Nothing is released here, so the method reports success whether or not initialize was
		// ever called.
		try {
			log.notify("Closing");
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in close method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * getEngineIdentifiers 
	 * Uniquly identifies each engine
	 * 
	 * @return name of all engines
	 * 
	 *******************************************************************************/
	public String[] getEngineIdentifiers() {
		try {
			log.notify("getEngineIdentifiers method called");
			// The order matters: getProperty's engine.identifier.default returns the first entry,
			// so both places must change together.
			String[] engineArray = {"espeak",
					"ibmtts"
					};
			return engineArray;
		} catch(Exception ex) {
			log.error("Error in getEngineIdentifiers method:\n" + ex);
			// Null, not an empty array, is the failure signal for every identifier query in this
			// class.
			return null;
		}
	}

	
	/*******************************************************************************
	 * 
	 * selectEngine
	 * 
	 *******************************************************************************/
	public boolean selectEngine(String engineIdentifier) {
		try {
			// Any identifier is accepted, including one absent from getEngineIdentifiers; null is
			// accepted too and appears as "null" in the log.
			log.notify("Selecting engine: " + engineIdentifier);
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in selectEngine method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * Select desired language
	 * 
	 *******************************************************************************/
	public boolean selectLanguage(String languageCode) {
		try {
			// The code is not checked against any list, so every language code, including null,
			// returns true.
			log.notify("Language: " + languageCode);
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in setLanguage method:\n" + ex);
			return false;
		}
	}
	

	/*******************************************************************************
	 * 
	 * getVoiceIdentifiers 
	 * Uniquly identifies each voice
	 * 
	 * @return name of all voices for a given engine
	 * 
	 *******************************************************************************/
	public String[] getVoiceIdentifiers() {
		try {
			log.notify("getVoiceIdentifiers method called");
			
			//handle error
			
			String[] voiceArray = {"Voicename 1",
					"Voicename 2",
					"Voicename 3"
					};
			return voiceArray;
		} catch(Exception ex) {
			log.error("Error in getVoiceIdentifiers method:\n" + ex);
			return null;
		}
	}

	
	/*******************************************************************************
	 * 
	 * selectVoice
	 * 
	 *******************************************************************************/
	public boolean selectVoice(String voiceIdentifier) {
		try {
			// "default" in any letter case is replaced by a placeholder id. A null identifier
			// throws NullPointerException on this call, which the catch turns into false.
			if (voiceIdentifier.equalsIgnoreCase("default") == true) {
				voiceIdentifier = "YourEngineDefaultVoiceIdentifier";
			}
			
			log.notify("Selecting voice: " + voiceIdentifier);
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in selectVoice method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * getVariantIdentifiers 
	 * Uniquly identifies each variant
	 * 
	 * @return name of all variants for a given engine
	 * 
	 *******************************************************************************/
	public String[] getVariantIdentifiers() {
		try {
			log.notify("getVariantIdentifiers method called");
			// Sample variants; selectVariant does not check its argument against this list.
			String[] variantArray = {"Variantname 1",
					"Variantname 2",
					"Variantname 3"
					};
			return variantArray;
		} catch(Exception ex) {
			log.error("Error in getVariantIdentifiers method:\n" + ex);
			return null;
		}
	}

	
	/*******************************************************************************
	 * 
	 * selectVariant
	 * 
	 *******************************************************************************/
	public boolean selectVariant(String variantIdentifier) {
		try {
			log.notify("Selecting variant: " + variantIdentifier);
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in selectVariant method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * Speak
	 * 
	 *******************************************************************************/
	public boolean speak(int MessageIdentifier, String message, boolean speakSync) {
		try {
			// MessageIdentifier is never used; the text and the sync flag are only logged, and
			// true is returned whether speakSync is set or not.
			log.notify("Speaking message: " + message);
			log.notify("speakSync flag is set to: " + speakSync);
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in speak method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * pause
	 * 
	 *******************************************************************************/
	public boolean pause() {
		try {
			// Returns true even when nothing is being spoken, since no playback state exists to
			// check.
			log.notify("Pausing speech");
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in pause method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * resume
	 * 
	 *******************************************************************************/
	public boolean resume() {
		try {
			// Like pause, this succeeds without any preceding pause having happened.
			log.notify("Resuming speech");
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in resume method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * cancel
	 * 
	 *******************************************************************************/
	public boolean cancel() {
		try {
			// Reports success regardless of whether any speech is queued.
			log.notify("Cancelling speech");
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in cancel method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * setVolume
	 * 
	 *******************************************************************************/
	public boolean setVolume(float volume) {
		try {
			// The float is only logged; no range is checked, so any value, negative or NaN
			// included, returns true.
			log.notify("Volume: " + volume);
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in setVolume method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * setRate
	 * 
	 *******************************************************************************/
	public boolean setRate(float rate) {
		try {
			// Same as setVolume: every rate value is accepted and true is returned.
			log.notify("Rate: " + rate);
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in setRate method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * setPitch
	 * 
	 *******************************************************************************/
	public boolean setPitch(float pitch) {
		try {
			// Same as setVolume: every pitch value is accepted and true is returned.
			log.notify("Pitch: " + pitch);
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in setPitch method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * getProperty
	 * 
	 *******************************************************************************/
	public String getProperty(String key) {
		try {
			// A null key returns null without logging, the same answer as an unknown key.
			if (key == null) {
				return null;
			}
			
			// Keys are compared case-sensitively with equals, and each capability answers the
			// string "true", not a Boolean.
			if (key.equals("engine.supports.speak.sync")) {
				return "true";
			}
			
			else if (key.equals("engine.requires.isolation.restart")) {
				return "true";
			}
			
			else if (key.equals("engine.supports.punctuation")) {
				return "true";
			}
			
			else if (key.equals("engine.punctuation.level")) {
				// This is the only key whose request and answer are logged.
				String punctuationLevel = "most";
				log.notify("get property  key: " + key);
				log.notify("Value: " + punctuationLevel);
				return punctuationLevel;
			}
			
			else if (key.equals("engine.supports.pause.resume")) {
				return "true";
			}
			
			else if (key.equals("engine.supports.ssml")) {
				return "true";
			}
			
			else if (key.equals("engine.supports.audio.data")) {
				return "true";
			}
			
			else if (key.equals("engine.identifier.default")) {
				// The default engine identifier is the first of those returned by
				// getEngineIdentifiers.
				String engineIdentifier = "espeak";
				return engineIdentifier;
			}
			
			else {
				// Unknown keys return null, which is distinct from a capability answered with
				// "true".
				return null;
			}
			
		} catch (Exception ex) {
			log.error("Error in getProperty method:\n" + ex);
			return null;
		}
	}

	
	/*******************************************************************************
	 * 
	 * setProperty
	 * 
	 *******************************************************************************/
	public boolean setProperty(String key, String value) {
		try {
			// A null in either argument rejects the call before any key is checked.
			if ((key == null) || (value == null)) {
				return false;
			}
			
			// The value is logged but not validated, so engine.punctuation.level with any text
			// returns true.
			if (key.equals("engine.punctuation.level") == true ) {
				log.notify("set property key: " + key + " value: " + value);
				//handle errors 
				return true;
			}
			
			else if (key.equals("engine.ssml.mode") == true ) {
				log.notify("set property key: " + key + " value: " + value);
				//handle errors 
				return true;
			}
			
			else {
				// All other keys return false, including the capability keys that getProperty
				// answers, so those can be read but not set.
				return false;
			}
			
		} catch (Exception ex) {
			log.error("Error in setProperty method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * Set engine events listener
	 * 
	 *******************************************************************************/
	@Override
	public boolean setEventsListener(SHEventsListenerInterface eventsListener) {
		try {
			// The listener is not stored or dereferenced, so even a null listener returns true.
			log.notify("set event listener");
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in setEventsListener method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * setAudioDataHandler
	 * 
	 *******************************************************************************/
	@Override
	public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler) {
		try {
			// The handler is discarded, so a null handler also returns true.
			log.notify("set audio data handler");
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in setAudioDataHandler method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * setCustomeHandlers
	 * 
	 *******************************************************************************/
	@Override
	public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers) {
		try {
			// The handlers are not kept, and a null argument still returns true.
			log.notify("set custome handlers");
			//handle error
			return true;
		} catch(Exception ex) {
			log.error("Error in setCustomeHandlers method:\n" + ex);
			return false;
		}
	}

	
	/*******************************************************************************
	 * 
	 * checkEngine
	 * 
	 *******************************************************************************/
	public void checkEngine() {
	}


	public boolean watchdog(boolean reset) {
		// Always reports true, whether or not reset is requested.
		return true;
	}

}
