package sh.connector.speechPlatform;

import com.jacob.com.Variant;

/**
 * Event sink of the SpVoice object for Jacob's DispatchEvents, which calls the public method named
 * after each COM event with the event's arguments. The interests SVEStartInputStream and
 * SVEEndInputStream deliver the events StartStream and EndStream (arguments: stream number, stream
 * position). The wrapper reads the audio by polling the output stream, so the events need no action.
 */
public class SHSpeechPlatformComEvents
{
   public SHSpeechPlatformComEvents()
   {
   }

   /**
    * Names must match the COM event names exactly, or DispatchEvents delivers nothing to them.
    */
   public void StartStream(Variant[] arguments)
   {
   }

   public void EndStream(Variant[] arguments)
   {
   }
}
