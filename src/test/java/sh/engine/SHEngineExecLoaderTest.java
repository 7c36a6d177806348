/*
 * Starts native engine processes through SHEngineExecLoader and follows them as child processes of
 * the test JVM, found by their engine directory in the command line. Loading, idle unloading and
 * unloading of the active engine are judged by whether those processes keep running, and version
 * asks the active engine for its version to show which process the loader talks to. endEngines
 * kills all descendants after each test so no engine outlives it.
 */
package sh.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import org.junit.After;
import org.junit.Test;

import sh.independent.SHConfigIndependent;

public class SHEngineExecLoaderTest
{
   @After
   public void endEngines()
   {
      // Every descendant, not only children, so any process an engine started is ended too.
      Iterator<ProcessHandle> descendants = ProcessHandle.current().descendants().iterator();
      while(descendants.hasNext())
      {
         descendants.next().destroyForcibly();
      }
   }

   /** The running stand-in processes of a native engine */
   private static List<ProcessHandle> engineProcesses(String engineIdentifier)
   {
      List<ProcessHandle> processes = new ArrayList<ProcessHandle>();
      Iterator<ProcessHandle> children = ProcessHandle.current().children().iterator();
      while(children.hasNext())
      {
         ProcessHandle process = children.next();
         // Matching "/engine/<id>/" in the command line ties a process to its engine directory; a
         // process whose command line is not available matches nothing.
         if(process.isAlive() && process.info().commandLine().orElse("").contains("/engine/" + engineIdentifier + "/"))
         {
            processes.add(process);
         }
      }
      return processes;
   }

   private static boolean ends(ProcessHandle process, long millis) throws Exception
   {
      try
      {
         // Waits at most millis for the exit; a timeout means the process still runs.
         process.onExit().get(millis, TimeUnit.MILLISECONDS);
         return true;
      }
      catch(java.util.concurrent.TimeoutException ex)
      {
         return false;
      }
   }

   private static String version(SHEngineExecLoader loader) throws Exception
   {
      // The request goes out through getStdout and the one-line answer comes back through
      // getStdin.
      loader.getStdout().print("get version\n");
      return loader.getStdin().readLine();
   }

   /**
    * Idle closing of unselected native engines and the loader's switching: the idle task's
    * unloadUnselectedEngines closes an unselected engine unless it is kept alive; loading a
    * loaded engine reuses its process; unloading the active engine ends it.
    */
   @Test
   public void idleClosingOfUnselectedEnginesAndSwitching() throws Exception
   {
      CascadingLoggerInterface log = new SimpleLogger(SHEngineExecLoaderTest.class, 2);
      SHConfigIndependent.configureLocations(log);
      SHEngineExecLoader loader = new SHEngineExecLoader(true, log);

      assertTrue(loader.loadEngine("espeak"));
      List<ProcessHandle> espeak = engineProcesses("espeak");
      assertEquals(1, espeak.size());
      // Loading ibmtts makes it the active engine, leaving espeak unselected but running.
      assertTrue(loader.loadEngine("ibmtts"));
      List<ProcessHandle> ibmtts = engineProcesses("ibmtts");
      assertEquals(1, ibmtts.size());

      loader.unloadUnselectedEngines(); // espeak has engine.keep.alive=true
      assertFalse(ends(espeak.get(0), 300));

      // A new String object, so reusing the running process must not depend on the identifier
      // being the same reference.
      assertTrue(loader.loadEngine(new String("espeak")));
      assertEquals(espeak, engineProcesses("espeak"));
      // The answer shows the loader talks to espeak's process again.
      assertEquals("1", version(loader));

      loader.unloadUnselectedEngines(); // ibmtts has engine.keep.alive=false
      assertTrue(ends(ibmtts.get(0), 3000));
      assertTrue(espeak.get(0).isAlive());
      assertEquals("1", version(loader));

      assertTrue(loader.unloadActiveEngine());
      assertTrue(ends(espeak.get(0), 3000));
      // With no active engine left, the loader has no stream to write to.
      assertNull(loader.getStdout());
   }
}
