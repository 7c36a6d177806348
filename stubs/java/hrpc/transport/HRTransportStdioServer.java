/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.transport;

import hrpc.common.HRTransportInterface;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Server side over this process's own standard input and output. The constructor takes the real
 * standard output for the peer and points System.out at System.err, so log lines printed from
 * then on cannot mix with the replies. Closing it ends the process, whose only channel it is.
 */
public class HRTransportStdioServer implements HRTransportInterface
{
   private BufferedReader fStdin;
   private PrintStream fStdout;

   public HRTransportStdioServer(String encoding) throws IOException
   {
      fStdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, encoding);
      System.setOut(System.err);
      fStdin = new BufferedReader(new InputStreamReader(System.in, encoding));
   }

   /** Nothing to start: standard input and output are already open. */
   public void open() throws IOException
   {
   }

   public BufferedReader getStdin()
   {
      return fStdin;
   }

   public InputStream getStdinRaw()
   {
      return System.in;
   }

   public PrintStream getStdout()
   {
      return fStdout;
   }

   public void close() throws IOException
   {
      fStdout.close();
      System.exit(0);
   }
}
