package sh.connector.speechPlatform;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.Variant;

import core.utilities.StackTrace;
import core.windows.registry.WinRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;

public class SHSpeechPlatformComWrapperAudioPlugin {
	private CascadingLoggerInterface log;
	private ActiveXComponent fTTSComponent;
	private Dispatch fTTSDispatch;
	private ActiveXComponent fOutputStreamComponent;
	
	private String fVoiceIdentifier = "Daniel";
	
	private int fVolume = 50;
	private int fRate = 0;
	private int fPitchOffset = 0;
	private int fSpeakFlags = SVSFlagsAsync;
	
	private static final int SVSFlagsAsync = 1;
	@SuppressWarnings("unused")
	private static final int SVSFPurgeBeforeSpeak = 2;
	private static int SVSFNLPSpeakPunc = 64;
	
	private static int SAFT8kHz16BitMono = 6; // 8000 samples per second
	private static int SAFT11kHz16BitMono = 10; // 11025 samples per second
	private static int SAFT12kHz16BitMono = 14; // 12000 samples per second
	private static int SAFT16kHz16BitMono = 18; // 16000 samples per second
	private static int SAFT22kHz16BitMono = 22; // 22050 samples per second
	private static int SAFT24kHz16BitMono = 26; // 24000 samples per second
	private static int SAFT32kHz16BitMono = 30; // 32000 samples per second
	private static int SAFT44kHz16BitMono = 34; // 44100 samples per second
	private static int SAFT48kHz16BitMono = 38; // 48000 samples per second
	
    private static int SEEK_RELATIVE_START = 0;
    @SuppressWarnings("unused")
	private static int SEEK_RELATIVE_CURRENT = 1;
    private static int SEEK_RELATIVE_END = 2;
	
	private static int SVEStartInputStream = 0x00000002;
	private static int SVEEndInputStream = 0x00000004;
	
	private int fSampleRate = 0;
	private int readIndex = 0;
	private int fRequiredChunk = 1024;
	
	private SHAudioDataHandlerInterface fAudioDataHandler;
	
	@SuppressWarnings("unused")
	private DispatchEvents fSpeechPlatformDispatchEvents;
	
	private String fMessage;
	
	// Language properties
	private SHEngineLanguageFactoryProperties fLanguageProperties;

	public SHSpeechPlatformComWrapperAudioPlugin(CascadingLoggerInterface logger){
		this.log = logger.clone(SHSpeechPlatformComWrapperAudioPlugin.class);
		this.fLanguageProperties = new SHEngineLanguageFactoryProperties("msp", logger);
	}
	
    // Clsids of MSP
    private static final String MSP_SPVOICE_PROGID = "Speech.SpVoice";
    private static String fMSPSpVoiceClsid = null;
    private static final String MSP_SPMEMORYSTREAM_PROGID = "Speech.SpMemoryStream";
    private static String fMSPSpMemoryStreamClsid = null;
    // COM names used by the instance; the SAPI 5 subclass sets its own
    protected String fSpVoiceProgId = MSP_SPVOICE_PROGID;
    protected String fSpMemoryStreamProgId = MSP_SPMEMORYSTREAM_PROGID;

    /**
     * The CLSIDs are cached in static fields, so once both are found later calls return true
     * without touching the registry.
     */
    static public boolean isAvailable(CascadingLoggerInterface logger) {
    	try {
    		if (fMSPSpVoiceClsid != null && fMSPSpMemoryStreamClsid != null) return true;
    		
			String mspSpVoiceClsidKey = MSP_SPVOICE_PROGID + "\\CLSID";
			// 0x80000002 is HKEY_LOCAL_MACHINE
			fMSPSpVoiceClsid = WinRegistry.readString(0x80000002, "software\\classes\\" + mspSpVoiceClsidKey, "");
    		if (fMSPSpVoiceClsid == null) {
    			logger.notify("MSP SPVoice CLSID not found, probably MSP not installed");
        		return false;
    		}
    		// The "clsid:" prefix is added only after the null check, so a missing key leaves the
    		// field null and a later call looks it up again.
    		fMSPSpVoiceClsid = "clsid:" + fMSPSpVoiceClsid;

			String mspSpMemoryStreamClsidKey = MSP_SPMEMORYSTREAM_PROGID + "\\CLSID";
    		fMSPSpMemoryStreamClsid = WinRegistry.readString(0x80000002, "software\\classes\\" + mspSpMemoryStreamClsidKey, "");
    		if (fMSPSpMemoryStreamClsid == null) {
    			logger.notify("MSP SPMemoryStream CLSID not found, probably MSP not installed");
        		return false;
    		}
    		fMSPSpMemoryStreamClsid = "clsid:" + fMSPSpMemoryStreamClsid;
    		
    		return true;
    	}
    	catch (Exception ex) {
    		logger.error("Error in ComWrapper isAvailable method:\n" + StackTrace.stackToString
    				(ex));
    		return false;
    	}
    }
	
