/*
 * Adapts the generic speech-engine connector calls to a native engine that is reached through
 * SHConnectorMultiNativeClientAdaptor, and adds engine selection state, a per-engine voice cache
 * and fixed capability answers. The constructor reads the debug setting before it creates the
 * client, so debug output is decided once. selectEngine, initializeEngines and close keep two
 * flags, selected and initialized, which checkEngine uses to select and then initialize lazily
 * before a property query is forwarded. Voice identifiers from the client, in the form
 * "name,lang-dialect", are reformatted to "name lang dialect" and cached per engine, and
 * selectVoice strips that suffix again before it passes the name back. Most other calls forward to
 * the client and return false or null after logging any exception.
 */
package sh.connector.multiNative;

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
import sh.settings.SHEngineParameters;

public class SHConnectorMultiNativeAdaptor implements SHEngineConnectorInterface
{
	private CascadingLoggerInterface log;

	private SHEngineParameters	fEngineParameters;

	private SHEngineConnectorInterface	fEngine;
	/**
	 * Set by initializeEngines from the client's result and cleared by selectEngine and close, so
	 * checkEngine knows when the current engine still needs initializing.
	 */
	private boolean						fEngineInitialized = false;
	private	boolean						fEngineSelected = false;
	/**
	 * Stays "default" until a selectEngine call succeeds, so checkEngine's first selection goes
	 * through the "default" translation.
	 */
	private String						fSelectedEngineIdentifier = "default";
	private boolean						fDebugMode = false;
	/**
	 * Only consulted when selectVoice is asked for the "default" voice.
	 */
	private String						fSelectedLanguageCode = "";
	/**
	 * Keyed by engine identifier; a hit returns the stored array itself, so callers share one
	 * instance.
	 */
	private Map<String,String[]>		fVoiceIdentifiersCache;

