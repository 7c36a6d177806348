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

public class Version4SHConnectorMaryTTSClientAdaptor implements SHEngineConnectorInterface {

	
	/*
	 *  Variables :
	 */
	private final static int PCM16BE = 3;	

	private final static long SERVER_TIMEOUT_DELAY = 6000;
	private final static long SERVER_INITIAL_TIMEOUT_DELAY = 30000;
	private final static long TTS_TIMEOUT_DELAY = 30000;
	private final static long TTS_INITIAL_TIMEOUT_DELAY = 90000;

	private CascadingLoggerInterface	log;

	// Engine loader
	private InputStream 				fIn;
	private PrintStream 				fOut;
	private SHEngineExecLoader		fEnginesLoader;

	// Runtime objects
	private SHAudioDataHandlerInterface		fAudioHandler;

	// Mary Adapter variables
	private int 						fSampleRate = 16000;
	private boolean 					fCancel = false;

    private String	 					fVoiceName;
	private Timer 						fIOMonitor;
	private IOMonitorTask 				fIOMonitorTask;			// closes the engine streams when it stops responding
	private boolean 					fJustStarted;
	private boolean 					fDebugMode = false;			// for external debugging
	private boolean 					fServerMode = false;
	private SHEngineParameters		fEngineParameters;
	
	
	
	/*
	 *  Contructor :
	 */ 
	
	public	Version4SHConnectorMaryTTSClientAdaptor(CascadingLoggerInterface logger)  {

		this.log = logger.clone(Version4SHConnectorMaryTTSClientAdaptor.class);
		fEnginesLoader = new SHEngineExecLoader(false, logger);
		fEngineParameters = SHEngineParameters.getInstance(logger);
		fIOMonitor = new Timer("IOMonitor", true);
	}



	/*
	 *   Private  method :
	 */ 
	
	private static int intAt(byte[] buf,int index) {
		int x=index<<2;
		// Reads the index-th 32-bit big-endian word, so index counts words, not bytes: index 4
		// reads bytes 16..19.
		return ((buf[x]&255)<<24) |
		       ((buf[x+1]&255)<<16) |
		       ((buf[x+2]&255)<<8) |
		       (buf[x+3]&255);
	}

	private boolean readAuHeader(byte[] buf) {
		int magic;
		int enc;
		int chan;
		// The 24-byte AU header is six big-endian words: magic, data offset, data size, encoding,
		// sample rate, channels. Words 1 and 2 are not checked.
		magic=intAt(buf,0);
		enc=intAt(buf,3);
		chan=intAt(buf,5);

		// Only mono 16-bit big-endian PCM with the AU magic word is accepted; any other header
		// makes speak() stop without reading audio.
		if ((magic==0x2e736e64) &&
		    (enc==PCM16BE) &&
		    (chan==1)) {
		    // supported format; only then is its sample rate the one getProperty reports
			fSampleRate=intAt(buf,4);
			return true;
		}

		if (fDebugMode)
			log.notify("No AU header found");
		return false;		
	}

	private void sendMessage(String message) {
		String[]	lines;
		
		int	ptr; // pointer

		char	chr;
		// Counts the leading run of . , ; : ? ! characters so they can be stripped.
		for (ptr=0;ptr<message.length();ptr++) {
			chr=message.charAt(ptr);
			if ((chr!='.')&&(chr!=',')&&(chr!=';')&&(chr!=':')&&(chr!='?')&&(chr!='!'))
				break;
		}
		if (ptr>0) {
			// periods, etc. at beginning of line cause issues, try to skip
			message=message.substring(ptr);
			// A message made only of punctuation becomes a single space here, and then "dot" after
			// the trim below.
			if (message.length()==0) message=" ";
		}
		message=message.trim();
		// An empty or blank message is never sent as nothing; the word "dot" is spoken instead.
		if (message.length()==0) message="dot";
		lines=message.split("\n");
		for (String line:lines) {
		    line=line.trim();
		    // A line that starts with "." gets a second "." so the engine cannot take it for the
		    // lone "." that ends the message.
		    if (line.startsWith(".")) line="."+line;
		    println(line);
		}
		// The lone "." line marks the end of the text block.
		println(".");
	}

	private byte read() throws IOException {
		// At end of stream read() returns -1, which fails the speak as any other read error does.
		int b=fIn.read();
		if (b==-1) throw new EOFException();
		return (byte) b;
	}
	