	/**
	 * Connect to the Microsoft Speech SDK, set up the speech object
	 */
	public void initialize() {
		
		// connect to the speech dispatch interface
		fTTSComponent  = new ActiveXComponent (fSpVoiceProgId);	
		// resetBuffer releases this thread's COM objects and COM itself before each speak: the
		// voice is kept out of those objects, and COM stays initialized on the thread through it
		ComThread.RemoveObject(fTTSComponent);
		ComThread.InitMTA();
		fTTSDispatch = fTTSComponent.getObject (); 
		
		// Configure voice and audio format
		fTTSComponent.setProperty("AllowAudioOutputFormatChangesOnNextSet", false);
		configureOutputStream();
	}
	
	@SuppressWarnings("unused")
	private void configureEvents () {
		// set up an events handler
		fSpeechPlatformDispatchEvents = new DispatchEvents (fTTSDispatch, new SHSpeechPlatformComEvents());
		// set our voice's interests so we can receive start and end of buffer
		fTTSComponent.setProperty("EventInterests", SVEStartInputStream | SVEEndInputStream);
	}
	
	private void configureOutputStream() {
		fOutputStreamComponent = new ActiveXComponent(fSpMemoryStreamProgId);
		Dispatch outputStreamDispatch = fOutputStreamComponent.getObject();
		// putRef attaches the stream object itself as the voice output, so speech is written to
		// memory instead of a device.
		Dispatch.putRef(fTTSDispatch, "AudioOutputStream", outputStreamDispatch);
	}
	
	@SuppressWarnings("unused")
	private void configureOutputStreamCustom() {
		// Create new custom stream
		ActiveXComponent customStreamComponent = new ActiveXComponent("speech.SPCustomStream");
		Dispatch customStreamDispatch = customStreamComponent.getObject();
		
		// Create new memory stream
		ActiveXComponent memoryStreamComponent = new ActiveXComponent(MSP_SPMEMORYSTREAM_PROGID);
		Dispatch memoryStreamDispatch = memoryStreamComponent.getObject();
		
		// Put memory stream in custom stream
		Dispatch.putRef(customStreamDispatch, "BaseStream", memoryStreamDispatch);
		
		// Add custom stream to speak voice
		Dispatch.putRef(fTTSDispatch, "AudioOutputStream", customStreamDispatch);
		
		// Register the memory stream
		fOutputStreamComponent = memoryStreamComponent;
	}
	
	@SuppressWarnings("unused")
	private void speakWithAttributes(String string) throws InterruptedException {
		String msSpeech = "<voice required=\"Name=" + fVoiceIdentifier + "\">" + 
			"<volume level = " + '"' + fVolume + '"' + ">" +
			"<rate absspeed =" + '"' + fRate + '"' + ">" +
        	string +
        	"</rate></volume></voice>";
        
        speak(msSpeech);
	}
	
	/**
	 * Speaks the given piece of text.
	 * @param message
	 * @throws InterruptedException 
	 */
	public void speak(String message) throws InterruptedException {
		// The raw text is kept so processAudio can size its polling delay by the original message
		// length.
		fMessage = message;
		// Newlines are turned into spaces so the text sits on one line inside the pitch markup.
		message = message.replaceAll("\n", " ").trim();
        // Pitch is applied through markup on each message rather than as a voice property.
        message = "<pitch absmiddle=" + '"' + fPitchOffset + '"' + '>'
        	+ message + "</pitch>";
        
        resetBuffer();
        // The flags default to asynchronous, so this returns before speaking ends; processAudio
        // then collects the audio.
        fTTSComponent.invoke("speak", message, fSpeakFlags);
	}
	
