package sh.module.server;

import java.util.HashMap;
import java.util.Map;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.connections.SHModuleTimestampInterface;
import sh.connections.SHUpdateParametersInterface;
import sh.module.SHModuleBase;
import sh.server.SHMultiplexer;

/**
 * This class is responsible for routing all TTS requests from a module to the SH
 * server multiplexer based on the requesting client.
 */
public class SHModuleMultiplexerAdaptor extends SHModuleBase implements SHModuleInterface
{
   private CascadingLoggerInterface log;
   
   private String fClientIdentifier; //Unique identifier for the client
   private SHMultiplexer fMultiplexer; //SH server multiplexer
      
   private Map<String, String> fModuleProperties; //Keeps a copy of the properties set on this module
   
   /**
    * Defaults to true until a client sets "module.handles.pause.resume"; it is passed with every
    * pause and resume.
    */
   private boolean fModuleHandlesPauseResume = true; //Determines if the module handles pause/resume

   /**
    * Constructor
    * @param clientIdentifier Identifier for the client
    * @param multiplexer Server multiplexer
    * @param logger Logging wrapper
    */
   public SHModuleMultiplexerAdaptor(String clientIdentifier, SHMultiplexer multiplexer, CascadingLoggerInterface logger)
   {
      // Every query and request below is keyed by this client identifier, so two adaptors with the
      // same identifier share state inside the multiplexer.
      log = logger.clone(SHModuleMultiplexerAdaptor.class);
      
      fClientIdentifier = clientIdentifier;
      fMultiplexer = multiplexer;
      fModuleProperties = new HashMap<String, String>();
   }

   /**
    * Method for configuring the module timing.
    * @param moduleTimestamp Module timestamp settings
    * @param masterCancel Master cancel flag
    * @return True if the method is successful
    */
   public boolean configureTiming(SHModuleTimestampInterface moduleTimestamp, boolean masterCancel)
   {
      //Since this is a wrapper for a module, do nothing.
      return false;
   }
   /**
    * Method that should be called to initialize the module resources (e.g.,
    * loading libraries, allocating memory).
    * @return True if the method is successful
    */
   public boolean initialize()
   {
      //Since this is a wrapper for a module, do nothing.
      return false;
   }
   
   /**
    * Method to be called once the module is no longer going to be used.
    * @return True if the method is successful
    */
   public boolean close()
   {
      //Since this is a wrapper for a module, do nothing.
      return false;
   }
   
   /**
    * Method used to change the priority of the current module. This is a way 
    * to change priority without the needing to use SSML
    * @param priorityLevel Priority level [0 to 9]. Low number mean lower
    * priority; high number means higher priority. Priorities are relative to
    * other requests.
    * @param selfCancel True if any current TTS requests by the same module 
    * should be cancelled
    * @return False if this method is not supported or priority level not supported
    */
   public boolean setPriority(int priorityLevel, boolean selfCancel)
   {
      //Since this is a wrapper for a module, do nothing.
      return false;
   }
   
   /**
    * Returns all installed TTS engine identifiers supported by multiplexer
    * @return TTS engine identifiers
    */
   public String[] getEngineIdentifiers()
   {
      return fMultiplexer.getEngineIdentifiers(fClientIdentifier);
   }
   
   /**
    * Returns the currently selected engine identifier
    * @return TTS engine identifier
    */
   public String getSelectedEngineIdentifier()
   {
      return fMultiplexer.getSelectedEngineIdentifier(fClientIdentifier);
   }
   
   /**
    * Returns a two character ISO 639 language code, based on the currently 
    * selected TTS engine identifier.
    * @return ISO 639 language code
    */
   public String getSelectedLanguageCode()
   {
      return fMultiplexer.getLanguageCode(fClientIdentifier);
   }
   
   /**
    * Returns all installed TTS voice identifiers supported by multiplexer
    * @return TTS voice identifiers
    */
   public String[] getVoiceIdentifiers()
   {
      return fMultiplexer.getVoiceIdentifiers(fClientIdentifier);
   }
   
   /**
    * Returns the currently selected voice identifier
    * @return TTS voice identifier
    */
   public String getSelectedVoiceIdentifier()
   {
      return fMultiplexer.getSelectedVoiceIdentifier(fClientIdentifier);
   }
   
   /**
    * Returns all installed TTS variant identifiers supported by multiplexer
    * @return TTS variant identifiers
    */
   public String[] getVariantIdentifiers()
   {
      return fMultiplexer.getVariantIdentifiers(fClientIdentifier);
   }
   
   /**
    * Returns the currently selected variant identifier
    * @return TTS variant identifier
    */
   public String getSelectedVariantIdentifier()
   {
      return fMultiplexer.getSelectedVariantIdentifier(fClientIdentifier);
   }
   
   /**
    * Method that accepts a single request to perform TTS synthesis.
    * @param messageEnvelope Contains all relevant information for performing the
    * request (e.g., text or ssml, message identifier, processing requests)
    * @return True if the method is successful. This does not imply that TTS
    * synthesis has succeeded. It only means that the module has accepted the 
    * request to perform the TTS
    */
   public boolean speak(SHMessageEnvelopeInterface messageEnvelope)
   {
      // speak and processSync behave the same; both stamp the envelope with this client
      // identifier.
      return processSync(messageEnvelope);
   }
   
   /**
    * Method that accepts a single request to perform TTS synthesis 
    * @param messageEnvelope Contains all relevant information for performing the
    * request (e.g., text or ssml, message identifier, processing requests)
    * @return True if the method is successful. This does not imply that TTS
    * synthesis has succeeded. It only means that the module has accepted the 
    * request to perform the TTS. 
    */
   public boolean processSync(SHMessageEnvelopeInterface messageEnvelope)
   {
      // The client identifier on the envelope is overwritten, so a caller cannot route a message
      // as another client through this adaptor.
      messageEnvelope.setClientIdentifier(fClientIdentifier);
      return fMultiplexer.processSync(fClientIdentifier, messageEnvelope);
   }

