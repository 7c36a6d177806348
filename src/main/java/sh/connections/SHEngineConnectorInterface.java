/*
 * Declares the calls that the engine layer forwards to a speech engine: lifecycle, engine,
 * language, voice and variant selection, speaking and playback control, volume, rate and pitch,
 * string properties, and the listener and handlers that the engine reports to.
 * SHEngineFilterAdaptor implements it by forwarding each call to a wrapped connector.
 */
package sh.connections;

/**
 * Interface of an engine connector: the calls that the modules make on a speech engine.
 */
public interface SHEngineConnectorInterface
{
   public boolean initialize();
   public boolean close();
   public void checkEngine();

   public String[] getEngineIdentifiers();
   public boolean selectEngine(String engineIdentifier);
   public boolean selectLanguage(String languageCode);
   public String[] getVoiceIdentifiers();
   public boolean selectVoice(String voiceIdentifier);
   public String[] getVariantIdentifiers();
   public boolean selectVariant(String variantIdentifier);

   public boolean speak(int messageIdentifier, String message, boolean speakSync);
   public boolean pause();
   public boolean resume();
   public boolean cancel();

   public boolean setVolume(float volume);
   public boolean setRate(float rate);
   public boolean setPitch(float pitch);

   /**
    * SHEngineFilterAdaptor reads the key engine.supports.audio.data and acts only on the exact
    * value "true".
    */
   public String getProperty(String key);
   public boolean setProperty(String key, String value);

   public boolean setEventsListener(SHEventsListenerInterface eventsListener);
   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler);
   public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers);
}
