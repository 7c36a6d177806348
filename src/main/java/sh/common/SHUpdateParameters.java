/*
 * Carries the voice settings a message asks for; the client settings build one from their current
 * values. The string fields are never null, so readers can compare them to "" directly.
 */
package sh.common;

import sh.connections.SHUpdateParametersInterface;

/**
 * Parameter changes carried with a message: "" and -998F mean unchanged.
 */
public class SHUpdateParameters implements SHUpdateParametersInterface
{
   private String fEngineIdentifier;
   private String fLanguageCode;
   private String fVoiceIdentifier;
   private String fVariantIdentifier;
   private float fVolume;
   private float fRate;
   private float fPitch;
   /**
    * False on creation; markInsertUpdate sets it and nothing here clears it.
    */
   private boolean fInsertUpdate = false;

   public SHUpdateParameters(String engineIdentifier, String languageCode, String voiceIdentifier, String variantIdentifier,
                             float volume, float rate, float pitch)
   {
      // A null argument becomes "", so null and empty both read as unchanged.
      fEngineIdentifier = (engineIdentifier == null) ? "" : engineIdentifier;
      fLanguageCode = (languageCode == null) ? "" : languageCode;
      fVoiceIdentifier = (voiceIdentifier == null) ? "" : voiceIdentifier;
      fVariantIdentifier = (variantIdentifier == null) ? "" : variantIdentifier;
      // Floats are stored as given; only -998F reads as unchanged, so 0 is a real setting, for
      // example rate 0 meaning normal speed.
      fVolume = volume;
      fRate = rate;
      fPitch = pitch;
   }

   public String getEngineIdentifier()
   {
      return fEngineIdentifier;
   }

   public String getLanguageCode()
   {
      return fLanguageCode;
   }

   public String getVoiceIdentifier()
   {
      return fVoiceIdentifier;
   }

   public String getVariantIdentifier()
   {
      return fVariantIdentifier;
   }

   public float getVolume()
   {
      return fVolume;
   }

   public float getRate()
   {
      return fRate;
   }

   public float getPitch()
   {
      return fPitch;
   }

   public void markInsertUpdate()
   {
      fInsertUpdate = true;
   }

   public boolean isInsertUpdate()
   {
      return fInsertUpdate;
   }
}
