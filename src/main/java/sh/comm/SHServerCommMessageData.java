package sh.comm;

import core.utilities.StackTrace;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHMessageEnvelopeInterface;

/**
 * Audio data handler of one SSIP client in message data mode: keeps the text and the audio of the
 * client's messages, raises "audio available" once per message, and answers GET MESSAGE_DATA.
 */
public class SHServerCommMessageData implements SHAudioDataHandlerInterface
{
   private CascadingLoggerInterface log;
   private SHEventsListenerInterface fEventsListener;

   private Map<Integer, String> fMessages = new HashMap<Integer, String>();
   private Map<Integer, ByteArrayOutputStream> fAudio = new HashMap<Integer, ByteArrayOutputStream>();
   // Messages up to this identifier were cancelled; their audio is refused
   private int fLastCancelledMessageIdentifier = 0;

   /**
    * @param eventsListener Listener told when a message's audio is available
    * @param logger Logging wrapper
    */
   public SHServerCommMessageData(SHEventsListenerInterface eventsListener, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHServerCommMessageData.class);
      fEventsListener = eventsListener;
   }

   /**
    * Records a message that is about to be queued.
    * @param messageIdentifier Message identifier
    * @param message Text of the message
    * @param flag Not used
    */
   public synchronized void indicateSpeak(int messageIdentifier, String message, boolean flag)
   {
      try
      {
         // A repeated identifier replaces the earlier text.
         fMessages.put(messageIdentifier, message);
      }
      catch(Exception ex)
      {
         log.error("Error in indicateSpeak method:\n" + StackTrace.stackToString(ex));
      }
   }

   /**
    * Keeps the envelope's audio with its message; the first audio of a message raises "audio
    * available".
    * @return False for a cancelled message, so the engine stops
    */
   @Override
   public boolean processAudio(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         int messageIdentifier = messageEnvelope.getMessageIdentifier();
         byte[] audio = messageEnvelope.getAudio();
         boolean first;
         synchronized(this)
         {
            // Any identifier at or below the mark is refused, even one never recorded here.
            // Returning false tells the caller to stop for that message.
            if(messageIdentifier <= fLastCancelledMessageIdentifier)
            {
               return false;
            }
            // This is checked after the cancel test, so a cancelled message is refused even when
            // its chunk is empty.
            if(audio == null || audio.length == 0)
            {
               return true;
            }
            ByteArrayOutputStream messageAudio = fAudio.get(messageIdentifier);
            // Empty chunks create no entry, so the event fires on the first non-empty chunk,
            // exactly once per message.
            first = (messageAudio == null);
            if(first)
            {
               messageAudio = new ByteArrayOutputStream();
               fAudio.put(messageIdentifier, messageAudio);
            }
            messageAudio.write(audio, 0, audio.length);
         }
         // The listener runs outside this object's lock.
         if(first && fEventsListener != null)
         {
            fEventsListener.messageAudioAvailable(messageEnvelope.getClientIdentifier(), messageIdentifier);
         }
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in processAudio method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Audio without an envelope cannot be matched to a message; it is accepted.
    */
   @Override
   public boolean processAudio(byte[] samples)
   {
      return true;
   }

   @Override
   public boolean updateAudioLine()
   {
      return true;
   }

   /**
    * @param type "text" for the message's text (on one line), "audio" for its audio as base64 of 16-bit
    * little-endian mono PCM
    * @param identifier Message identifier
    * @return The data, or null when there is none
    */
   public synchronized String getMessageData(String type, String identifier)
   {
      try
      {
         // At most 9 digits keeps parseInt within int range (999999999 < 2147483647). A null
         // identifier or type is logged and gives null.
         if(!identifier.trim().matches("[0-9]{1,9}"))
         {
            return null;
         }
         int messageIdentifier = Integer.parseInt(identifier.trim());
         if(type.equalsIgnoreCase("text"))
         {
            // One reply line: line breaks of a block become spaces
            String message = fMessages.get(messageIdentifier);
            // For example, "a\r\nb" becomes "a b".
            return (message == null) ? null : message.replaceAll("\\r?\\n", " ");
         }
         if(type.equalsIgnoreCase("audio"))
         {
            ByteArrayOutputStream messageAudio = fAudio.get(messageIdentifier);
            // This is the audio collected so far, so a message still arriving gives only part of
            // it.
            return (messageAudio == null) ? null : Base64.getEncoder().encodeToString(messageAudio.toByteArray());
         }
         return null;
      }
      catch(Exception ex)
      {
         log.error("Error in getMessageData method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   /**
    * Drops the kept messages and refuses further audio of them.
    */
   public synchronized void cancel()
   {
      try
      {
         // The mark becomes the highest identifier held. With nothing held it stays as it was.
         for(Integer messageIdentifier : fMessages.keySet())
         {
            fLastCancelledMessageIdentifier = Math.max(fLastCancelledMessageIdentifier, messageIdentifier);
         }
         for(Integer messageIdentifier : fAudio.keySet())
         {
            fLastCancelledMessageIdentifier = Math.max(fLastCancelledMessageIdentifier, messageIdentifier);
         }
         fMessages.clear();
         fAudio.clear();
      }
      catch(Exception ex)
      {
         log.error("Error in cancel method:\n" + StackTrace.stackToString(ex));
      }
   }
}
