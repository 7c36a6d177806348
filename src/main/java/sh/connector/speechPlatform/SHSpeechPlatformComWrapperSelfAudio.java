/*
 * Drives a Speech Platform text-to-speech voice through the SpVoice COM automation object, using
 * Jacob. The static isAvailable checks for a registered CLSID under the "Speech.SpVoice" ProgID,
 * reading the registry only until a lookup succeeds and caching that result. initialize must then
 * create the ActiveX component before any speaking, property or voice call, and it must run again
 * after close. Volume, rate and pitch are cached in fields that speak and speakWithAttributes fold
 * into inline XML tags; the flags chosen by setPunctuation go with each later speak call. Voice
 * listing and selection map each voice's language attribute to codes from a properties lookup, and
 * voices with no mapping are excluded from both.
 */
package sh.connector.speechPlatform;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import core.utilities.StackTrace;
import core.windows.registry.WinRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import log.common.CascadingLoggerInterface;

/*******************************************************************************
 * 
 * Wrapper for the Speech Platform SpVoice COM object using Jacob.
 * 
 *******************************************************************************/

public class SHSpeechPlatformComWrapperSelfAudio {
	private CascadingLoggerInterface log;

	/**
	 * Null until initialize() and again after close(); speak, pause, resume, the property setters
	 * and the voice methods all dereference it.
	 */
	private ActiveXComponent fTTSComponent;
	/**
	 * Used in the voice tag built by speakWithAttributes; setSpeechPlatformVoice overwrites it
	 * with the full description of the voice it selects, in its original case.
	 */
	private String fVoiceIdentifier = "Daniel";
	private int fVolume = 50;
	private int fRate = 0;
	/**
	 * Applied only through the pitch tag that speak adds; pitch() stores it without touching the
	 * COM object.
	 */
	private int fPitchOffset = 0;

	/**
	 * Defaults to async only; setPunctuation switches between async alone and async plus
	 * SVSFNLPSpeakPunc. speak passes it on each call, while cancelAll passes its own flag instead.
	 */
	private int fSpeakFlags = SVSFlagsAsync;
	private static final int SVSFlagsAsync = 0x00000001;
	private static final int SVSFPurgeBeforeSpeak = 0x00000002;
	private static int SVSFNLPSpeakPunc = 0x00000040;

	private SHEngineLanguageFactoryProperties fLanguageProperties;

	private static final String MSP_SPVOICE_PROGID = "Speech.SpVoice";
    /**
     * Static cache shared by every instance. It stays null until a lookup succeeds, then holds
     * "clsid:" plus the registry value, so every later isAvailable call returns true at once.
     */
    private static String fMSPSpVoiceClsid = null;
	// COM name used by the instance; the SAPI 5 subclass sets its own
	protected String fSpVoiceProgId = MSP_SPVOICE_PROGID;
	
	
	/**********************************************************************
	 * 
	 * Constructor
	 * 
	 *********************************************************************/
	public SHSpeechPlatformComWrapperSelfAudio(CascadingLoggerInterface logger) {
		log = logger.clone(SHSpeechPlatformComWrapperSelfAudio.class);
		
		// Supplies the lookups that getRFCLanguageCode and getRFCLanguageCountryCode use to turn
		// voice language attributes into codes.
		fLanguageProperties = new SHEngineLanguageFactoryProperties("msp", logger);
		
	}

	/**********************************************************************
	 * 
	 * isAvailable
	 * 
	 * Synopsis:
	 * 		First look for the MSP SPVoice CLSID in the registry.
	 * 		If it exists then assume that MSP is installed.
	 * 
	 * Returns:
	 * 		true: If the MSP SPVoice CLSID exists in the registry.
	 * 		false: If the MSP SPVoice CLSID doesn't exist in the registry.
	 * 
	 *********************************************************************/
	public static boolean isAvailable(CascadingLoggerInterface logger) {
		try {
			// A failed lookup leaves the cache null, so each call after a failure reads the
			// registry again.
			if (fMSPSpVoiceClsid != null) {
				return true;
			}

			String mspSpVoiceClsidKey = MSP_SPVOICE_PROGID + "\\CLSID";
			int rootKey = -2147483646; // HKEY_LOCAL_MACHINE

			/*******************************************
			 * 
			 * Read the clsid for the progid from the registry:
			 * 		HKEY_LOCAL_MACHINE\SOFTWARE\Classes\progid\CLSID
			 * 
			 ******************************************/
			fMSPSpVoiceClsid = WinRegistry.readString(rootKey,
				"software\\classes\\" + mspSpVoiceClsidKey,
				"");

			/*******************************************
			 * 
			 * If the CLSID wasn't found then we will assume
			 * that MSP isn't installed on this machine.
			 * 
			 ******************************************/
			if (fMSPSpVoiceClsid == null) {
				logger.notify("MSP SPVoice CLSID not found, probably MSP not installed");
				return false;
			}

			/*******************************************
			 * 
			 * Assume that MSP is available.
			 * 
			 ******************************************/
			fMSPSpVoiceClsid = "clsid:" + fMSPSpVoiceClsid;
			return true;

		} catch(Exception ex) {
			// Any exception is logged with its stack trace and reported as unavailable, not
			// rethrown.
			logger.error("Error in ComWrapper isAvailable method:\n" + StackTrace.stackToString(ex));
			return false;
		}
	}

