/*
 * Carries one speak request from the client connection through the message queue to an engine and
 * back. The queue orders envelopes by priority and uses the self-cancel flag and client identifier
 * to drop a client's earlier messages. Audio handlers read the audio after the engine fills it.
 */
package sh.common;

import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHUpdateParametersInterface;

/**
 * One speak request: who sent it, what to say and how, and the audio an engine hands back.
 */
public class SHMessageEnvelope implements SHMessageEnvelopeInterface
{
   private String fClientIdentifier;
   /**
    * Fixed at construction; the per-client audio store refuses audio for identifiers at or below
    * its last cancelled one.
    */
   private int fMessageIdentifier;
   private String fMessage;
   private int fMessageType;
   private int fPriority;
   private boolean fSelfCancel;
   private SHUpdateParametersInterface fUpdateParameters;
   /**
    * Null until the engine calls setAudio; the audio handlers treat null as nothing to keep and
    * still return true.
    */
   private byte[] fAudio;

   public SHMessageEnvelope(String clientIdentifier, int messageIdentifier, String message, int messageType,
                            int priority, boolean selfCancel, SHUpdateParametersInterface updateParameters)
   {
      fClientIdentifier = clientIdentifier;
      fMessageIdentifier = messageIdentifier;
      fMessage = message;
      fMessageType = messageType;
      fPriority = priority;
      fSelfCancel = selfCancel;
      fUpdateParameters = updateParameters;
   }

   public String getClientIdentifier()
   {
      return fClientIdentifier;
   }

   /**
    * The client identifier and the message text can be replaced after construction; the
    * identifiers, type, priority and flags cannot.
    */
   public void setClientIdentifier(String clientIdentifier)
   {
      fClientIdentifier = clientIdentifier;
   }

   public int getMessageIdentifier()
   {
      return fMessageIdentifier;
   }

   public String getMessage()
   {
      return fMessage;
   }

   public void setMessage(String message)
   {
      fMessage = message;
   }

   public int getMessageType()
   {
      return fMessageType;
   }

   public int getPriority()
   {
      return fPriority;
   }

   public boolean isSelfCancel()
   {
      return fSelfCancel;
   }

   public SHUpdateParametersInterface getUpdateParameters()
   {
      return fUpdateParameters;
   }

   public byte[] getAudio()
   {
      return fAudio;
   }

   public void setAudio(byte[] audio)
   {
      fAudio = audio;
   }
}
