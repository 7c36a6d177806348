package sh.settings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * A list of string properties, empty or loaded from a properties file.
 */
public class SHEnhancedPropertiesList
{
   /**
    * A TreeMap keeps the keys sorted, so getKeys and every loop over the list run in key order.
    */
   private TreeMap<String, String> fProperties = new TreeMap<String, String>();

   public SHEnhancedPropertiesList()
   {
   }

   /**
    * @param filePath Properties file to load; a missing or unreadable file throws.
    */
   public SHEnhancedPropertiesList(String filePath) throws IOException
   {
      Properties properties = new Properties();
      try(InputStream inputStream = new FileInputStream(filePath))
      {
         properties.load(inputStream);
      }
      // stringPropertyNames lists only keys whose key and value are both strings, and a loaded
      // file gives only strings.
      for(String key : properties.stringPropertyNames())
      {
         fProperties.put(key, properties.getProperty(key));
      }
   }

   /**
    * @return The value, or null when the key is absent.
    */
   public String get(String key)
   {
      // A TreeMap with natural ordering throws on a null key, so a null key reads as absent here
      // instead.
      if(key == null)
      {
         return null;
      }
      return fProperties.get(key);
   }

   public void put(String key, String value)
   {
      fProperties.put(key, value);
   }

   /**
    * @return The keys, in sorted order.
    */
   public Set<String> getKeys()
   {
      // This is a live view of the map: a put made while looping over it changes what the loop
      // sees.
      return fProperties.keySet();
   }
}
