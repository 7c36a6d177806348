package sh.settings;

import core.utilities.StackTrace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import log.common.CascadingLoggerInterface;

/**
 * Fills the read-write settings directory with the default files of the read-only one.
 */
public class SHSettingsDirectoriesHandler
{
   private static SHSettingsDirectoriesHandler fInstance;

   private CascadingLoggerInterface log;

   private SHSettingsDirectoriesHandler(CascadingLoggerInterface logger)
   {
      log = logger.clone(SHSettingsDirectoriesHandler.class);
   }

   /**
    * Only the logger of the first call is used. Loggers passed in later calls are ignored.
    */
   public static synchronized SHSettingsDirectoriesHandler getInstance(CascadingLoggerInterface logger)
   {
      if(fInstance == null)
      {
         fInstance = new SHSettingsDirectoriesHandler(logger);
      }
      return fInstance;
   }

   /**
    * Makes the read-write directory and copies into it each file of the read-only directory
    * (sub-directories included) that it lacks; files already there, e.g. edited by the user, are
    * kept.
    * @return False on error.
    */
   public boolean verifySettingsDirectories(String readOnlyBaseDirectory, String readWriteBaseDirectory)
   {
      try
      {
         // Any exception is logged and turned into false, including one from a missing read-only
         // directory.
         copyMissingFiles(new File(readOnlyBaseDirectory), new File(readWriteBaseDirectory));
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in verifySettingsDirectories method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   private void copyMissingFiles(File source, File target) throws IOException
   {
      // createDirectories also makes missing parents, and does nothing when the directory is
      // already there.
      Files.createDirectories(target.toPath());
      // listFiles gives null when the source is not a readable directory. The loop then throws,
      // and the caller reports that as false.
      for(File sourceFile : source.listFiles())
      {
         File targetFile = new File(target, sourceFile.getName());
         if(sourceFile.isDirectory())
         {
            copyMissingFiles(sourceFile, targetFile);
         }
         else if(!targetFile.exists())
         {
            Files.copy(sourceFile.toPath(), targetFile.toPath());
         }
      }
   }
}
