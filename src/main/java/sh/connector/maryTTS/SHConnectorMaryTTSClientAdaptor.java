package sh.connector.maryTTS;

import core.utilities.StackTrace;
import core.utilities.XMLUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import log.common.CascadingLoggerInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEventsListenerInterface;
import sh.engine.SHEngineCommand;
import sh.engine.SHEngineExecLoader;
import sh.settings.SHEngineParameters;

public class SHConnectorMaryTTSClientAdaptor implements SHEngineConnectorInterface {
  
  private CascadingLoggerInterface  log;
  
  private static final boolean DEBUG_MODE = false; 
  private static final String LOG_LEVEL = "1";
  
  private static final int PCM16BE          =  3;
  
  private static final long SERVER_TIMEOUT_DELAY           =   6000L;   // timeout for the server in mills
  private static final long SERVER_INITIAL_TIMEOUT_DELAY   =  30000L;   // timeout for the server in mills
  
  private static final long TTS_TIMEOUT_DELAY             =   30000L;   // timeout for the tts in mills
  private static final long TTS_INITIAL_TIMEOUT_DELAY     =   90000L;   // timeout for the tts in mills

  private InputStream                     fIn;
  private PrintStream                     fOut;
  private SHEngineExecLoader              fEnginesLoader;
  
  private SHAudioDataHandlerInterface           fAudioHandler;
  private boolean                         fCancel               = false;
  private int                             fSampleRate           = 48000;
  private String                          fLocaleName           = "en-US";
  private String                          fVoiceName            =  "female";
  private String[]                        fVoiceParameters;      // this member variable caches the voice names and locales (ie name,locale)
  private Timer                           fIOMonitor;
  private IOMonitorTask                   fIOMonitorTask;
  private boolean                         fJustStarted;
  private boolean                         fParametersRequired   = true;
  
  private boolean fServerMode = false;
  
  private SHEngineParameters fEngineParameters;
  private SHAutomaticLanguageSwitching fAutomaticLanguageSwitching;
  
  /**
   * Constructor
   * @param logger   
   */
  public SHConnectorMaryTTSClientAdaptor(CascadingLoggerInterface logger) {
    // initialize logger
    log = logger.clone(getClass());
    
    // initialize engine's loader
    fEnginesLoader = new SHEngineExecLoader(false, logger);
    
    fEngineParameters = SHEngineParameters.getInstance(logger);
    
    fIOMonitor = new Timer("IOMonitor", true);
    
    // initialize LanguageSwitching
    fAutomaticLanguageSwitching = new SHAutomaticLanguageSwitching(this, log);
    
  } 
  
  /**
   * Reads the index-th 32-bit big-endian word, so index counts 4-byte words, not bytes: index 4
   * reads bytes 16..19. The buffer must hold at least (index + 1) * 4 bytes.
   */
  private static int intAt (byte[] buf, int index) {
    int x = index << 2;
    return  ((buf[x]   & 0xFF) << 24) |
        ((buf[x+1] & 0xFF) << 16) |
        ((buf[x+2] & 0xFF) << 8) |
         (buf[x+3] & 0xFF);
  }
  
  /**
   * Parses the 24-byte AU header as six big-endian words: magic, data offset, data size, encoding,
   * sample rate, channels. Only mono 16-bit big-endian PCM with the expected magic is accepted.
   */
  private boolean readAUHeader(byte[] buf) {
    int magic      = intAt(buf, 0);
    int encoding   = intAt(buf, 3);
    int oldSampleRate    = fSampleRate;
    // The sample rate is stored before the audio line is rebuilt, which asks getProperty for it;
    // a rejected header or a failed rebuild puts the previous rate back.
    fSampleRate          = intAt(buf, 4);
    int channels   = intAt(buf, 5);
    
    if (magic == 779316836 && encoding == PCM16BE && channels == 1) {
      // The audio line is rebuilt only when the rate differs from the previous one; if the rebuild
      // fails the header counts as unusable and no audio is read.
      if(oldSampleRate != fSampleRate) {
        if(fAudioHandler != null)
          if(fAudioHandler.updateAudioLine() == false) {
            fSampleRate = oldSampleRate;
            return false;
          }
      }
      return true;
    } else {
      fSampleRate = oldSampleRate;
      return false;
    }
  }
  
  private  boolean contains(String string, String pattern) {
    Pattern p = Pattern.compile(pattern);
    Matcher m = p.matcher(string);
    return m.find();
  }

