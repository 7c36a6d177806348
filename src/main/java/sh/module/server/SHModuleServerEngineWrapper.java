package sh.module.server;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.common.SHCustomeHandlersGlobal;
import sh.connections.SHEngineInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.module.SHModuleAudioSpeechPlayerAdaptor;
import sh.module.SHModuleBase;
import sh.module.SHModuleEngineAdaptor;
import sh.module.SHModuleEventsAdaptor;
import sh.module.SHModuleIsolationRestartAdaptor;
import sh.module.SHModuleSpeakSyncAdaptor;
import sh.settings.SHEnhancedPropertiesList;
import sh.settings.SHModuleConfiguration;
import sh.settings.SHPropertiesFileLocations;

/**
 * Module wrapper class for a single speech engine. <p>
 * 
 * Its purpose is to wrap the incoming speech engine with 
 * module adaptor classes.  The class
 * implements the {@code SHModuleInterface} interface which is the 
 * standard module API.  <p>
 * 
 * The following features can be added on top of the basic engine and are 
 * part of this wrapping operation. 
 *    <br>1 Audio forward from engine - when engine supports audio data.
 *    <br>2 Speak synchronization - when engine does not support this feature.
 *    <br>3 Isolation restart operation - when engine requires it.
 */
public class SHModuleServerEngineWrapper extends SHModuleBase 
                                     implements SHModuleInterface{

	
	/* Member variables */
	private SHEngineInterface fEngine = null;
	private SHEventsListenerInterface fEventsListener;
	private String fEngineIdentifier;
	private String fModuleClientIdentifier;
	
	/**
	 * Constructor.
	 * 
	 * @param engine The engine to wrap.
	 */
	public SHModuleServerEngineWrapper(SHEngineInterface engine, CascadingLoggerInterface parentLogger) {
		
		fEngine = engine;
		this.log = parentLogger.clone(SHModuleServerEngineWrapper.class);
		
		// Must run before initializeSettings, which sets properties and custom handlers on
		// fModule; wrap() is what assigns fModule.
		wrap();
		
		initializeSettings();
		
	}
	
	/**
	 * Initialize the settings from the common module properties files.
	 */
	private void initializeSettings() {
		
		try {
			// Goes through the overridden setProperty, so it reaches the already-built fModule
			// chain.
			setProperty("components.configuration", "server");
			
			SHModuleConfiguration configuration = new SHModuleConfiguration();
			SHPropertiesFileLocations propertiesFileLocations = new SHPropertiesFileLocations(log);
			SHEnhancedPropertiesList propertiesList = new SHEnhancedPropertiesList();
			
			String[] propertiesFilePathArray = propertiesFileLocations.getConfigurationModuleCommonPropertiesFilesPath();
			for (int n = 0; n < propertiesFilePathArray.length; n++) {
				configuration.loadProperties(propertiesList, propertiesFilePathArray[n]);
			}
			
			// Read from the engine itself, not from the loaded properties list; a null value is
			// only logged and setup continues.
			fEngineIdentifier = fEngine.getProperty("engine.identifier.default");
			if (fEngineIdentifier == null) {
				log.error("Error in wrap method:" +
								"\n engineConnector property null: engine.identifier.default" + 
								"\nThis property must be defined for the engine to access its configuration properties" +
								"\n");
			}
			
			//Transfer all of the non-instance specific fields to 
			//baseModule connector
			configuration.transferPropertiesToModule(this, propertiesList);
			
			fModule.setCustomeHandlers(SHCustomeHandlersGlobal.getInstance());
			
		} 
		catch (Exception ex) {
			log.error("Error in initializeSettings method:\n" + ex);
		} 
		
	}
	
	//Wraps the engine with adaptors depending on its properties
	private void wrap() {
		
		// Wrapping order matters: the audio player wraps the base adaptor, the sync or
		// isolation-restart adaptor wraps that, and the events adaptor is always the outermost
		// layer assigned to fModule.
		SHModuleInterface moduleAdaptor = new SHModuleEngineAdaptor(fEngine, log);
		
		String property;
		boolean speakSyncRequired;
		boolean isolationRestartRequired;
		
		/* Depending on required properties, wrap with additions */
		property = moduleAdaptor.getProperty("engine.supports.audio.data");
		if ((property != null) && (property.equals("true"))) {
			moduleAdaptor = new SHModuleAudioSpeechPlayerAdaptor(moduleAdaptor, log);
		}
		
		property = moduleAdaptor.getProperty("engine.supports.speak.sync");
		// A missing property counts as no native sync support, so speak sync is added unless the
		// engine reports something other than "false".
		speakSyncRequired = ((property == null) || (property.equals("false")));
		
		property = moduleAdaptor.getProperty("engine.requires.isolation.restart");
		isolationRestartRequired = ((property != null) && (property.equals("true")));
		 
		// Isolation restart and speak sync are never stacked; the isolation-restart adaptor takes
		// the sync requirement as a flag instead.
		if (!isolationRestartRequired) {
			if (speakSyncRequired) {
				moduleAdaptor = new SHModuleSpeakSyncAdaptor(moduleAdaptor, log);
			}
		}
		else {
			moduleAdaptor = new SHModuleIsolationRestartAdaptor(moduleAdaptor, speakSyncRequired, log);
		}
		
		
		fModule = new SHModuleEventsAdaptor(moduleAdaptor, log);
		
	}
	
	@Override
	public boolean speak(SHMessageEnvelopeInterface messageEnvelope) {
		try {
			return fModule.speak(messageEnvelope);
		}
		catch (Exception ex) {
			log.error("Error in speak method:\n" + 
							StackTrace.stackToString(ex));
			return false;
		}
	}

	@Override
	public boolean setEventsListener(SHEventsListenerInterface eventsListener) {
		try {
			//One engine to one listener - ignore further adds
			if (fEventsListener != null) {
				return true;
			}
			
			boolean status = fModule.setEventsListener(eventsListener);
			
			// The listener is recorded only when fModule accepts it, so a failed attempt leaves
			// room for a retry.
			if (status == true) {
				fEventsListener = eventsListener;
			}
			
			return status;
		}
		catch (Exception ex) {
			log.error("Error in setEventsListener method:\n" + ex);
			return false;
		}
	}

	@Override
	public boolean setProperty(String key, String value) {
		
		// Null keys are rejected here before equals() is called and never reach fModule.
		if (key == null) {
			return false;
		}
		
		// Cached locally and also forwarded, so getProperty answers this key without asking
		// fModule.
		if (key.equals("module.client.identifier")) {
			fModuleClientIdentifier = value;
		}
		
		return fModule.setProperty(key, value);
	}

	@Override
	public String getProperty(String key) {
		
		if (key == null) {
			return null;
		}
		
		if (key.equals("module.client.identifier")) {
			return fModuleClientIdentifier;
		}
		
		return fModule.getProperty(key);
	}

	
}
