/*
 * Serves one client connection of an SSIP-style text protocol. processMessage splits each incoming
 * line into a command word and arguments, answers with numbered reply lines through the message
 * handler, and passes the request on to SHExtendedSSIPCommandMapper. SPEAK switches to block mode:
 * the following lines are collected until a lone dot and then queued for speaking under an id
 * taken from a counter. Speech events come back through the inner EventsHandler, which filters
 * them by message id and by the client's notification flags, queues each one as a reply group, and
 * sends it at once or, while a command still awaits its reply, after a 50 ms timer delay. Every
 * reply and event group is written while holding the same lock, so the two kinds of output never
 * interleave.
 */
package sh.server.essip;

import hrpc.common.HRHandlerInterface;
import hrpc.common.HRMessageHandlerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import log.common.BasicLogger;
import log.common.CascadingLoggerInterface;

import sh.common.SHIdentifiers;
import sh.connections.SHEventsListenerInterface;

/**
 * All per-client state lives in instance fields: the block buffer, the message counter, the
 * notification flags and the id filters. Nothing resets them apart from the commands and events
 * that set them.
 */
public class SHExtendedSSIPHandler implements HRHandlerInterface
{
	/**
	 * A copy of the given logger, cloned for this class in the constructor.
	 */
	private CascadingLoggerInterface log;
	private static final boolean DEBUG_MODE_EVENTS_INTERNAL = false;
	
	// Define errors
	private static final String ERROR_SERVER_NOT_SUPPORTED = "300";
	private static final String ERROR_SERVER_PROCESSING_REQUEST = "301";
	private static final String ERROR_CLIENT_RESUME = "401";
	/**
	 * Multi-line replies and event groups join their lines with CRLF, with no separator after the
	 * last line.
	 */
	private static final String MESSAGE_LINE_SEPARATOR = "\r\n";
	
	/**
	 * When true, every received line and every response is printed together with the milliseconds
	 * part of the current time.
	 */
	private boolean fDebugMode = false;
	
	// Hook to delay the dispatch of messages, currently no delay is applied
	private void delay(){
	}
	
	/**
	 * Receives every outgoing reply. It must be set through setMessageHandler before the first
	 * line arrives, because each send path calls it directly.
	 */
	private HRMessageHandlerInterface fMessageHandler;
	private SHExtendedSSIPCommandMapper fCommandMapper;
	/**
	 * Holds the SPEAK text, each received line followed by "\n", until the closing dot; it is
	 * emptied after each block.
	 */
	private StringBuilder fBlockBuffer;
	/**
	 * True from SPEAK until the lone-dot line. While it is true, processMessage treats every line
	 * as text, even one that reads like a command.
	 */
	private boolean fBlockExpected = false;
	/**
	 * A single id source shared by SPEAK, CHAR and KEY. It is incremented before use, so the first
	 * queued message gets id 1.
	 */
	private int fMessageCounter = 0;
	
	private SHEventsListenerInterface fEventsHandler;
	/**
	 * Pending event replies, one inner list of three lines per event. EventsHandler fills it and
	 * sendEventsResponse empties it.
	 */
	private List<List<String>> fEventGroups = new ArrayList<List<String>>();
	// Set by the command thread, read by the engine and timer threads
	private volatile boolean fWaitingForResponse = false;
	/**
	 * Runs the deferred SendEventsTask instances; it is cancelled in close.
	 */
	private Timer fSendEventsTimer;
	
	/**
	 * Tracks only this client's PAUSE and RESUME commands; engine pause events do not change it.
	 */
	private boolean fMessagePaused= false;
	
	private String fClientUsername = "unidentified";
	private String fClientIdentifierCaption = "unidentified";
	/**
	 * Stays null until initializeClient succeeds. processMessage and processSet test it to start
	 * that initialization lazily. Its form is "CI-" followed by the unique id.
	 */
	private String fClientIdentifierInternal;
	/**
	 * A numeric id drawn once from SHIdentifiers. It is kept across failed initializations and
	 * sent in every event group and in the HISTORY CLIENT_ID reply.
	 */
	private String fClientIdentifierUnique;
	private String fClientModule = "unidentified";
	
	/**
	 * All notification flags start off; only SET NOTIFICATION switches them.
	 */
	private boolean fEventBeginEnabled = false;
	private boolean fEventEndEnabled = false;
	private boolean fEventPauseEnabled = false;
	private boolean fEventResumeEnabled = false;
	private boolean fEventCancelEnabled = false;
	// Audio event not in protocol
	private boolean fEventAudioAvailableEnabled = false;
	
	
	
