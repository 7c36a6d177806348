/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.transport;

import hrpc.common.HRTransportInterface;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * One connection accepted by a server, over a TCP socket or a Unix-domain socket channel.
 */
class HRTransportServerConnection implements HRTransportInterface
{
   private Closeable fConnection;
   private InputStream fInput;
   private BufferedReader fStdin;
   private PrintStream fStdout;

   HRTransportServerConnection(Socket socket, String encoding) throws IOException
   {
      fConnection = socket;
      fInput = socket.getInputStream();
      fStdout = new PrintStream(socket.getOutputStream(), true, encoding);
      fStdin = new BufferedReader(new InputStreamReader(fInput, encoding));
   }

   /**
    * Reads and writes go straight to the channel: the JDK's Channels streams share one lock, so
    * a write would wait for a pending read.
    */
   HRTransportServerConnection(SocketChannel channel, String encoding) throws IOException
   {
      fConnection = channel;
      fInput = new InputStream()
      {
         public int read() throws IOException
         {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
         }

         public int read(byte[] buffer, int offset, int length) throws IOException
         {
            return channel.read(ByteBuffer.wrap(buffer, offset, length));
         }
      };
      OutputStream output = new OutputStream()
      {
         public void write(int value) throws IOException
         {
            write(new byte[] { (byte) value }, 0, 1);
         }

         public void write(byte[] buffer, int offset, int length) throws IOException
         {
            ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
            while(data.hasRemaining())
            {
               channel.write(data);
            }
         }
      };
      fStdout = new PrintStream(output, true, encoding);
      fStdin = new BufferedReader(new InputStreamReader(fInput, encoding));
   }

   public void open() throws IOException
   {
   }

   public BufferedReader getStdin()
   {
      return fStdin;
   }

   public InputStream getStdinRaw()
   {
      return fInput;
   }

   public PrintStream getStdout()
   {
      return fStdout;
   }

   public void close() throws IOException
   {
      fConnection.close();
   }
}
