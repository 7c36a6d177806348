package sh.module.server;

import log.common.CascadingLoggerInterface;

import sh.common.SHCustomeHandlersGlobal;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.connections.SHModuleTimestampInterface;
import sh.module.SHModuleBase;
import sh.module.SHModuleEntryAdaptor;
import sh.module.SHModuleTextProcessingAdaptor;
import sh.server.SHMultiplexer;
import sh.settings.SHEnhancedPropertiesList;
import sh.settings.SHModuleConfiguration;
import sh.settings.SHPropertiesFileLocations;

/**
 * This class is responsible for wrapping TTS clients that reside as separate
 * entities outside the SH server.
 */
public class SHModuleServerClientWrapper  extends SHModuleBase implements SHModuleInterface
{
   //Client identifier
   private String fClientIdentifier;
   
   //Main components
   private SHMultiplexer fTMMultiplexer;
   
   /**
    * Constructor
    * @param clientIdentifier Client associated with the TTS request
    * @param ttsMultiplexer Server multiplexer
    * @param moduleTimestamp Server timestamp module
    * @param settingsBaseDirectory Base location for properties files
    * @param logger Logging wrapper
    */
   public SHModuleServerClientWrapper(String clientIdentifier, SHMultiplexer ttsMultiplexer, SHModuleTimestampInterface moduleTimestamp, String settingsBaseDirectory, CascadingLoggerInterface logger)
   {
      // log and fModuleTimestamp are inherited fields; wrap and initializeSettings depend on both
      // being set first.
      log = logger.clone(SHModuleServerClientWrapper.class);
      
      fClientIdentifier = clientIdentifier;
      
      fTMMultiplexer = ttsMultiplexer;            
      // Must be set before initializeSettings, which passes it to configureTiming.
      fModuleTimestamp = moduleTimestamp;
      
      //Wrap the module
      wrap();
      
      //Initialize properties
      initializeSettings();
   }
   
   /**
    * Method for initializing properties for this module
    */
   private void initializeSettings()
   {
      try
      {
         //Set configuration for server design
         setProperty("components.configuration", "server");
         // The master cancel flag is set to true for server-side clients.
         configureTiming(fModuleTimestamp, true);
         
         //Load from properties file
         SHModuleConfiguration configuration = new SHModuleConfiguration();
         SHPropertiesFileLocations propertiesFileLocations = new SHPropertiesFileLocations(log);
         
         //Load properties needed by the module
         SHEnhancedPropertiesList propertiesList = new SHEnhancedPropertiesList();
         // Files are loaded in array order into one list, so a property repeated in a later file
         // is applied after the earlier one.
         String[] propertiesFilePathArray = propertiesFileLocations.getConfigurationModuleCommonPropertiesFilesPath();
         for(int n = 0; n < propertiesFilePathArray.length; n++)
         {  
            configuration.loadProperties(propertiesList, propertiesFilePathArray[n]);
         }

         //Copy properties over to module
         configuration.transferPropertiesToModule(this, propertiesList);
         
         //Set global (static) custom event handlers.
         fModule.setCustomeHandlers(SHCustomeHandlersGlobal.getInstance());
      }
      catch(Exception ex)
      {
         // A failure partway through leaves the properties that were already applied, and the
         // constructor still returns a usable but partly configured wrapper. Only the exception
         // text is logged, not its stack.
         log.error("Error in initializeSettings method:\n" + ex);
      }      
   }

   /**
    * Method to wrap module with a module adaptor
    */
   private void wrap()
   {
      //Wrap module with multiplexer adaptor
      SHModuleInterface moduleAdaptor = new SHModuleMultiplexerAdaptor(fClientIdentifier, fTMMultiplexer, log);

      //Wrap with text processing module
      moduleAdaptor = new SHModuleTextProcessingAdaptor(moduleAdaptor, log);
      
      //Wrap with regular module entry adaptor
      fModule = new SHModuleEntryAdaptor(moduleAdaptor, fTMMultiplexer.getClientParameters(fClientIdentifier), log);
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
      try
      {  
         // Exceptions from the wrapped chain are logged and reported as false, so callers never
         // see them thrown.
         return fModule.speak(messageEnvelope);
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + ex);
         return false;
      }
   }
   
   /**
    * Method that accepts a single request to perform TTS synthesis
    * @param messageIdentifier Unique message identifier (<= 0 indicates no identifier)
    * @param text An ascii string that contains text to be synthesized
    * @param speakSync True if the method call should block until end-of-utterance
    * is reported; otherwise, False indicates that the method should 
    * return immediately. In Java, this value is essentially ignored as there
    * is no difference.
    * @return True if the method is successful. This does not imply that TTS
    * synthesis has succeeded. It only means that the module has accepted the 
    * request to perform the TTS
    */
   public boolean speak(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         // Same exception handling as the envelope overload.
         return fModule.speak(messageIdentifier, text, speakSync);
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + ex);
         return false;
      }
   }
   
   /**
    * Method that accepts a single request to perform TTS synthesis.
    * @param messageIdentifier Unique message identifier (<= 0 indicates no identifier)
    * @param text An ascii string that contains text to be synthesized
    * @param speakSync True if the method call should block until end-of-utterance
    * is reported; otherwise, False indicates that the method should 
    * return immediately. In Java, this value is essentially ignored as there
    * is no difference.
    * @return True if the method is successful. This does not imply that TTS
    * synthesis has succeeded. It only means that the module has accepted the 
    * request to perform the TTS
    */
   public boolean speakChar(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         // Exceptions are logged and turned into false.
         return fModule.speakChar(messageIdentifier, text, speakSync);
      }  
      catch(Exception ex)
      {
         log.error("Error in speakChar method:\n" + ex);
         return false;
      }
   }
   
   /**
    * Method that accepts a single request to perform TTS synthesis.
    * @param messageIdentifier Unique message identifier (<= 0 indicates no identifier)
    * @param text An ascii string that contains text to be synthesized
    * @param speakSync True if the method call should block until end-of-utterance
    * is reported; otherwise, False indicates that the method should 
    * return immediately. In Java, this value is essentially ignored as there
    * is no difference.
    * @return True if the method is successful. This does not imply that TTS
    * synthesis has succeeded. It only means that the module has accepted the 
    * request to perform the TTS
    */
   public boolean speakKey(int messageIdentifier, String text, boolean speakSync)
   {
      try
      {
         // Exceptions are logged and turned into false.
         return fModule.speakKey(messageIdentifier, text, speakSync);
      }  
      catch(Exception ex)
      {
         log.error("Error in speakKey method:\n" + ex);
         return false;
      }
   }
}