	/**********************************************************************
	 * 
	 * Initialize
	 * 
	 *********************************************************************/
	public void initialize() {
		// Reads fSpVoiceProgId at call time, so a value a subclass sets earlier decides which COM
		// class is created.
		fTTSComponent = new ActiveXComponent(fSpVoiceProgId);
	}

	/**********************************************************************
	 * 
	 * Speak with attributes specified
	 * 
	 *********************************************************************/
	private void speakWithAttributes(String message) throws InterruptedException {
		// Example: identifier Daniel, volume 50, rate 0 and message hi give <voice
		// required="Name=Daniel"><volume level = "50"><rate absspeed
		// ="0">hi</rate></volume></voice>. speak then wraps this in the pitch tag, which becomes
		// the outermost element.
		String msSpeech = "<voice required=\"Name=" + fVoiceIdentifier + "\">" + 
							"<volume level = \"" + fVolume + "\"><rate absspeed =\"" + fRate + "\">" + message + "</rate></volume>" +
							"</voice>";
		speak(msSpeech);
	}

	/**********************************************************************
	 * 
	 * Speak
	 * 
	 *********************************************************************/
	public void speak(String message) throws InterruptedException {
		// Newlines become spaces and the ends are trimmed before the pitch tag is added, so
		// leading or trailing whitespace never ends up inside the tag.
		message = message.replaceAll("\n"," ");
		message = message.trim();
		
		message = "<pitch absmiddle=\"" + fPitchOffset + "\">" + message + "</pitch>";
		
		// With the async flag set, the call returns before speech ends; waitUntilDone is the way
		// to block until it finishes.
		fTTSComponent.invoke("speak", message, fSpeakFlags);
	}

	/**********************************************************************
	 * 
	 * WaitUntilDone
	 * 
	 *********************************************************************/
	public void waitUntilDone() {
		// Blocks for up to 10000 milliseconds while queued speech finishes; the returned value is
		// ignored.
		fTTSComponent.invoke("WaitUntilDone", 10000);
	}

	/**********************************************************************
	 * 
	 * volume
	 * 
	 *********************************************************************/
	public void volume(int volume) {
		// The COM property is set before the cache, so if setProperty throws, fVolume keeps its
		// previous value for speakWithAttributes.
		fTTSComponent.setProperty("volume", volume);
		fVolume = volume;
	}

	/**********************************************************************
	 * 
	 * Rate
	 * 
	 *********************************************************************/
	public void rate(int rate) {
		fTTSComponent.setProperty("rate", rate);
		fRate = rate;
	}

	/**********************************************************************
	 * 
	 * Pitch
	 * 
	 *********************************************************************/
	public void pitch(int pitchOffset) {
		fPitchOffset = pitchOffset;
	}

	/**********************************************************************
	 * 
	 * get All Voices
	 * 
	 *********************************************************************/
	public String[] getAllVoicesWithLanguageCode() {
		List<String> voicesList = new ArrayList<String>();
		Dispatch ttsDispatch = fTTSComponent.getObject();
		Dispatch voices = Dispatch.call(ttsDispatch, "getVoices").toDispatch();
		Variant itemCount = Dispatch.get(voices, "Count");
		// Walks the voice tokens from GetVoices by index 0 to Count-1. A null or " none none"
		// mapping excludes a voice, while a language-only result such as " xx none" is kept.
		for (int i=0; i < itemCount.getInt(); i++) {
			Dispatch voiceDispatch = Dispatch.call(voices, "Item", new Variant(i)).toDispatch();

			Variant voiceName = Dispatch.call(voiceDispatch, "GetDescription");
			String voiceIdentifier = voiceName.toString();
			
			//check language code
			String rfcLanguageCode = getRFCCombinedCode(voiceDispatch);
			//filter out nonexistent RFC language codes and also filter out specific voices
			if ((rfcLanguageCode != null) && (!rfcLanguageCode.startsWith(" none")) && (!voiceIdentifier.startsWith("SampleTTSVoice"))) {
				// Voices whose description starts with SampleTTSVoice are also dropped. Spaces
				// become double underscores so that, for example, "My Voice" with code C is listed
				// as "My__Voice C"; setSpeechPlatformVoice reverses this encoding.
				voiceIdentifier = voiceIdentifier.replaceAll(" ", "__"); //handle spaces in voice names
				voicesList.add(voiceIdentifier + rfcLanguageCode);
			}
		}

		return voicesList.toArray(new String[voicesList.size()]);
	}

