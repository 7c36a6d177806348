/*
 * Declares the per-client state a caller reads and writes: a caption, a string property map with
 * an update-required flag, the events listener, audio data handler and module timestamp assigned
 * to the client, and the current engine, language, voice, variant, volume, rate and pitch, which
 * getClonedUpdateParameters returns together as one update.
 */
package sh.connections;

/**
 * Interface of the settings of one client, held by the server multiplexer.
 */
public interface SHClientParametersInterface
{
   public String getClientIdentifierCaption();
   public void setClientIdentifierCaption(String clientIdentifierCaption);

   public String getProperty(String key);
   public void setProperty(String key, String value);
   /**
    * A caller that acts on this flag clears it through resetPropertiesUpdateRequired; no other
    * call in this interface clears it.
    */
   public boolean isPropertiesUpdateRequired();
   public void resetPropertiesUpdateRequired();

   public SHEventsListenerInterface getEventsListener();
   public void setEventsListener(SHEventsListenerInterface eventsListener);
   public SHAudioDataHandlerInterface getAudioDataHandler();
   public void setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler);
   public SHModuleTimestampInterface getModuleTimestamp();
   public void setModuleTimestamp(SHModuleTimestampInterface moduleTimestamp);

   public String getEngineIdentifier();
   public void setEngineIdentifier(String engineIdentifier);
   public String getLanguageCode();
   public void setLanguageCode(String languageCode);
   public String getVoiceIdentifier();
   public void setVoiceIdentifier(String voiceIdentifier);
   public String getVariantIdentifier();
   public void setVariantIdentifier(String variantIdentifier);
   public float getVolume();
   public void setVolume(float volume);
   public float getRate();
   public void setRate(float rate);
   public float getPitch();
   public void setPitch(float pitch);

   /** @return All current values, as an update to apply */
   public SHUpdateParametersInterface getClonedUpdateParameters();
}
