package sh.connections;

/**
 * Interface of the parameter changes carried with a message. An empty string and -998F mean
 * "unchanged".
 */
public interface SHUpdateParametersInterface
{
   /**
    * Marker for volume, rate and pitch; string values use the empty string instead.
    */
   public static final float UNCHANGED = -998F;

   public String getEngineIdentifier();
   public String getLanguageCode();
   public String getVoiceIdentifier();
   public String getVariantIdentifier();
   public float getVolume();
   public float getRate();
   public float getPitch();

   /** Marks the update to be applied whole, e.g. after the engine or the client changed */
   public void markInsertUpdate();
   public boolean isInsertUpdate();
}