	/**********************************************************************
	 * 
	 * get RFC combined code
	 * 
	 *********************************************************************/
	private String getRFCCombinedCode(Dispatch voiceDispatch) {
		try {
			if (voiceDispatch == null) {
				return null;
			}
			
			// A call on a voice token without that attribute, or any other failure, lands in the
			// catch and yields null.
			Variant languageAttributeVariant = Dispatch.call(voiceDispatch, "GetAttribute", "language");
			if(languageAttributeVariant == null) {
				return null;
			}
			
			String languageCode = languageAttributeVariant.toString();
			if(languageCode == null) {
				return null;
			}
			
			if (languageCode.contains(";")) {
				// Removes only the last ";"-separated segment of letters and digits, e.g. "409;9"
				// becomes "409".
				languageCode = languageCode.replaceAll(";[a-zA-Z0-9]*$","");
			}
			
			languageCode = languageCode.toLowerCase().trim();
			
			return getCombinedRFCCode(languageCode);
			
		} catch (Exception ex) {
			// A null here is what getAllVoicesWithLanguageCode uses to leave the voice out.
			log.error("Error in getRFCCombinedCode method:\n" + ex);
			return null;
		}
	}

	/**********************************************************************
	 * 
	 * get Combined RFC Code
	 * 
	 *********************************************************************/
	private String getCombinedRFCCode(String microsoftCombinedCode) throws IOException{
		microsoftCombinedCode = microsoftCombinedCode.toLowerCase();
		
		// Three-character codes get a leading zero so the full-code lookup sees four, e.g. "409"
		// becomes "0409".
		if (microsoftCombinedCode.length() == 3) {
			microsoftCombinedCode = "0" + microsoftCombinedCode;
		}
		
		// The full code is tried first, and a hit is returned with a single leading space.
		String rfcCombinedCode = getRFCLanguageCountryCode(microsoftCombinedCode);
		
		if (rfcCombinedCode != null) {
			return " " + rfcCombinedCode;
		}
		
		// Fallback from the full code: "0409" looks up "09", and the country part of the result is
		// marked none.
		String rfcLanguageCode = getRFCLanguageCode(microsoftCombinedCode);
		
		if (rfcLanguageCode != null) {
			return " " + rfcLanguageCode + " none";
		}
		
		log.error("Language code: " + microsoftCombinedCode + " not specified");
		// Neither lookup matched; callers detect this case by its " none" prefix.
		return " none none";
	}

	
	/**********************************************************************
	 * 
	 * get RFC language code
	 * 
	 *********************************************************************/
	private String getRFCLanguageCode(String microsoftCombinedCode) throws IOException {
		// A code shorter than two characters makes substring throw; both callers run inside try
		// blocks that turn this into null or false.
		String microsoftLanguageCode = microsoftCombinedCode.substring(2);
		return fLanguageProperties.getLanguageCodeProperty(microsoftLanguageCode);
	}
	
	/**********************************************************************
	 * 
	 * get RFC language country code
	 * 
	 *********************************************************************/
	private String getRFCLanguageCountryCode(String microsoftCombinedCountryCode) throws IOException {
		return fLanguageProperties.getLanguageCountryCodeProperty(microsoftCombinedCountryCode);
	}
	
	
	/**********************************************************************
	 *
	 * filter Voice
	 * 
	 * returns true if the voice language maps to a known RFC language code
	 *
	 *********************************************************************/
	private boolean filterVoice(Dispatch voiceDispatch) {
		// Parses the language attribute in the same way as getRFCCombinedCode, apart from
		// trimming, and rejects a voice only when nothing maps (" none none"). This keeps
		// selection consistent with the listing's filter.
		try {
			if (voiceDispatch == null) {
				return false;
			}
			
			//check language code
			Variant languageAttributeVariant = Dispatch.call(voiceDispatch, "GetAttribute", "language");
			if(languageAttributeVariant == null) {
				return false;
			}
			
			String languageCode = languageAttributeVariant.toString();
			if(languageCode == null) {
				return false;
			}
			
			if (languageCode.contains(";")) {
				languageCode = languageCode.replaceAll(";[a-zA-Z0-9]*$","");
			}
			
			String rfcCode = getCombinedRFCCode(languageCode);
			
			if (rfcCode.startsWith(" none")) {
				return false;
			}
			
			return true;
			
		} catch (Exception ex) {
			log.error("Error in filterVoice method:\n" + ex);
			return false;
		}
	}
	
