package sh.module;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.common.SHMessageEnvelope;
import sh.connections.SHClientParametersInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;

/**
 * Outermost client-side module: turns each speak request into a message envelope carrying the
 * client's current parameters and priority, and hands it on.
 */
public class SHModuleEntryAdaptor extends SHModuleBase implements SHModuleInterface
{
   private SHClientParametersInterface fClientParameters;
   private int fPriority = 2; // as the SSIP "progress" priority
   private boolean fSelfCancel = false;

   /**
    * @param module Inner module, which takes envelopes
    * @param clientParameters Settings of the client
    * @param logger Logging wrapper
    */
   public SHModuleEntryAdaptor(SHModuleInterface module, SHClientParametersInterface clientParameters, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHModuleEntryAdaptor.class);
      fModule = module;
      fClientParameters = clientParameters;
   }

   /**
    * Sets the priority and self-cancel flag of the following messages.
    * @return True
    */
   @Override
   public synchronized boolean setPriority(int priorityLevel, boolean selfCancel)
   {
      // Both fields are set under the same lock that createEnvelope holds, so an envelope never
      // carries the priority of one call with the self-cancel flag of another.
      fPriority = priorityLevel;
      fSelfCancel = selfCancel;
      return true;
   }

   @Override
   public boolean speak(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         // The three speak methods differ only in the message type put into the envelope.
         return fModule.speak(createEnvelope(messageIdentifier, text, SHMessageEnvelopeInterface.MESSAGE_TYPE_TEXT));
      }
      catch(Exception ex)
      {
         // Any failure reaches the caller as false, never as an exception.
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   @Override
   public boolean speakChar(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         return fModule.speak(createEnvelope(messageIdentifier, text, SHMessageEnvelopeInterface.MESSAGE_TYPE_CHAR));
      }
      catch(Exception ex)
      {
         log.error("Error in speakChar method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   @Override
   public boolean speakKey(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         return fModule.speak(createEnvelope(messageIdentifier, text, SHMessageEnvelopeInterface.MESSAGE_TYPE_KEY));
      }
      catch(Exception ex)
      {
         log.error("Error in speakKey method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Forwards the property; the silence before a message is also kept in the client parameters,
    * where the server queue reads it before the message is spoken.
    * @return False for a silence that is not a number of milliseconds
    */
   @Override
   public boolean setProperty(String key, String value)
   {
      try
      {
         // The key matches in any case but is stored under this lower-case name; a null value
         // skips the check and is forwarded as is.
         if("module.silence.before.message".equalsIgnoreCase(key) && value != null)
         {
            // One to nine digits, so the value fits an int: at most 999999999 ms. A rejected value
            // is not forwarded to the inner module either.
            if(!value.trim().matches("[0-9]{1,9}"))
            {
               return false;
            }
            fClientParameters.setProperty("module.silence.before.message", value.trim());
         }
         return fModule.setProperty(key, value);
      }
      catch(Exception ex)
      {
         log.error("Error in setProperty method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   private synchronized SHMessageEnvelopeInterface createEnvelope(int messageIdentifier, String text, int messageType)
   {
      // The client identifier is stamped by the multiplexer adaptor
      return new SHMessageEnvelope(null, messageIdentifier, text, messageType, fPriority, fSelfCancel, fClientParameters.getClonedUpdateParameters());
   }
}