	public SHConnectorMultiNativeAdaptor(CascadingLoggerInterface logger)
	{
		log = logger.clone(SHConnectorMultiNativeAdaptor.class);

		fVoiceIdentifiersCache = new HashMap<String,String[]>();
		fEngineParameters = SHEngineParameters.getInstance(logger);

		loadEngineUserProperties();

		fEngine = new SHConnectorMultiNativeClientAdaptor(log);
	}
	/**
	 * Returns true without contacting the engine; the real initialization happens in
	 * initializeEngines, which is reached through checkEngine.
	 */
	public boolean initialize()
	{
		return true;
	}
	/**
	 * The flag takes the client's own result, so a failed initialization is tried again on the
	 * next checkEngine, while a successful one is skipped until the engine is reselected or
	 * closed.
	 */
	private boolean initializeEngines()
	{
		try
		{
			if (fEngineInitialized == true)
			{
				debug("Skipping re-initialization");
				return true;
			}

			debug("Initializing");
			fEngineInitialized = fEngine.initialize();

			return fEngineInitialized;
		}
		catch(Exception ex)
		{
			log.error("Error in initializeEngines method:\n" + StackTrace.stackToString(ex));

			return false;
		}
	}
	public String[] getEngineIdentifiers()
	{
		try
		{
			debug("getEngineIdentifiers method called");

			return fEngine.getEngineIdentifiers();
		}
		catch(Exception ex)
		{
			log.error("Error in getEngineIdentifiers method:\n" + ex);

			return null;
		}
	}
	/**
	 * "default" is resolved through getProperty, which answers "espeak" for that key, so "default"
	 * and "espeak" select the same engine and the already-selected check compares the resolved
	 * name.
	 */
	public boolean selectEngine(String engineIdentifier)
	{
		try
		{
			// translate default into per default engine factory properties
			//
			if (engineIdentifier.equals("default") == true)
			{
				engineIdentifier = getProperty("engine.identifier.default");
			}

			// is this engine selected already?
			//
			if ((engineIdentifier.equals(fSelectedEngineIdentifier) == true) && (fEngineSelected == true))
			{
				debug("Engine " + engineIdentifier + " already selected... skipping selectEngine");
				return true;
			}

			debug("Selecting engine: " + engineIdentifier );

			// Cleared before the switch so the next checkEngine initializes the newly selected
			// engine; if the client refuses, the selected flag and identifier keep their old
			// values.
			fEngineInitialized = false;

			if (fEngine.selectEngine(engineIdentifier) == false)
				return false;

			fEngineSelected = true;
			fSelectedEngineIdentifier = engineIdentifier;

			return true;
		}
		catch(Exception ex)
		{
			log.error("Error in selectEngine method: engine|Identifier: " + engineIdentifier +"\n" + StackTrace.stackToString(ex));

			return false;
		}
	}
	/**
	 * Selection must run first because selectEngine clears the initialized flag; reversing the two
	 * steps would leave a freshly selected engine uninitialized.
	 */
	public void checkEngine()
	{
    	if (fEngineSelected == false)
    	{
    		selectEngine(fSelectedEngineIdentifier);
    	}
    	if (fEngineInitialized == false)
    	{
    		initializeEngines();
    	}
	}
	/**
	 * Returns true without contacting the client when nothing is initialized. Both flags are
	 * cleared before the client closes, so even if that close fails, a later checkEngine reselects
	 * and reinitializes.
	 */
	public boolean close()
	{
		try
		{
			if (fEngineInitialized == false)
			{
				debug("Skipping closing, since we're not initialized");
				return true;
			}

			debug("Closing");

			fEngineInitialized = false;
			fEngineSelected = false;

			return fEngine.close();
		}
		catch(Exception ex)
		{
			log.error("Error in close method:\n" + ex);

			return false;
		}
	}
	public boolean selectLanguage(String languageCode)
	{
		// Stored only; the client is not told, and the code is used by selectVoice to pick a
		// default voice.
		fSelectedLanguageCode = languageCode;

		return true;
	}
	public String[] getVoiceIdentifiers()
	{
		try
		{
			String[]	voiceIdentifiersArray;
			String[]	voiceArray;

			// Looked up under the current engine identifier, which stays "default" until a
			// selection succeeds.
			voiceIdentifiersArray = fVoiceIdentifiersCache.get(fSelectedEngineIdentifier);
			if (voiceIdentifiersArray != null)
				return voiceIdentifiersArray;

			voiceArray = fEngine.getVoiceIdentifiers();

			debug("Available voice identifiers:");
			if (fDebugMode == true)
			{
				for (int  n = 0; n < voiceArray.length; n++)
					debug(voiceArray[n]);
			}

			ArrayList<String> 	list;

			list = new ArrayList<String>();

			String[]			fields;
			String				name;
			String[]			subFields;
			String				language;
			String				dialect;

			// Example: "alice,en-us" becomes "alice en us" and "bob,fr" becomes "bob fr none";
			// "x,zh-yue-hk" splits into three parts, so it becomes "x zh none". An entry without a
			// comma makes fields[1] throw, and the method returns null without caching anything.
			for (int  i = 0; i < voiceArray.length; i++)
			{
				fields = voiceArray[i].split(",");
				name = fields[0];
				subFields = fields[1].split("-");
				language = subFields[0];

				dialect = "none";
				if (subFields.length == 2)
					dialect = subFields[1];

				list.add(name + " " + language + " " + dialect);
			}

			voiceIdentifiersArray = list.toArray(new String[list.size()]);
			fVoiceIdentifiersCache.put(fSelectedEngineIdentifier, voiceIdentifiersArray);

			return voiceIdentifiersArray;
		}
		catch(Exception ex)
		{
			log.error("Error in getVoiceIdentifiers method:\n" + ex);

			return null;
		}
	}
	public boolean selectVoice(String voiceIdentifier)
	{
		try
		{
			// strip language and dialect from the voice to select since those were added by us in getVoiceIdentifiers method
			//
			voiceIdentifier = voiceIdentifier.replaceAll(" [a-zA-Z]+ [a-zA-Z]+$", "");

			debug("Selecting voice: " + voiceIdentifier);

			// check for default voice identifier
			//
			if (voiceIdentifier.equalsIgnoreCase("default") == true)
			{
				String[]		voiceIdentifiersArray;
				String			codePattern;

				// With an empty language code the pattern is two spaces, which the listed format
				// never contains; a code with a region, "en-us", matches the listed " en us".
				codePattern = " " + fSelectedLanguageCode.replace('-', ' ').toLowerCase() + " ";
				voiceIdentifiersArray = getVoiceIdentifiers();

				// pick the first voice from the selected language
				//
				for (int  n = 0; n < voiceIdentifiersArray.length; n++)
				{
					// The appended space lets the last field match: for "en-us" the pattern " en
					// us " is found in "alice en us ". If no voice matches, "default" is passed to
					// the engine unchanged.
					if ((voiceIdentifiersArray[n] + " ").contains(codePattern) == true)
					{
						voiceIdentifier = voiceIdentifiersArray[n].replaceAll(" [a-zA-Z]+ [a-zA-Z]+$", "");
						break;
					}
				}
			}

			// A name given without the two-word suffix passes the strip unchanged, so both listed
			// and raw names reach the client the same way.
			return fEngine.selectVoice(voiceIdentifier);
		}
		catch(Exception ex)
		{
			log.error("Error in selectVoice method:\n" + ex);

			return false;
		}
	}
	public String[] getVariantIdentifiers()
	{
		try
		{
			return fEngine.getVariantIdentifiers();
		}
		catch(Exception ex)
		{
			log.error("Error in getVariantIdentifiers method:\n" + ex);

			return null;
		}
	}
	public boolean selectVariant(String variantIdentifier)
	{
		try
		{
			return fEngine.selectVariant(variantIdentifier);
		}
		catch(Exception ex)
		{
			log.error("Error in selectVariant method:\n" + ex);

			return false;
		}
	}