	// The latest message identifier 
	// The latest identifier used, the client has confirmation 
	// that the message is queued internally in tts layer
	private int fLastSpeakMessageQueuedIdentifier = 0;
	
	// These variables aims to not report events once the 
	// message ends or cancels, may occurr repeated events from engines
	// in application layer, so the messages are filtered to avoid 
	// messaged identifier less than.
	private int fLastMessageEndEventIdentifier = 0;
	/**
	 * Together with fLastMessageEndEventIdentifier, this acts as a high-water mark: EventsHandler
	 * drops begin, end and cancel events whose id is at or below it.
	 */
	private int fLastMessageCancelEventIdentifier = 0;
	
	/**
	 * The EventsHandler is created before the mapper because the mapper receives it as its
	 * listener. new Timer() starts the timer's background thread here.
	 */
	public SHExtendedSSIPHandler(boolean debugMode, CascadingLoggerInterface logger)
	{
		fDebugMode = debugMode;
		this.log = logger.clone(SHExtendedSSIPHandler.class);
		this.fEventsHandler = new EventsHandler();
		this.fCommandMapper = new SHExtendedSSIPCommandMapper(fEventsHandler, this.log);
		this.fBlockBuffer = new StringBuilder("");
		this.fSendEventsTimer = new Timer();
	}
	
	@Override
	public void setMessageHandler(HRMessageHandlerInterface messageHandler)
	{
		this.fMessageHandler = messageHandler;
	}
	
	/**
	 * Cancelling the timer discards any SendEventsTask still scheduled, so event groups waiting
	 * for a deferred send are not delivered.
	 */
	@Override
	public void close()
	{
		this.fCommandMapper.close();
		this.fSendEventsTimer.cancel();
	}
	
	/**
	 * Every non-null line sets fWaitingForResponse, and the reply clears it again, so an event
	 * raised while the command is being handled is deferred rather than written ahead of the
	 * reply. The method returns false only for QUIT, and true in every other case, errors
	 * included.
	 */
	@Override
	public boolean processMessage(String command)
	{
		// A null line is answered with a 300 error and leaves both block mode and the waiting flag
		// unchanged.
		if(command == null)
		{
			log.error("SSIP line  received by server null");
			sendResponse(ERROR_SERVER_NOT_SUPPORTED  + " SSIP command received by server null");
			return true;
		}
		if(fDebugMode)
			BasicLogger.notifyPrintln("Receive " + (System.currentTimeMillis() % 1000) + ": " + command);
		
		fWaitingForResponse = true;
		
		if(fBlockExpected)
		{
			// Text lines inside a block get no reply, so fWaitingForResponse stays true and events
			// keep being deferred in 50 ms steps until the closing dot sends the 225 reply.
			fBlockExpected = processBlockAppend(command);
			if(fBlockExpected == false)
				processBlockEnd();
			
			return true;
		}
		
		// The line is trimmed and split on single spaces, so a doubled space produces an empty
		// token that shifts later arguments. For example, "SET self RATE 20" gives four items,
		// with the property at index 2.
		String[] items = command.trim().split(" ");
		if(items.length == 0)
		{
			log.error("Error in process message, no command found, array empty");
			return true;
		}
		
		// SET runs its own lazy initialization, and GET works without any, so neither waits for
		// the check below.
		if(items[0].equalsIgnoreCase("SET"))
		{
			try
			{
				processSet(command, items);
			}
			catch(NumberFormatException ex)
			{
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set requested value, not a number");
			}
			return true;
		}
		
		if(items[0].equalsIgnoreCase("GET"))
		{
			processGet(items);
			return true;
		}
		
		// Client incialization
		if(fClientIdentifierInternal == null)
			initializeClient();
		
		// Each command from here on runs after initializeClient has been attempted; if that
		// attempt failed, the command still proceeds with fClientIdentifierInternal null.
		if(items[0].equalsIgnoreCase("SPEAK"))
		{
			processSpeak(items);
			return true;
		}
		if(items[0].equalsIgnoreCase("CHAR"))
		{
			processChar(items);
			return true;
		}
		if(items[0].equalsIgnoreCase("KEY"))
		{
			processKey(items);
			return true;
		}
		if(items[0].equalsIgnoreCase("LIST"))
		{
			processList(items);
			return true;
		}
		if(items[0].equalsIgnoreCase("PAUSE"))
		{
			processPause(items);
			return true;
		}
		if(items[0].equalsIgnoreCase("RESUME"))
		{
			processResume(items);
			return true;
		}
		if(items[0].equalsIgnoreCase("STOP"))
		{
			processStop(items);
			return true;
		}
		if(items[0].equalsIgnoreCase("CANCEL"))
		{
			processCancel(items);
			return true;
		}
		if(items[0].equalsIgnoreCase("HISTORY"))
		{
			processHistory(items);
			return true;
		}
		// QUIT is the only command that makes processMessage return false, after the 231 reply has
		// been sent.
		if(items[0].equalsIgnoreCase("QUIT"))
		{
			processQuit(items);
			return false;
		}
		
		if(command.equals("."))
		{
			// A single dot outside of a block is logged and ignored, no response is sent, and
			// deferred events are let through again
			log.error("Error detected, single dot sent by client without block indication detected.\n" +
					"Error ignored and no response sent to server");
			fWaitingForResponse = false;
			return true;
		}
		
		// An unknown command word is answered with a 300 error that echoes the whole line.
		sendResponse(new StringBuilder(ERROR_SERVER_NOT_SUPPORTED).append(" command type ").append(command).append(" not supported by server").toString());
		
		return true;
	}
	