  /**
   * Mary reads a message as lines ended by a line holding only ".", so text lines are escaped the
   * way dot-terminated protocols do it.
   */
  private void sendMessage(String message) {
    
    char c;
    int position;
    
    // removes leading (and only leading) ',;:.?!'.
    for(position = 0; position < message.length(); position++) {
      if((c = message.charAt(position)) != '.' && c != ',' && 
          c != ';' && c != ':' && c != '?' && c != '!') {
        break;
      }
    }
    if(position> 0) {
      message = message.substring(position);
      
      // A message made only of punctuation becomes one space, so trimming below leaves it empty
      // and it is spoken as "dot".
      if(message.length() == 0) message = " "; 
    }
    
    // removes any leading and trailing spaces
    message = message.trim();
    
    // throw a dot if we'have only a dot, because Mary
    // doesn't accept messages composed by a single dot.
    if(message.length() == 0) message = "dot";
    
    // if the last chracter is a letter or a number, it throws a final dot,
    // because this help to have a better pronunciation.
    if(contains(message, "[a-zA-Z0-9]$")) message += ".";
    
    // Each line is trimmed separately, so indentation inside a multi-line message is lost.
    String[] lines = message.split("\n");
    
    for(String line: lines) {
      
      line = line.trim();
      
      // A line starting with a dot is prefixed with another dot so it cannot be read as the
      // terminator.
      if(line.startsWith(".")) line = "." + line;
      
      println(line);
    }
    println(".");
  }
  
  private byte read() throws IOException {
    int b = fIn.read();
    // The end of the stream fails the speak, as any other read error does.
    if (b == -1) throw new EOFException();
    return (byte)b;
  }

  /**
   * Reads 16-bit samples until the two-byte marker -128, 0 appears. Each pair arrives high byte
   * first and is stored low byte first, so the returned chunk is little-endian. A marker with no
   * samples before it means end of stream (null); otherwise it ends one chunk.
   */
  private byte[] readBytes() throws IOException {
    byte[] buf = new byte[1024];
    byte hi, lo;
    int i = 0;
    for (;;) {
      // At the end of the stream read() throws EOFException, which ends this loop.
      hi = read();
      lo = read();
      // A sample whose bytes happen to equal -128, 0 cannot be told apart from the marker.
      if (hi == -128 && lo == 0) {
        if (i == 0) {           // end of file
          restartTimer();
          return null;
        } else {                // end of sentence
          restartTimer();
          fJustStarted = false;
          return Arrays.copyOf(buf, i);
        }
      }
      // The buffer doubles when full; i is always even and the capacity starts at 1024, so there
      // is always room for the next pair after the check.
      if (i == buf.length) {
        byte[] newBuf = new byte[i << 1];
        System.arraycopy(buf, 0, newBuf, 0, i);
        buf = newBuf;
      }
      buf[i + 1] = hi;
      buf[i    ] = lo;
      i += 2;
    }
  }
  
  /**
   * Sends the message to Mary, reads back the AU header and then
   * passes the audio chunks to the audio handler until the end
   * of the stream or a cancel request from the handler.
   *
   * @return	false if the engine timed out or its stream ended, true otherwise
   */
  @Override
  public boolean speak(int messageIdentifier, String message, boolean speakSync) {
    
    // The monitor is armed before the first write so a hung engine closes the streams and the
    // blocked read below throws IOException, which is reported as a timeout.
    startTimer();
    
    try {
      
      fCancel = false;
      print("MARY");   
      // if parameters are required
      if(fParametersRequired) {
        
        if (fLocaleName != null && !fLocaleName.equals(""))
          print(" LOCALE="+fLocaleName);
        
        if (fVoiceName != null && !fVoiceName.equals(""))
          print(" VOICE="+fVoiceName);
        
        print(" LOG_LEVEL="+LOG_LEVEL);
        fParametersRequired = false;
      } 
      println("");
      
      sendMessage(message);
      
      byte[] au = new byte[24];
      // Reads until all 24 header bytes are in, however the pipe splits them.
      read(au);
      if (readAUHeader(au)) {
        byte[] buf;
        do {
          buf = readBytes();
          if (buf != null) {
            // After every chunk the engine expects a "true" or "false" reply line; "false" asks it
            // to stop, and the loop ends without reading further chunks.
            if (fAudioHandler.processAudio(buf) == false) {
              fCancel = true;
              println("false");
            } else 
              println("true");
          } else
            println("true");
        } while (fCancel == false  && buf != null);
      } 
    } catch(IOException ex) { stopTimer(); log.error("Open mary timed out on speak."); return false; }
    
    stopTimer();
    
    return true;
  }     
  
