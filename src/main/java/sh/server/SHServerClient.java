/*
 * Server-side handle for one connected client: it keeps the client's speech settings in a
 * parameters object registered with the shared multiplexer, and forwards speaking, listing and
 * property calls to a module wrapper. initialize must run before almost every other method,
 * because the parameters and the wrapper stay null until then. The events listener and audio
 * handler passed to the multiplexer are the ones stored when an engine is selected. Because
 * initialize already selects the default engine, both should be set before it is called.
 */
package sh.server;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.common.SHClientParameters;
import sh.common.SHConfig;
import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHClientParametersInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHModuleInterface;
import sh.connections.SHModuleTimestampInterface;
import sh.connections.SHServerClientInterface;
import sh.module.SHModuleTimestamp;
import sh.module.server.SHModuleServerClientWrapper;

public class SHServerClient implements SHServerClientInterface {
	private CascadingLoggerInterface log;
	private SHModuleInterface fModuleClient;
	private SHEventsListenerInterface fEventsListener;
	private SHAudioDataHandlerInterface fAudioDataHandler;
	private SHMultiplexer fMultiplexer;
	private SHModuleTimestampInterface fModuleTimestamp;
	private String fClientIdentifier;
	private SHClientParametersInterface fClientParameters;
	private String fEngineIdentifierDefault = "";

	public SHServerClient(CascadingLoggerInterface Log) {
		log = Log.clone(SHServerClient.class);
		fModuleTimestamp = new SHModuleTimestamp();
		fMultiplexer = SHMultiplexer.getInstance(log);
		// The default engine identifier is read once per client, as the raw server property value.
		fEngineIdentifierDefault = SHConfig.getServerProperty("server.engine.identifier.client.default");
	}
	
	/**
	 * The order matters here: the parameters are registered with the multiplexer before the
	 * wrapper is built and the default engine is selected. selectEngine's result is not checked,
	 * so true means only that no exception was thrown.
	 */
	public boolean initialize(String clientIdentifier) {
		try {
			fClientIdentifier = clientIdentifier;
			fClientParameters = new SHClientParameters(fClientIdentifier);
			fMultiplexer.setClientParameters(fClientIdentifier, fClientParameters);
			String settingsBaseDirectory = SHConfig.getSettingsBaseDirectory();
			fModuleClient = new SHModuleServerClientWrapper(fClientIdentifier, fMultiplexer, fModuleTimestamp, settingsBaseDirectory, log);
			fModuleClient.setProperty("module.engine.identifier", fEngineIdentifierDefault);
			selectEngine(fEngineIdentifierDefault);
			return true;
		} catch (Exception ex) {
			log.error("Error in initialize method:\n"+StackTrace.stackToString(ex));
			return false;
		}
	}
	
	public boolean close() {
		try {
			// Only the multiplexer's record of this client is released; the module wrapper and
			// parameters are left as they are.
			fMultiplexer.releaseClient(fClientIdentifier);
			return true;
		} catch (Exception ex) {
			log.error("Error in close method:\n"+StackTrace.stackToString(ex));
			return false;
		}
	}
	
	public void setClientIdentifierCaption(String ClientIdentifierCaption) {
		if (fClientParameters != null)
			fClientParameters.setClientIdentifierCaption(ClientIdentifierCaption);
	}
	
	public boolean setPriority(int level, boolean self_cancel) {
		return fModuleClient.setPriority(level, self_cancel);
	}

	public String[] getEngineIdentifiers() {
		return fModuleClient.getEngineIdentifiers();
	}
	
	/**
	 * Voice and variant are reset to "default" on every engine change, so any earlier selectVoice
	 * or selectVariant is lost. The module property is updated only after selectModule succeeds.
	 * If it fails, multiplexer.selectEngine is not called. Any exception yields false.
	 */
	public boolean selectEngine(String engineIdentifier) {
		try {
			fClientParameters.setEngineIdentifier(engineIdentifier);
			fClientParameters.setModuleTimestamp(fModuleTimestamp);
			fClientParameters.setEventsListener(fEventsListener);
			fClientParameters.setAudioDataHandler(fAudioDataHandler);
			fClientParameters.setVoiceIdentifier("default");
			fClientParameters.setVariantIdentifier("default");
			boolean status = fMultiplexer.selectModule(fClientIdentifier, engineIdentifier, fModuleTimestamp, fEventsListener, fAudioDataHandler);
			if (status && (fModuleClient != null))
				fModuleClient.setProperty("module.engine.identifier", engineIdentifier);
			if (!status)
				return false;
			return fMultiplexer.selectEngine(fClientIdentifier, engineIdentifier);
		} catch (Exception ex) {
			log.error("Error in selectEngine method\n"+StackTrace.stackToString(ex));
			return false;
		}
	}