	/**
	 * Returns whether the block continues. Only an exact "." ends it. A leading dot is escaped by
	 * removing one dot: ".." becomes "." and ".x" becomes "x". A null line keeps the block open
	 * without adding anything.
	 */
	private boolean processBlockAppend(String line)
	{
		// return the status to continue 
		if(line == null) return true;
		if(line.equals(".")) return false; // end
		
		if(line.startsWith(".")) //line with first point suffixed (escape)
			line = line.replaceFirst("\\.", "");
		
		fBlockBuffer.append(new StringBuilder(line).append("\n").toString());
		
		return true;
	}
	
	private void processBlockEnd()
	{
		
		// Removes one trailing newline, so lines "a" and "b" turn "a\nb\n" into "a\nb". A block
		// with no text lines yields an empty message.
		String message = fBlockBuffer.toString().replaceAll("\n$", "");
		fBlockBuffer.delete(0, fBlockBuffer.length());
		fMessageCounter++;
		List<String> messages = new ArrayList<String>();
		messages.add(new StringBuilder("225-").append(Integer.toString(fMessageCounter)).toString());
		messages.add("225 OK  MESSAGE QUEUED");
		// The id reply goes out before speak is called, so the client knows the id before any
		// event the engine reports for it.
		sendResponse(messages);
		fLastSpeakMessageQueuedIdentifier = fMessageCounter;
		fCommandMapper.speak(fMessageCounter, message);
	}
	
	/**
	 * Lazily builds the internal id and registers it with the mapper. On an exception the internal
	 * id is set back to null, so the next command retries, while the unique id already drawn is
	 * reused.
	 */
	private void initializeClient()
	{
		try
		{
			// Get a new internal identifier to internal implementation
			if(fClientIdentifierUnique == null)
			{
				// Use a numeric for client
				fClientIdentifierUnique = Integer.toString(SHIdentifiers.getNewClientInternalMarker());
			}
			fClientIdentifierInternal = new StringBuilder("CI-").append(fClientIdentifierUnique).toString();
			fCommandMapper.initialize(fClientIdentifierInternal);
		}
		catch(Exception ex)
		{
			// Unset again, so the next command retries the initialization
			fClientIdentifierInternal = null;
			log.error(new StringBuilder("Error in initializeClient method:\n").append(ex).toString());
		}
	}
	
	/**
	 * The count includes the command word. On a shortfall this method sends the 300 reply itself,
	 * and the caller only returns. For example, a bare "CHAR" has length 1, which is less than 2.
	 */
	private boolean hasArguments(String[] items, int count)
	{
		if(items.length >= count)
			return true;
		sendResponse(new StringBuilder(ERROR_SERVER_NOT_SUPPORTED).append(" command ").append(items[0]).append(" has missing parameters").toString());
		return false;
	}
	
