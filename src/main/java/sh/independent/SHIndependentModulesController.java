package sh.independent;

import core.utilities.OS;
import core.utilities.StackTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import log.common.CascadingLoggerInterface;

import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEngineInterface;
import sh.connections.SHModuleInterface;
import sh.connector.freeTTS.SHFreeTTSStdioClientSetup;
import sh.connector.maryTTS.SHConnectorMaryTTSAdaptor;
import sh.connector.multiNative.SHConnectorMultiNativeAdaptor;
import sh.connector.sapi5.SHConnectorSAPI5AdaptorAudioPlugin;
import sh.connector.sapi5.SHSAPI5ComWrapperAudioPlugin;
import sh.connector.sapi5Common.SHConnectorSAPI5AdaptorSelfAudio;
import sh.connector.sapi5Common.SHSAPI5ComWrapperSelfAudio;
import sh.connector.speechPlatform.SHConnectorSpeechPlatformAdaptorAudioPlugin;
import sh.connector.speechPlatform.SHSpeechPlatformComWrapperAudioPlugin;
import sh.engine.SHEngineFilterAdaptor;
import sh.module.server.SHModuleServerEngineWrapper;
import sh.services.SHTTSModulesControllerServiceInterface;
import sh.settings.SHEngineParameters;
import sh.tts.SHTTSModuleAdaptor;

/**
 * Independent utility class for creating and setting up TTS modules.
 */
public class SHIndependentModulesController implements SHTTSModulesControllerServiceInterface
{
   private CascadingLoggerInterface log;
   private static final String DEFAULT_CLIENT_IDENTIFIER = "DefaultClient"; //Used to identify TTS modules setup for single client
   
   private SHEngineParameters fEngineParameters; //Holds information on installed engines and their associated protocol and version.
   private List<ModuleContainerInterface> fModuleContainerList; //List of available TTS modules classified per protocols
   
   private SHModuleInterface fSelectedModule; //The acually module used inside SH
   private String fSelectedModuleEngineIdentifier = ""; //Selected TTS engine
   
   private boolean fServerMode = false; //Flag that sets up a module to be running as a "server".
      
   /**
    * Constructor
    * @param serverMode SH configured using either API (client) or web server calls (server)
    * @param logger Logging wrapper
    */
   public SHIndependentModulesController(boolean serverMode, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHIndependentModulesController.class);
      
      fServerMode = serverMode;
      
      // The parameters instance is fetched once here and reused by selectTTSModule, while each
      // container fetches it again on every getEngineIdentifiers call, so engine lists reflect the
      // state at the time of the call rather than at construction.
      fEngineParameters = SHEngineParameters.getInstance(logger);
            
      //Set up available protocols (modules)
      //----------------------------------------
      fModuleContainerList = new ArrayList<ModuleContainerInterface>();
      // The order of containers sets lookup priority: selectTTSModule takes the first container
      // whose identifiers contain the engine, so an identifier listed under two protocols resolves
      // to whichever container was added earlier. MultiNative is always added and is checked
      // first.
      fModuleContainerList.add(new MultiNativeModuleContainer());
      
      //Windows OS supports additional TTS connections
      if(OS.isWindows())
      {
         //SAPI 5 plugin wrapper
         if(SHSAPI5ComWrapperAudioPlugin.isAvailable(log))
         {
            // The SAPI 5 and Speech Platform containers are registered only on Windows and only
            // when their wrapper reports availability, so their engines never appear in the
            // identifier list elsewhere.
            fModuleContainerList.add(new SAPI5ModuleContainer()); 
         }
         
         //SAPI 5 audio wrapper 
         if(SHSAPI5ComWrapperSelfAudio.isAvailable(log))
         {
            fModuleContainerList.add(new SAPI5CommonModuleContainer()); 
         }
                    
         //Speech platform wrapper
         if(SHSpeechPlatformComWrapperAudioPlugin.isAvailable(log))
         {
            fModuleContainerList.add(new SpeechPlatformModuleContainer());
         }
      }
      
