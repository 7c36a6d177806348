package sh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: free ports, programs started as a user starts them, and a line client for SSIP.
 */
public class SHTestSupport
{
   /**
    * The port is released on return, so another process could take it before the program binds it.
    */
   public static int freePort() throws IOException
   {
      try(ServerSocket socket = new ServerSocket(0))
      {
         return socket.getLocalPort();
      }
   }

   /**
    * SSIP line client over a socket or a process's standard streams; lines are read on a
    * background thread, so a test can wait for a line with a time limit.
    */
   public static class SSIPClient
   {
      private PrintStream fOut;
      private BlockingQueue<String> fLines = new LinkedBlockingQueue<String>();
      private Socket fSocket;

      public SSIPClient(Socket socket) throws IOException
      {
         // fSocket is set only by this constructor, so close() leaves the streams of a process
         // client open.
         this(socket.getInputStream(), socket.getOutputStream());
         fSocket = socket;
      }

      public SSIPClient(InputStream in, OutputStream out)
      {
         // Auto-flushing stream. send() ends each line with CRLF.
         fOut = new PrintStream(out, true, StandardCharsets.UTF_8);
         BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
         Thread thread = new Thread(new Runnable()
         {
            public void run()
            {
               try
               {
                  String line;
                  while((line = reader.readLine()) != null)
                  {
                     fLines.add(line);
                  }
               }
               catch(IOException ex)
               {
               }
               // "<EOF>" is added when the stream ends or a read fails. A caller then sees the
               // close instead of waiting out its time limit.
               fLines.add("<EOF>");
            }
         });
         thread.setDaemon(true);
         thread.start();
      }

      public static SSIPClient connect(int port) throws IOException
      {
         return new SSIPClient(new Socket("localhost", port));
      }

      public void send(String... lines)
      {
         for(String line : lines)
         {
            fOut.print(line + "\r\n");
         }
         fOut.flush();
      }

      /** @return The next line, or null after the time limit */
      public String next(long timeoutMillis) throws InterruptedException
      {
         return fLines.poll(timeoutMillis, TimeUnit.MILLISECONDS);
      }

      /**
       * Reads lines until one starts with the prefix.
       * @return Every line read, the matching one last
       * @throws AssertionError when the time limit passes first
       */
      public List<String> waitFor(String prefix, long timeoutMillis) throws InterruptedException
      {
         List<String> lines = new ArrayList<String>();
         long end = System.currentTimeMillis() + timeoutMillis;
         while(System.currentTimeMillis() < end)
         {
            // Each poll waits only for the time left, so the whole wait stays within
            // timeoutMillis.
            String line = next(end - System.currentTimeMillis());
            if(line == null)
            {
               break;
            }
            lines.add(line);
            if(line.startsWith(prefix))
            {
               return lines;
            }
         }
         throw new AssertionError("No line starting with \"" + prefix + "\" within " + timeoutMillis + " ms; read: " + lines);
      }

      /** Sends one command and returns the lines up to its final reply line (code and a space) */
      public List<String> command(String line) throws InterruptedException
      {
         send(line);
         List<String> lines = new ArrayList<String>();
         while(true)
         {
            // Each reply line may take up to 20 s.
            String reply = next(20000);
            if(reply == null)
            {
               throw new AssertionError("No reply to " + line + "; read: " + lines);
            }
            // Lines starting with "70" are skipped and never count as part of the reply.
            if(reply.startsWith("70"))
            {
               continue;
            }
            lines.add(reply);
            // A three-digit code followed by a space ends the reply, as SSIP marks its last reply
            // line. "<EOF>" also ends it, so a closed connection returns at once.
            if(reply.matches("\\d{3} .*") || reply.equals("<EOF>"))
            {
               return lines;
            }
         }
      }

      public void close() throws IOException
      {
         if(fSocket != null)
         {
            fSocket.close();
         }
      }
   }
}