	/**
	     * Read a chunk of audio and return as a byte array.
	     *
	     * @return the bytes read, or null for an empty data block
     * @throws IOException if an IO error occurs during read
	 */
	private byte[] readBytes() throws IOException {
		byte[] buf=new byte[1024];
		int ptr=0;
		byte b1;
		byte b2;
		// Samples arrive as byte pairs; the pair (-128, 0) marks the end of a chunk. A chunk that
		// has only this pair yields null.
		while (true) {
			b1=read();
			b2=read();
			if ((b1==-128)&&(b2==0)) break;
			// The buffer length stays even, and ptr grows by 2, so the check is enough for both
			// writes. 1024 doubles to 2048.
			if (ptr==buf.length) { // resize if necessary
			    byte[] tmp=new byte[ptr<<1];
			    System.arraycopy(buf,0,tmp,0,ptr);
			    buf=tmp;
			}
			// Each pair is written swapped: the second byte read goes first.
			buf[ptr+1]=b1;
			buf[ptr]=b2;
			ptr+=2;
		}

		if (ptr==0) {
			if (fDebugMode)
				log.notify("Got empty data block");		
			restartTimer();
			return null;
		}

		if (fDebugMode)
			log.notify("Got "+ptr+" bytes");

		// the data should be ready, so don't use just started
		// timeouts anymore if we stay in the same session
		restartTimer();
		// After the first data, later timeouts use the shorter delays.
		fJustStarted=false;
		return Arrays.copyOf(buf,ptr);
	}

	
	/*
	 *   From SHEngineConnectorInterface :
	 */ 	
		
