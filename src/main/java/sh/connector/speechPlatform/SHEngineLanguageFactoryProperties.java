package sh.connector.speechPlatform;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.settings.SHEnhancedPropertiesList;

/**
 * Language table of an engine: Microsoft language identifiers in lower-case hex ("0409", or "09"
 * for the language alone) mapped to language and country codes ("en us", "en"), read from the
 * settings file engine.language.&lt;engine identifier&gt;.properties.
 */
public class SHEngineLanguageFactoryProperties
{
   private CascadingLoggerInterface log;
   private SHEnhancedPropertiesList fLanguageProperties;

   /**
    * Loads the table; when the file cannot be read the error is logged and every look-up gives null.
    */
   public SHEngineLanguageFactoryProperties(String engineIdentifier, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHEngineLanguageFactoryProperties.class);
      // Set first so the field is never null when the file fails to load, and look-ups still run.
      fLanguageProperties = new SHEnhancedPropertiesList();
      try
      {
         // E.g. engine "sapi5" reads <settings base>/engine.language.sapi5.properties.
         fLanguageProperties = new SHEnhancedPropertiesList(SHConfig.getSettingsBaseDirectory() + "/engine.language." + engineIdentifier + ".properties");
      }
      catch(Exception ex)
      {
         log.error("Error in SHEngineLanguageFactoryProperties constructor:\n" + StackTrace.stackToString(ex));
      }
   }

   /**
    * @param microsoftLanguageCountryCode Four lower-case hex digits, e.g. "0409"
    * @return The language and country codes separated by a space, e.g. "en us", or null if absent
    */
   public String getLanguageCountryCodeProperty(String microsoftLanguageCountryCode)
   {
      try
      {
         return fLanguageProperties.get(microsoftLanguageCountryCode);
      }
      catch(Exception ex)
      {
         log.error("Error in getLanguageCountryCodeProperty method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   /**
    * @param microsoftLanguageCode Two lower-case hex digits, e.g. "09"
    * @return The language code, e.g. "en", or null if absent
    */
   public String getLanguageCodeProperty(String microsoftLanguageCode)
   {
      try
      {
         // Same table as the four-digit look-up; only the key's length tells language from
         // language and country.
         return fLanguageProperties.get(microsoftLanguageCode);
      }
      catch(Exception ex)
      {
         log.error("Error in getLanguageCodeProperty method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }
}
