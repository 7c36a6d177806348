/*
 * Holds one client's caption, voice settings, event and audio targets, and module properties, each
 * read and written through synchronized methods so the connection and dispatch threads see whole
 * values. Module properties work with a dirty flag: setProperty raises it, and the sender checks
 * isPropertiesUpdateRequired before pushing the map with a message, then calls
 * resetPropertiesUpdateRequired. getClonedUpdateParameters copies the voice settings under the
 * same lock, so one update never mixes old and new values.
 */
package sh.common;

import java.util.HashMap;
import java.util.Map;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHClientParametersInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHModuleTimestampInterface;
import sh.connections.SHUpdateParametersInterface;

/**
 * Settings of one client, held by the server multiplexer. Volume is on 0..100 (default 100), rate
 * and pitch on -100..100 (default 0, normal).
 */
public class SHClientParameters implements SHClientParametersInterface
{
   /**
    * Starts as the client identifier and changes only through setClientIdentifierCaption; the
    * identifier is not kept in a field of its own.
    */
   private String fClientIdentifierCaption;
   private String fEngineIdentifier = "";
   private String fLanguageCode = "en"; //Until the client sets its language
   private String fVoiceIdentifier = "";
   private String fVariantIdentifier = "";
   private float fVolume = 100F;
   private float fRate = 0F;
   private float fPitch = 0F;

   /**
    * Null until set; the message queue then finds no listener and sends no pause, resume or cancel
    * events for this client.
    */
   private SHEventsListenerInterface fEventsListener;
   private SHAudioDataHandlerInterface fAudioDataHandler;
   private SHModuleTimestampInterface fModuleTimestamp;

   /**
    * A later value for the same key replaces the earlier one; the message queue reads
    * module.silence.before.message from here.
    */
   private Map<String, String> fModuleProperties = new HashMap<String, String>();
   /**
    * Raised by every setProperty, even one that stores the value already held, and lowered only by
    * resetPropertiesUpdateRequired.
    */
   private boolean fPropertiesUpdateRequired = false;

   /**
    * @param clientIdentifier Identifier of the client, also the caption until one is set
    */
   public SHClientParameters(String clientIdentifier)
   {
      fClientIdentifierCaption = clientIdentifier;
   }

   public synchronized String getClientIdentifierCaption()
   {
      return fClientIdentifierCaption;
   }

   public synchronized void setClientIdentifierCaption(String clientIdentifierCaption)
   {
      fClientIdentifierCaption = clientIdentifierCaption;
   }

   public synchronized String getProperty(String key)
   {
      return fModuleProperties.get(key);
   }

   /**
    * Stores a module property and marks the properties to be pushed with the next message.
    */
   public synchronized void setProperty(String key, String value)
   {
      fModuleProperties.put(key, value);
      // Set after the put and inside the same lock, so a caller that sees the flag also sees the
      // new value.
      fPropertiesUpdateRequired = true;
   }

   public synchronized boolean isPropertiesUpdateRequired()
   {
      return fPropertiesUpdateRequired;
   }

   /**
    * Call only after the properties have been sent; clearing earlier leaves the module on the old
    * values until the next setProperty.
    */
   public synchronized void resetPropertiesUpdateRequired()
   {
      fPropertiesUpdateRequired = false;
   }

   public synchronized SHEventsListenerInterface getEventsListener()
   {
      return fEventsListener;
   }

   public synchronized void setEventsListener(SHEventsListenerInterface eventsListener)
   {
      fEventsListener = eventsListener;
   }

   public synchronized SHAudioDataHandlerInterface getAudioDataHandler()
   {
      return fAudioDataHandler;
   }

   public synchronized void setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
   {
      fAudioDataHandler = audioDataHandler;
   }

   public synchronized SHModuleTimestampInterface getModuleTimestamp()
   {
      return fModuleTimestamp;
   }

   public synchronized void setModuleTimestamp(SHModuleTimestampInterface moduleTimestamp)
   {
      fModuleTimestamp = moduleTimestamp;
   }

   public synchronized String getEngineIdentifier()
   {
      return fEngineIdentifier;
   }

   public synchronized void setEngineIdentifier(String engineIdentifier)
   {
      fEngineIdentifier = engineIdentifier;
   }

   public synchronized String getLanguageCode()
   {
      return fLanguageCode;
   }

   public synchronized void setLanguageCode(String languageCode)
   {
      fLanguageCode = languageCode;
   }

   public synchronized String getVoiceIdentifier()
   {
      return fVoiceIdentifier;
   }

   public synchronized void setVoiceIdentifier(String voiceIdentifier)
   {
      fVoiceIdentifier = voiceIdentifier;
   }

   public synchronized String getVariantIdentifier()
   {
      return fVariantIdentifier;
   }

   public synchronized void setVariantIdentifier(String variantIdentifier)
   {
      fVariantIdentifier = variantIdentifier;
   }

   public synchronized float getVolume()
   {
      return fVolume;
   }

   /**
    * Stored as given; nothing here clamps the value to the ranges above.
    */
   public synchronized void setVolume(float volume)
   {
      fVolume = volume;
   }

   public synchronized float getRate()
   {
      return fRate;
   }

   public synchronized void setRate(float rate)
   {
      fRate = rate;
   }

   public synchronized float getPitch()
   {
      return fPitch;
   }

   public synchronized void setPitch(float pitch)
   {
      fPitch = pitch;
   }

   /**
    * @return All current values as a new update
    */
   public synchronized SHUpdateParametersInterface getClonedUpdateParameters()
   {
      // The defaults pass through unchanged, so an untouched client gives engine, voice and
      // variant "", which the update reads as unchanged, with volume 100, rate 0 and pitch 0.
      return new SHUpdateParameters(fEngineIdentifier, fLanguageCode, fVoiceIdentifier, fVariantIdentifier, fVolume, fRate, fPitch);
   }
}
