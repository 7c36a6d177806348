package sh.settings;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;

/**
 * Paths of the settings files inside the read-write settings directory.
 */
public class SHPropertiesFileLocations
{
   /** Server properties file name */
   public static final String SERVER_PROPERTIES_FILE_NAME = "server.config.txt";

   /** Module common properties file name */
   public static final String MODULE_COMMON_PROPERTIES_FILE_NAME = "module.common.config.txt";

   /** Engine common properties file name */
   public static final String ENGINE_COMMON_PROPERTIES_FILE_NAME = "engine.common.config.txt";

   private CascadingLoggerInterface log;

   public SHPropertiesFileLocations(CascadingLoggerInterface logger)
   {
      log = logger.clone(SHPropertiesFileLocations.class);
   }

   /**
    * @return The module common properties files, loaded in this order.
    */
   public String[] getConfigurationModuleCommonPropertiesFilesPath()
   {
      // Order matters because loadProperties lets a later file replace the keys of an earlier one.
      // Here the array holds a single file.
      return new String[] { SHConfig.getSettingsBaseDirectory() + "/" + MODULE_COMMON_PROPERTIES_FILE_NAME };
   }

   /**
    * Each call reads SHConfig again, so a change of the settings base directory shows up in the
    * next path built.
    */
   public String getConfigurationServerPropertiesFilesPath()
   {
      return SHConfig.getSettingsBaseDirectory() + "/" + SERVER_PROPERTIES_FILE_NAME;
   }

   public String getConfigurationEngineCommonPropertiesFilePath()
   {
      return SHConfig.getSettingsBaseDirectory() + "/" + ENGINE_COMMON_PROPERTIES_FILE_NAME;
   }
}
