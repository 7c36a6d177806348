package sh.connector.freeTTS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

import sh.SHIsolatedRun;

public class SHFreeTTSClientSetupTest
{
   /** Job 15: both setups speak through the FreeTTS engine server and end, leaving no server behind */
   @Test
   public void stdioAndSocketSetupsRunToTheirEnd() throws Exception
   {
      SHIsolatedRun run = new SHIsolatedRun();
      try
      {
         for(String setup : new String[] {"SHFreeTTSStdioClientSetup", "SHFreeTTSSocketInetClientSetup"})
         {
            int code = run.run(60, "sh.connector.freeTTS." + setup);
            assertEquals(run.output(), 0, code);
            assertFalse(run.output(), run.output().contains("ERROR"));
         }
         assertPortFree(6571); // engine.socket.inet.port of the freetts engine
      }
      finally
      {
         run.delete();
      }
   }

   private static void assertPortFree(int port) throws Exception
   {
      for(int n = 0; ; n++)
      {
         try(ServerSocket socket = new ServerSocket(port))
         {
            return;
         }
         catch(IOException ex)
         {
            if(n == 30)
            {
               throw new AssertionError("the engine server still listens on " + port);
            }
            Thread.sleep(100);
         }
      }
   }
}