   /**
    * Method that pauses any current audio output being produced by the server 
    * multiplexer.
    * @return True if the method is successful.
    */
   public boolean pause()
   {
      return fMultiplexer.pause(fClientIdentifier, fModuleHandlesPauseResume);
   }
   
   /**
    * Method that resumes any current audio output 
    * @return True if the method is successful.
    */
   public boolean resume()
   {
      return fMultiplexer.resume(fClientIdentifier, fModuleHandlesPauseResume);
   }

   /**
    * Method that stops any current audio output being produced by the server 
    * multiplexer.
    * @return True if the method is successful.
    */
   public boolean stop()
   {
      return fMultiplexer.stop(fClientIdentifier);
   }

   /**
    * Method that cancels all pending TTS requests and stops any current audio 
    * output being produced by the server multiplexer.
    * @return True if the method is successful.
    */
   public boolean cancel()
   {
      return fMultiplexer.cancel(fClientIdentifier);
   }
   
   /**
    * Method that return the current TTS output volume level
    * @return Current volume level relative to the associated TTS engine
    */
   public float getVolume()
   {
      return fMultiplexer.getVolume(fClientIdentifier);
   }
   
   /**
    * Method that return the current TTS output speaking rate
    * @return Current speaking rate relative to the associated TTS engine
    */
   public float getRate()
   {
      return fMultiplexer.getRate(fClientIdentifier);
   }
   
   /**
    * Method that return the current TTS output pitch rate
    * @return Current pitch rate relative to the associated TTS engine
    */
   public float getPitch()
   {
      return fMultiplexer.getPitch(fClientIdentifier);
   }
   
   /**
    * Member method that returns the value of a property matching a property
    * identifier. Examples of such properties are volume, speaking rate, 
    * engine identifiers. 
    * 
    * @param key Identifier for the requested property
    * @return The property value, if it exists.
    */
   public String getProperty(String key)
   {
      // Looks up keys in lower case only, because setProperty lower-cases the key before storing
      // it. A mixed-case key passed here returns null even when it was set.
      return fModuleProperties.get(key);
   }
   
    /**
    * Member method that sets a property matching a property
    * identifier. Examples of such properties are volume, speaking rate, 
    * engine identifiers.
    * 
    * @param key Identifier for the requested property
    * @param value The property value, if it exists
    * @return True if the method is successful
    */
   public boolean setProperty(String key, String value)
   {
      // A null key or value is rejected and nothing is stored or forwarded.
      if(key == null || value == null)
      {
         return false;
      }
      
      // Keys are lower-cased before matching and storing, so all the comparisons below work
      // regardless of the case the caller used.
      key = key.toLowerCase();
      
      //Configure if client can handle pause/resume
      if(key.equals("module.handles.pause.resume"))
      {
         // Any value other than "true" (case ignored) turns this off, including misspellings.
         fModuleHandlesPauseResume = value.equalsIgnoreCase("true");
      }
      
      //Send property to multiplexer as a client parameter change
      if(key.equals("module.handles.punctuation") ||
         key.equals("module.punctuation.level") ||
         key.equals("module.ssml.mode") ||
         key.equals("engine.use.sonic") ||
         key.equals("module.char.capital.indicator.pitch.level"))
      {
         //These properties require the client to update its parameters at the 
         //multiplexer level.
         fMultiplexer.modulePropertiesToClientParameters(fClientIdentifier, key, value);
      }
      
      //Save property as module property
      fModuleProperties.put(key, value);
      
      // Always true once the key and value are non-null; any failure inside the multiplexer
      // forward is not reported here.
      return true;      
   }
   
   /**
    * In certain cases, custom event listeners might need to be added to the module. For example, events may
    * need to be captured for callback server notifications.
    * @param eventsListener Event listener
    * @return True if the call is successful
    */
   public boolean setEventsListener(SHEventsListenerInterface eventsListener)
   {
      //If an events listener is specified, throw it away.
      return false;
   }
   
   /**
    * In certain cases, audio might need to be captured inside a module for additional processing or outputting
    * @param audioDataHandler Audio data handler
    * @return True if the call is successful
    */
   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
   {
      //If an audio data handler is specified, throw it away.
      return false;
   }
   
   /**
    * In certain cases, some modules need access to callback handlers that are external to the module. 
    * @param customeHandlers Custom handlers
    * @return True if the call is successful
    */
   public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers)
   {
      //Handlers are not forwarded to the multiplexer.
      return true;
   }
   
   /**
    * Method for directly update various module parameters (e.g., volume, rate)
    * @param updateParameters Parameters to be updated
    * @return True if the call is successful
    */
   public boolean updateParametersDirectly(SHUpdateParametersInterface updateParameters)
   {
      // Unlike the listener and handler setters, direct parameter updates are forwarded to the
      // multiplexer for this client.
      return fMultiplexer.updateParametersDirectly(fClientIdentifier, updateParameters);
   }
   
   /**
    * Method to check if an update command with a particular update identifier was accepted. This does not return
    * the status of the command, rather just if it was seen or not.
    * @param updateIdentifier Update identifier
    * @return True if the method is successful
    */
   public boolean isUpdateAccepted(int updateIdentifier)
   {
      //This functionality is not implemented
      return false;
   }
   
   /**
    * Method for indicating the identifier to use for any update command
    * @param updateIdentifier Update identifier (-1 indicates no identifier)
    * @return True if the method is successful
    */
   public boolean setUpdateIdentifier(int updateIdentifier)
   {
      //This functionality is not implemented
      return false;
   }
}
