package sh.engine;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.settings.SHEngineParameters;

/**
 * Engine launch information from the engine's engine.properties: its directory, its start
 * commands (token $ENGINE_DIR = engine directory, $PORT = port) and its socket port.
 */
public class SHEngineCommand
{
   private CascadingLoggerInterface log;
   private SHEngineParameters fEngineParameters;

   public SHEngineCommand(CascadingLoggerInterface logger)
   {
      log = logger.clone(SHEngineCommand.class);

      fEngineParameters = SHEngineParameters.getInstance(logger);
   }

   /**
    * @return "<engines base>/engine/<engine directory>", or null if the engine is not installed.
    */
   public String getEngineDirectoryPath(String engineIdentifier)
   {
      String engineDirectory = fEngineParameters.getEngineDirectory(engineIdentifier);
      if(engineDirectory == null)
      {
         log.error("Error in getEngineDirectoryPath method: engine not installed: " + engineIdentifier);
         return null;
      }
      // E.g. directory "eng1" under base "/base" gives "/base/engine/eng1".
      return SHConfig.getEnginesBaseDirectory() + "/engine/" + engineDirectory;
   }

   /**
    * @return The engine.start.stdio.command split on spaces, or null when the engine has none.
    */
   public String[] getStartStdioCommand(String engineIdentifier)
   {
      // The stdio command takes no port, so any $PORT in it stays as written.
      return getCommand(engineIdentifier, "engine.start.stdio.command", null);
   }

   /**
    * @return The engine.socket.inet.port value, or null when the engine has none.
    */
   public String getSocketInetServerPort(String engineIdentifier)
   {
      return fEngineParameters.getEngineFactoryProperty(engineIdentifier, "engine.socket.inet.port");
   }

   /**
    * @return The engine.start.socket.inet.command split on spaces, or null when the engine has
    * none.
    */
   public String[] getStartSocketInetCommand(String engineIdentifier, String port)
   {
      return getCommand(engineIdentifier, "engine.start.socket.inet.command", port);
   }

   private String[] getCommand(String engineIdentifier, String key, String port)
   {
      try
      {
         String command = fEngineParameters.getEngineFactoryProperty(engineIdentifier, key);
         if(command == null)
         {
            return null;
         }
         // Trimmed, then split on runs of spaces: " a  b " gives "a", "b"; an argument cannot hold
         // a space.
         String[] commandArray = command.trim().split(" +");
         for(int n = 0; n < commandArray.length; n++)
         {
            // When the engine is not installed the directory is null, replace throws, and the
            // whole command comes back null.
            commandArray[n] = commandArray[n].replace("$ENGINE_DIR", getEngineDirectoryPath(engineIdentifier));
            if(port != null)
            {
               commandArray[n] = commandArray[n].replace("$PORT", port);
            }
         }
         return commandArray;
      }
      catch(Exception ex)
      {
         log.error("Error in getCommand method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }
}
