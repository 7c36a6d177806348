package sh.connections;

/**
 * Interface of one speak request as it travels from the client entry to the engine.
 */
public interface SHMessageEnvelopeInterface
{
   /** Message kinds */
   public static final int MESSAGE_TYPE_TEXT = 0;
   public static final int MESSAGE_TYPE_CHAR = 1;
   public static final int MESSAGE_TYPE_KEY = 2;

   public String getClientIdentifier();
   public void setClientIdentifier(String clientIdentifier);
   public int getMessageIdentifier();
   public String getMessage();
   public void setMessage(String message);
   public int getMessageType();
   public int getPriority();
   public boolean isSelfCancel();
   /**
    * Changes to apply with this message; empty strings and UNCHANGED mark values left as they are.
    */
   public SHUpdateParametersInterface getUpdateParameters();
   public byte[] getAudio();
   public void setAudio(byte[] audio);
}
