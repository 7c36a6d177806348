package sh.settings;

import core.utilities.StackTrace;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;

/**
 * The installed engines: each directory of "<engines base>/engine/" holding an engine.properties
 * file (identifier, protocol and version, factory properties) and optionally a voices.properties
 * file (voice aliases); plus the common engine properties of the settings directory.
 */
public class SHEngineParameters
{
   /** Engine properties file name, in each engine directory */
   public static final String ENGINE_PROPERTIES_FILE_NAME = "engine.properties";

   /** Voice alias table file name, in an engine directory */
   public static final String ENGINE_VOICES_PROPERTIES_FILE_NAME = "voices.properties";

   private static SHEngineParameters fInstance;

   private CascadingLoggerInterface log;

   /** Engine identifier to engine directory name, sorted by identifier */
   private TreeMap<String, String> fEngineDirectories = new TreeMap<String, String>();

   /**
    * Filled together with fEngineDirectories, so every installed engine has an entry here; the
    * voices map only has engines with a voices file.
    */
   private Map<String, SHEnhancedPropertiesList> fEngineFactoryProperties = new HashMap<String, SHEnhancedPropertiesList>();
   private Map<String, SHEnhancedPropertiesList> fEngineVoicesFactoryProperties = new HashMap<String, SHEnhancedPropertiesList>();
   /**
    * Stays this empty list when the common properties file cannot be read.
    */
   private SHEnhancedPropertiesList fEngineCommonProperties = new SHEnhancedPropertiesList();

   private SHEngineParameters(CascadingLoggerInterface logger)
   {
      log = logger.clone(SHEngineParameters.class);

      loadEngines();
      loadEngineCommonProperties(logger);
   }

   /**
    * The engines are read on the first call, so the locations must be configured before.
    */
   public static synchronized SHEngineParameters getInstance(CascadingLoggerInterface logger)
   {
      // Only the first caller's logger is used; the engines are read once, in the constructor.
      if(fInstance == null)
      {
         fInstance = new SHEngineParameters(logger);
      }
      return fInstance;
   }

   private void loadEngines()
   {
      try
      {
         File[] engineDirectories = new File(SHConfig.getEnginesBaseDirectory() + "/engine").listFiles();
         // listFiles gives null when the directory is missing or unreadable; no engine is then
         // available.
         if(engineDirectories == null)
         {
            log.error("Error in loadEngines method: no engine directory in " + SHConfig.getEnginesBaseDirectory());
            return;
         }
         for(File engineDirectory : engineDirectories)
         {
            File propertiesFile = new File(engineDirectory, ENGINE_PROPERTIES_FILE_NAME);
            // Plain files and directories without engine.properties are skipped.
            if(!propertiesFile.isFile())
            {
               continue;
            }
            SHEnhancedPropertiesList properties = new SHEnhancedPropertiesList(propertiesFile.getPath());
            String engineIdentifier = properties.get("engine.identifier");
            if(engineIdentifier == null)
            {
               log.error("Error in loadEngines method: engine.identifier missing in " + propertiesFile.getPath());
               continue;
            }
            // With two directories of the same identifier the one listed later wins, and listFiles
            // has no defined order.
            fEngineDirectories.put(engineIdentifier, engineDirectory.getName());
            fEngineFactoryProperties.put(engineIdentifier, properties);

            File voicesFile = new File(engineDirectory, ENGINE_VOICES_PROPERTIES_FILE_NAME);
            if(voicesFile.isFile())
            {
               fEngineVoicesFactoryProperties.put(engineIdentifier, new SHEnhancedPropertiesList(voicesFile.getPath()));
            }
         }
      }
      catch(Exception ex)
      {
         // An exception ends the scan; engines registered before it stay.
         log.error("Error in loadEngines method:\n" + StackTrace.stackToString(ex));
      }
   }

   // Read from the read-write settings directory, like the other settings files.
   private void loadEngineCommonProperties(CascadingLoggerInterface logger)
   {
      String path = new SHPropertiesFileLocations(logger).getConfigurationEngineCommonPropertiesFilePath();
      try
      {
         fEngineCommonProperties = new SHEnhancedPropertiesList(path);
      }
      catch(Exception ex)
      {
         log.error("Error in loadEngineCommonProperties method: " + path + "\n" + StackTrace.stackToString(ex));
      }
   }

   /**
    * @return The value of the key in the engine's engine.properties, or null when absent.
    */
   public String getEngineFactoryProperty(String engineIdentifier, String key)
   {
      SHEnhancedPropertiesList properties = fEngineFactoryProperties.get(engineIdentifier);
      if(properties == null)
      {
         return null;
      }
      return properties.get(key);
   }

   /**
    * @return The value of the key in the common engine properties, or null when absent.
    */
   public String getEngineCommonProperty(String key)
   {
      return fEngineCommonProperties.get(key);
   }

   /**
    * @return The alias of a voice entry or voice identifier in the engine's voices.properties, or
    * null when there is none.
    */
   public String getEngineVoicesFactoryProperty(String engineIdentifier, String key)
   {
      SHEnhancedPropertiesList properties = fEngineVoicesFactoryProperties.get(engineIdentifier);
      if(properties == null)
      {
         return null;
      }
      return properties.get(key);
   }

   /**
    * @return The installed engines speaking the protocol and version, sorted by identifier.
    */
   public String[] getProtocolEngineIdentifiers(String protocol, String version)
   {
      List<String> engineIdentifiers = new ArrayList<String>();
      for(String engineIdentifier : fEngineDirectories.keySet())
      {
         SHEnhancedPropertiesList properties = fEngineFactoryProperties.get(engineIdentifier);
         // Exact, case-sensitive match; a null protocol or version gives an empty array.
         // properties is never null here since both maps are filled together.
         if(protocol != null && protocol.equals(properties.get("engine.protocol")) &&
            version != null && version.equals(properties.get("engine.protocol.version")))
         {
            engineIdentifiers.add(engineIdentifier);
         }
      }
      return engineIdentifiers.toArray(new String[0]);
   }

   /**
    * @return The engine's directory name under "<engines base>/engine/", or null if not installed.
    */
   public String getEngineDirectory(String engineIdentifier)
   {
      // Needed because the TreeMap, with natural ordering, throws NullPointerException on a null
      // key.
      if(engineIdentifier == null)
      {
         return null;
      }
      return fEngineDirectories.get(engineIdentifier);
   }

   public boolean isEngineAvailable(String engineIdentifier)
   {
      // The null check keeps TreeMap.containsKey from throwing.
      return engineIdentifier != null && fEngineDirectories.containsKey(engineIdentifier);
   }

   /**
    * @return The configured default engine (engine.identifier.default of the common engine
    * properties) when it is installed, else the first installed engine, else null.
    */
   public String getAvailableDefaultEngineIdentifier()
   {
      String engineIdentifier = getEngineCommonProperty("engine.identifier.default");
      if(isEngineAvailable(engineIdentifier))
      {
         return engineIdentifier;
      }
      if(fEngineDirectories.isEmpty())
      {
         return null;
      }
      // The lowest identifier in String order, e.g. "alpha" before "beta", when the default is
      // unset or not installed.
      return fEngineDirectories.firstKey();
   }
}