  @Override
  public boolean cancel() {
    // FIXME: Not implemented yet
    return true;
  }
  
  @Override
  public String[] getEngineIdentifiers() {
    
    String engineIdentifiers[] = { "marytts" };
    return engineIdentifiers;
  }

  @Override
  public String getProperty(String propertyKey) {
    
    if(propertyKey == null)
      return null;
    
    if(propertyKey.equals("engine.sample.rate"))
      return Integer.toString(fSampleRate);
    
    return null;
  }

  private String readLine() throws IOException {
    char c;
    String line = "";
    
    // Reads up to a newline one byte at a time as Latin-1 chars; a closed stream yields char
    // 0xFFFF, which fails the read.
    while((c = (char) fIn.read()) != '\n') {
      if (c == 0xFFFF) throw new EOFException();
      line += c;
    }
    
    fJustStarted = false;
    restartTimer();
    
    return line.trim();
  }
  
  @Override
  public String[] getVoiceIdentifiers() {
    
    // returns the previously parsed Voice identifiers 
    return fVoiceParameters;
  }
  
  /**
   * This method looks and translate voice aliases from the properties
   * file and translate this throw the factory that map voice identifiers to
   * voice aliases and add an entry in Automatic Language Switching table.
   */
  private void convertVoiceIdentifiersToAliases() {
    
    String voiceAlias;
    
    // Each entry must hold "name,locale" after alias replacement, or parts[1] throws; an alias
    // from the factory replaces the whole entry, so it must keep that form.
    for(int n = 0; n < fVoiceParameters.length; n++) {
      
      // see if a better identifier for this voice can be found
      // using the engine parameters factory created at the initialization
      voiceAlias = fEngineParameters.getEngineVoicesFactoryProperty("marytts", fVoiceParameters[n]);
      if(voiceAlias != null) fVoiceParameters[n] = voiceAlias;
      
      String[] parts = fVoiceParameters[n].split(",");
      
      fAutomaticLanguageSwitching.putLanguageVoiceIdentifierForDefault(parts[1], parts[0]);
    }
  }
  
  /**
   * Asks Mary for the list of its voices and returns them
   * in the format name,locale.
   *
   * @return The voices reported by the engine, or an empty array on I/O error.
   */
  private String[] getVoiceIdentifiersFromEngine() {
    
    startTimer();
    // array for voices
    List<String> list = new ArrayList<String>();
    
    // requests a list to mary
    println("MARY LIST VOICES");
    
    try {
      // reads the supported voices
      String response = readLine();
      
      // The voice list ends with an empty line; each line needs at least two space-separated
      // fields.
      while (!response.isEmpty()) {
        
        String[] fields = response.split(" ");
        
        // Locale "en_US" becomes "en-us", matching the lower-case form stored by the manifests.
        list.add(fields[0] + "," + fields[1].toLowerCase().replace('_', '-'));
        
        response = readLine();
      }
    } catch(IOException ex) { stopTimer(); return new String[0]; }
    
    String[] voices = new String[list.size()]; 
    
    stopTimer();
    
    return list.toArray(voices);
  }
  
  @Override
  public boolean initialize() {
    
    if(!fEnginesLoader.loadEngine("marytts")) {
      return false;
    }
    
    // launches the tts 
    fIn = fEnginesLoader.getStdinRaw();
    fOut = fEnginesLoader.getStdout();
    
    fJustStarted = true;
    
    // Voices come from the installed manifests rather than a LIST VOICES query to the running
    // engine.
    fVoiceParameters = getVoiceParametersFromInstalledManifests();
    
    // convert voice identifiers to voice aliases
    // according to engine parameter factory
    convertVoiceIdentifiersToAliases();
    
    return true;
  }
  
  @Override
  public boolean close() {
    
    if (fEnginesLoader.unloadActiveEngine() == false)
      return false;
    
    stopTimer();
    
    fIn = null;
    fOut = null;
    
    return true;
  }
  
  @Override
  public boolean pause() {
    // FIXME: Not implemented yet
    return false;
  }
  
  @Override
  public boolean resume() {
    // FIXME: Not implemented yet
    return false;
  }
  
  @Override
  public boolean selectEngine(String engineIdentifier) {
    return true;
  }
  
