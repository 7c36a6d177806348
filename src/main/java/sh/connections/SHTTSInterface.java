/*
 * Declares a reduced speech API: listing and selecting engines, languages and voices, listing
 * variants, speaking with a sync flag, cancel, close, rate and pitch, reading a property and
 * setting the audio data handler.
 */
package sh.connections;

/**
 * Interface of the client-side speech API.
 */
public interface SHTTSInterface
{
   public String[] getEngineIdentifiers();
   public boolean selectEngine(String engineIdentifier);
   public boolean selectLanguage(String languageCode);
   public String[] getVoiceIdentifiers();
   public boolean selectVoice(String voiceIdentifier);
   public String[] getVariantIdentifiers();
   public boolean speak(int messageIdentifier, String text, boolean speakSync);
   public boolean cancel();
   public boolean close();
   public boolean setRate(float rate);
   public boolean setPitch(float pitch);
   public String getProperty(String key);
   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler);
}