	/**********************************************************************
	 * 
	 * get Voice
	 * 
	 *********************************************************************/
	public String getVoice() {
		// Reports the component's current voice description, not fVoiceIdentifier, and appends two
		// blank lines.
		ActiveXComponent voiceComponent = fTTSComponent.getPropertyAsComponent("voice");
		Variant voiceName = voiceComponent.invoke("getDescription");
		return voiceName.toString() + "\n\n";
	}

	/**********************************************************************
	 * 
	 * get Voice Identifier
	 * 
	 *********************************************************************/
	public String getVoiceIdentifier() {
		return fVoiceIdentifier;
	}

	/**********************************************************************
	 * 
	 * set Voice
	 * 
	 * returns true if voice identifier found and set in tts component
	 *********************************************************************/
	public boolean setVoice(String voiceIdentifier) {
		if (setSpeechPlatformVoice(voiceIdentifier)) {
			return true;
		}
		
		return false;
	}

	/**********************************************************************
	 * 
	 * set Speech Platform Voice
	 * 
	 * returns true if voice identifier is found and set in tts component
	 * 
	 *********************************************************************/
	public boolean setSpeechPlatformVoice(String voiceIdentifier) {
		if (voiceIdentifier == null) {
			return false;
		}
		
		// Reverses the double-underscore encoding from the listing and lowercases the result for a
		// case-insensitive comparison.
		voiceIdentifier = voiceIdentifier.replaceAll("__", " "); //handle spaces in voice names
		voiceIdentifier = voiceIdentifier.toLowerCase();
		
		Dispatch ttsDispatch = fTTSComponent.getObject();
		Dispatch voices = Dispatch.call(ttsDispatch, "getVoices").toDispatch();
		Variant itemCount = Dispatch.get(voices, "Count");
		for (int i=0; i < itemCount.getInt(); i++) {
			Dispatch voiceDispatch = Dispatch.call(voices, "Item", new Variant(i)).toDispatch();

			//check language code
			if (filterVoice(voiceDispatch) == false) {
				continue;
			}
			
			Variant voiceNameVariant = Dispatch.call(voiceDispatch, "GetDescription");
			String voiceName = voiceNameVariant.toString();
			if (voiceName == null) {
				continue;
			}
			
			// Substring match, so the first voice in enumeration order whose lowercased
			// description contains the text wins, e.g. "dan" matches a description containing
			// "Daniel".
			if (voiceName.toLowerCase().contains(voiceIdentifier) == true) {
				fVoiceIdentifier = voiceName;
				// putRef assigns the voice token object to the voice property by reference.
				Dispatch.putRef(ttsDispatch, "voice", voiceDispatch );
				return true;
			}
		}
		return false; //voice not found
	}

	/**********************************************************************
	 * 
	 * pause
	 * 
	 *********************************************************************/
	public void pause() {
		fTTSComponent.invoke("pause");
	}

	/**********************************************************************
	 * 
	 * resume
	 * 
	 *********************************************************************/
	public void resume() {
		fTTSComponent.invoke("resume");
	}

	/**********************************************************************
	 * 
	 * cancelAll
	 * 
	 *********************************************************************/
	public void cancelAll() {
		// Speaking an empty string with only the purge flag discards current and queued speech;
		// the punctuation and async flags are left out.
		fTTSComponent.invoke("speak", "", SVSFPurgeBeforeSpeak);
	}

	/**********************************************************************
	 * 
	 * Set punctuation
	 * 
	 * Uses SpeechVoiceSpeakFlags.SVSFNLPSpeakPunc
	 * 
	 *********************************************************************/
	public void setPunctuation(boolean mode) {
		if (mode == true) {
			// Bitwise OR combines both flags (0x40 | 0x01 = 0x41), so speaking stays asynchronous.
			fSpeakFlags = SVSFNLPSpeakPunc | SVSFlagsAsync;
		}
		
		else {
			fSpeakFlags = SVSFlagsAsync;
		}
	}

	/**********************************************************************
	 * 
	 * Close
	 * 
	 *********************************************************************/
	public void close() {
		// Releases Jacob's COM state for the calling thread and pauses 100 ms before dropping the
		// component; initialize() is needed before the instance can speak again.
		ComThread.Release();
		try {
			Thread.sleep(100);
		} catch(InterruptedException ex) {
			//Doesn't matter.
		}
		fTTSComponent = null;
		
	}
}
