/*
 * Replacement for the maker's utility library, which cannot be had: only the members that the
 * speech server calls.
 */
package core.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of string properties.
 */
public class PropertiesList
{
   private Map<String, String> fProperties = new HashMap<String, String>();

   public void put(String key, String value)
   {
      fProperties.put(key, value);
   }

   public String get(String key)
   {
      return fProperties.get(key);
   }

   public boolean containsKey(String key)
   {
      return fProperties.containsKey(key);
   }
}
