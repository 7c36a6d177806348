/*
 * Adapts extended SSIP-style commands to a speech client: each public method converts its string
 * or numeric argument into the form the client expects and forwards it to an SHServerClient built
 * in the constructor and wired to the same events listener. Engine, language, voice and variant
 * selection pass straight through, while priority names, volume and ON/OFF switches are translated
 * first. An optional SHServerCommMessageData exists only after setMessageData("ON"); while it
 * exists it is told about every spoken message and every cancel and answers getMessageData
 * queries, otherwise those steps are skipped and queries return "NONE".
 */
package sh.server.essip;

import log.common.CascadingLoggerInterface;

import sh.comm.SHServerCommMessageData;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHServerClientInterface;
import sh.server.SHServerClient;
import sh.settings.SHEngineParameters;

public class SHExtendedSSIPCommandMapper {
  private CascadingLoggerInterface log;
  private SHEventsListenerInterface fEventsListener;
  private SHServerClientInterface   fClient;

  /**
   * Null until message data is switched on; checked before every use so speaking and cancelling
   * work either way.
   */
  private SHServerCommMessageData   fServerCommMessageData;

  public SHExtendedSSIPCommandMapper(SHEventsListenerInterface eventsListener,
                                     CascadingLoggerInterface  logger)
  {
    log = logger.clone(SHExtendedSSIPCommandMapper.class);

    fEventsListener = eventsListener;
    fClient         = new SHServerClient(logger);

    fClient.setEventsListener(eventsListener);
  }

  public void initialize(String clientIdentifier) {
    fClient.initialize(clientIdentifier);
  }

  public void close() {
    fClient.close();
  }

  public void setClientIdentifierCaption(String clientIdentifierCaption) {
    fClient.setClientIdentifierCaption(clientIdentifierCaption);
  }

  /**
   * Maps a priority name to a numeric level and a self-cancel flag, for example "text" gives level
   * 3 with self-cancel. A null name returns false without touching the client.
   */
  public boolean setPriority(String priority) {
    if (priority == null) return false;

    // Any unrecognized name keeps these defaults, which are the same as "progress" (level 2, no
    // self-cancel).
    int     priorityLevel = 2;
    boolean selfCancel    = false;

    if (priority.equalsIgnoreCase("important")) {
      priorityLevel = 5;
      selfCancel    = false;
    } else if (priority.equalsIgnoreCase("message")) {
      priorityLevel = 4;
      selfCancel    = false;
    } else if (priority.equalsIgnoreCase("text")) {
      priorityLevel = 3;
      selfCancel    = true;
    } else if (priority.equalsIgnoreCase("progress")) {
      priorityLevel = 2;
      selfCancel    = false;
    } else if (priority.equalsIgnoreCase("notification")) {
      priorityLevel = 1;
      selfCancel    = true;
    }

    return fClient.setPriority(priorityLevel, selfCancel);
  }

  public String[] listOutputModules() {
    return fClient.getEngineIdentifiers();
  }

  public boolean setOutputModule(String engineIdentifier) {
    return fClient.selectEngine(engineIdentifier);
  }

  public boolean setLanguage(String languageCode) {
    return fClient.selectLanguage(languageCode);
  }

  public String[] listSynthesisVoices() {
    return fClient.getVoiceIdentifiers();
  }

  public boolean setSynthesisVoice(String voiceIdentifier) {
    return fClient.selectVoice(voiceIdentifier);
  }

  public String[] listVoices() {
    return fClient.getVariantIdentifiers();
  }

  public boolean setVoice(String voiceIdentifier) {
    return fClient.selectVariant(voiceIdentifier);
  }

  /**
   * The message data is notified before the speech is queued, so it already knows the message
   * identifier when the client starts producing audio for it.
   */
  public void speak(int messageIdentifier, String message) {
    if (fServerCommMessageData != null)
      fServerCommMessageData.indicateSpeak(messageIdentifier,
                                           message,
                                           false);

    fClient.speakAsync(messageIdentifier, message);
  }

  public void speakChar(int messageIdentifier, String message) {
    if (fServerCommMessageData != null)
      fServerCommMessageData.indicateSpeak(messageIdentifier,
                                           message,
                                           false);

    fClient.speakAsyncChar(messageIdentifier, message);
  }

