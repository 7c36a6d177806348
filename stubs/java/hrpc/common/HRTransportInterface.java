/*
 * Replacement for the maker's hrpc library (transports and message handlers), which cannot be
 * had: only the members that the speech server calls.
 */
package hrpc.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * A two-way channel to a process or a socket. "Stdin" is what comes from the peer, "stdout" what
 * goes to it.
 */
public interface HRTransportInterface
{
   /** @return Lines from the peer */
   public BufferedReader getStdin();

   /** @return Raw bytes from the peer; use it instead of getStdin, not beside it */
   public InputStream getStdinRaw();

   /** @return Writer to the peer that flushes every write */
   public PrintStream getStdout();

   public void open() throws IOException;

   public void close() throws IOException;
}
