/*
 * Checks start-up behaviour that needs the real configuration: the settings copy the command-line
 * main makes in an isolated run, which engine each Windows protocol lists and which engines are
 * offered on Linux, the msp language table, and how a module controller treats an engine whose
 * program is missing. The first test runs the main three times on one settings directory, changing
 * it between runs; the last points SHConfig at a temporary engines directory and restores the
 * configured locations in finally.
 */
package sh.independent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import org.junit.Test;

import sh.SHIsolatedRun;
import sh.common.SHConfig;
import sh.connector.speechPlatform.SHEngineLanguageFactoryProperties;
import sh.settings.SHEngineParameters;

public class SHIndependentTest
{
   /**
    * Main class run in the isolated process at each settings step.
    */
   private static final String CLI = "sh.tts.independent.SHTTSCli";

   /** Settings start-up: the read-write settings directory is made and filled, kept, and wiped once below 1.1.0 */
   @Test
   public void settingsStartUpFillsKeepsAndUpgrades() throws Exception
   {
      SHIsolatedRun run = new SHIsolatedRun();
      try
      {
         // The default settings files, the reference each copy is compared with.
         List<String> defaults = Arrays.asList(new java.io.File(SHIsolatedRun.ROOT, "settings").list());
         assertEquals(0, run.run(60, CLI, "-l"));
         assertTrue(run.output(), run.output().contains("en-US en us"));
         for(String name : defaults)
         {
            // Each default must arrive byte for byte in the run's SpeechServer directory.
            assertEquals(name, Files.readString(Path.of(SHIsolatedRun.ROOT, "settings", name)), run.read("SpeechServer/" + name));
         }
         // The first start also writes the settings version marker.
         assertTrue(run.read("SpeechServer/upgrade.properties").contains("version=1.1.0"));

         // Up to date: the user's edit and own file stay, a removed default comes back
         run.write("SpeechServer/server.config.txt", "edited\n");
         run.write("SpeechServer/mine.txt", "mine\n");
         // module.common.config.txt is one of the defaults, so deleting it tests that it is
         // restored.
         Files.delete(run.settings.resolve("module.common.config.txt"));
         assertEquals(0, run.run(60, CLI, "-l"));
         assertEquals("edited\n", run.read("SpeechServer/server.config.txt"));
         assertTrue(Files.exists(run.settings.resolve("mine.txt")));
         assertTrue(Files.exists(run.settings.resolve("module.common.config.txt")));

         // Marked below 1.1.0: wiped, refilled and marked again
         run.write("SpeechServer/upgrade.properties", "version=1.0.9\n");
         assertEquals(0, run.run(60, CLI, "-l"));
         assertFalse(Files.exists(run.settings.resolve("mine.txt")));
         // The edited server.config.txt is back to the default text, showing the directory was
         // wiped and refilled.
         assertEquals(Files.readString(Path.of(SHIsolatedRun.ROOT, "settings/server.config.txt")), run.read("SpeechServer/server.config.txt"));
         assertTrue(run.read("SpeechServer/upgrade.properties").contains("version=1.1.0"));
      }
      finally
      {
         run.delete();
      }
   }

   /** The shipped Windows engine entries stand under their protocols, yet on Linux none is offered; the language table reads */
   @Test
   public void windowsEnginesShippedButNotOfferedOnLinuxAndLanguageTable() throws Exception
   {
      CascadingLoggerInterface log = new SimpleLogger(SHIndependentTest.class, 2);
      SHConfigIndependent.configureLocations(log);
      for(String engine : new String[] {"sapi5", "sapi5c", "msp"})
      {
         // Each Windows protocol, "com.sapi5" and so on at version 1.0, lists exactly its one
         // engine.
         assertEquals(Arrays.asList(engine), Arrays.asList(SHEngineParameters.getInstance(log).getProtocolEngineIdentifiers("com." + engine, "1.0")));
      }

      // Exactly these four, in this order, and none of the Windows engines.
      assertEquals(Arrays.asList("espeak", "ibmtts", "marytts", "freetts"), Arrays.asList(new SHIndependentModulesController(false, log).getTTSEngineIdentifiers()));
      SHEngineLanguageFactoryProperties table = new SHEngineLanguageFactoryProperties("msp", log);
      // A four-digit code maps to language and country, its last two digits alone to the language.
      assertEquals("en us", table.getLanguageCountryCodeProperty("0409"));
      assertEquals("en", table.getLanguageCodeProperty("09"));
   }

   /** An engine that fails to start leaves no module behind: its selection fails, and the next one starts the engine */
   @Test
   public void engineThatFailsToStartIsSelectedOnceItStarts() throws Exception
   {
      CascadingLoggerInterface log = new SimpleLogger(SHIndependentTest.class, 2);
      SHConfigIndependent.configureLocations(log);
      SHIndependentModulesController controller = new SHIndependentModulesController(false, log);
      // The freetts entry starts $ENGINE_DIR/sh_freetts; engines moved elsewhere have no program yet
      Path engines = Files.createTempDirectory("sh-engines");
      Path program = Files.createDirectories(engines.resolve("engine/freetts")).resolve("sh_freetts");
      // The temporary directory's parent and name make the engines location, so
      // engine/freetts/sh_freetts is where the entry looks for its program.
      SHConfig.configureEnginesLocations(engines.getParent().toString(), engines.getFileName().toString());
      try
      {
         // With the program absent the start fails and selection returns false.
         assertFalse(controller.selectTTSModule("freetts"));
         // Linking to the program under ROOT's stubs directory makes the same entry startable.
         Files.createSymbolicLink(program, Path.of(SHIsolatedRun.ROOT, "stubs/engines/engine/freetts/sh_freetts"));
         assertTrue(controller.selectTTSModule("freetts"));
         // close must succeed, ending the engine that the selection started.
         assertTrue(controller.getSelectedTTSModule().close());
      }
      finally
      {
         // Locations are reset before deleting, and deletion runs from the link up to the
         // temporary directory because Files.delete needs each directory empty.
         SHConfigIndependent.configureLocations(log);
         Files.deleteIfExists(program);
         Files.delete(program.getParent());
         Files.delete(engines.resolve("engine"));
         Files.delete(engines);
      }
   }
}
