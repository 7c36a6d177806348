/*
 * Maps language codes to voice identifiers, stored in a properties list under keys of the form
 * code + ".voice". On request it switches the connector to the voice mapped for a code.
 * putLanguageVoiceIdentifierForDefault fills entries only where none exist, for the full code and
 * for its two-letter prefix. conditionalSelectVoice falls back from a region code to that prefix.
 * Its first call only records the code and selects nothing. While selectVoice runs,
 * fSelectingVoice makes any putLanguageVoiceIdentifier call return without storing.
 */
package sh.connector.maryTTS;

import core.utilities.PropertiesList;

import log.common.CascadingLoggerInterface;

import sh.connections.SHEngineConnectorInterface;

public class SHAutomaticLanguageSwitching {
	private CascadingLoggerInterface log;
	private SHEngineConnectorInterface fEngineConnector;
	private PropertiesList fVoiceParametersProps;
	/**
	 * Set only by the first conditionalSelectVoice call, which it uses to tell whether that call
	 * is the first.
	 */
	private String fLanguageCode;
	private boolean fSelectingVoice = false;
	
	//**********************	Public constructors	**********************

	public SHAutomaticLanguageSwitching(SHEngineConnectorInterface engineConnector, CascadingLoggerInterface logger) {
		log = logger.clone(getClass());
		fEngineConnector = engineConnector;		
		fVoiceParametersProps = new PropertiesList();
	}

	//**********************	Public methods	**********************

	public void putLanguageVoiceIdentifier(String languageCode, String voiceIdentifier) {
		if ( fSelectingVoice ) {
			return;
		}		
		fVoiceParametersProps.put(languageCode + ".voice", voiceIdentifier);
	}	

	public String getLanguageVoiceIdentifier(String languageCode) {
		return fVoiceParametersProps.get(languageCode + ".voice");
	}

	private boolean containsLanguageCode(String languageCode) {
		return fVoiceParametersProps.containsKey(languageCode + ".voice");
	}	
	
	/**
	 * Adds entries without overwriting existing ones. Example: on an empty map, ("de-AT", "v1")
	 * stores de-AT.voice=v1 and de.voice=v1. A later ("de-DE", "v2") stores only de-DE.voice=v2,
	 * because "de" already has an entry.
	 */
	public void putLanguageVoiceIdentifierForDefault(String languageCode, String voiceIdentifier) {
		if ( ! containsLanguageCode(languageCode) ) {			
			putLanguageVoiceIdentifier(languageCode, voiceIdentifier);
		}
		if ( languageCode.length() > 2 ) {
			String language = languageCode.substring(0, 2);
			if ( ! containsLanguageCode(language) ) {			
				putLanguageVoiceIdentifier(language, voiceIdentifier);
			}
		}		
	}	

	/**
	 * Returns false only when an exception is caught. A code with no mapping, even after the
	 * fallback, still returns true and keeps the current voice.
	 */
	public boolean conditionalSelectVoice(String languageCode) {
		try {
			if ( fLanguageCode == null ) {
				fLanguageCode = languageCode;
				return true;
			}			
			// Example: with only de.voice=v1 stored, "de-CH" finds no entry, falls back to "de",
			// and selects v1.
			String voiceIdentifier = getLanguageVoiceIdentifier(languageCode);
			if ( voiceIdentifier == null ) {
				// Falls back from "de-AT" to "de". A code of two letters or fewer with no entry
				// keeps the current voice.
				if ( languageCode.length() > 2 ) {
					String language = languageCode.substring(0, 2);
					voiceIdentifier = getLanguageVoiceIdentifier(language);
					if ( voiceIdentifier == null ) {
						return true;
					}
				} else {
					return true;
				}
			}				
			// Guards the selectVoice call so that putLanguageVoiceIdentifier calls made while it
			// runs are dropped.
			fSelectingVoice = true;
			fEngineConnector.selectVoice(voiceIdentifier);
			fSelectingVoice = false;
			return true;			
		} catch (Exception ex) {
			log.error("Error in conditionalSelectVoice method:\n" + ex);
		}
		return false;		
	}	

}
