/*
 * Speaks text, or lists voices, from the command line without a server. Flags are parsed first,
 * then at most one trailing text argument. Next, independent-mode locations and a modules
 * controller are set up, and the engine is selected on a shared SHTTS instance. Finally the tool
 * either prints the voice identifiers or sets rate, pitch and voice and speaks synchronously,
 * optionally capturing the audio into a wave file. Any argument error goes through usage, which
 * ends the process with status 1.
 */
package sh.tts.independent;

import core.utilities.StackTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import log.common.BasicLogger;
import log.common.CascadingLoggerInterface;
import log.common.SimpleLogger;

import sh.audio.SHWaveListener;
import sh.common.SHConfig;
import sh.connections.SHTTSInterface;
import sh.independent.SHConfigIndependent;
import sh.independent.SHIndependentModulesController;
import sh.services.SHTTSModulesControllerServiceInterface;
import sh.tts.SHTTS;

/**
 * A command-line interface for Speech Hub.
 */
public class SHTTSCli {
   private static final boolean SERVER_MODE = false;
   private static final String CLIENT_IDENTIFIER = "DefaultClient";

   /**
    * Prints the formatted reason, then the help text, then exits. Since it never returns, the
    * returns after its calls are there only to satisfy the compiler.
    */
   private static void usage(String format, Object... args) {
      BasicLogger.notifyPrintf(format, args);
      BasicLogger.notifyPrintln("Usage: sh-say [parameter]... [text]\n"
            + "Parameters can be:\n"
            + "-d currendDirectory: Tell speech-hub the current directory\n"
            + "           Without this, -w and -f flags must use absolute paths.\n"
            + "-s speed:  Set the speed of speech.  -100 is slowest, 100 is fastest.\n"
            + "-p pitch:  Set pitch.  -100 is lowest, 100 is highest.\n"
            + "-f file:   Speak the text in file.\n"
            + "-e engine: Switch to the engine, one of: espeak, ibmtts\n"
            + "-f file:   Read input text from the file.\n"
            + "-v voice:  Switch to the named voice\n"
            + "-l:        List supported voices\n"
            + "-w file:   Write speech output to a file rather than speak it\n"
            + "--:        Indicate end of options so the next parameter will be taken as text\n");
      System.exit(1);
   }

   /**
    * Read an entire file into a string.
    *
    * @param path The path of the text file to retrieve, absolute or relative to currentDirectory.
    * @param currentDirectory The current directory, may be null if path is a full path.
    * @return The content of the text file.
    */
   public static String readFile(String path, String currentDirectory) {
      try {
         // Relative paths are joined with "/"; for example, "a.txt" with directory "/home/x"
         // becomes "/home/x/a.txt", while "/etc/t" stays unchanged.
         if (currentDirectory != null && !path.startsWith("/"))
            path = currentDirectory + "/" + path;
         FileInputStream stream = new FileInputStream(new File(path));
         try {
            FileChannel fc = stream.getChannel();
            // Maps the whole file read-only and decodes it with the platform default charset.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            return Charset.defaultCharset().decode(bb).toString();
         }
         finally {
            // Runs even when mapping or decoding throws, so the stream is closed on every path.
            stream.close();
         }
      }
      catch (IOException e) {
         usage("Unable to read file %s\n", path);
         return null;
      }
   }

   /**
    * Converts a string to a floating point number.  If it fails, it prints a
    * message and the usage info then exits.
    *
    * @param s The text to convert.
    * @return The parsed number.
    */
   public static float stringToFloat(String s) {
      try {
         // Surrounding blanks are trimmed, so " 50 " parses to 50.0.
         return Float.valueOf(s.trim());
      }
      catch (java.lang.NumberFormatException nfe) {
         usage("Expected floating point number after flag");
      }
      return 0.0f; // Won't ever execute.
   }

