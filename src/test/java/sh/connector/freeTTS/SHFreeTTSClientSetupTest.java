package sh.connector.freeTTS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import sh.SHIsolatedRun;
import sh.SHIsolatedRun.Audio;

public class SHFreeTTSClientSetupTest
{
   /** Both FreeTTS setup mains speak their sentence on the speaker through the engine server and end, leaving no server behind */
   @Test
   public void stdioAndSocketSetupsRunToTheirEnd() throws Exception
   {
      SHIsolatedRun run = new SHIsolatedRun();
      try
      {
         for(String setup : new String[] {"SHFreeTTSStdioClientSetup", "SHFreeTTSSocketInetClientSetup"})
         {
            // Removed first, so the measured audio comes from this setup alone.
            Files.deleteIfExists(run.speaker);
            int code = run.run(60, "sh.connector.freeTTS." + setup);
            assertEquals(run.output(), 0, code);
            assertFalse(run.output(), run.output().contains("ERROR"));
            // The sentence reaches the speaker: about 1.5 s of 16 kHz speech
            Audio audio = Audio.raw(run.speaker, 16000);
            assertTrue(setup + " seconds: " + audio.seconds(), audio.seconds() > 1.0 && audio.seconds() < 3.0);
            assertTrue(setup + " rms: " + audio.rms(), audio.rms() > 500);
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
      // Up to 31 attempts 100 ms apart, about 3 s, because the server may still be shutting down
      // after the main ends.
      for(int n = 0; ; n++)
      {
         // Binding succeeds only if nothing listens on the port; try-with-resources releases it
         // again at once.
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