	public String getSelectedEngineIdentifier() {
		return fClientParameters.getEngineIdentifier();
	}

	/**
	 * This setter, like the other select and set methods that only write to the parameters object,
	 * always returns true and does no validation.
	 */
	public boolean selectLanguage(String languageCode) {
		fClientParameters.setLanguageCode(languageCode);
		return true;
	}

	public String getSelectedLanguageCode() {
		return fClientParameters.getLanguageCode();
	}

	public String[] getVoiceIdentifiers() {
		return fModuleClient.getVoiceIdentifiers();
	}

	public boolean selectVoice(String voiceIdentifier) {
		fClientParameters.setVoiceIdentifier(voiceIdentifier);
		return true;
	}

	public String getSelectedVoiceIdentifier() {
		return fClientParameters.getVoiceIdentifier();
	}
	
	public String[] getVariantIdentifiers() {
		return fModuleClient.getVariantIdentifiers();
	}
	
	public boolean selectVariant(String variantIdentifier) {
		fClientParameters.setVariantIdentifier(variantIdentifier);
		return true;
	}
	
	public String getSelectedVariantIdentifier() {
		return fClientParameters.getVariantIdentifier();
	}
	
	/**
	 * The three speak variants differ only in the wrapper method they call, and each passes false
	 * as the last argument.
	 */
	public boolean speakAsync(int messageIdentifier, String message) {
		return fModuleClient.speak(messageIdentifier, message, false);
	}

	public boolean speakAsyncChar(int messageIdentifier, String message) {
		return fModuleClient.speakChar(messageIdentifier, message, false);
	}

	public boolean speakAsyncKey(int messageIdentifier, String message) {
		return fModuleClient.speakKey(messageIdentifier, message, false);
	}

	public boolean pause() {
		return fModuleClient.pause();
	}

	public boolean resume() {
		return fModuleClient.resume();
	}

	public boolean stop() {
		return fModuleClient.stop();
	}

	public boolean cancel() {
		return fModuleClient.cancel();
	}

	/**
	 * The value is stored as given, with no range check.
	 */
	public boolean setVolume(float volume) {
		fClientParameters.setVolume(volume);
		return true;
	}

	public float getVolume() {
		return fClientParameters.getVolume();
	}

	public boolean setRate(float rate) {
		fClientParameters.setRate(rate);
		return true;
	}

	public float getRate() {
		return fClientParameters.getRate();
	}

	public boolean setPitch(float pitch) {
		fClientParameters.setPitch(pitch);
		return true;
	}

	public float getPitch() {
		return fClientParameters.getPitch();
	}

	public boolean setProperty(String key, String value) {
		return fModuleClient.setProperty(key, value);
	}

	/**
	 * The listener is only stored; it reaches the multiplexer at the next selectEngine, or at the
	 * next setAudioDataHandler call after initialize.
	 */
	public boolean setEventsListener(SHEventsListenerInterface eventsListener) {
		fEventsListener = eventsListener;
		return true;
	}

	/**
	 * Before initialize this only stores the handler; afterwards it reaches the multiplexer at
	 * once, through the client's engine selection.
	 */
	public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler) {
		fAudioDataHandler = audioDataHandler;
		// Null parameters mean initialize has not run yet, so there is no client registered with
		// the multiplexer to update.
		if (fClientParameters == null)
			return true;
		fClientParameters.setAudioDataHandler(audioDataHandler);
		// The currently selected engine is kept, and the stored events listener is passed along
		// too; the result of selectModule becomes this method's result.
		return fMultiplexer.selectModule(fClientIdentifier, fClientParameters.getEngineIdentifier(), fModuleTimestamp, fEventsListener, audioDataHandler);
	}
}
