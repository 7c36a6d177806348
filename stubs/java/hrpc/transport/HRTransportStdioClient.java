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
import java.util.concurrent.TimeUnit;

import log.common.CascadingLoggerInterface;

/**
 * Starts a program and talks to it over its standard input and output; its standard error goes
 * to this process's standard error.
 */
public class HRTransportStdioClient implements HRTransportInterface
{
   private CascadingLoggerInterface log;
   private String[] fCommand;
   private String fWorkingDirectory;
   private String fName;
   private String fEncoding;
   private Process fProcess;
   private BufferedReader fStdin;
   private PrintStream fStdout;

   /**
    * @param workingDirectory Directory the program runs in; null for the current one
    * @param name Name used in the log
    */
   public HRTransportStdioClient(String[] command, String workingDirectory, String name, String encoding, CascadingLoggerInterface logger)
   {
      log = logger.clone(HRTransportStdioClient.class);
      fCommand = command;
      fWorkingDirectory = workingDirectory;
      fName = name;
      fEncoding = encoding;
   }

   public void open() throws IOException
   {
      ProcessBuilder builder = new ProcessBuilder(fCommand);
      if(fWorkingDirectory != null)
      {
         builder.directory(new File(fWorkingDirectory));
      }
      builder.redirectError(ProcessBuilder.Redirect.INHERIT);
      fProcess = builder.start();
      // With autoflush a PrintStream flushes every print, so each request reaches the program
      // at once.
      fStdout = new PrintStream(fProcess.getOutputStream(), true, fEncoding);
      log.notify(fName + " started");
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
            fStdin = new BufferedReader(new InputStreamReader(fProcess.getInputStream(), fEncoding));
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
      return fProcess.getInputStream();
   }

   public PrintStream getStdout()
   {
      return fStdout;
   }

   public void close() throws IOException
   {
      fStdout.close();
      endProcess(fProcess);
      log.notify(fName + " closed");
   }

   /**
    * Gives the program two seconds to end after its input closed, then ends it.
    */
   static void endProcess(Process process) throws IOException
   {
      try
      {
         if(!process.waitFor(2, TimeUnit.SECONDS))
         {
            process.destroy();
         }
      }
      catch(InterruptedException ex)
      {
         process.destroy();
         throw new IOException(ex);
      }
   }
}
