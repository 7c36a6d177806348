/*
 * Command-line entry point that starts the speech server in one of four transport modes. main
 * parses and validates the -trt and -sip options, exiting through usage on any error, then
 * configures locations and, for the two multi-client transports, makes sure only one instance runs
 * while redirecting output to log files. startServer then builds the independent modules
 * controller and hands it to a SHServerLauncher kept in a static field, logging where the server
 * listens. Exceptions during startup are logged rather than rethrown.
 */
package sh.server.independent;

import core.utilities.InstanceHandler;
import core.utilities.StackTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import log.common.BasicLogger;
import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import sh.common.SHConfig;
import sh.independent.SHConfigIndependent;
import sh.independent.SHIndependentModulesController;
import sh.server.SHServerLauncher;
import sh.services.SHTTSModulesControllerServiceInterface;

/**
 * SHServerIndependent - independent version of the SpeechHub server
 */

public class SHServerIndependent {
  private CascadingLoggerInterface log;
  private static final String LOG_FILE              = "log.txt";
  private static final String LOG_NEW_INSTANCE_FILE = "log_new_instance.txt";
  private static final String LOCK_FILE             = "instance.lock";

  /**
   * Static so the launcher stays referenced after startServer returns.
   */
  private static SHServerLauncher fServerLauncher;

  /**
   * Prints the formatted reason and the help text, then exits the JVM with status 1, so callers
   * never continue after it.
   */
  private static void usage(String format, Object... args) {
    BasicLogger.notifyPrintf(format, args);
    BasicLogger.notifyPrintln("Usage: Java classpath SHServerIndependent [parameters]... \n" +
             "Parameters can be:\n" +
             "-trt transport type:  Select the  communication transport type with one of the following values:\n" +
             "MultiClientSocketInet - connect to a running already socket inet server which accepts multiple client connections,\n" +
             "this is the default transport type if no parameters are specified\n" +
             "the socket port is  obtained from the server configuration file\n" +
             "SingleClientSocketInet - start a single client connection   socket inet server,\n" +
             " the socket port must be defined as additional argument.\n" +
             "MultiClientSocketUnix - start a single client connection   socket unix server,\n" +
             "the socket file path is  obtained from the server configuration file\n" +
             "Stdio - start the server and connect to it using stdout and stdin\n" +
             "-sip socket inet port - the socket inet port to use applicable only to SingleClientSocketInet transport type\n");
    System.exit(1);
  }

  public static void main(String[] args) {
    // Local logger used until the instance logger is created and throughout main.
    int     logLevel = 2;
    CascadingLoggerInterface log = new SimpleLogger(SHServerIndependent.class, logLevel);
    String  transportType = "MultiClientSocketInet";
    int     singleClientServerSocketInetPort = 0;
    int     i = 0;

    // Options are read only while arguments start with "-"; the first plain argument ends the loop
    // and is rejected below.
    while (i < args.length && args[i].startsWith("-")) {
      String arg = args[i++];

      if (arg.equals("-trt")) {
        if (i < args.length)
          transportType = args[i++];
        else
          usage("Expected transport type after -trt parameter\n");
        continue;
      }
      if (arg.equals("-sip")) {
        if (i < args.length) {
          try {
            singleClientServerSocketInetPort = Integer.parseInt(args[i++]);
          } catch (NumberFormatException ex) {
            // The index is stepped back so the message shows the value that failed to parse.
            usage("Socket inet port %s is not a valid integer\n", args[--i]);
          }
        } else {
          usage("Expected socket inet port after -sip parameter\n");
        }
        continue;
      }
      // These two options are accepted and ignored.
      if (arg.equals("-lfo") || arg.equals("-sio")) continue;

      usage("Unrecognized parameter %s\n", arg);
    }

    if (i < args.length)
      usage("Unrecognized parameter %s\n", args[i]);

    if (!transportType.equals("MultiClientSocketInet") &&
        !transportType.equals("SingleClientSocketInet") &&
        !transportType.equals("MultiClientSocketUnix") &&
        !transportType.equals("Stdio")) {
      usage("Unrecognized %s transport type\n", transportType);
    }

    // A port of 0 means no -sip was given, so 0 works as the "unset" value in both checks.
    if (!transportType.equals("SingleClientSocketInet") && singleClientServerSocketInetPort != 0)
      usage("Port number is not relevant and should not be specified for %s transport type\n", transportType);

    if (transportType.equals("SingleClientSocketInet") && singleClientServerSocketInetPort == 0)
      usage("Port number must be specified for SingleClientSocketInet transport type\n");

    try {
      SHConfigIndependent.configureLocations(log);

      String locationsMessages = SHConfigIndependent.getMessages();

      String systemBaseDirectoryRW = SHConfig.getSystemBaseDirectory();

      SHServerIndependent serverIndependent = new SHServerIndependent(log);

      // Only the multi-client transports take the instance lock and redirect output; a false
      // result, which also covers any exception during the check, stops main without starting the
      // server.
      if ((transportType.equals("MultiClientSocketInet") || transportType.equals("MultiClientSocketUnix")) &&
          !serverIndependent.checkInstanceRedirectLog(systemBaseDirectoryRW)) {
        log.error("Aborting another instance exists");
        return;
      }

      log.notify("Independent server current directory:\n" + (new File(".").getAbsolutePath()));

      if (locationsMessages.length() > 0)
        log.notify("\n" + locationsMessages);

      serverIndependent.startServer(transportType, singleClientServerSocketInetPort);
    } catch (Exception ex) {
      log.error("Error in main method:\n" + StackTrace.stackToString(ex));
    }
  }