	/**
	 * items[1], the target, is never read. The property name is items[2] and the value is
	 * items[3], which is why at least four items are required.
	 */
	private void processSet(String command, String[] items)
	{
		if(!hasArguments(items, 4))
			return;
		String propertyName = items[2];
		if(propertyName.equalsIgnoreCase("CLIENT_NAME"))
		{
			// The value must hold at least three colon-separated parts; any extra parts are
			// ignored. For example, "user:app:part" sets the username to "user", the caption to
			// "app" and the module to "part".
			String clientName = items[3];
			String[] data = clientName.split(":");
			if(data.length < 3)
			{
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set requested client name");
				return;
			}
			fClientUsername = data[0];
			fClientIdentifierCaption = data[1];
			fClientModule = data[2];
			// Initialization runs first so that the mapper is set up before it receives the
			// caption.
			if(fClientIdentifierInternal == null)
				initializeClient();
			fCommandMapper.setClientIdentifierCaption(fClientIdentifierCaption);
			sendResponse("208 OK CLIENT NAME SET");
			return;
		}
		
		// Client incialization
		if(fClientIdentifierInternal == null)
			initializeClient();
		
		if(propertyName.equalsIgnoreCase("PRIORITY"))
		{
			// PRIORITY and LANGUAGE send their OK reply before calling the mapper, and regardless
			// of what the mapper does.
			sendResponse("202 OK PRIORITY SET");
			fCommandMapper.setPriority(items[3]);
			return;
		}
		
		if(propertyName.equalsIgnoreCase("LANGUAGE"))
		{
			sendResponse("201 OK LANGUAGE SET");
			fCommandMapper.setLanguage(items[3]);
			return;
		}
		
		if(propertyName.equalsIgnoreCase("NOTIFICATION"))
		{
			if(!hasArguments(items, 5))
				return;
			String eventOption = items[3];
			boolean eventFlag = false;
			// The value is compared to ON ignoring case, and any other word turns the flag off. An
			// unknown event name still gets the 220 reply and changes nothing.
			if( items[4].equalsIgnoreCase("ON"))
				eventFlag = true;
				
			if(eventOption.equalsIgnoreCase("ALL"))
			{
				fEventBeginEnabled = eventFlag;
				fEventEndEnabled= eventFlag;
				fEventPauseEnabled= eventFlag;
				fEventResumeEnabled= eventFlag;
				fEventCancelEnabled= eventFlag;
				// Not an SSIP property
				fEventAudioAvailableEnabled = eventFlag;
			}
			else if(eventOption.equalsIgnoreCase("BEGIN"))
				fEventBeginEnabled = eventFlag;
			else if(eventOption.equalsIgnoreCase("END"))
				fEventEndEnabled = eventFlag;
			else if(eventOption.equalsIgnoreCase("PAUSE"))
				fEventPauseEnabled = eventFlag;
			else if(eventOption.equalsIgnoreCase("RESUME"))
				fEventResumeEnabled = eventFlag;
			else if(eventOption.equalsIgnoreCase("CANCEL"))
				fEventCancelEnabled = eventFlag;
			else if(eventOption.equalsIgnoreCase("AUDIO_AVAILABLE"))
				fEventAudioAvailableEnabled = eventFlag;
			
			sendResponse("220 OK NOTIFICATION SET");
			return;
		}
		
		if(propertyName.equalsIgnoreCase("OUTPUT_MODULE"))
		{
			String engineIdentifier = items[3];
			if(fCommandMapper.setOutputModule(engineIdentifier))
				sendResponse("216 OK OUTPUT MODULE SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot select requested engine");
			return;
		}
		if(propertyName.equalsIgnoreCase("VOICE"))
		{
			String voiceIdentifier = items[3];
			if(fCommandMapper.setVoice(voiceIdentifier))
				sendResponse("209 OK VOICE SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot select requested voice");
			return;
		}
		
		// Not an SSIP property
		if(propertyName.equalsIgnoreCase("SYNTHESIS_VOICE"))
		{
			// The raw line is split into at most four parts, so the voice id keeps its spaces:
			// "SET self SYNTHESIS_VOICE My Voice" yields "My Voice".
			String voiceIdentifier = command.trim().split(" ",4)[3];
			if(fCommandMapper.setSynthesisVoice(voiceIdentifier))
				sendResponse("209 OK SYNTHESIS VOICE SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot select requested synthesis voice");
			return;
		}
		
		if(propertyName.equalsIgnoreCase("VOLUME"))
		{
			// Float.valueOf throws NumberFormatException on a non-numeric value, and processMessage
			// answers it with a 301 error.
			if(fCommandMapper.setVolume(Float.valueOf(items[3])))
				sendResponse("218 OK VOLUME SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set requested volume");
			
			return;
		}
		
		if(propertyName.equalsIgnoreCase("RATE"))
		{
			// RATE and PITCH take the same path as VOLUME: "SET self RATE fast" ends in the 301
			// "not a number" reply.
			if(fCommandMapper.setRate(Float.valueOf(items[3])))
				sendResponse("203 OK RATE SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set requested rate");
			return;
		}
		
		if(propertyName.equalsIgnoreCase("PITCH"))
		{
			if(fCommandMapper.setPitch(Float.valueOf(items[3])))
				sendResponse("204 OK PITCH SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set pitch");
			return;
		}
		
		if(propertyName.equalsIgnoreCase("PUNCTUATION"))
		{
			if(fCommandMapper.setPunctuation(items[3]))
				sendResponse("205 OK PUNCTUATION SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set pitch");
			return;
		}
		
		if(propertyName.equalsIgnoreCase("CAP_LET_RECOGN"))
		{
			if(fCommandMapper.setCapitalLetterRecognition(items[3]))
				sendResponse("206 OK CAP LET RECOGNITION SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set pitch");
			return;
		}
		
		if(propertyName.equalsIgnoreCase("SPELLING"))
		{
			if(fCommandMapper.setSpelling(items[3]))
				sendResponse("207 OK SPELLING SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set pitch");
			return;
		}
		
		// Not an SSIP property
		if(propertyName.equalsIgnoreCase("SSML_MODE"))
		{
			if(fCommandMapper.setSSML(items[3]))
				sendResponse("219 OK SSML MODE SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set SSML");
			return;
		}

		// Not an SSIP property
		if(propertyName.equalsIgnoreCase("RATE_BOOST_MODE"))
		{
			if(fCommandMapper.setRateBoost(items[3]))
				sendResponse("228 OK RATE BOOST SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set rate booster");
			return;
		}
		
		// Not an SSIP property
		if(propertyName.equalsIgnoreCase("SILENCE_BEFORE_MESSAGE"))
		{
			if(fCommandMapper.setSilenceBeforeMessage(items[3]))
				sendResponse("270 OK SILENCE BEFORE MESSAGE SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set silence before message");
			return;
		}
		
		// Not an SSIP property
		if(propertyName.equalsIgnoreCase("MESSAGE_DATA_MODE"))
		{
			if(fCommandMapper.setMessageData(items[3]))
				sendResponse("271 OK MESSAGE DATA SET");
			else
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot set message data");
			return;
		}
		
		// A property name that matches none of the branches above gets a 300 reply naming it.
		sendResponse(new StringBuilder(ERROR_SERVER_NOT_SUPPORTED).append(" command type ").append(propertyName).append(" not supported by server").toString());
	}
	
