/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.transport;

import core.utilities.StackTrace;

import hrpc.common.HRTransportInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import log.common.CascadingLoggerInterface;

/**
 * Starts a server program and talks to it over a TCP connection to its port on this machine.
 * The program's standard output is dropped and its standard error goes to this process's.
 */
public class HRTransportSocketInetClient implements HRTransportInterface
{
   private static final int CONNECT_TIMEOUT_MILLIS = 20000;
   private static final int CONNECT_RETRY_MILLIS = 200;

   private CascadingLoggerInterface log;
   private String[] fCommand;
   private String fWorkingDirectory;
   private String fName;
   private int fPort;
   private boolean fDebugMode;
   private String fEncoding;
   private Process fProcess;
   private Socket fSocket;
   private BufferedReader fStdin;
   private PrintStream fStdout;

   /**
    * @param workingDirectory Directory the server runs in; null for the current one
    * @param name Name used in the log
    * @param debugMode Logs each connection attempt
    */
   public HRTransportSocketInetClient(String[] command, String workingDirectory, String name, int port, boolean debugMode, String encoding, CascadingLoggerInterface logger)
   {
      log = logger.clone(HRTransportSocketInetClient.class);
      fCommand = command;
      fWorkingDirectory = workingDirectory;
      fName = name;
      fPort = port;
      fDebugMode = debugMode;
      fEncoding = encoding;
   }

   /**
    * Starts the server and connects, retrying while it starts, for at most 20 seconds.
    */
   public void open() throws IOException
   {
      ProcessBuilder builder = new ProcessBuilder(fCommand);
      if(fWorkingDirectory != null)
      {
         builder.directory(new File(fWorkingDirectory));
      }
      builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      builder.redirectError(ProcessBuilder.Redirect.INHERIT);
      fProcess = builder.start();
      long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MILLIS;
      while(fSocket == null)
      {
         try
         {
            if(fDebugMode)
            {
               log.notify("Connecting to " + fName + " on port " + fPort);
            }
            fSocket = new Socket(InetAddress.getLoopbackAddress(), fPort);
         }
         catch(ConnectException ex)
         {
            // The server is still starting, unless it has already ended or the time is over.
            if(!fProcess.isAlive() || System.currentTimeMillis() > deadline)
            {
               fProcess.destroy();
               throw new IOException("Cannot connect to " + fName + " on port " + fPort, ex);
            }
            try
            {
               Thread.sleep(CONNECT_RETRY_MILLIS);
            }
            catch(InterruptedException iex)
            {
               fProcess.destroy();
               throw new IOException(iex);
            }
         }
      }
      fStdout = new PrintStream(fSocket.getOutputStream(), true, fEncoding);
      log.notify(fName + " connected on port " + fPort);
   }

   /**
    * The reader is made on first use, so a protocol that reads raw bytes loses nothing to it.
    */
   public synchronized BufferedReader getStdin()
   {
      try
      {
         if(fStdin == null)
         {
            fStdin = new BufferedReader(new InputStreamReader(fSocket.getInputStream(), fEncoding));
         }
         return fStdin;
      }
      catch(Exception ex)
      {
         log.error("Error in getStdin method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public InputStream getStdinRaw()
   {
      try
      {
         return fSocket.getInputStream();
      }
      catch(Exception ex)
      {
         log.error("Error in getStdinRaw method:\n" + StackTrace.stackToString(ex));
         return null;
      }
   }

   public PrintStream getStdout()
   {
      return fStdout;
   }

   public void close() throws IOException
   {
      fSocket.close();
      HRTransportStdioClient.endProcess(fProcess);
      log.notify(fName + " closed");
   }
}
