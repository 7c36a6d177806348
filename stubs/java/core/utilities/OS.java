/*
 * Replacement for the maker's utility library, which cannot be had: only the members that the
 * speech server calls.
 */
package core.utilities;

/**
 * Facts about the operating system and the JVM.
 */
public class OS
{
   public static boolean isWindows()
   {
      return System.getProperty("os.name").toLowerCase().startsWith("windows");
   }

   /** @return "64" or "32", the data model of the running JVM */
   public static String getJVMArchitecture()
   {
      String dataModel = System.getProperty("sun.arch.data.model");
      if(dataModel != null)
      {
         return dataModel;
      }
      return System.getProperty("os.arch").contains("64") ? "64" : "32";
   }
}