  public void speakKey(int messageIdentifier, String message) {
    if (fServerCommMessageData != null)
      fServerCommMessageData.indicateSpeak(messageIdentifier,
                                           message,
                                           false);

    fClient.speakAsyncKey(messageIdentifier, message);
  }

  public void pause() {
    fClient.pause();
  }

  public void resume() {
    fClient.resume();
  }

  public void stop() {
    fClient.stop();
  }

  /**
   * Message data is cancelled before the client so its state is cleared before the client cancels
   * playback.
   */
  public void cancel() {
    if (fServerCommMessageData != null)
      fServerCommMessageData.cancel();

    fClient.cancel();
  }

  public boolean setVolume(float volume) {
    // Rescales linearly before forwarding: -100 becomes 0, 0 becomes 50 and 100 becomes 100.
    volume = (float) ((volume + 100.0)/2.0);

    return fClient.setVolume(volume);
  }

  public boolean setRate(float rate) {
    return fClient.setRate(rate);
  }

  public boolean setPitch(float pitch) {
    return fClient.setPitch(pitch);
  }

  public boolean setPunctuation(String level) {
    return fClient.setProperty("module.punctuation.level",
                               level);
  }

  public boolean setCapitalLetterRecognition(String mode) {
    // A "pitchLevel=" prefix selects the pitch level instead of the indicator mode; "pitchLevel=
    // 3" is stripped and trimmed to "3".
    if (mode.startsWith("pitchLevel=")) {
      mode = mode.replaceAll("^pitchLevel=", "").trim();

      return fClient.setProperty("module.char.capital.indicator.pitch.level", mode);
    }

    // "icon" is sent to the client as "pitch"; every other mode passes through unchanged.
    if (mode.equalsIgnoreCase("icon"))
      mode = "pitch";

    return fClient.setProperty("module.char.capital.indicator", mode);
  }

  public boolean setSpelling(String mode) {
    // Only "ON" in any letter case enables the setting; every other value, including "OFF",
    // becomes "false".
    mode = mode.equalsIgnoreCase("ON") ? "true" : "false";

    return fClient.setProperty("module.spelling.mode", mode);
  }

  public boolean setSSML(String mode) {
    mode = mode.equalsIgnoreCase("ON") ? "true" : "false";

    return fClient.setProperty("module.ssml.mode", mode);
  }

  public boolean setRateBoost(String mode) {
    mode = mode.equalsIgnoreCase("ON") ? "true" : "false";

    return fClient.setProperty("engine.use.sonic",
                               mode);
  }

  public boolean setSilenceBeforeMessage(String silenceMilliseconds) {
    return fClient.setProperty("module.silence.before.message",
                               silenceMilliseconds);
  }

  /**
   * Reads a property from the shared engine parameters rather than from the client, returning
   * "NONE" when either argument is null or the property is absent.
   */
  public String getEngineFactoryProperty(String engineIdentifier, String key) {
    String propertyValue;
    final String EMPTY_VALUE = "NONE";

    if ((engineIdentifier == null) || (key == null))
      return EMPTY_VALUE;

    propertyValue = SHEngineParameters.getInstance(log).getEngineFactoryProperty(engineIdentifier,
                                                                             key);

    if (propertyValue == null)
      propertyValue = EMPTY_VALUE;

    return propertyValue;
  }

  /**
   * Each "ON" call builds a fresh message data object and replaces any earlier one; any other
   * value drops it.
   */
  public boolean setMessageData(String mode) {
    if (mode.equalsIgnoreCase("ON")) {
      fServerCommMessageData = new SHServerCommMessageData(fEventsListener, log);
    } else {
      fServerCommMessageData = null;
    }

    // The client receives the new handler, or null when switched off, so its audio goes to the
    // same object that speak and cancel notify.
    return fClient.setAudioDataHandler(fServerCommMessageData);
  }

  /**
   * Returns "NONE" both for missing arguments and for data the message data object does not have.
   */
  public String getMessageData(String type, String identifier) {
    String messageData;
    final String EMPTY_VALUE = "NONE";

    // Message data is only available after it has been switched on
    if ((type == null) || (identifier == null) || (fServerCommMessageData == null))
      return EMPTY_VALUE;

    messageData = fServerCommMessageData.getMessageData(type, identifier);

    if (messageData == null)
      messageData = EMPTY_VALUE;

    return messageData;
  }
}