	private boolean waitUntilDone(int timeout) {
		Variant result = fTTSComponent.invoke("WaitUntilDone", timeout);
		return result.changeType(Variant.VariantBoolean).getBoolean();
	}
	
	/**
	 * Maps the stream's format type to samples per second. An unknown type is only logged and the
	 * previous fSampleRate, initially 0, is kept.
	 */
	private void obtainAudioFormat() {
		ActiveXComponent formatComponent = fOutputStreamComponent.getPropertyAsComponent("format");
		Variant typeVariant = formatComponent.getProperty("type");
		int type = typeVariant.changeType(Variant.VariantInt).getInt();
		if (type == SAFT8kHz16BitMono) {
			fSampleRate = 8000;
		} else if (type == SAFT11kHz16BitMono) {
			fSampleRate = 11025;
		} else if (type == SAFT12kHz16BitMono) {
			fSampleRate = 12000;
		} else if (type == SAFT16kHz16BitMono) {
			fSampleRate = 16000;
		} else if (type == SAFT22kHz16BitMono) {
			fSampleRate = 22050;
		} else if (type == SAFT24kHz16BitMono) {
			fSampleRate = 24000;
		} else if (type == SAFT32kHz16BitMono) {
			fSampleRate = 32000;
		} else if (type == SAFT44kHz16BitMono) {
			fSampleRate = 44100;
		} else if (type == SAFT48kHz16BitMono) {
			fSampleRate = 48000;
		} else {
			log.error("Voice audio format type: " + type + " not recognized");
		}
	}
	
	/**
	 * The format is read again on each call so the rate follows the current voice.
	 */
	public int getSampleRate() {
		obtainAudioFormat();
		return fSampleRate;
	}
		
	public void processAudio() {
		// readIndex is the byte offset already delivered to the handler; it must restart at zero
		// for each message because resetBuffer gives a fresh stream.
		readIndex = 0;

		int snapshotEndMessageIndex = 0;
		int snapshotPreviousEndMessageIndex = 0;
		// Short messages (10 characters or fewer) poll every 10 ms, longer ones every 200 ms.
		int delay = 10;
		if (fMessage.length() > 10) {
			delay = 200;
		}
		// Polls at most 1000 times; with a 200 ms delay that is up to about 200 seconds before the
		// final flush below runs regardless of whether speaking finished.
		for (int n = 0; n < 1000; n ++) {
			if (waitUntilDone(delay)) break;
			
			// Get snapshot to check if the message index keeps on changing while waiting
			Variant snapshotEndMessageIndexVariant = fOutputStreamComponent.invoke("seek", 0, SEEK_RELATIVE_CURRENT);
			snapshotEndMessageIndex = snapshotEndMessageIndexVariant.changeType(Variant.VariantInt).getInt();
			// Audio is pushed only when the stream position grew since the last poll, so the same
			// bytes are never handed twice to the data handler.
			if (snapshotEndMessageIndex > snapshotPreviousEndMessageIndex) {
				if (!processAudioAsync(snapshotEndMessageIndex)) {
					return;
				}
				snapshotPreviousEndMessageIndex = snapshotEndMessageIndex;
			}
		}
		
		// Get end of message index
		Variant endMessageIndexVariant = fOutputStreamComponent.invoke("seek", 0, SEEK_RELATIVE_END);
		int endMessageIndex = endMessageIndexVariant.changeType(Variant.VariantInt).getInt();
		
		// Only process audio if message index has changed
		if (endMessageIndex > snapshotEndMessageIndex) {
			processAudioAsync(endMessageIndex);
		}
	}
	
	@SuppressWarnings("unused")
	private void processAudioAfterDone() {
		waitUntilDone(10000);
		
		// Get end of message index
		Variant endMessageIndexVariant = fOutputStreamComponent.invoke("seek", 0, SEEK_RELATIVE_CURRENT);
		int endMessageIndex = endMessageIndexVariant.changeType(Variant.VariantInt).getInt() - fRequiredChunk;
		
		// Call audio processing function
		processAudioAsync(endMessageIndex);
	}
	
