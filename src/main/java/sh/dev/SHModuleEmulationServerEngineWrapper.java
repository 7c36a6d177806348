package sh.dev;

import log.common.CascadingLoggerInterface;

import sh.connections.SHEngineInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.module.SHModuleBase;
import sh.module.SHModuleEngineAdaptor;
import sh.module.SHModuleEventsAdaptor;
import sh.module.SHModuleIsolationRestartAdaptor;
import sh.module.SHModuleSpeakAsyncAdaptor;
import sh.module.SHModuleSpeakSyncAdaptor;
import sh.settings.SHEnhancedPropertiesList;
import sh.settings.SHModuleConfiguration;
import sh.settings.SHPropertiesFileLocations;

/*******************************************************************************
 * 
 * This class wraps an engine connector and makes it appear like a Module
 * Control adaptor module is used to wrap engine.
 * 
 *******************************************************************************/
public class SHModuleEmulationServerEngineWrapper extends SHModuleBase implements SHModuleInterface {
	/*******************************************************************************
	 * 
	 * Declarations
	 * 
	 *******************************************************************************/
	private SHEngineInterface fEngine;
	private String fEngineIdentifier;
	
	
	/*******************************************************************************
	 * 
	 * Constructor
	 * 
	 *******************************************************************************/
	public SHModuleEmulationServerEngineWrapper(SHEngineInterface engine, String engineIdentifier, String settingsBaseDirectory, CascadingLoggerInterface logger) {
		fEngine = engine;
		fEngineIdentifier = engineIdentifier;
		log = logger.clone(SHModuleEmulationServerEngineWrapper.class);
		// wrap() must run before initializeSettings(), so that fModule exists when the properties
		// are transferred to this module.
		wrap();
		initializeSettings();
	}

	
	/*******************************************************************************
	 * 
	 * Load the module common properties defined in the properties files
	 * 
	 *******************************************************************************/
	private void initializeSettings() {
		try {
			SHModuleConfiguration configuration = new SHModuleConfiguration();
			
			SHPropertiesFileLocations propertiesFileLocations = new SHPropertiesFileLocations(log);
			SHEnhancedPropertiesList propertiesList = new SHEnhancedPropertiesList();
			
			String[] propertiesFilePathArray = propertiesFileLocations.getConfigurationModuleCommonPropertiesFilesPath();
			
			// Files are loaded in array order into one list, so a later file may override keys
			// from an earlier one.
			for (int n=0; n<propertiesFilePathArray.length; n++) {
				configuration.loadProperties(propertiesList, propertiesFilePathArray[n]);
			}
			
			configuration.transferPropertiesToModule(this, propertiesList);
			
		} catch(Exception ex) {
			// A settings failure is only logged. The module stays usable with its default
			// settings.
			log.error("Error in initializeSettings method:\n" + ex);
		}
	}
	
	
	/*******************************************************************************
	 * 
	 * Control Adaptor Wrapper 
	 * Events Layer
	 * Isolation/Restart Layer
	 * Speak Async Layer
	 * Speak Sync Layer
	 * Engine Layer
	 * 
	 *******************************************************************************/
	private void wrap() {
		SHModuleInterface moduleAdaptor;
		
		/*******************************************************************************
		 * 
		 * Layer 6
		 * Engine
		 * 
		 *******************************************************************************/
		moduleAdaptor = new SHModuleEngineAdaptor(fEngine, log);

		
		/*******************************************************************************
		 * 
		 * Layer 5
		 * Speak Async Emulation
		 * 
		 * If the module does not support asynchronous speaking, emulate it here
		 * 
		 *******************************************************************************/
		if (false == true) {
			// This branch never runs, so the async emulation layer is never added.
			moduleAdaptor = new SHModuleSpeakAsyncAdaptor(moduleAdaptor, log);
		}
		
		
		/*******************************************************************************
		 * 
		 * Layer 4
		 * Speak Sync Emulation
		 * 
		 * If the module does not support synchronous speaking, emulate it here
		 * 
		 *******************************************************************************/
		boolean speakSyncRequired = false;
		boolean isolationRestartActionSupport = true;
		//if isolationRestart is true then the sync layer emulation is disabled and the Module Isolation Adaptor handles it
		
		if (isolationRestartActionSupport == true) {
			// The isolation adaptor receives the sync flag itself, so the sync layer below is
			// skipped whenever it is used.
			moduleAdaptor = new SHModuleIsolationRestartAdaptor(moduleAdaptor, speakSyncRequired, log);
		}
		
		else {
			if (speakSyncRequired == true) {
				//Maintain a queue system to emulate speak one by one/sync speak
				moduleAdaptor = new SHModuleSpeakSyncAdaptor(moduleAdaptor, log);
			}
		}
		
		/*******************************************************************************
		 * 
		 * Layer 3
		 * Events Receiving/Sending
		 * 
		 *******************************************************************************/
		
		fModule = new SHModuleEventsAdaptor(moduleAdaptor, log);
	}
	

	/*******************************************************************************
	 * 
	 * Speak a message.
	 * 
	 * @param messageEnvelope that contains message identifier and actual message
	 * 
	 * @return true/false for call sequence succeeded/failed
	 * 
	 *******************************************************************************/
	public boolean speak(SHMessageEnvelopeInterface messageEnvelope) {
		try {
			// Exceptions from any layer are caught and returned as false.
			return fModule.speak(messageEnvelope);
		} catch(Exception ex) {
			log.error("Error in speak method:\n" + ex);
			return false;
		}
	}


}