	/**
	 * Unlike SET, a GET line has no target: the property is items[1] and its arguments follow it.
	 */
	private void processGet(String[] items)
	{
		if(!hasArguments(items, 2))
			return;
		// GET ENGINE_FACTORY_PROPERTY <engine> <property>
		if(items[1].equalsIgnoreCase("ENGINE_FACTORY_PROPERTY"))
		{
			if(!hasArguments(items, 4))
				return;
			List<String> messages = new ArrayList<String>();
			messages.add(new StringBuilder("229-").append(fCommandMapper.getEngineFactoryProperty(items[2], items[3])).toString());
			messages.add("229 OK ENGINE FACTORY PROPERTY SENT");
			sendResponse(messages);
			return;
		}
		
		// Not an SSIP property
		if(items[1].equalsIgnoreCase("MESSAGE_DATA"))
		{
			if(!hasArguments(items, 4))
				return;
			List<String> messages = new ArrayList<String>();
			messages.add(new StringBuilder("272-").append(fCommandMapper.getMessageData(items[2], items[3])).toString());
			messages.add("272 OK MESSAGE DATA SENT");
			sendResponse(messages);
			// After its own reply, this sends any queued events immediately instead of leaving
			// them for the timer task.
			if(fEventGroups.size() >0)
				sendEventsResponse();
			return;
		}
		
		sendResponse(new StringBuilder(ERROR_SERVER_NOT_SUPPORTED).append(" GET command type ").append(items[1]).append(" not supported by server").toString());
	}
	
	/**
	 * An unknown LIST type sends no response at all; deferred events are let through again.
	 */
	private void processList(String[] items)
	{
		if(!hasArguments(items, 2))
			return;
		String type = items[1];
		if(type.equalsIgnoreCase("OUTPUT_MODULES"))
		{
			// Each entry becomes one line ("250-" here, "249-" for voices) before the closing
			// line. An empty array yields only the closing line, and null yields a 301 error.
			String[] result = fCommandMapper.listOutputModules();
			if(result == null)
			{
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot list requested engine identifiers");
				return;
			}
			List<String> messages = new ArrayList<String>();
			for(int n=0; n < result.length; n++)
			{
				messages.add(new StringBuilder("250-").append(result[n]).toString());
			}
			messages.add("250 OK OUTPUT MODULE LIST SENT");
			sendResponse(messages);
			return;
		}
		
		if(type.equalsIgnoreCase("VOICES"))
		{
			String[] result = fCommandMapper.listVoices();
			if(result == null)
			{
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot list requested voice identifiers");
				return;
			}
			List<String> messages = new ArrayList<String>();
			for(int n=0; n < result.length; n++)
			{
				messages.add(new StringBuilder("249-").append(result[n]).toString());
			}
			messages.add("249 OK VOICE LIST SENT");
			sendResponse(messages);
			return;
		}
		
		// Not an SSIP property
		if(type.equalsIgnoreCase("SYNTHESIS_VOICES"))
		{
			String[] result = fCommandMapper.listSynthesisVoices();
			if(result == null)
			{
				sendResponse(ERROR_SERVER_PROCESSING_REQUEST + " Cannot list requested voice identifiers");
				return;
			}
			List<String> messages = new ArrayList<String>();
			for(int n=0; n < result.length; n++)
			{
				messages.add(new StringBuilder("249-").append(result[n]).toString());
			}
			messages.add("249 OK SYNTHESIS VOICE LIST SENT");
			sendResponse(messages);
			return;
		}
		fWaitingForResponse = false;
	} 
	