   public static void main(String[] args)
   {
      // These values reach setRate and setPitch unchanged when -s or -p is absent.
      float speed = 1.0f;
      float pitch = 1.0f;
      String voiceName = null;
      int argIndex = 0;
      boolean listVoices = false;
      String outputFile = null;
      String currentDirectory = null;
      String text = "Hello, world!";
      String engineName = "espeak";

      // Read command-line options.
      for (; argIndex < args.length && args[argIndex].startsWith("-"); argIndex++)
      {
         // A lone "-" has no option letter and goes to the default case, which prints usage.
         char c = args[argIndex].length() > 1 ? args[argIndex].charAt(1) : ' ';
         // "--" ends option parsing. The explicit increment is needed because break skips the
         // loop's own increment; with "-s 20 -- -hi", argIndex becomes 3 and "-hi" is taken as
         // text.
         if (c == '-') {
            argIndex++;
            break;
         }
         switch (c) {
            case 's':
               // Advances onto the flag's value, and the loop increment then steps past it. When
               // the value is missing, usage exits before args[argIndex] is read out of range.
               argIndex++;
               if (argIndex == args.length)
                  usage("Expected speed after -s parameter\n");
               speed = stringToFloat(args[argIndex]);
               break;
            case 'p':
               argIndex++;
               if (argIndex == args.length)
                  usage("Expected pitch after -p parameter\n");
               pitch = stringToFloat(args[argIndex]);
               break;
            case 'w':
               argIndex++;
               if (argIndex == args.length)
                  usage("Expected wav file name after -w parameter\n");
               outputFile = args[argIndex];
               break;
            case 'e':
               argIndex++;
               if (argIndex == args.length)
                  usage("Expected engine name after -e parameter\n");
               engineName = args[argIndex];
               break;
            case 'f':
               argIndex++;
               if (argIndex == args.length)
                  usage("Expected file name after -f parameter\n");
               // The file is resolved against currentDirectory as it stands now, so -d only
               // applies to a -f that follows it.
               text = readFile(args[argIndex], currentDirectory);
               break;
            case 'l':
               listVoices = true;
               break;
            case 'v':
               argIndex++;
               if (argIndex == args.length)
                  usage("Expected voice name after -v parameter\n");
               voiceName = args[argIndex];
               break;
            case 'd':
               argIndex++;
               if (argIndex == args.length)
                  usage("Expected current directory after -d parameter\n");
               currentDirectory = args[argIndex];
               break;
            default:
               usage("Unknown option %c\n", c);
               break;
         }
      }
      // Deal with the text, if present.
      if (argIndex + 1 == args.length)
         text = args[argIndex];
      else if (argIndex != args.length)
         usage("Only one non-option parameter allowed.");

      // Open the Text-To-Speech Engine and set its properties and voice.
      int logLevel = 2;
      // The same logger is handed to configuration, the modules controller and the TTS instance.
      CascadingLoggerInterface log = new SimpleLogger(SHTTSCli.class, logLevel);
      SHTTSInterface tts = null;
      try {
         SHConfigIndependent.configureLocations(log);  // Assume client, independent mode
         String locationsMessages = SHConfigIndependent.getMessages();
         // Location messages are only logged when there are some.
         if (locationsMessages.length() > 0) log.notify("\n" + locationsMessages);

         SHTTSModulesControllerServiceInterface modulesController = new SHIndependentModulesController(SERVER_MODE, log);
         // The controller is registered with SHConfig before SHTTS.getInstance runs.
         SHConfig.setTTSModulesControllerService(modulesController);

         tts = SHTTS.getInstance(CLIENT_IDENTIFIER, log);
         tts.selectEngine(engineName);
      }
      catch (Exception ex) {
         // Setup failures end main here without calling System.exit.
         log.error("Error in main method:\n" + StackTrace.stackToString(ex));
         return;
      }
      // With -l, the speed, pitch, voice, text and output options are parsed but not used.
      if (listVoices) {
         String[] voices = tts.getVoiceIdentifiers();
         for (int i = 0; i < voices.length; ++i)
            BasicLogger.notifyPrintln(voices[i]);
      }
      else {
         // Set the properties of the speech synthesis.
         tts.setRate(speed);
         // A trailing text argument replaces text read by -f, because it is assigned after option
         // parsing.
         tts.setPitch(pitch);
         if (voiceName != null)
            tts.selectVoice(voiceName);

         // Speak the text, and optionally write the audio to a file.
         SHWaveListener listener = null;
         if (outputFile != null) {
            // Unlike -f, the output path is resolved after parsing, so -d may appear anywhere.
            if (currentDirectory != null && !outputFile.startsWith("/"))
               outputFile = currentDirectory + "/" + outputFile;
            // Any text that is not a number throws NumberFormatException here, and nothing in main
            // catches it.
            int sampleRate = Integer.parseInt(tts.getProperty("engine.sample.rate"));
            listener = new SHWaveListener(outputFile, sampleRate, log);
            tts.setAudioDataHandler(listener);
         }

         // Because speaking is synchronous, save runs only after speak returns.
         tts.speak(0, text, true);  // synchronous mode
         if (outputFile != null)
            listener.save();
      }
      // Closes the engine before exiting with status 0.
      tts.close();
      System.exit(0);
   }
}