  public SHServerIndependent(CascadingLoggerInterface logger) {
    log = logger.clone(SHServerIndependent.class);
  }

  /**
   * Redirects stderr to a temporary new-instance log first, so a second instance that fails to get
   * the lock writes its errors there and never deletes the running instance's log.txt. Only after
   * the lock is held are log.txt recreated and stdout and stderr both pointed at it.
   */
  private boolean checkInstanceRedirectLog(String systemBaseDirectoryRW) {
    try {
      File systemBaseDirectoryRWFile = new File(systemBaseDirectoryRW);
      if (!systemBaseDirectoryRWFile.exists())
        systemBaseDirectoryRWFile.mkdirs();

      String logNewInstanceFilePath = systemBaseDirectoryRW + "/" + LOG_NEW_INSTANCE_FILE;
      File logNewInstanceFile = new File(logNewInstanceFilePath);
      if (logNewInstanceFile.exists())
        logNewInstanceFile.delete();

      FileOutputStream fileOutputStream = new FileOutputStream(logNewInstanceFilePath);
      PrintStream      printStream      = new PrintStream(fileOutputStream);
      System.setErr(printStream);

      String lockPath = systemBaseDirectoryRW + "/" + LOCK_FILE;
      // On failure stderr stays redirected to the new-instance log, which is left on disk.
      if (!InstanceHandler.lockInstance(lockPath))
        return false;

      String logFilePath = systemBaseDirectoryRW + "/" + LOG_FILE;
      File logFile = new File(logFilePath);
      if (logFile.exists())
        logFile.delete();

      FileOutputStream logFileOutputStream = new FileOutputStream(logFilePath);
      PrintStream      logPrintStream      = new PrintStream(logFileOutputStream);

      System.setOut(logPrintStream);
      System.setErr(logPrintStream);

      // The temporary stream is no longer a target once stderr points to log.txt, so it is closed
      // and its file removed.
      fileOutputStream.close();
      if (logNewInstanceFile.exists())
        logNewInstanceFile.delete();

      return true;
    } catch (Exception ex) {
      log.error("Error in checkInstanceRedirectLog method:\n" + ex);
    }

    return false;
  }

  /**
   * Errors from building the launcher are logged and the method returns normally, so main does not
   * see them.
   */
  public void startServer(String transportType, int singleClientServerSocketInetPort) {
    log.notify("SpeechHub Server Session Log");
    log.notify("=================\n");

    // Passed to the modules controller to build it for server use.
    boolean serverMode = true;

    SHTTSModulesControllerServiceInterface modulesController = new SHIndependentModulesController(serverMode, log);

    try {
      fServerLauncher = new SHServerLauncher(transportType, singleClientServerSocketInetPort, modulesController, log);

      if (transportType.equals("MultiClientSocketInet")) {
        // The multi-client transports report the port or socket path from the server
        // configuration, while the single-client one reports the port given on the command line.
        log.notify("SpeechHub server (MultiClientSocketInet) started on port " + SHConfig.getServerProperty("server.socket.inet.port"));
      } else if (transportType.equals("MultiClientSocketUnix")) {
        log.notify("SpeechHub server (MultiClientSocketUnix) started on socket file " + SHConfig.getServerProperty("server.socket.unix.path"));
      } else if (transportType.equals("SingleClientSocketInet")) {
        log.notify("SpeechHub server (SingleClientSocketInet) started on port " + singleClientServerSocketInetPort);
      } else if (transportType.equals("Stdio")) {
        log.notify("SpeechHub server (Stdio) started");
      }

      log.notify("SpeechHub server (independent version) ready");
    } catch (Exception ex) {
      log.error("Error in launching SpeechHub server:\n" + StackTrace.stackToString(ex));
    }
  }

}