	/**
	 * Always replies 211 and sets the paused flag, even if already paused or if nothing is being
	 * spoken.
	 */
	private void processPause(String[] items)
	{
		fMessagePaused = true;
		sendResponse("211 OK PAUSED");
		fCommandMapper.pause();
	}
	
	/**
	 * RESUME succeeds only after a PAUSE from this client; otherwise it replies 401 and leaves the
	 * engine untouched.
	 */
	private void processResume(String[] items)
	{
		if(fMessagePaused)
		{
			fMessagePaused = false;
			sendResponse("212 OK RESUMED");
			fCommandMapper.resume();
		}
		else
		{
			// TODO: review numbers for error
			sendResponse(ERROR_CLIENT_RESUME + " Cannot resume, not in paused state");
		}
	}
	
	private void processStop(String[] items)
	{
		sendResponse("200 OK STOPPED");
		fCommandMapper.stop();
	}
	
	/**
	 * After the engine is told to cancel and the client gets its reply, a cancel event is raised
	 * here for the last queued id. If an end or cancel for that id was already recorded,
	 * EventsHandler drops it. For example, if the last queued id is 5 and END 5 has already
	 * arrived, no 703 group is sent.
	 */
	private void processCancel(String[] items)
	{
		fCommandMapper.cancel();
		sendResponse("213 OK CANCELED");
		fEventsHandler.messageCancel(fClientIdentifierInternal, fLastSpeakMessageQueuedIdentifier);
	}
	
	/**
	 * The subcommand words are compared case-sensitively, unlike the command word itself. Only
	 * "HISTORY GET CLIENT_ID" is answered with data.
	 */
	private void processHistory(String[] items)
	{
		if(!hasArguments(items, 2))
			return;
		if(items[1].equals("GET"))
		{
			if(!hasArguments(items, 3))
				return;
			if(items[2].equals("CLIENT_ID"))
			{
				List<String> messages = new ArrayList<String>();
				messages.add(new StringBuilder("245-").append(fClientIdentifierUnique).toString());
				messages.add("245 OK CLIENT ID SENT");
				sendResponse(messages);
				return;
			}
			sendResponse(new StringBuilder(ERROR_SERVER_NOT_SUPPORTED).append(" history SET command type ").append(items[2]).append(" not supported by server").toString());
			return;
		}
		
		sendResponse(new StringBuilder(ERROR_SERVER_NOT_SUPPORTED).append(" history command type ").append(items[1]).append(" not supported by server").toString());
	}
	
	private void processQuit(String[] items)
	{
		sendResponse("231 OK CONNECTION CLOSED");
	}
	
	/**
	 * SPEAK only switches to block mode; the text arrives on the following lines and is queued by
	 * processBlockEnd.
	 */
	private void processSpeak(String[] items)
	{
		fBlockExpected = true;
		sendResponse("230 OK RECEIVING DATA");
	}
	
	/**
	 * Only items[1] is spoken, and anything after it is ignored. The id comes from the counter
	 * shared with SPEAK, so if SPEAK took id 1, this CHAR gets id 2.
	 */
	private void processChar(String[] items)
	{
		if(!hasArguments(items, 2))
			return;
		fMessageCounter++;
		List<String> messages = new ArrayList<String>();
		messages.add(new StringBuilder("225-").append(Integer.toString(fMessageCounter)).toString());
		messages.add("225 OK CHAR QUEUED");
		sendResponse(messages);
		fLastSpeakMessageQueuedIdentifier = fMessageCounter;
		fCommandMapper.speakChar(fMessageCounter,items[1]);
	}
	