      //MaryTTS and Freetts are standard TTS client connectors to SH
      fModuleContainerList.add(new MaryTTSModuleContainer());
      // MaryTTS and FreeTTS are added on every platform, after any Windows-only containers, so
      // they lose ties on duplicate identifiers.
      fModuleContainerList.add(new FreettsModuleContainer());      
   }
      
   /**
    * Returns a list of installed, supported, TTS engine identifiers
    * @return List of TTS engine identifiers
    */
   public String[] getTTSEngineIdentifiers()
   {
      // Identifiers are concatenated in container order without removing duplicates; an engine
      // registered under two protocols appears twice.
      List<String> engineIdentifiersList = new ArrayList<String>();
      for(int n = 0; n < fModuleContainerList.size(); n++)
      {
         engineIdentifiersList.addAll(Arrays.asList(fModuleContainerList.get(n).getEngineIdentifiers()));  
      }      
      
      return engineIdentifiersList.toArray(new String[0]);
   }
   
   /**
    * Method that specifies which TTS engine to use for all TTS requests
    * @param engineIdentifier TTS engine to use to perform text-to-speech
    * @return True if the selecting is successful.
    */
   public boolean selectTTSModule(String engineIdentifier)
   {
      // A null identifier is rejected before any fallback, so null does not select the default
      // engine.
      if(engineIdentifier == null)
      {
         return false;
      }
      
      //If the engine identifier does not exist on this computer, select the
      //default engine identifier.
      if(!fEngineParameters.isEngineAvailable(engineIdentifier))
      {
         // An unavailable identifier is silently replaced with the default, so a true return does
         // not mean the requested engine was chosen; getSelectedTTSModuleEngineIdentifier reports
         // the substituted value.
         engineIdentifier = fEngineParameters.getAvailableDefaultEngineIdentifier();
      }
      
      //First we need to find the module container responsible for the selected
      //TTS engine.
      for(int n = 0; n < fModuleContainerList.size(); n++)
      {
         ModuleContainerInterface moduleContainer = fModuleContainerList.get(n);
         String[] engineIdentifiers = moduleContainer.getEngineIdentifiers();
         
         for(int m = 0; m < engineIdentifiers.length; m++)
         {
            // The first match ends the search either way: if that container fails to build a
            // module, false is returned without trying later containers that list the same
            // identifier.
            if(engineIdentifier.equals(engineIdentifiers[m]))
            {
               //TTS engine found. Request module container to return an 
               //instance of the module.
               SHModuleInterface selectedModule = moduleContainer.getModule(engineIdentifier);
               if(selectedModule != null)
               {
                  //Specify the desired TTS engine identfifier
                  selectedModule.setProperty("module.engine.identifier", engineIdentifier);
                  
                  // The previous selection is replaced only on success; on any false return the
                  // old module and identifier stay selected.
                  fSelectedModule = selectedModule;
                  fSelectedModuleEngineIdentifier = engineIdentifier;
                  return true;
               }
               else
               {
                  // A null module means the container's creation or initialization failed.
                  return false;
               }
            }
         }
      }
      
      //TTS engine not found. No modules configured.
      return false;
   }
   
   /**
    * Getter method that returns the selected TTS engine identifier
    * @return TTS engine identifier
    */
   public String getSelectedTTSModuleEngineIdentifier()
   {
      // Returns the empty string until a selection succeeds.
      return fSelectedModuleEngineIdentifier;
   }
   
   /**
    * Getter method that returns a reference to the selected TTS module
    * @return The TTS module
    */
   public SHModuleInterface getSelectedTTSModule()
   {
      // Null until the first successful selection.
      return fSelectedModule;
   }
   
   /**
    * Wrapper method for wrapping a SH engine into a module that can be used
    * internall by SH or external as an API to SH.
    * @param engine Engine to be wrapped
    * @return Wrapped engine
    */
   private SHModuleInterface createModule(SHEngineInterface engine)
   {
      // The mode is fixed at construction, so every module created by every container shares the
      // same wrapping.
      if(fServerMode)
      {
         //TTS engine will be wrapped to operate in server side (web server) mode.
         return new SHModuleServerEngineWrapper(engine, log);
      }
      else
      {
         //TTS engine will be wrapped to operate in client side (API) mode.
         return new SHTTSModuleAdaptor(engine, DEFAULT_CLIENT_IDENTIFIER, log);
      }      
   }
   
   /**
    * Internal class that holds all necessary information to create MultiNative TTS instances.
    */
   private class MultiNativeModuleContainer implements ModuleContainerInterface
   {
      /**
       * Caches the module after the first successful creation and initialization; the
       * engineIdentifier passed to getModule does not affect which module is built.
       */
      private SHModuleInterface fModule; //One module to be used for all TTS requests
      
      public MultiNativeModuleContainer()
      {
   
      }

      /**
       * Returns TTS engine identifiers that use MultiNative protocol.
       * @return Engine identifiers
       */
      public String[] getEngineIdentifiers()
      {
         return SHEngineParameters.getInstance(log).getProtocolEngineIdentifiers("stdio.native", "1.0");
      }
      
      /**
       * Returns an instance of the module that handle the requested TTS engine.
       * @param engineIdentifier Engine identifier for the TTS engine.
       */
      public SHModuleInterface getModule(String engineIdentifier)
      {
         try
         {
            //Only create one module per engine
            if(fModule == null)
            {
               //Create connector, engine, and module
               SHEngineConnectorInterface engineConnector = new SHConnectorMultiNativeAdaptor(log);
               SHEngineInterface engine = new SHEngineFilterAdaptor(engineConnector, log);
               // The module is kept only once it is initialized; after a failed initialize null is
               // returned and the next call builds and initializes a new one.
               SHModuleInterface module = createModule(engine);
               if(module.initialize())
               {
                  fModule = module;
               }
            }
            
            return fModule;
         }
         catch(Exception ex)
         {
            log.error("Error in getModule method: engineIdentifier: " + engineIdentifier + "\n" + StackTrace.stackToString(ex));
            // Null tells selectTTSModule that creation failed; nothing is cached when the
            // constructors throw, so the next call tries again.
            return null;
         }
      }
   }
   
   /**
    * Internal class that holds all necessary information to create FreeTTS TTS instances.
    */
   private class FreettsModuleContainer implements ModuleContainerInterface
   {
      private SHModuleInterface fModule; //One module to be used for all TTS requests
      
      public FreettsModuleContainer()
      {
   
      }

      /**
       * Returns TTS engine identifiers that use FreeTTS protocol.
       * @return Engine identifiers
       */
      public String[] getEngineIdentifiers()
      {
         return SHEngineParameters.getInstance(log).getProtocolEngineIdentifiers("stdio.connector.json", "1.0");
      }
      
      /**
       * Returns an instance of the module that handle the requested TTS engine.
       * @param engineIdentifier Engine identifier for the TTS engine.
       */
      public SHModuleInterface getModule(String engineIdentifier)
      {
         try
         {
            //Only create one module per engine
            if(fModule == null)
            {
               //Create connector, engine, and module
               SHEngineConnectorInterface engineConnector = new SHFreeTTSStdioClientSetup(log).getEngineConnector();
               SHEngineInterface engine = new SHEngineFilterAdaptor(engineConnector, log);
               // Same caching rule as the other containers: only an initialized module is kept.
               SHModuleInterface module = createModule(engine);
               if(module.initialize())
               {
                  fModule = module;
               }
            }
            
            return fModule;
         }
         catch(Exception ex)
         {
            log.error("Error in getModule method: engineIdentifier: " + engineIdentifier + "\n" + StackTrace.stackToString(ex));
            return null;
         }
      }
   }
   
   /**
    * Internal class that holds all necessary information to create SAPI5 TTS instances wrapped via Audio Plugin
    * (does not try to handle its own audio).
    */
   private class SAPI5ModuleContainer implements ModuleContainerInterface
   {
      private SHModuleInterface fModule; //One module to be used for all TTS requests
      
      public SAPI5ModuleContainer()
      {
   
      }

      /**
       * Returns TTS engine identifiers that use SAPI5 protocol.
       * @return Engine identifiers
       */
      public String[] getEngineIdentifiers()
      {
         return SHEngineParameters.getInstance(log).getProtocolEngineIdentifiers("com.sapi5", "1.0");
      }
      
      /**
       * Returns an instance of the module that handle the requested TTS engine.
       * @param engineIdentifier Engine identifier for the TTS engine.
       */
      public SHModuleInterface getModule(String engineIdentifier)
      {
         try
         {
            //Only create one module per engine
            if(fModule == null)
            {
               //Create connector, engine, and module
               SHEngineConnectorInterface engineConnector = new SHConnectorSAPI5AdaptorAudioPlugin(log);
               SHEngineInterface engine = new SHEngineFilterAdaptor(engineConnector, log);
               // A module that fails to initialize is not kept, as in the other containers.
               SHModuleInterface module = createModule(engine);
               if(module.initialize())
               {
                  fModule = module;
               }
            }
            
            return fModule;
         }
         catch(Exception ex)
         {
            log.error("Error in getModule method: engineIdentifier: " + engineIdentifier + "\n" + StackTrace.stackToString(ex));
            return null;
         }
      }
   }
   
   /**
    * Internal class that holds all necessary information to create SAPI5 TTS instances wrapped with a generic
    * wrapper that handles its own audio.
    */
   private class SAPI5CommonModuleContainer implements ModuleContainerInterface
   {
      private SHModuleInterface fModule; //One module to be used for all TTS requests
      
      public SAPI5CommonModuleContainer()
      {
   
      }

      /**
       * Returns TTS engine identifiers that use SAPI5 protocol using a common SAPI5 wrapper.
       * @return Engine identifiers
       */
      public String[] getEngineIdentifiers()
      {
         return SHEngineParameters.getInstance(log).getProtocolEngineIdentifiers("com.sapi5c", "1.0");
      }
      
      /**
       * Returns an instance of the module that handle the requested TTS engine.
       * @param engineIdentifier Engine identifier for the TTS engine.
       */
      public SHModuleInterface getModule(String engineIdentifier)
      {
         try
         {
            //Only create one module per engine
            if(fModule == null)
            {
               //Create connector, engine, and module
               SHEngineConnectorInterface engineConnector = new SHConnectorSAPI5AdaptorSelfAudio(log);
               SHEngineInterface engine = new SHEngineFilterAdaptor(engineConnector, log);
               // A module that fails to initialize is not kept, as in the other containers.
               SHModuleInterface module = createModule(engine);
               if(module.initialize())
               {
                  fModule = module;
               }
            }
            
            return fModule;
         }
         catch(Exception ex)
         {
            log.error("Error in getModule method: engineIdentifier: " + engineIdentifier + "\n" + StackTrace.stackToString(ex));
            return null;
         }
      }
   }
   
   /**
    * Internal class that holds all necessary information to create MS Speech Platform TTS instances.
    */
   private class SpeechPlatformModuleContainer implements ModuleContainerInterface
   {
      private SHModuleInterface fModule; //One module to be used for all TTS requests
      
      public SpeechPlatformModuleContainer()
      {
   
      }

      /**
       * Returns TTS engine identifiers that use Speech Platform protocol.
       * @return Engine identifiers
       */
      public String[] getEngineIdentifiers()
      {
         return SHEngineParameters.getInstance(log).getProtocolEngineIdentifiers("com.msp", "1.0");
      }
      
      /**
       * Returns an instance of the module that handle the requested TTS engine.
       * @param engineIdentifier Engine identifier for the TTS engine.
       */
      public SHModuleInterface getModule(String engineIdentifier)
      {
         try
         {
            //Only create one module per engine
            if(fModule == null)
            {
               //Create connector, engine, and module
               SHEngineConnectorInterface engineConnector = new SHConnectorSpeechPlatformAdaptorAudioPlugin(log);
               SHEngineInterface engine = new SHEngineFilterAdaptor(engineConnector, log);
               // A module that fails to initialize is not kept, as in the other containers.
               SHModuleInterface module = createModule(engine);
               if(module.initialize())
               {
                  fModule = module;
               }
            }
            
            return fModule;
         }
         catch(Exception ex)
         {
            log.error("Error in getModule method: engineIdentifier: " + engineIdentifier + "\n" + StackTrace.stackToString(ex));
            return null;
         }
      }
   }
   
   /**
    * Internal class that holds all necessary information to create MaryTTS TTS instances.
    */
   private class MaryTTSModuleContainer implements ModuleContainerInterface
   {
      private SHModuleInterface fModule; //One module to be used for all TTS requests
      
      public MaryTTSModuleContainer()
      {
   
      }

      /**
       * Returns TTS engine identifiers that use MaryTTS protocol.
       * @return Engine identifiers
       */
      public String[] getEngineIdentifiers()
      {
         return SHEngineParameters.getInstance(log).getProtocolEngineIdentifiers("stdio.marytts", "2.0");
      }
      
      /**
       * Returns an instance of the module that handle the requested TTS engine.
       * @param engineIdentifier Engine identifier for the TTS engine.
       */
      public SHModuleInterface getModule(String engineIdentifier)
      {
         try
         {
            //Only create one module per engine
            if(fModule == null)
            {
               //Create connector, engine, and module
               SHEngineConnectorInterface engineConnector = new SHConnectorMaryTTSAdaptor(log);
               SHEngineInterface engine = new SHEngineFilterAdaptor(engineConnector, log);
               // A module that fails to initialize is not kept, as in the other containers.
               SHModuleInterface module = createModule(engine);
               if(module.initialize())
               {
                  fModule = module;
               }
            }
            
            return fModule;
         }
         catch(Exception ex)
         {
            log.error("Error in getModule method: engineIdentifier: " + engineIdentifier + "\n" + StackTrace.stackToString(ex));
            return null;
         }
      }
   }
   
   /**
    * Internal class that defines the interfaces for all module containers.
    */
   private interface ModuleContainerInterface
   {
      /**
       * Returns all engine identifiers associated with this module container.
       * @return Engine identifiers.
       */
      public String[] getEngineIdentifiers();
      
      /**
       * Returns an instance of the module that handle the requested TTS engine.
       * @param engineIdentifier Engine identifier for the TTS engine.
       */
      public SHModuleInterface getModule(String engineIdentifier);
   }
}