  /**
   * Selects the voice matching the given identifier or alias and
   * derives the locale from the cached voice parameters.
   *
   * @return	Always true.
   */
  @Override
  public boolean selectVoice(String voiceIdentifier) {
    
    log.notify("selecting voice: " + voiceIdentifier);
        
    // eventually, removes a final five character qualifier
    // preceded by a comma or a space
    voiceIdentifier = voiceIdentifier.replaceAll("[, ][]a-z ]{5,5}$", "");
    
    int n;
    boolean success = false;
    
    for(n = 0; n < fVoiceParameters.length; n++) {
      
      String voiceParameters = fVoiceParameters[n];
      
      // Prefix match: the first cached entry starting with the identifier wins, so a short
      // identifier can select a longer voice name.
      if(voiceParameters.startsWith(voiceIdentifier)) {
        
        // split returned values
        String[] parts = voiceParameters.split(",");
        
        parts = parts[1].split("-");
        
        fLocaleName = parts[0];
        
        // Locale "en-us" is sent as "en-US"; a locale without a region stays as is.
        if(parts.length == 2) fLocaleName += "-" + parts[1].toUpperCase();
        
        success = true;
        
        break;
      }
    }
    
    // On no match the previous locale is kept, but the voice name still changes below.
    if(success == false) {
      
      // voice identifier or alias not found show a message and list the table
      log.error("Error in selectVoice method: no " +
          " voiceIdentifier or alias ound in voiceParameters array: " + voiceIdentifier);
      
      log.notify("Voice aliases in table:");
      
      for(n = 0; n < fVoiceParameters.length; n++)
          log.notify(fVoiceParameters[n]);
    }

    // extracts the voice identifier from the user 
    // provided voice identifier or alias
    String voiceName = fEngineParameters.getEngineVoicesFactoryProperty("marytts", voiceIdentifier);
    
    // if no information about this voice has been found in the factory
    // directly uses the voiceIdentifier or alias as voice identifier
    if(voiceName == null) fVoiceName = voiceIdentifier;
    
    // uses the name found in the factory as voiceName
    else fVoiceName = voiceName;
    
    // Forces the next speak to resend locale and voice.
    fParametersRequired = true;
    
    return true;
  }
  
  @Override
  public String[] getVariantIdentifiers() {
    return new String[0];
  }
  
  @Override
  public boolean selectVariant(String variantIdentifier) {
    return true;
  }
  
  @Override
  public boolean setEventsListener(SHEventsListenerInterface eventsListener) {
      // FIXME: Not implemented yet
    return false;
  }
  