    public boolean speak(int MessageIdentifier, String message, boolean speakSync)
	{
		try
		{
			debug("Speaking message: " + message);
			debug("speakSync flag is set to: " + speakSync);

			// The message identifier and sync flag are forwarded unchanged; no checkEngine is done
			// here.
			return fEngine.speak(MessageIdentifier, message, speakSync);
		}
		catch(Exception ex)
		{
			log.error("Error in speak method:\n" + StackTrace.stackToString(ex));

			return false;
		}
	}
	public boolean pause()
	{
		try
		{
			debug("Pausing speech");

			return fEngine.pause();
		}
		catch(Exception ex)
		{
			log.error("Error in pause method:\n" + ex);

			return false;
		}
	}
	public boolean resume()
	{
		try
		{
			debug("Resuming speech");

			return fEngine.resume();
		}
		catch(Exception ex)
		{
			log.error("Error in resume method:\n" + ex);

			return false;
		}
	}
	public boolean cancel()
	{
		try
		{
			// Returns true without contacting the client before initialization, so cancelling
			// before any speech counts as success.
			if (fEngineInitialized == false)
			{
				debug("Skipping cancel speech since we're not initialized.");
				return true;
			}

			debug("Cancelling speech");

			return fEngine.cancel();
		}
		catch(Exception ex)
		{
			log.error("Error in cancel method:\n" + ex);

			return false;
		}
	}