	@SuppressWarnings("unused")
	private boolean processAudioSync(int endMessageIndex) {
		// Seek to the current read position of the stream
		fOutputStreamComponent.invoke("seek", readIndex, SEEK_RELATIVE_START);

		do {
			Variant samples = new Variant((short) 8192, true);
			int actualChunk = fRequiredChunk;
			
			// Make sure chunk is not bigger than remaining length
			if (readIndex + fRequiredChunk > endMessageIndex) {
				actualChunk = endMessageIndex - readIndex;
			}
			
			// Read data, returns nr of read bytes
			Variant count = fOutputStreamComponent.invoke("read", samples, new Variant(actualChunk));
			
			int readBytes = count.changeType(Variant.VariantInt).getInt();
			
			readIndex += readBytes;
			
			// Change to byte array
			byte[] bytes = samples.toSafeArray().toByteArray();
			
			// Check if not end of stream
			if (bytes.length == 0) return true;
			
			// Put audio data through filter
			if (!fAudioDataHandler.processAudio(bytes)) return false;

		} while (readIndex < endMessageIndex);
	
		return true;
	}
	
	/**
	 * Callers pass a byte count within the stream; chunks run from readIndex up to
	 * endMessageIndex, at most fRequiredChunk each. Example: readIndex 2000, end 2500, chunk 1024
	 * gives one 500-byte chunk. A false from the handler stops processing and is passed back so
	 * processAudio can return early.
	 */
	private boolean processAudioAsync(int endMessageIndex) {
		// Get all data of the output stream as a variant
		Variant samplesVariant = Dispatch.call(fOutputStreamComponent, "getData"); 
			
		// Change variant to byte array
		byte[] bytes = samplesVariant.toSafeArray().toByteArray();
		
		do {
			int actualChunk = fRequiredChunk;
			// Make sure chunk is not bigger than remaining length
			if (readIndex + fRequiredChunk > endMessageIndex) {
				actualChunk = endMessageIndex - readIndex;
			}
			
			// Read actual chunk from byte array
			byte[] bytesChunk = readArray(bytes, actualChunk); 
			readIndex += bytesChunk.length;
			
			// Check if not end of stream
			if (bytesChunk.length == 0) return true;
	
			// Put audio data through filter
			if (!fAudioDataHandler.processAudio(bytesChunk)) return false;
			
		} while (readIndex < endMessageIndex);
		
		return true;
	}
	
	/**
	 * Copies actualChunk bytes starting at readIndex; readIndex plus actualChunk must not pass the
	 * array length.
	 */
	private byte[] readArray(byte[] bytes, int actualChunk) {
		byte[] bytesChunk = new byte[actualChunk];
		System.arraycopy(bytes, readIndex, bytesChunk, 0, actualChunk);
		return bytesChunk;
	}
	
	/**
	 * Must run before each speak so the memory stream holds only the new message; offsets in
	 * processAudio assume data starts at byte 0.
	 */
	private void resetBuffer() {
		ComThread.Release();
		configureOutputStream();
		fOutputStreamComponent.invoke("seek", 0, SEEK_RELATIVE_START);
	}
	
	public void volume (int volume) {
		fTTSComponent.setProperty("volume", volume);
		// keep this value in case we need to set it before calling speak
		fVolume = volume;
	}
	
	public void rate(int rate) {
		fTTSComponent.setProperty("rate", rate);
		// keep this value in case we need to set it before calling speak
		fRate = rate;
	}

	/**
	 * Only stored; speak wraps each message in pitch markup using this value.
	 */
	public void pitch(int pitchOffset) {
		// Set pitch value before speak method call
		fPitchOffset = pitchOffset;
	}
	
	/**
	 * Returns a list of all available voices in String format
	 * 
	 * @return all available voices, words are separated with __ so you can distinguish their meaning
	 */
	public String[] getAllVoicesWithLanguageCode() {
		List<String> voicesList = new ArrayList<String>();
		Dispatch voices = Dispatch.call(fTTSDispatch, "getVoices").toDispatch();
        Variant itemCount = Dispatch.get(voices,"Count");
        for (int i = 0; i < itemCount.changeType(Variant.VariantInt).getInt(); i++) {
        	Dispatch voiceDispatch = Dispatch.call(voices, "Item", new Variant(i)).toDispatch();
        	Variant voiceName = Dispatch.call(voiceDispatch, "GetDescription");
        	String voiceIdentifier = voiceName.toString();
        	String rfcLanguageCode = getRFCCombinedCode(voiceDispatch);
			// Filter out samples
			if (rfcLanguageCode != null && !rfcLanguageCode.startsWith(" none") && !voiceIdentifier.startsWith("SampleTTSVoice")) {
				// Spaces become "__" so the single space before the language codes separates name
				// from codes.
				voiceIdentifier = voiceIdentifier.replaceAll(" ", "__");
	        	voicesList.add(voiceIdentifier + rfcLanguageCode);
			}
        }
        return voicesList.toArray(new String[voicesList.size()]);	
	}
	
