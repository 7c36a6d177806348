/*
 * A command-line tool in the style of a "say" command that drives one native speech engine. main
 * scans flags into local settings, then builds the same connector and filter-adaptor chain as the
 * other tests. It then either prints the engine's voices or speaks one text, optionally sending
 * audio to an SHWaveListener that saves it to a file. usage ends the process with status 1, so any
 * parse error stops the run before the engine is built.
 */
package sh.dev.test;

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
import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEngineInterface;
import sh.connector.multiNative.SHConnectorMultiNativeAdaptor;
import sh.engine.SHEngineFilterAdaptor;
import sh.independent.SHConfigIndependent;

public class SHNativeEngineCliTest {
    /**
     * Prints the formatted message, then the help text, then exits with status 1. Because it never
     * returns normally, the return statements after its calls are there only to satisfy the
     * compiler.
     */
    private static void usage(String format, Object... args)
    {
        BasicLogger.notifyPrintf(format, args);
        BasicLogger.notifyPrintln("Usage: sh-say [parameter]... [text]\n" +
		"Parameters can be:\n" +
		"-s speed:  Set the speed of speech.  -100 is slowest, 100 is fastest.\n" + 
		"-p pitch:  Set pitch.  -100 is lowest, 100 is highest.\n" +
		"-f file:   Speak the text in file.\n" +
		"-e engine: Switch to the engine, one of: espeak, ibmtts\n" +
		"-v voice:  Switch to the named voice\n" +
		"-l:        List supported voices\n" +
		"-w file:   Write speech output to a file rather than speak it\n" +
		"--:        Indicate end of options so the next parameter will be taken as text\n");
        System.exit(1);
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset. The stream
     * is closed in the finally block even when mapping or decoding throws, and any IOException
     * ends the process through usage.
     */
    public static String readFile(String path)
    {
        try {
            FileInputStream stream = new FileInputStream(new File(path));
            try {
                FileChannel fc = stream.getChannel();
                // The map length is the file's current size, so an empty file yields a zero-length
                // buffer and an empty string.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
                                             fc.size());
                return Charset.defaultCharset().decode(bb).toString();
            }
            finally {
                stream.close();
            }
        } catch (IOException e) {
            usage("Unable to read file %s\n", path);
            return null;
        }
    }

    /**
     * Trims before parsing, so " 50 " gives 50.0. Input that is not a number ends the process
     * through usage.
     */
    public static float stringToFloat(String s)
    {
        try {
            return Float.valueOf(s.trim()).floatValue();
	} catch (NumberFormatException nfe) {
            usage("Expected floating point number after flag");
            return (float) 0.0;
        }
    }