	public boolean setVolume(float volume)
	{
		try
		{
			debug("Volume: " + volume);

			return fEngine.setVolume(volume);
		}
		catch(Exception ex)
		{
			log.error("Error in setVolume method:\n" + ex);

			return false;
		}
	}
	public boolean setRate(float rate)
	{
		try
		{
			debug("Rate: " + rate);

			return fEngine.setRate(rate);
		}
		catch(Exception ex)
		{
			log.error("Error in setRate method:\n" + ex);

			return false;
		}
	}
	public boolean setPitch(float pitch)
	{
		try
		{
			debug("Pitch: " + pitch);

			return fEngine.setPitch(pitch);
		}
		catch(Exception ex)
		{
			log.error("Error in setPitch method:\n" + ex);

			return false;
		}
	}
	/**
	 * The four capability keys are answered "true" without touching the engine, and
	 * "engine.identifier.default" is answered "espeak". Punctuation, SSML and sonic settings come
	 * from the factory properties of the selected engine. Every other key first runs checkEngine
	 * and is then asked of the client, which only answers "engine.sample.rate".
	 */
	public String getProperty(String key)
	{
		try
		{
			if (key == null)
        		return null;

			if (key.equals("engine.supports.speak.sync") == true)
			{
        		return "true";
			}

			if (key.equals("engine.requires.isolation.restart") == true)
			{
        		return "true";
			}

			if (key.equals("engine.supports.audio.data") == true)
			{
        		return "true";
			}

			if (key.equals("engine.supports.pause.resume") == true)
			{
        		return "true";
			}

			if (key.equals("engine.identifier.default") == false)
			{
				String		enginePropertiesIdentifier = fSelectedEngineIdentifier;
				
				if (enginePropertiesIdentifier.equals("default") == true)
				{
					// This recursion ends at once, because the default-identifier key is answered
					// directly in the else branch.
					enginePropertiesIdentifier = getProperty("engine.identifier.default");
				}

				if (key.equals("engine.supports.punctuation") == true)
					return fEngineParameters.getEngineFactoryProperty(enginePropertiesIdentifier, key);

				if (key.equals("engine.supports.ssml") == true)
					return fEngineParameters.getEngineFactoryProperty(enginePropertiesIdentifier, key);

				if (key.equals("engine.use.sonic") == true)
					return fEngineParameters.getEngineFactoryProperty(enginePropertiesIdentifier, key);
			}
			else
			{
				return "espeak";
			}

			// Ensures an engine is selected and initialized before the client is queried, so a
			// property read can start the engine.
			checkEngine();

			return fEngine.getProperty(key);
		}
		catch(Exception ex)
		{
			log.error("Error in getProperty method:\n" + ex);

			return null;
		}
	}
	/**
	 * Null keys or values are rejected here before forwarding; unlike getProperty, no checkEngine
	 * runs first.
	 */
	public boolean setProperty(String key, String value)
	{
		try
		{
			if (key == null)
    			return false;
			if (value == null)
    			return false;

			debug("set property key: " + key + " value: " + value);

			return fEngine.setProperty(key, value);
		}
		catch(Exception ex)
		{
			log.error("Error in setProperty method:\n" + ex);

			return false;
		}
	}
	/**
	 * Reports success but neither stores the listener nor forwards it to the client.
	 */
	public boolean setEventsListener(SHEventsListenerInterface eventsListener)
	{
		debug("set event listener");

		return true;
	}
	public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
	{
		try
		{
			debug("set audio data handler");

			return fEngine.setAudioDataHandler(audioDataHandler);
		}
		catch(Exception ex)
		{
			log.error("Error in setAudioDataHandler method:\n" + ex);

			return false;
		}
	}
    public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers)
	{
		try
		{
			debug("set custome handlers");

			return fEngine.setCustomeHandlers(customeHandlers);
		}
		catch(Exception ex)
		{
			log.error("Error in setCustomeHandlers method:\n" + ex);

			return false;
		}
	}

	/**
	 * Only "all" or "multi-native" enables debug output; "none", a missing value, any other value,
	 * or an exception while reading all leave it off.
	 */
	private void loadEngineUserProperties()
	{
		try
		{
			String engineDebugModeConnectorIdentifier;

			fDebugMode = false;

			engineDebugModeConnectorIdentifier = fEngineParameters.getEngineCommonProperty("engine.debug.mode.connector.identifier");
			if ((engineDebugModeConnectorIdentifier == null) || (engineDebugModeConnectorIdentifier.equals("none") == true))
			{
				fDebugMode = false;
			}
			else if ((engineDebugModeConnectorIdentifier.equals("all") == true) || (engineDebugModeConnectorIdentifier.equals("multi-native") == true) )
			{
				fDebugMode = true;
			}
		}
		catch(Exception ex)
		{
			log.error("Error in loadEngineUserProperties method:\n" + ex);
		}
	}
	private void debug(String message)
	{
		// Messages go through BasicLogger rather than the instance logger, and only when debug
		// mode is on.
		if (fDebugMode == true)
			BasicLogger.notifyPrintln(message);
	}
}
