/*
 * Declares the module calls: lifecycle, timing and priority setup, the engine, voice and variant
 * lists, speaking a message envelope or text of three kinds, playback control, string properties,
 * the listener and handlers, and applying a parameter update directly. SHEngineFilterAdaptor holds
 * one of these as its speaker player.
 */
package sh.connections;

/**
 * Interface of a module: the standard module API that the layered module adaptors implement.
 */
public interface SHModuleInterface
{
   public boolean initialize();
   public boolean close();
   public boolean configureTiming(SHModuleTimestampInterface moduleTimestamp, boolean masterCancel);
   public boolean setPriority(int priorityLevel, boolean selfCancel);

   public String[] getEngineIdentifiers();
   public String[] getVoiceIdentifiers();
   public String[] getVariantIdentifiers();

   /**
    * SHEngineFilterAdaptor's player receives its speech through this call, with a text-kind
    * envelope whose update parameters change nothing.
    */
   public boolean speak(SHMessageEnvelopeInterface messageEnvelope);
   public boolean speak(int messageIdentifier, String text, boolean speakSync);
   public boolean speakChar(int messageIdentifier, String text, boolean speakSync);
   public boolean speakKey(int messageIdentifier, String text, boolean speakSync);

   public boolean pause();
   public boolean resume();
   public boolean stop();
   public boolean cancel();

   public String getProperty(String key);
   public boolean setProperty(String key, String value);

   public boolean setEventsListener(SHEventsListenerInterface eventsListener);
   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler);
   public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers);
   public boolean updateParametersDirectly(SHUpdateParametersInterface updateParameters);
}