	@Override
	public	String[] getEngineIdentifiers() {

		  String[] engineIdentifiers ={"marytts"};

		  return engineIdentifiers;
	}
	@Override
	public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler) {

		  fAudioHandler = audioDataHandler;
		  return true;
	}
	@Override
	public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers) {
		// Not yet implemented
		return false;
	}
	@Override
	public	 boolean selectEngine(String engineIdentifier) {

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
	public boolean selectLanguage(String languageCode) {
		  return true;
	}
	@Override
	public boolean setRate(float rate) {
		// Not yet implemented
		return false;
	}
	@Override
	public boolean setVolume(float volume) {
		// Not yet implemented
		return false;
	}
	@Override
	public boolean setPitch(float pitch) {
		// Not yet implemented
		return false;
	}	

	@Override
	public  String[] getVoiceIdentifiers() {

		  // First alias from the xml file    
		  String[] voiceArray = getVoiceIdentifiersFromInstalledManifests();
		
		  for (int n=0;n<voiceArray.length;n++){
	
			 String voiceAlias = fEngineParameters.getEngineVoicesFactoryProperty("marytts", voiceArray[n]);
			 
			if (voiceAlias!=null)
				voiceArray[n] = voiceAlias;  
		  }
		
		  return voiceArray;
	}
	
	/**
	     * This method interrogates the Mary engine to see its voices.
	     */
	private String[] getVoiceIdentifiersFromEngine(){

		startTimer();
	    List<String> list = new ArrayList<String>();
	    println("MARY LIST VOICES");
	    try {
	      // The voice list ends at an empty line. Each line must have at least two space-separated
	      // fields. "x en_US" becomes "x,en-us".
	      for (String response = readLine(); !(response.isEmpty()); response = readLine())
	      {
	        String[] fields = response.split(" ");
	        list.add(fields[0] + "," + fields[1].toLowerCase().replace('_', '-'));
	      }
	    } catch (IOException e) {
	      stopTimer();
	      return new String[0];
	    }
	    stopTimer();
	    return list.toArray(new String[list.size()]);
	}

	@Override
	public boolean speak(int MessageIdentifier,String message, boolean speakSync) {
		System.err.println(message); 
		System.err.println("voice: " + fVoiceName);
		
		byte[]	buf;
		
		startTimer();

		try {
			// Reset per call so a cancel from the previous message does not stop this one.
			fCancel=false; // reset before start
			
			// Speak
			print("MARY IN=TEXT OUT=AUDIO LOCALE=en_US AUDIO=STREAMING_AU");
			
			// With no voice set, the engine uses its own default voice for the locale.
			if (fVoiceName!=null && !(fVoiceName.equals("")))
				print(" VOICE="+fVoiceName);
			println("");
			
			sendMessage(message);

			// Now start reading the audio
			buf=new byte[24];
			// Reads until all 24 header bytes are in, however the pipe splits them.
			read(buf);
			if (readAuHeader(buf)) {
				// After each chunk, "true" asks for more and "false" ends the stream. An empty
				// chunk (null) ends the loop after "true" is sent.
				do {
					buf=readBytes();
					if (buf!=null) {
						if (!(fAudioHandler.processAudio(buf))) {
							// audio player asks us to cancel
							fCancel=true;
							println("false");
						}
						else { 
							// continue sending audio
							println("true");
						}
					}
					else println("true"); 
				} while (!fCancel && (buf!=null));
			}
		}
		catch(IOException ex) {
			// Any IO error lands here, including streams closed by IOMonitorTask after a stall
			// and the end of the engine's stream.
			stopTimer();
			log.error("Open mary timed out on speak.");
			return false;
		}

		stopTimer();
		if (fDebugMode)
			log.notify("speak method returned");
		
		return true;
	}
	@Override
	public boolean cancel() {

		// Nothing to cancel here
		return true;
	}
	@Override
	public boolean pause() {
		// This engine could not pause
		return false;
	}
	@Override
	public boolean resume() {
		// This engine could not resume
		return false;
	}

	@Override
	public String getProperty(String key){
	    if (key==null) return null;
	    
	    if (key.equals("engine.sample.rate"))
			return Integer.toString(fSampleRate);
		return null;
	}

	private String readLine() throws IOException {
		char c;
		String s="";
		// Reads up to '\n' one byte at a time, so each byte becomes one char. At end of stream
		// read() returns -1, char 0xFFFF, which fails the read.
		while ((c=(char)(fIn.read()))!='\n') {
			if (c==0xFFFF) throw new EOFException();
			s+=c;
		}

		if (fDebugMode)
			log.notify("Got: "+s);
		// Any read from the engine ends the just-started period.
		fJustStarted=false;
		restartTimer();
		return s.trim();
	}
	@Override
	public boolean initialize() {	
		  System.err.println("initializing");
		if (!fEnginesLoader.loadEngine("marytts"))
			return false;

		fIn=fEnginesLoader.getStdinRaw();

		fOut=fEnginesLoader.getStdout();
		fJustStarted=true;

		return true;		
	}

	@Override
	public void checkEngine() {

		// nothing to do
	}

	@Override
	public boolean close() {

		// If unloading fails, the timer and streams stay as they were.
		if (!fEnginesLoader.unloadActiveEngine())
			return false;
		
		stopTimer();
		
		fIn = null;
		fOut = null;
		
		return true;
	}
	
	@Override
	public boolean selectVoice(String voiceIdentifier) {
		
		// remove stuff added to the end ...
		voiceIdentifier = voiceIdentifier.replaceAll("[, ][]a-z ]{5,5}$", "");
		
		String voiceName = fEngineParameters.getEngineVoicesFactoryProperty("marytts", voiceIdentifier);
		if (voiceName == null)
			fVoiceName = voiceIdentifier;
		else
			fVoiceName = voiceName;
		
		return true;
	}
	
	@Override
	public boolean setProperty(String key, String value){

		// Indicate if the engine should running in server mode or not ...
		if (key.equals("components.configuration")){
			
			if (value.equals("server"))
				fServerMode = true;
			else fServerMode = false;
				
			return true;
		}
		
		return false;	
	}

	@Override
	public boolean setEventsListener(SHEventsListenerInterface eventsListener) {
		
		// This engine does not send events to the listener
		return false;
	}
	
	
	
	/*
	 *   Private method :
	 */ 
	
	private void println(String text) {
		if (fDebugMode)
			log.notify("Sent: "+text);
		// '\n' is written explicitly so the line ending does not depend on the platform.
		fOut.print(text+'\n');
		restartTimer();
	}

	private void print(String text) {
		if (fDebugMode)
			log.notify("Sent: "+text);
		fOut.print(text);
		restartTimer();
	}

	private void read(byte[] array) throws IOException {
		if (fIn.readNBytes(array,0,array.length)<array.length) throw new EOFException();
		fJustStarted=false;
		restartTimer();
	}	
	
	/**
	 * Runs on the timer thread. Closing the streams makes a blocked read or write fail, and
	 * speak() then returns false.
	 */
	private class IOMonitorTask extends TimerTask {

		@Override
		public void run() {
	
			// close() may set the fields to null meanwhile, so each is read once.
			InputStream in=fIn;
			PrintStream out=fOut;
			try {
			    if (in!=null) 
			    	in.close();	
			} catch (IOException e) {

				e.printStackTrace();
			}
			
		    if (out!=null) 
		    	out.close();

		}
	}
	
	private void startTimer() {
		
		// At most one watchdog task is pending at a time; restartTimer() cancels it first.
		if (fIOMonitorTask!=null)
			return;

		// Launch new timer and record it in fIOMonitorTask
	    fIOMonitorTask=new IOMonitorTask();
		
	    // Delays in ms: the first exchange allows 30 s in server mode or 90 s otherwise; later
	    // exchanges allow 6 s or 30 s.
	    if (fJustStarted){
	    	
	    	// first exchange after the engine was loaded
	    	if (fServerMode)
	    		fIOMonitor.schedule(fIOMonitorTask,SERVER_INITIAL_TIMEOUT_DELAY);
	    	else fIOMonitor.schedule(fIOMonitorTask,TTS_INITIAL_TIMEOUT_DELAY);
	    }
		else {

			if (fServerMode)
				fIOMonitor.schedule(fIOMonitorTask,SERVER_TIMEOUT_DELAY);
			else
			 	fIOMonitor.schedule(fIOMonitorTask,TTS_TIMEOUT_DELAY);
		}
	}
	
	private void restartTimer()
	{
		stopTimer();
		startTimer();
	}

	private void stopTimer()
	{
	    if (fIOMonitorTask!=null) {
	    	fIOMonitorTask.cancel();
		    fIOMonitorTask=null;
	    }
	}
	
	private String[] getVoiceIdentifiersFromInstalledManifests(){
		
		String 	enginePath = null;
		File 			installedFile = null;
		File[] 		manifestsFile = null;
		String 		voiceIdentifier = null;
		String 		installedPath = null;
		List<String> 	voiceIdentifiersList = null;

		try{

			SHEngineCommand engineCommand = new SHEngineCommand(log);
			enginePath = engineCommand.getEngineDirectoryPath("marytts");
			installedPath = enginePath + "/stdio/installed";			
			installedFile = new File(installedPath);
			
			//Check that the file (directory) does exist ...
			if (!installedFile.exists()){

				this.log.error("Error in getVoiceIdentifiersFromInstalledManifests method, directory does not exist: " + installedPath);
				return new String[0];
			}
			
			//Get the content of the directory (manifests files)
			manifestsFile = installedFile.listFiles();
			voiceIdentifiersList = new ArrayList<String>();
			
			// listFiles() returns null if the path is not a directory. The catch below then
			// returns an empty array.
			for(int n=0;n<manifestsFile.length;n++){
				
				voiceIdentifier = extractVoiceIdentifier(manifestsFile[n].getAbsolutePath());
				
				if (voiceIdentifier != null)
					voiceIdentifiersList.add(voiceIdentifier);
				
			}
			
			return voiceIdentifiersList.toArray(new String[0]);
			
		} catch (Exception ex){
			
			this.log.error("Error in getVoiceIdentifiersFromInstalledManifests method:\n"+ StackTrace.stackToString(ex));
		}
		
		return new String[0];
	}

	private String extractVoiceIdentifier(String manifestPath){
		
		try{
			
			   Document document = XMLUtils.parseXmlFile(manifestPath);

			   Node	node = XMLUtils.extractNode(document, "/marytts-install/voice");

			   if (node == null)
				   return null;

			   //Voice name
			   String name = XMLUtils.getAttributeValue(node, "name");
			   if (name == null){
				   this.log.error("error in extractVoiceIdentifier method: name attribute null in file\n" + manifestPath);
				   return null;
			   }
			   
			   //Voice locale, e.g. fr_FR
			   String locale = XMLUtils.getAttributeValue(node, "locale");
			   if (locale == null){
				   this.log.error("error in extractVoiceIdentifier method: local attribute null in file\n" + manifestPath);
				   return null;
			   }

			   // Uses the same "name,locale" form as the engine query, but the underscore in the
			   // locale is kept, for example "x,fr_fr".
			   return (name + "," + locale.toLowerCase());
			
		} catch (Exception ex){
			
			this.log.error("Error in extractVoiceIdentifier method:\n" + StackTrace.stackToString(ex));
			return null;
		}
	}
}
