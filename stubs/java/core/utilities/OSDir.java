/*
 * Replacement for the maker's utility library, which cannot be had: only the members that the
 * speech server calls.
 */
package core.utilities;

/**
 * Operating system directories.
 */
public class OSDir
{
   /** @return The per-user application settings directory (APPDATA on Windows, else the home directory) */
   public static String getSettingsDirectory()
   {
      String directory = System.getenv("APPDATA");
      if(directory == null)
      {
         directory = System.getProperty("user.home");
      }
      return directory;
   }
}
