/*
 * Declares the operations of one client session: attaching a listener and an audio handler,
 * opening with a client identifier and closing, a caption, priority, engine, language, voice and
 * variant selection, asynchronous speaking of three kinds, playback control, volume, rate, pitch
 * and a property setter.
 */
package sh.connections;

/**
 * Interface of one client session of the server.
 */
public interface SHServerClientInterface
{
   public boolean setEventsListener(SHEventsListenerInterface eventsListener);
   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler);
   public boolean initialize(String clientIdentifier);
   public boolean close();
   public void setClientIdentifierCaption(String clientIdentifierCaption);

   public boolean setPriority(int level, boolean selfCancel);
   public String[] getEngineIdentifiers();
   public boolean selectEngine(String engineIdentifier);
   public boolean selectLanguage(String languageCode);
   public String[] getVoiceIdentifiers();
   public boolean selectVoice(String voiceIdentifier);
   public String[] getVariantIdentifiers();
   public boolean selectVariant(String variantIdentifier);

   /**
    * Unlike the speak calls of SHModuleInterface and SHTTSInterface, none of these takes a
    * speakSync flag.
    */
   public boolean speakAsync(int messageIdentifier, String message);
   public boolean speakAsyncChar(int messageIdentifier, String message);
   public boolean speakAsyncKey(int messageIdentifier, String message);
   public boolean pause();
   public boolean resume();
   public boolean stop();
   public boolean cancel();

   public boolean setVolume(float volume);
   public boolean setRate(float rate);
   public boolean setPitch(float pitch);
   public boolean setProperty(String key, String value);
}