	/**
	 * Gets the language attribute of this voice. Return it in a readable format.
	 * 
	 * @param voiceDispatch, the voice
	 * @return the space separated RFC language and country codes, or null if unavailable
	 */
	private String getRFCCombinedCode(Dispatch voiceDispatch) {
		try {
			if (voiceDispatch == null) return null;
			
    		Variant languageAttributeVariant = Dispatch.call(voiceDispatch, "GetAttribute", "language");
    		if (languageAttributeVariant == null) return null;
    		String languageCode = languageAttributeVariant.toString();
    		if (languageCode == null) return null;
    		
    		// Only the text before the last ';' part is kept, so a voice listing several IDs is
    		// looked up by its first.
    		if (languageCode.contains(";")) {
    			languageCode = languageCode.replaceAll(";[a-zA-Z0-9]*$", "");
    		}
    		languageCode = languageCode.toLowerCase().trim();
    		
    		// Return a space separated list of codes
    		return getCombinedRFCCode(languageCode);
		}
		catch (Exception ex) {
			log.error("Error in getRFCCombinedCode method:\n" + ex);
			return null;
		}
	}
	
	/**
	 * Converts a Microsoft language code to space separated RFC language and country codes
	 * 
	 * @param microsoftCombinedCode
	 * @return the codes, each prefixed with a space, "none" where not identified
	 * @throws IOException
	 */
	private String getCombinedRFCCode(String microsoftCombinedCode) throws IOException {
		microsoftCombinedCode = microsoftCombinedCode.toLowerCase();
		
		// Correct hex code which is only 3 digits
		if (microsoftCombinedCode.length() == 3) {
			microsoftCombinedCode = "0" + microsoftCombinedCode;
		}
		String rfcCombinedCode = getRFCLanguageCountryCode(microsoftCombinedCode);
		// Both codes come back with a leading space so they can be appended straight to a voice
		// name.
		if (rfcCombinedCode != null) return " " + rfcCombinedCode;
		
		String rfcLanguageCode = getRFCLanguageCode(microsoftCombinedCode);
		if (rfcLanguageCode != null) return " " + rfcLanguageCode + " none";

		log.error("Language code: " + microsoftCombinedCode + " not specified");
		// When nothing is identified both parts read "none", which filterVoice uses to reject the
		// voice.
		return " none none";
	} 	
	
	/**
	 * Gets the language code associated with a hexadecimal Microsoft language ID code.
	 *
	 * @param microsoftCombinedCode, the Microsoft language ID code (4 hexadecimal digits)
	 * @return the language code for the last two digits or null if not identified
	 * @throws IOException 
	 */

	private String getRFCLanguageCode(String microsoftCombinedCode) throws IOException {
		// The last two hex digits select the language alone, e.g. "0409" gives "09".
		String microsoftLanguageCode = microsoftCombinedCode.substring(2);
		return fLanguageProperties.getLanguageCodeProperty(microsoftLanguageCode);
	}
	
	/**
	 * Gets the language-country code associated with a hexadecimal Microsoft language ID code.
	 *
	 * @param microsoftCombinedCountryCode, the Microsoft language ID code (4 hexadecimal digits)
	 * @return the RFC language-country code or null if not identified
	 * @throws IOException 
	 */

	private String getRFCLanguageCountryCode(String microsoftCombinedCountryCode) throws IOException {
		return fLanguageProperties.getLanguageCountryCodeProperty(microsoftCombinedCountryCode);
	}
	
