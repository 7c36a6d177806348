/*
 * Forwards each module call unchanged to the wrapped module in fModule and turns any exception it
 * throws into a logged error. The caller then sees false for boolean calls, or null for identifier
 * lists and properties. Subclasses wrap another module or an engine and override only the calls
 * they change. The audio player adaptor, for one, inherits initialize, timing, priority, the
 * identifier lists, the text speak calls, getProperty and the event and custom handler setters. No
 * constructor is declared, so a subclass constructor must assign log before any call arrives, and
 * fModule too unless it overrides every method, as the engine adaptor does.
 */
package sh.module;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.connections.SHModuleTimestampInterface;
import sh.connections.SHUpdateParametersInterface;

/**
 * Base of the module adaptors: every call is forwarded to the wrapped module fModule. A subclass
 * overrides the calls it handles itself.
 */
public class SHModuleBase implements SHModuleInterface
{
   /**
    * Each subclass fills this with a logger cloned for its own class, so a failure is logged by
    * the layer where it was caught.
    */
   protected CascadingLoggerInterface log;
   protected SHModuleInterface fModule; //Wrapped module
   protected SHModuleTimestampInterface fModuleTimestamp; //Timing settings shared by a client's modules

   public boolean initialize()
   {
      try
      {
         return fModule.initialize();
      }
      catch(Exception ex)
      {
         log.error("Error in initialize method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean close()
   {
      try
      {
         return fModule.close();
      }
      catch(Exception ex)
      {
         log.error("Error in close method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * When the call reaches the engine adaptor it returns true without using the timestamp, so
    * success here does not mean timing was applied.
    */
   public boolean configureTiming(SHModuleTimestampInterface moduleTimestamp, boolean masterCancel)
   {
      try
      {
         return fModule.configureTiming(moduleTimestamp, masterCancel);
      }
      catch(Exception ex)
      {
         log.error("Error in configureTiming method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * The engine adaptor always answers false, so a chain that ends there reports every priority
    * request as failed.
    */
   public boolean setPriority(int priorityLevel, boolean selfCancel)
   {
      try
      {
         return fModule.setPriority(priorityLevel, selfCancel);
      }
      catch(Exception ex)
      {
         log.error("Error in setPriority method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Null means either that the wrapped module threw or that it returned null itself; callers must
    * check before indexing.
    */
   public String[] getEngineIdentifiers()
   {
      try
      {
         return fModule.getEngineIdentifiers();
      }
      catch(Exception ex)
      {
         log.error("Error in getEngineIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public String[] getVoiceIdentifiers()
   {
      try
      {
         return fModule.getVoiceIdentifiers();
      }
      catch(Exception ex)
      {
         log.error("Error in getVoiceIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public String[] getVariantIdentifiers()
   {
      try
      {
         return fModule.getVariantIdentifiers();
      }
      catch(Exception ex)
      {
         log.error("Error in getVariantIdentifiers method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public boolean speak(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         return fModule.speak(messageEnvelope);
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * This call carries no message envelope, so an envelope-based layer such as the audio player
    * adaptor neither clears its cancel flag nor takes a new volume before the text is spoken.
    */
   public boolean speak(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         return fModule.speak(messageIdentifier, text, speakSync);
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean speakChar(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         return fModule.speakChar(messageIdentifier, text, speakSync);
      }
      catch(Exception ex)
      {
         log.error("Error in speakChar method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean speakKey(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         return fModule.speakKey(messageIdentifier, text, speakSync);
      }
      catch(Exception ex)
      {
         log.error("Error in speakKey method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean pause()
   {
      try
      {
         return fModule.pause();
      }
      catch(Exception ex)
      {
         log.error("Error in pause method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean resume()
   {
      try
      {
         return fModule.resume();
      }
      catch(Exception ex)
      {
         log.error("Error in resume method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * The engine adaptor handles stop as a cancel, so both calls end the same way at the bottom of
    * the chain.
    */
   public boolean stop()
   {
      try
      {
         return fModule.stop();
      }
      catch(Exception ex)
      {
         log.error("Error in stop method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean cancel()
   {
      try
      {
         return fModule.cancel();
      }
      catch(Exception ex)
      {
         log.error("Error in cancel method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Null here stands for a missing key as well as a failure, because the exception is logged and
    * swallowed.
    */
   public String getProperty(String key)
   {
      try
      {
         return fModule.getProperty(key);
      }
      catch(Exception ex)
      {
         log.error("Error in getProperty method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public boolean setProperty(String key, String value)
   {
      try
      {
         return fModule.setProperty(key, value);
      }
      catch(Exception ex)
      {
         log.error("Error in setProperty method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setEventsListener(SHEventsListenerInterface eventsListener)
   {
      try
      {
         return fModule.setEventsListener(eventsListener);
      }
      catch(Exception ex)
      {
         log.error("Error in setEventsListener method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Forwarding replaces the wrapped module's handler. The audio player adaptor overrides this
    * because it registered itself with the wrapped module in its constructor, and the engine audio
    * must keep reaching it.
    */
   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
   {
      try
      {
         return fModule.setAudioDataHandler(audioDataHandler);
      }
      catch(Exception ex)
      {
         log.error("Error in setAudioDataHandler method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers)
   {
      try
      {
         return fModule.setCustomeHandlers(customeHandlers);
      }
      catch(Exception ex)
      {
         log.error("Error in setCustomeHandlers method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * A layer that needs the parameters itself, like the audio player adaptor taking the volume,
    * overrides this and then calls through.
    */
   public boolean updateParametersDirectly(SHUpdateParametersInterface updateParameters)
   {
      try
      {
         return fModule.updateParametersDirectly(updateParameters);
      }
      catch(Exception ex)
      {
         log.error("Error in updateParametersDirectly method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }
}
