/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.handler;

import core.utilities.StackTrace;

import hrpc.common.HRHandlerInterface;
import hrpc.common.HRMessageHandlerInterface;
import hrpc.common.HRTransportInterface;

import java.io.IOException;
import java.io.PrintStream;

import log.common.CascadingLoggerInterface;

/**
 * Server side of one connection: passes every line received on the transport to the handler and
 * sends the handler's messages back, each ended by CRLF. The exchange ends when the handler
 * returns false or the input ends; then the handler is closed and the transport after it.
 */
public class HRMessageHandlerServer implements HRMessageHandlerInterface
{
   private CascadingLoggerInterface log;
   private HRHandlerInterface fHandler;
   private boolean fRunInCallerThread;
   private boolean fDebugMode;
   private HRTransportInterface fTransport;
   private PrintStream fStdout;

   /**
    * @param runInCallerThread True: open() serves the exchange on the calling thread and returns
    * when it is over (a server thread that already runs for this connection); false: open()
    * starts a thread for it and returns at once
    * @param debugMode Logs the start and end of the exchange
    */
   public HRMessageHandlerServer(HRHandlerInterface handler, boolean runInCallerThread, boolean debugMode, CascadingLoggerInterface logger) throws IOException
   {
      log = logger.clone(HRMessageHandlerServer.class);
      fHandler = handler;
      fRunInCallerThread = runInCallerThread;
      fDebugMode = debugMode;
      fHandler.setMessageHandler(this);
   }

   public void setTransport(HRTransportInterface transport)
   {
      fTransport = transport;
   }

   public void open() throws IOException
   {
      fTransport.open();
      fStdout = fTransport.getStdout();
      if(fRunInCallerThread)
      {
         serve();
      }
      else
      {
         new Thread(new Runnable()
         {
            public void run()
            {
               serve();
            }
         }, "HRMessageHandlerServer").start();
      }
   }

   public void dispatchMessage(String message)
   {
      try
      {
         synchronized(this)
         {
            fStdout.print(message + "\r\n");
         }
      }
      catch(Exception ex)
      {
         log.error("Error in dispatchMessage method:\n" + StackTrace.stackToString(ex));
      }
   }

   /**
    * readLine drops the CRLF (or LF) that ends each line.
    */
   private void serve()
   {
      try
      {
         if(fDebugMode)
         {
            log.notify("Connection opened");
         }
         String line;
         while((line = fTransport.getStdin().readLine()) != null)
         {
            try
            {
               if(!fHandler.processMessage(line))
               {
                  break;
               }
            }
            catch(RuntimeException ex)
            {
               // A line the handler fails on gets no reply; the connection goes on
               log.error("Error in serve method: line: " + line + "\n" + StackTrace.stackToString(ex));
            }
         }
      }
      catch(Exception ex)
      {
         log.error("Error in serve method:\n" + StackTrace.stackToString(ex));
      }
      try
      {
         if(fDebugMode)
         {
            log.notify("Connection closed");
         }
         fHandler.close();
         fTransport.close();
      }
      catch(Exception ex)
      {
         log.error("Error in serve method:\n" + StackTrace.stackToString(ex));
      }
   }
}
