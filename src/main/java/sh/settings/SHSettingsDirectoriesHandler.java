package sh.settings;

import core.utilities.StackTrace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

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
         Path source = Paths.get(readOnlyBaseDirectory);
         Path target = Paths.get(readWriteBaseDirectory);
         Files.createDirectories(target);

         List<Path> sourceFiles = new ArrayList<Path>();
         try(Stream<Path> walk = Files.walk(source))
         {
            Iterator<Path> paths = walk.iterator();
            while(paths.hasNext())
            {
               Path path = paths.next();
               if(Files.isRegularFile(path))
               {
                  sourceFiles.add(path);
               }
            }
         }
         for(Path sourceFile : sourceFiles)
         {
            Path targetFile = target.resolve(source.relativize(sourceFile));
            if(!Files.exists(targetFile))
            {
               Files.createDirectories(targetFile.getParent());
               Files.copy(sourceFile, targetFile);
            }
         }
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in verifySettingsDirectories method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }
}