	/**
	 * Works like processChar, but hands the token to speakKey.
	 */
	private void processKey(String[] items)
	{
		if(!hasArguments(items, 2))
			return;
		fMessageCounter++;
		List<String> messages = new ArrayList<String>();
		messages.add(new StringBuilder("225-").append(Integer.toString(fMessageCounter)).toString());
		messages.add("225 OK KEY QUEUED");
		sendResponse(messages);
		fLastSpeakMessageQueuedIdentifier = fMessageCounter;
		fCommandMapper.speakKey(fMessageCounter, items[1]);
	}
	
	// Response without flush (send data immediatly)
	public void sendResponse(String response)
	{
		// Locks fEventsHandler, the same monitor that the synchronized methods of EventsHandler
		// hold, so a reply never lands between event groups. Clearing fWaitingForResponse after
		// dispatch lets the next event go out directly.
		synchronized (fEventsHandler)
		{
			if(fDebugMode)
				BasicLogger.notifyPrintln("Response " + (System.currentTimeMillis() % 1000) + ": " + response);
			
			delay();
			
			fMessageHandler.dispatchMessage(response);
			
			this.fWaitingForResponse = false;
		}
	}
	
	/**
	 * Joins the lines into one message: ["225-3", "225 OK CHAR QUEUED"] becomes "225-3\r\n225 OK
	 * CHAR QUEUED". An empty list dispatches an empty string.
	 */
	public void sendResponse(List<String> responses)
	{
		synchronized (fEventsHandler)
		{
			String response = "";
			for(int n=0; n < responses.size(); n++)
			{
				if(n == 0)
					response = responses.get(n);
				else
					response = new StringBuilder(response).append(MESSAGE_LINE_SEPARATOR).append(responses.get(n)).toString();
			}
			
			if(fDebugMode)
				BasicLogger.notifyPrintln("Response " + (System.currentTimeMillis() % 1000) + ": " + response);
			
			delay();
			fMessageHandler.dispatchMessage(response);
			
			this.fWaitingForResponse = false;
		}
	}
	
	// Sends all queued event groups, one message per group, and clears the queue; under the
	// events handler's lock, which also guards the queue's additions and every response
	private void sendEventsResponse()
	{
		synchronized (fEventsHandler)
		{
			for(int n=0; n < fEventGroups.size(); n++)
			{
				String response = "";
				List<String> group = fEventGroups.get(n);
				for(int i=0; i < group.size(); i++)
				{
					if(i == 0)
						response = group.get(i);
					else
						response = new StringBuilder(response).append(MESSAGE_LINE_SEPARATOR).append(group.get(i)).toString();
				}
				
				delay();
				
				// Each group is dispatched as its own message, in the order the events were
				// queued.
				fMessageHandler.dispatchMessage(response);
				
				if(fDebugMode)
					BasicLogger.notifyPrintln("Response " + (System.currentTimeMillis() % 1000) + ": " + response);
			}
			// The queue is cleared only after every group has been sent, so any later timer task
			// finds it empty and does nothing.
			fEventGroups.clear();
		}
	}
	
	/**
	 * Receives engine events for this client. Each enabled event is queued as three lines: the
	 * code with the message id, the code with the unique client id, and the final status line. The
	 * group is sent at once when no reply is pending, which also flushes any earlier deferred
	 * groups; otherwise it is scheduled 50 ms later. The methods are synchronized on this
	 * instance, the same monitor the send methods lock.
	 */
	private class EventsHandler implements SHEventsListenerInterface
	{
		@Override
		public synchronized void messageBegin(String clientIdentifier, int messageIdentifier)
		{
			// A begin for an id at or below the last cancel is dropped, for example a late BEGIN 3
			// after message 4 was cancelled. Begins are not filtered by end ids.
			if(messageIdentifier <= fLastMessageCancelEventIdentifier)
				return;
			if(!fEventBeginEnabled)
				return;
			
			List<String> events = new ArrayList<String>();
			events.add(new StringBuilder("701-").append(Integer.toString(messageIdentifier)).toString());
			events.add(new StringBuilder("701-").append(fClientIdentifierUnique).toString());
			events.add("701 BEGIN");
			fEventGroups.add(events);
			
			if(fWaitingForResponse)
			{
				fSendEventsTimer.schedule(new SendEventsTask(), 50);
			}
			else
			{
				sendEventsResponse();
			}
		}
		
