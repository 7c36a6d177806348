/*
 * Talks to an external native speech engine process, loaded by SHEngineExecLoader, through a
 * line-based text protocol on the loader's streams. Each command is one line written by writeln,
 * and readln reads back "true" or "false", a number, or a count followed by that many lines.
 * selectEngine must succeed first, because it sets the reader and writer that every protocol call
 * uses and checks that the engine answers version 1. Voice identifiers are cached until the engine
 * changes or closes; speak streams the message out and reads hex-encoded audio back, handing each
 * chunk to the audio handler and answering per chunk.
 */
package sh.connector.multiNative;

import core.utilities.StackTrace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEventsListenerInterface;
import sh.engine.SHEngineExecLoader;
import sh.settings.SHEngineParameters;

public class SHConnectorMultiNativeClientAdaptor implements SHEngineConnectorInterface
{
	private CascadingLoggerInterface log;

	private	SHEngineParameters	fEngineParameters;
	private SHEngineExecLoader	fEnginesLoader;
	
	/**
	 * The reader and writer both come from the loader in selectEngine and are set to null by
	 * close.
	 */
	private	BufferedReader					fIn;
	private	PrintStream						fOut;

	private String[]					fVoiceIdentifiers = null;
	/**
	 * Receives every decoded audio chunk during speak, and its boolean answer is sent back to the
	 * engine.
	 */
	private SHAudioDataHandlerInterface fAudioHandler = null;
	private String						fEngineIdentifier;

	public SHConnectorMultiNativeClientAdaptor(CascadingLoggerInterface logger)
	{
		log = logger.clone(SHConnectorMultiNativeClientAdaptor.class);

		fEngineParameters = SHEngineParameters.getInstance(logger);
		fEnginesLoader = new SHEngineExecLoader(true, logger);
		fEngineIdentifier = null;
	}

	/**
	 * The match ignores case; any other reply throws IOException, and end of stream throws on the
	 * null reply. Callers catch both and report false.
	 */
	private boolean readBoolean() throws IOException
	{
		String	response;
		
		response = readln();
		if (response.equalsIgnoreCase("true"))
			return true;
		else if (response.equalsIgnoreCase("false"))
			return false;
		
		throw new IOException();
    }
	private int readInt() throws IOException
	{
		// A non-numeric reply throws NumberFormatException, which each caller's catch turns into a
		// failure value.
		return Integer.parseInt(readln());
    }