	/**
	 * Filter speakable engines
	 * 
	 * @return true if the language of the voice is identified
	 */
	private boolean filterVoice(Dispatch voiceDispatch) {
		try {
			if (voiceDispatch == null) return false;
			
    		Variant languageAttributeVariant = Dispatch.call(voiceDispatch, "GetAttribute", "language");
    		if (languageAttributeVariant == null) return false;
    		String languageCode = languageAttributeVariant.toString();
    		if (languageCode == null) return false;
    		
    		if (languageCode.contains(";")) {
    			languageCode = languageCode.replaceAll(";[a-zA-Z0-9]*$", "");
    		}
    		
    		// Return a space separated list of codes
    		String rfcCode = getCombinedRFCCode(languageCode);
    		
    		// If code starts with none, do not include this voice
    		if (!rfcCode.startsWith(" none")) {
    			return true;
    		}
   		
    		return false;
		}
		catch (Exception ex) {
			log.error("Error in filterVoice method:\n" + ex);
			return false;
		}
	} 		
	
	/**
	 * Returns a string with the name of the current voice.
	 * @return a message giving the name of the current voice.
	 */	
	  public String getVoice() {
		  ActiveXComponent voiceComponent = fTTSComponent.getPropertyAsComponent("voice");
		  Variant voiceName = voiceComponent.invoke("getDescription");
		  return voiceName.toString() + "\n\n";
	  }
	  
	public String getVoiceIdentifier() {
		return fVoiceIdentifier;
	}
	
	/**
	 * 
	 * @param voiceIdentifier
	 * @return true if successful, false if not
	 */	
	public boolean setVoice(String voiceIdentifier) {
		// The audio format is reread after a voice change because the new voice may write a
		// different sample rate.
		if (setSpeechPlatformVoice(voiceIdentifier)) {
			obtainAudioFormat();
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the voice. 
	 * @param voiceIdentifier - a part of the voice description, words separated with __,
	 *  matched case-insensitively
	 * @return true if successful, false if not
	 */	
	private boolean setSpeechPlatformVoice(String voiceIdentifier) {
		if (voiceIdentifier == null) return false;
		// Reverses the "__" separators produced by getAllVoicesWithLanguageCode so a listed
		// identifier matches the spoken description.
		voiceIdentifier = voiceIdentifier.replaceAll("__", " ");
		voiceIdentifier = voiceIdentifier.toLowerCase();
		
		Dispatch voices = Dispatch.call(fTTSDispatch, "getVoices").toDispatch();
        Variant itemCount = Dispatch.get(voices,"Count");
        for (int i = 0; i < itemCount.changeType(Variant.VariantInt).getInt(); i++) {
        	Dispatch voiceDispatch = Dispatch.call(voices, "Item", i).toDispatch();
			if (filterVoice(voiceDispatch)) {
            	Variant voiceNameVariant = Dispatch.call(voiceDispatch, "GetDescription");
                String voiceName = voiceNameVariant.toString();

                // The first voice whose description contains the identifier wins, so a short
                // identifier may select an earlier voice than intended.
                if (voiceName != null && voiceName.toLowerCase().contains(voiceIdentifier)) {
                	fVoiceIdentifier = voiceName;
                	Dispatch.putRef(fTTSDispatch, "voice", voiceDispatch);
                	return true;
                }
            }
        }
        return false;
	}
	
	public void pause() {
		fTTSComponent.invoke("pause");
	}
	
	public void resume() {
		fTTSComponent.invoke("resume");
	}
	
	public void cancelAll() {
	}
	
	public void setPunctuation(boolean mode) {
		// Speaking punctuation keeps the asynchronous flag, so speak still returns at once.
		if (mode) fSpeakFlags = SVSFNLPSpeakPunc | SVSFlagsAsync;
		else fSpeakFlags = SVSFlagsAsync;
	}
	
	/**
	 * Release COM library
	 */
	public void close(){
        // Fields are cleared after release so later calls fail rather than use released COM
        // objects.
        if (fTTSComponent != null) fTTSComponent.safeRelease();
        ComThread.Release();
        try {
            // A short pause after releasing COM; an interrupt is ignored and closing continues.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
		fTTSComponent = null;
		fTTSDispatch = null;
		fOutputStreamComponent = null;
	}
	
	public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler) {
		this.fAudioDataHandler = audioDataHandler;
		return true;
	}
}
