/*
 * Replacement for the maker's utility library, which cannot be had: only the members that the
 * speech server calls.
 */
package core.utilities;

import java.io.File;

/**
 * Directory and file operations.
 */
public class DirFileUtilities
{
   /** Deletes a directory with all it holds; true when it is gone */
   public static boolean deleteDirectory(File directory)
   {
      File[] files = directory.listFiles();
      if(files != null)
      {
         for(File file : files)
         {
            if(file.isDirectory())
            {
               deleteDirectory(file);
            }
            else
            {
               file.delete();
            }
         }
      }
      return directory.delete() || !directory.exists();
   }
}