		@Override
		public synchronized void messageEnd(String clientIdentifier, int messageIdentifier)
		{
			// Update the latest identifier / end event since 
			// A new message can come independientely from 
			// if the event is send or not to the client
			if(messageIdentifier <= fLastMessageCancelEventIdentifier)
				return;
			// The end id is recorded even when END notifications are off, so that a later cancel
			// for the same message is still suppressed.
			fLastMessageEndEventIdentifier = messageIdentifier;
			if(!fEventEndEnabled)
				return;
			
			List<String> events = new ArrayList<String>();
			events.add(new StringBuilder("702-").append(Integer.toString(messageIdentifier)).toString());
			events.add(new StringBuilder("702-").append(fClientIdentifierUnique).toString());
			events.add("702 END");
			fEventGroups.add(events);
			
			if(fWaitingForResponse)
			{
				fSendEventsTimer.schedule(new SendEventsTask(), 50);
			}
			else
			{
				sendEventsResponse();
			}
		}
		
		@Override
		public synchronized void messageCancel(String clientIdentifier, int messageIdentifier)
		{
			// A cancel is dropped if it repeats an earlier cancel or if the message already ended.
			// With the last end at 5, a cancel for 5 or below never produces a 703 group.
			if(messageIdentifier <= fLastMessageCancelEventIdentifier)
				return;
			if(messageIdentifier <= fLastMessageEndEventIdentifier)
				return;
			
			fLastMessageCancelEventIdentifier = messageIdentifier;
			if(!fEventCancelEnabled)
				return;
			
			List<String> events = new ArrayList<String>();
			events.add(new StringBuilder("703-").append(Integer.toString(messageIdentifier)).toString());
			events.add(new StringBuilder("703-").append(fClientIdentifierUnique).toString());
			events.add("703 CANCELED");
			fEventGroups.add(events);
			if(fWaitingForResponse)
			{
				fSendEventsTimer.schedule(new SendEventsTask(), 50);
			}
			else
			{
				sendEventsResponse();
			}
		}
		
		@Override
		public synchronized void messagePause(String clientIdentifier, int messageIdentifier)
		{
			// Pause, resume and audio events are filtered only by their flags, not by message id.
			if(!fEventPauseEnabled)
				return;
			
			List<String> events = new ArrayList<String>();
			events.add(new StringBuilder("704-").append(Integer.toString(messageIdentifier)).toString());
			events.add(new StringBuilder("704-").append(fClientIdentifierUnique).toString());
			events.add("704 PAUSED");
			fEventGroups.add(events);
			if(fWaitingForResponse)
			{
				fSendEventsTimer.schedule(new SendEventsTask(), 50);
			}
			else
			{
				sendEventsResponse();
			}
		}
		
		@Override
		public synchronized void messageResume(String clientIdentifier, int messageIdentifier)
		{
			if(!fEventResumeEnabled)
				return;
			
			List<String> events = new ArrayList<String>();
			events.add(new StringBuilder("705-").append(Integer.toString(messageIdentifier)).toString());
			events.add(new StringBuilder("705-").append(fClientIdentifierUnique).toString());
			events.add("705 RESUMED");
			fEventGroups.add(events);
			if(fWaitingForResponse)
			{
				fSendEventsTimer.schedule(new SendEventsTask(), 50);
			}
			else
			{
				sendEventsResponse();
			}
		}
		
		@Override
		public synchronized void messageAudioAvailable(String clientIdentifier, int messageIdentifier)
		{
			if(!fEventAudioAvailableEnabled)
				return;
			
			List<String> events = new ArrayList<String>();
			events.add(new StringBuilder("706-").append(Integer.toString(messageIdentifier)).toString());
			events.add(new StringBuilder("706-").append(fClientIdentifierUnique).toString());
			events.add("706 Audio available");
			
			fEventGroups.add(events);
			
			if(fWaitingForResponse)
			{
				fSendEventsTimer.schedule(new SendEventsTask(), 50);
			}
			else
			{
				sendEventsResponse();
			}
		}
	}
	
	/**
	 * Retries a deferred event send every 50 ms until no reply is pending. Each deferred event
	 * schedules its own task, so several can be queued at once; whichever runs first sends all
	 * groups, and the others find the queue empty.
	 */
	private class SendEventsTask extends TimerTask
	{
		@Override
		public void run()
		{
			// If the timer finished, but the events already 
			// sended, the timer do not execute it.
			if(fEventGroups.size() == 0)
				return;
			// A reply is still pending, so this schedules another 50 ms attempt instead of writing
			// ahead of it.
			if(fWaitingForResponse)
			{
				fSendEventsTimer.schedule(new SendEventsTask(), 50);
				log.notify("Warnning: server message Event collision with response detected," +
						" timer fired again, this delayed event already by 50ms");
			} 
		    else
			{
		    	sendEventsResponse();
		    	log.notify("Warnning: server message Event collision with response detected," +
		    			" this delayed event by 50ms");
			}
		}
	}
}
