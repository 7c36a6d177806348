package sh.common;

import java.io.File;

import sh.services.SHTTSModulesControllerServiceInterface;
import sh.settings.SHEnhancedPropertiesList;

/**
 * Global configuration: the settings, engines and system locations, the server properties and the
 * TTS modules controller service.
 */
public class SHConfig
{
   /**
    * These are static and stay null until their configure or set method runs.
    */
   private static SHTTSModulesControllerServiceInterface fTTSModulesControllerService;
   private static SHEnhancedPropertiesList fServerProperties;

   private static String fSettingsBaseDirectory;
   private static String fEnginesBaseDirectory;
   private static String fSystemBaseDirectory;

   public static void setTTSModulesControllerService(SHTTSModulesControllerServiceInterface service)
   {
      fTTSModulesControllerService = service;
   }

   public static SHTTSModulesControllerServiceInterface getTTSModulesControllerService()
   {
      return fTTSModulesControllerService;
   }

   public static void setServerProperties(SHEnhancedPropertiesList properties)
   {
      fServerProperties = properties;
   }

   /**
    * @return The server property value, or null when it is absent or no properties are set.
    */
   public static String getServerProperty(String key)
   {
      // Before setServerProperties every lookup gives null.
      if(fServerProperties == null)
      {
         return null;
      }
      return fServerProperties.get(key);
   }

   public static void configureSettingsLocations(String parentDirectory, String directoryName)
   {
      // A relative result stays relative and is resolved against the working directory of whoever
      // uses it.
      fSettingsBaseDirectory = joinPath(parentDirectory, directoryName);
   }

   /**
    * The engines base is kept as an absolute path, because engine programs run in their own
    * working directory and get paths under it.
    */
   public static void configureEnginesLocations(String parentDirectory, String directoryName)
   {
      // For example, parent "" and name "engines" give the absolute path of "engines" under the
      // current working directory.
      fEnginesBaseDirectory = new File(joinPath(parentDirectory, directoryName)).getAbsolutePath();
   }

   public static void configureSystemLocations(String parentDirectory, String directoryName)
   {
      fSystemBaseDirectory = joinPath(parentDirectory, directoryName);
   }

   public static String getSettingsBaseDirectory()
   {
      return fSettingsBaseDirectory;
   }

   public static String getEnginesBaseDirectory()
   {
      return fEnginesBaseDirectory;
   }

   public static String getSystemBaseDirectory()
   {
      return fSystemBaseDirectory;
   }

   // An empty (or missing) parent gives just the directory name.
   private static String joinPath(String parentDirectory, String directoryName)
   {
      if(parentDirectory == null || parentDirectory.length() == 0)
      {
         return directoryName;
      }
      // For example, ("/opt/sh", "settings") gives "/opt/sh/settings". A trailing "/" on the
      // parent is not removed.
      return parentDirectory + "/" + directoryName;
   }
}
