package sh.settings;

import java.io.IOException;

import sh.connections.SHModuleInterface;

/**
 * Loads properties files into a properties list and hands the properties to a module.
 */
public class SHModuleConfiguration
{
   public SHModuleConfiguration()
   {
   }

   /**
    * Adds the keys of a properties file to the list; a key already in the list is replaced, so
    * later files override earlier ones. A missing or unreadable file throws (the callers log it).
    */
   public void loadProperties(SHEnhancedPropertiesList propertiesList, String filePath) throws IOException
   {
      // The whole file is read before any key is added, so a file that fails to load leaves the
      // list unchanged.
      SHEnhancedPropertiesList fileProperties = new SHEnhancedPropertiesList(filePath);
      for(String key : fileProperties.getKeys())
      {
         propertiesList.put(key, fileProperties.get(key));
      }
   }

   /**
    * Calls module.setProperty for each property of the list.
    * @return False if the module refused a property.
    */
   public boolean transferPropertiesToModule(SHModuleInterface module, SHEnhancedPropertiesList propertiesList)
   {
      boolean status = true;
      // A refused property does not stop the loop. Every property is still tried, and the result
      // only says that at least one failed.
      for(String key : propertiesList.getKeys())
      {
         if(!module.setProperty(key, propertiesList.get(key)))
         {
            status = false;
         }
      }
      return status;
   }
}