    public static void main(String[] args)
    {
	// argIndex stays in scope after the option loop, where it marks the first argument that is not
	// an option.
	int argIndex = 0;
        // Speed and pitch default to 0.0 and are passed to setRate and setPitch unless -s or -p
        // changes them.
        float speed = (float) 0.0;
        float pitch = (float) 0.0;
        String voiceName = null;
        boolean listVoices = false;
        String outputFile = null;
        // A trailing text argument is read after the loop, so it overrides -f. For example, "-f
        // a.txt hi" speaks "hi".
        String text = "Hello, world!";
	String engineName = "espeak";

        // Option scanning stops at the first argument not starting with '-'; an empty argument
        // is taken as the text.
        for (; argIndex < args.length && args[argIndex].startsWith("-"); argIndex ++) {
            // A lone "-" has no option letter and goes to the default case, which prints usage.
            char c = args[argIndex].length() > 1 ? args[argIndex].charAt(1) : ' ';
            // Any argument whose second character is '-' ends option scanning, including "--x".
            // argIndex is advanced by hand because break skips the loop's own increment.
            if (c == '-') {
                // -- indicates end of options
                argIndex ++;
                break;
            } else
            switch (c) {
            case 'e':
                // Each value-taking case moves argIndex onto its value, and the loop increment
                // then moves past it. For example, with "-s 20 hi", the value is read at index 1
                // and scanning stops at index 2 on "hi".
                argIndex ++;
                // Before the increment argIndex was at most length-1, so equality means the value
                // is missing. usage exits, so args[argIndex] is never read out of range.
                if (argIndex == args.length) {
                    usage("Expected engine name after -e parameter\n");
                }
                engineName = args[argIndex];
                break;
            case 's':
                argIndex ++;
                if (argIndex == args.length) {
                    usage("Expected speed after -s parameter\n");
                }
                speed = stringToFloat(args[argIndex]);
                break;
            case 'p':
                argIndex ++;
                if (argIndex == args.length) {
                    usage("Expected pitch after -p parameter\n");
                }
                pitch = stringToFloat(args[argIndex]);
                break;
            case 'v':
                argIndex ++;
                if (argIndex == args.length) {
                    usage("Expected voice name after -v parameter\n");
                }
                voiceName = args[argIndex];
                break;
            case 'f':
                argIndex ++;
                if (argIndex == args.length) {
                    usage("Expected file name after -f parameter\n");
                }
                // The file contents replace the text, and a later -f replaces an earlier one.
                text = readFile(args[argIndex]);
                break;
            case 'w':
                argIndex ++;
                if (argIndex == args.length) {
                    usage("Expected wav file name after -w parameter\n");
                }
                outputFile = args[argIndex];
                break;
            case 'l':
                // -l takes no value, so argIndex is not advanced here.
                listVoices = true;
                break;
            default:
                // For a lone "-", c is a space, so the message shows a blank option.
                usage("Unknown option %c\n", c);
            }
        }

        // Exactly one argument left becomes the text, and none left keeps the current text. More
        // than one calls usage. For example, "-e ibmtts hello world" leaves argIndex 2 of 4 and
        // exits.
        if (argIndex + 1 == args.length) {
            // One non-dash argument - the text to say.
            text = args[argIndex];
        } else if (argIndex != args.length) {
            usage("Only one non-option parameter allowed.");
        }

		final int logLevel = 2;
				
		CascadingLoggerInterface log;
		
		log = new SimpleLogger(SHNativeEngineCliTest.class, logLevel);
		
		SHEngineInterface engine;
		
		try {
			SHConfigIndependent.configureLocations(log);
			
			final String locationsMessages = SHConfigIndependent.getMessages();
			
			if(locationsMessages.length() > 0) {
				log.notify("\n" + locationsMessages);
			}
			
			final SHEngineConnectorInterface engineConnector = new SHConnectorMultiNativeAdaptor(log);
			
			engine = new SHEngineFilterAdaptor(engineConnector, log);
		}
		catch (final Exception ex) {
			log.error("Error in main method:\n" + StackTrace.stackToString(ex));
			// This return keeps engine definitely assigned for the code below.
			return;
		}

		// Here the engine is selected before initialize is called.
		engine.selectEngine(engineName);

		engine.initialize();

		// Listing skips the rate, pitch, voice and speech steps and prints the names through
		// BasicLogger, not the class logger.
		if (listVoices) {
			String[] voices = engine.getVoiceIdentifiers();
			for (int i = 0; i < voices.length; i ++) {
				BasicLogger.notifyPrintln(voices[i]);
			}
		} else {
			engine.setRate(speed);
			engine.setPitch(pitch);
			if (voiceName != null) {
				engine.selectVoice(voiceName);
			}
			SHWaveListener listener = null;
			if (outputFile != null) {
				// The sample rate comes from the engine's "engine.sample.rate" property. A value
				// that is not a decimal integer makes parseInt throw NumberFormatException,
				// outside any try.
				int sampleRate = Integer.parseInt(engine.getProperty("engine.sample.rate"));
				listener = new SHWaveListener(outputFile, sampleRate, log);
				// The listener is registered before speak so that the engine's audio data goes to
				// it.
				engine.setAudioDataHandler(listener);
			}
			engine.speak(0, text, false);
			if (outputFile != null) {
				// listener is non-null here because both branches test the same outputFile.
				listener.save();
			}
		}

		engine.close();

		// The run ends explicitly with status 0 after close.
		System.exit(0);
	}

}