  @Override
  public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler) {
    fAudioHandler = audioDataHandler;
    return true;
  }
  
  @Override
  public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers) {
    // FIXME: Not implemented yet
    return false;
  }
  
  /**
   * Selects the voice that is next to the current according on the
   * language selected.
   *
   * @param language	- The language code.
   * @return	Always true.
   */
  @Override
  public boolean selectLanguage(String language) {
    
    // A bare two-letter code that matches the current locale's language is widened to that locale,
    // so switching to "en" while on "en-US" keeps the region.
    if (language.length() == 2 && fLocaleName.startsWith(language)) {
      language = fLocaleName;
    }
    
    fAutomaticLanguageSwitching.conditionalSelectVoice(language.toLowerCase());
    
    return true;
  }
  
  @Override
  public boolean setPitch(float pitch) {
    // FIXME: Not implemented yet
    return false;
  }
  
  @Override
  public boolean setProperty(String key, String value) {


    if(key.equals("components.configuration")) {
      if(value.equals("server"))
        fServerMode = true;
      else
        fServerMode = false;
      
      return true;
    }
    
    return false;
  }
  
  @Override
  public boolean setRate(float rate) {
    // FIXME: Not implemented yet
    return false;
  }
  
  @Override
  public boolean setVolume(float volume) {
    // FIXME: Not implemented yet
    return false;
  }
  
  @Override
  public void checkEngine() {
  // FIXME: Not implemented yet
  }
  
  /*
   * read/write overridden to keep track of I/O
   */
  private void println(String message) {
    fOut.print(message + '\n');
    restartTimer();
  }


  private void print(String message) {
    fOut.print(message);
    restartTimer();
  }

  private void read(byte[] au) throws IOException {
    if (fIn.readNBytes(au, 0, au.length) < au.length) throw new EOFException();
    fJustStarted = false;
    restartTimer();
  }
  
  /*
   * IO monitoring: closes the engine streams when the timeout expires
   */
  private class IOMonitorTask extends TimerTask {
    @Override
    public void run() {
      // close() may set the fields to null meanwhile, so each is read once.
      InputStream in = fIn;
      PrintStream out = fOut;
      try {
        if (in != null)
          in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (out != null)
        out.close();
    }
  }
  
  /**
   * Only one task is pending at a time. The longer initial delays apply until the first successful
   * read clears fJustStarted, covering engine start-up.
   */
  private void startTimer() {
    if (fIOMonitorTask == null) {
      fIOMonitorTask = new IOMonitorTask();
      if (fJustStarted) {
        if(fServerMode)
          fIOMonitor.schedule(fIOMonitorTask, SERVER_INITIAL_TIMEOUT_DELAY);
        else
          fIOMonitor.schedule(fIOMonitorTask, TTS_INITIAL_TIMEOUT_DELAY);
      } else {
        if(fServerMode)
          fIOMonitor.schedule(fIOMonitorTask, SERVER_TIMEOUT_DELAY);
        else
          fIOMonitor.schedule(fIOMonitorTask, TTS_TIMEOUT_DELAY);
      }
    }
  }
  
  private void restartTimer() {
    stopTimer();
    startTimer();
  }
  
  /**
   * A cancelled TimerTask cannot be rescheduled, so a fresh task is created on every restart.
   */
  private void stopTimer() {
    if (fIOMonitorTask != null) {
      fIOMonitorTask.cancel();
      fIOMonitorTask = null;
    }
  }
  
  /**
   * Each file in the engine's stdio/installed directory is parsed as a manifest; files that are
   * not voice manifests or fail to parse are skipped, and any other error yields an empty list.
   */
  private String[] getVoiceParametersFromInstalledManifests() {
    
    try {
      
      SHEngineCommand engineCommand = new SHEngineCommand(log);
  
      //gets the path of installed directory for marytts
      String enginePath = engineCommand.getEngineDirectoryPath("marytts");
      
      //obtains from the installed directory a list of files
      String installedPath = enginePath + "/stdio/installed";
      File   installedFile = new File(installedPath);
      
      if(!installedFile.exists()) {
        log.error("Error in getVoiceIdentifiersFromInstalledManifests method, directory does not exist: "
            + installedPath); 
        return new String[0];
      }
      
      File[] manifestsFile = installedFile.listFiles();
      String voiceIdentifier = null;
      
      // analyzes these manifest files extracting from them all the 
      // voice names they declare
      List<String> voiceIdentifiersList = new ArrayList<String>();
      for(int n = 0; n < manifestsFile.length; n++) {
        
        voiceIdentifier = extractVoiceParameters(manifestsFile[n].getAbsolutePath());
        if(voiceIdentifier != null) voiceIdentifiersList.add(voiceIdentifier);
      }
      
      return voiceIdentifiersList.toArray(new String[0]);
      
    } catch(Exception ex) {
      log.error("Error in getVoiceIdentifiersFromInstalledManifests method:\n"+
          StackTrace.stackToString(ex));
      
      return new String[0];
    }
  }
  
  private String extractVoiceParameters(String manifestPath) {
    
    try {
      
      // reads in the given xml file.
      Document manifestXML = XMLUtils.parseXmlFile(manifestPath);
      
      // extracts the name of this voice plus a string specifying the language
      Node  voiceNode = XMLUtils.extractNode(manifestXML, "/marytts-install/voice");
      
      // it's not a voice
      if(voiceNode == null) return null;
      
      // expects to work with a voice node
      String name = XMLUtils.getAttributeValue(voiceNode, "name");
      
      if(name == null) {
        log.error("error in extractVoiceIdentifier method: name attribute null in file\n" + manifestPath);
        return null;
      }
      
      String locale = XMLUtils.getAttributeValue(voiceNode, "locale");
      
      if(locale == null) {
        log.error("error in extractVoiceParameters method: local attribute null in file\n" + manifestPath);
        return null;
      }
      
      // Locales are stored lower case, so later lookups compare against lower-case forms.
      locale = locale.toLowerCase();
      
      String voiceIdentifier = name + "," +locale;
      
      return voiceIdentifier;

    } catch(Exception ex) {
      log.error("Error in extractVoiceIdentifier method:\n"+
          StackTrace.stackToString(ex));
      
      return null;
    }
  }
}