	public String[] getEngineIdentifiers()
	{
		// Read from settings for protocol "stdio.native" version "1.0", so this works before any
		// engine process is loaded.
		return fEngineParameters.getProtocolEngineIdentifiers("stdio.native", "1.0");
	}
	private int getVersion()
	{
		try
		{
			writeln("get version");
			// Any failure returns -1, which selectEngine treats as a failed handshake.
			return readInt();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	public boolean selectEngine(String engineIdentifier)
    {
		String	previousEngineIdentifier = fEngineIdentifier;

		// The cache is cleared before loading so the new engine's voices are fetched, not the
		// previous engine's.
		fVoiceIdentifiers = null;
		if (fEnginesLoader.loadEngine(engineIdentifier) == true)
		{
			fIn=fEnginesLoader.getStdin();
			fOut=fEnginesLoader.getStdout();

			if (getVersion() != 1)
			{
				log.error("Unable to comunicate with engine.  Shutting it down.");
				// close clears fEngineIdentifier, so the nested selectEngine has no previous
				// engine and cannot recurse further. The method still returns false even when the
				// previous engine is restored.
				close();
				if (previousEngineIdentifier != null)
					selectEngine(previousEngineIdentifier);
				return false;
			}

			// Preloads the voice cache while the connection is fresh; a failure here is only
			// logged and does not fail the selection.
			getVoiceIdentifiers();

			fEngineIdentifier = engineIdentifier;
			return true;
		}
		else
		{
			return false;
		}
	}
	public boolean initialize()
	{
		return true;
	}
  	public boolean cancel()
  	{
  		return true;
  	}
	public boolean close()
	{
		// State is cleared only when the loader reports the unload, so on failure the old streams
		// and cache remain.
		if (fEnginesLoader.unloadActiveEngine() == true)
		{
			fIn = null;
			fOut = null;
			fVoiceIdentifiers = null;
			fEngineIdentifier = null;
			return true;
		}
		else
		{
			return false;
		}
	}
	public String getProperty(String key)
	{
		if (key == null)
       	{
       		return null;
       	}

		// The sample rate is the only key asked of the engine, and every other key returns null.
		if (key.equals("engine.sample.rate") == true)
		{
			try
			{
				writeln("get samplerate");
				return Integer.toString(readInt());
			}
			catch(Exception ex)
			{
				log.error("Error in getSampleRate method.  Is the TTS engine working properly?");

				return null;
			}
		}
		return null;
	}
	private void loadVoiceIdentifiers() throws IOException
	{
		int		numStrings;

		if (fVoiceIdentifiers == null)
		{
			// Reply format: a count line, then exactly that many voice lines, read in order.
			writeln("get voices");
			numStrings = readInt();
			fVoiceIdentifiers = new String[numStrings];
			for (int i=0; i < numStrings; i++)
			{
				fVoiceIdentifiers[i] = readln();
			}
		}
	}
	public String[] getVoiceIdentifiers()
	{
		try
		{
			loadVoiceIdentifiers();
			return fVoiceIdentifiers;
		}
		catch(Exception ex)
		{
			log.error("Error on client socket getVoiceIdentifiers: " + StackTrace.stackToString(ex));
			return null;
		}
	}
	public boolean pause()
	{
		return false;
	}
	public boolean resume()
	{
		return false;
	}
	public boolean selectVoice(String voiceIdentifier)
	{
		try
		{
			writeln("set voice " + voiceIdentifier);
			return readBoolean();
		}
		catch(Exception ex)
		{
			log.error("Error on client socket selectVoice: " + StackTrace.stackToString(ex));
			return false;
		}
	}
	/**
	 * Unlike voices, variants are asked of the engine on every call.
	 */
	public String[] getVariantIdentifiers()
	{
		try
		{
			int numStrings;

			writeln("get variants");
			numStrings = readInt();
			String[] variantIdentifiers = new String[numStrings];

			for (int i = 0; i < numStrings; i++)
			{
				variantIdentifiers[i] = readln();
			}
			return variantIdentifiers;
		}
		catch(Exception ex)
		{
			log.error("Error on client socket getVariantIdentifiers: " + StackTrace.stackToString(ex));
			return null;
		}
	}
	public boolean selectVariant(String variantIdentifier)
	{
		try
		{
			writeln("set variant " + variantIdentifier);
			return readBoolean();
		}
		catch(Exception ex)
		{
			log.error("Error on client socket selectVariant: " + StackTrace.stackToString(ex));
			return false;
		}
	}

	public boolean setEventsListener(SHEventsListenerInterface eventsListener)
	{
		return false;
	}
	public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
	{
		fAudioHandler = audioDataHandler;
		return true;
	}
  	public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers)
	{
		return false;
	}
	public boolean selectLanguage(String languageCode)
	{
		return true;
	}
	public boolean setPitch(float pitch)
	{
		try
		{
			writeln("set pitch " + pitch);
			return readBoolean();
		}
		catch(Exception ex)
		{
			log.error("Error on client socket setPitch: " + StackTrace.stackToString(ex));
			return false;
		}
	}
	public boolean setProperty(String key, String value)
	{
		try
		{
			if (key.equals("engine.ssml.mode") == true)
			{
				writeln("set ssml " + value);
				return readBoolean();
        	}
			if (key.equals("engine.punctuation.level") == true)
			{
				writeln("set punctuation " + value);
				return readBoolean();
        	}
			return false;
		}
		catch(Exception ex)
		{
			log.error("Error on client socket setProperty: key: " + key + " value: " + value  + "\n" + StackTrace.stackToString(ex));
			return false;
		}
    }
	public boolean setRate(float rate)
	{
		try
		{
			writeln("set speed " + rate);
			return readBoolean();
		}
		catch(Exception ex)
		{
			log.error("Error on client socket setRate: " + StackTrace.stackToString(ex));
			return false;
		}
	}
	public boolean setVolume(float volume)
	{
		return true;
	}
	/**
	 * Each group of four hex characters becomes two bytes, low byte first: "0A0B" gives value
	 * 0x0A0B, then data {0x0B, 0x0A}. Only complete groups of four are decoded.
	 */
	private byte[] decodeHex(String hexString) throws IOException
	{
		// hexString has to be made up of ASCII, so if it's unicode, this method will mistakenly throw an IOException.
		//
		String upper = hexString.toUpperCase();
		int    len   = upper.length();
		byte[] data  = new byte[len / 2];
		char   c;
		short  value;

		for (int i = 0; i < (len >> 2); i++)
		{
			value = 0;
			for (int j = 0; j < 4; j++)
			{
				value = (short)(value << 4);
				c = upper.charAt((i << 2) + j);
				if ((c >= 'A') && (c <= 'F'))
					value |= 10 + c - 'A';
				else if ((c >= '0') && (c <= '9'))
					value |= c - '0';
				else
					throw new IOException();
			}
			data[(i << 1) + 0] = (byte)(value & 0xff);
			data[(i << 1) + 1] = (byte)((value >> 8) & 0xff);
		}
		return data;
	}
    public boolean speak(int MessageIdentifier, String message, boolean speakSync)
	{
		boolean			success;
		String[]		lines;
		String			line;

		try
		{
			writeln("speak");
			// The identifier and speakSync are not sent; the call always waits for the engine's
			// final answer.
			lines = message.split("\n");
			for (int i=0; i<lines.length; i++)
			{
				line = lines[i];
				// A line starting with "." gets an extra leading dot, so ".end" is sent as "..end"
				// and a lone "." can only mean the end of the message.
				if (line.startsWith("."))
				{
					writeln("." + line);
				}
				else
				{
					writeln(line);
				}
			}
			writeln(".");
			
			line = readln();
			// Every reply line other than "true" or "false" is an audio chunk, and each one is
			// answered before the next is read. End of stream ends the loop and reports failure.
			while ((line != null) && !line.equals("true") && !line.equals("false"))
			{
		        byte[]			samples = decodeHex(line);

		        if (fAudioHandler.processAudio(samples) == true)
				{
					writeln("true");
				}
				else
				{
					writeln("false");
				}
				line = readln();
			}

			success = false;
			if ((line != null) && line.equals("true"))
			{
				success = true;
			}
			return success;
		}
		catch(Exception ex)
		{
			log.error("Error on client socket speak: " + StackTrace.stackToString(ex));
			return false;
		}
    }
	public void checkEngine()
	{
		
	}
    public boolean watchdog(boolean reset)
	{
		return true;
	}
  	private void writeln(String text)
	{
		// Uses an explicit "\n" rather than println, so the line ending does not depend on the
		// platform.
		fOut.print(text+"\n");
	}
	private String readln() throws IOException
	{
		return fIn.readLine();
    }
}
