package sh.connections;

/**
 * Interface of an audio sink. Samples are 16-bit little-endian mono PCM.
 */
public interface SHAudioDataHandlerInterface
{
   /**
    * @param samples Audio samples from the engine
    * @return False when the engine should stop (the message was stopped or cancelled)
    */
   public boolean processAudio(byte[] samples);

   /**
    * Called when the engine's sample rate changed.
    * @return False when the new audio format cannot be used
    */
   public boolean updateAudioLine();

   /**
    * @param messageEnvelope Envelope carrying a client's message and the audio of it
    * @return False when the audio is refused
    */
   public boolean processAudio(SHMessageEnvelopeInterface messageEnvelope);
}
