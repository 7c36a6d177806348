/*
 * Multiplexes text-to-speech requests from many clients onto one shared speech engine. Clients
 * register parameters under an identifier. Messages go into a queue that holds this object as its
 * handler, and a dedicated dispatch thread loops on that queue; processMessage makes sure the
 * engine and its settings match the message's client before speaking. Engine events and audio come
 * back through two router objects, which look up the per-client listener or handler by the
 * identifier the engine reports. Synchronized methods guard the client map and engine selection,
 * while pause, resume, stop and cancel read the volatile engine field without the lock.
 */
package sh.server;

import core.utilities.StackTrace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.common.SHCustomeHandlersGlobal;
import sh.common.SHMessageQueue;
import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHClientEngineVoiceSelectorHandlerInterface;
import sh.connections.SHClientParametersInterface;
import sh.connections.SHEventsListenerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHMessageQueueHandlerInterface;
import sh.connections.SHModuleInterface;
import sh.connections.SHModuleTimestampInterface;
import sh.connections.SHUpdateParametersInterface;
import sh.services.SHTTSModulesControllerServiceInterface;

/**
 * Singleton created only through getInstance. Constructing it starts the dispatch thread, so
 * creating it has side effects beyond field setup.
 */
public class SHMultiplexer implements Runnable, SHMessageQueueHandlerInterface,  SHClientEngineVoiceSelectorHandlerInterface {
    /**
     * The sole instance, assigned once under getInstance's class-level lock.
     */
    private static SHMultiplexer fMultiplexer = null;
    /**
     * NORM_PRIORITY is 5, so the dispatch thread runs at 7, still below MAX_PRIORITY of 10.
     */
    private static final int DISPATCH_THREAD_PRIORITY=Thread.NORM_PRIORITY+2;
    private CascadingLoggerInterface log;
    private SHMessageQueue fMessageQueue;
    private SHTTSModulesControllerServiceInterface fTTSModulesControllerService;
    // Read without the lock by processMessage and the control calls
    private volatile SHModuleInterface fSelectedModuleEngine;
    /**
     * Plain HashMap, so every access goes through synchronized methods. Its size is reported to
     * the auto-shutdown object as the client count.
     */
    private Map<String, SHClientParametersInterface> fClientParametersMap;
    /**
     * Keyed by client identifier and filled by selectModule only when absent, so the first
     * listener stored for a client stays until releaseClient removes it.
     */
    private Map<String, SHEventsListenerInterface> fEventListenersMap;
    /**
     * The one listener installed on every selected engine; it forwards each event to the listener
     * stored for the event's client.
     */
    private SHEventsListenerInterface fEventsRouter;
    private Map<String, SHAudioDataHandlerInterface> fAudioDataHandlersMap;
    /**
     * Installed on the engine only when the selecting client supplied an audio handler; it
     * forwards envelopes by client identifier.
     */
    private SHAudioDataHandlerInterface fAudioDataRouter;
    /**
     * Last client whose message passed conditionalSelectModule; a change of client marks the
     * update even when the engine stays the same.
     */
    private String fCurrentClientIdentifier="";
    private SHServerAutoShutdown fServerAutoShutdown;
    
    private SHMultiplexer(CascadingLoggerInterface logger) {
        log=logger.clone(SHMultiplexer.class);
        fMessageQueue=new SHMessageQueue(this,log);
        // Publishes the queue and, further down, this object to global handlers before the
        // constructor finishes. The thread start comes last so that every field is assigned before
        // the dispatch thread can observe it, since Thread.start happens-before the new thread's
        // actions.
        SHCustomeHandlersGlobal.getInstance().setMessageQueuePeekHandler(fMessageQueue);
        fClientParametersMap=new HashMap<String, SHClientParametersInterface>();
        // The routers read these maps on engine threads, without the multiplexer's lock
        fEventListenersMap=Collections.synchronizedMap(new HashMap<String, SHEventsListenerInterface>());
        fEventsRouter=new EventsRouter();
        fAudioDataHandlersMap=Collections.synchronizedMap(new HashMap<String, SHAudioDataHandlerInterface>());
        fAudioDataRouter=new AudioDataRouter();
        fTTSModulesControllerService=SHConfig.getTTSModulesControllerService();
        SHCustomeHandlersGlobal.getInstance().setClientEngineVoiceSelectorHandler(this);
        // Receives the client count on every register and release.
        fServerAutoShutdown=SHServerAutoShutdown.getInstance(logger);
        Thread dispatchThread = new Thread(this);
        dispatchThread.setName(SHMultiplexer.class.getName());
        dispatchThread.setPriority(DISPATCH_THREAD_PRIORITY);
        dispatchThread.start();
    }

    /**
     * The logger is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized SHMultiplexer getInstance(CascadingLoggerInterface logger) {
        if(fMultiplexer==null) {
            fMultiplexer=new SHMultiplexer(logger);
        }
        return(fMultiplexer);
    }

    /**
     * Drops the client from all three maps and reports the reduced count. The engine's client tag
     * and fCurrentClientIdentifier are left as they were.
     */
    public synchronized void releaseClient(String clientIdentifier) {
    	String clientIdentifierCaption="unknown";
    	try {
    		// For an unknown client get returns null, the resulting NullPointerException is
    		// swallowed, and the caption stays "unknown" for the shutdown report.
    		clientIdentifierCaption=fClientParametersMap.get(clientIdentifier).getClientIdentifierCaption();
    	}catch(Exception e) {    		
    	}
        fClientParametersMap.remove(clientIdentifier);
        fServerAutoShutdown.setClientsNumber(clientIdentifier, clientIdentifierCaption, fClientParametersMap.size());
        fEventListenersMap.remove(clientIdentifier);
        fAudioDataHandlersMap.remove(clientIdentifier);
    }

    /**
     * Registering an existing identifier again replaces its parameters, so the reported count is
     * unchanged. Listener and audio maps are filled later by selectModule, not here.
     */
    public synchronized void setClientParameters(String clientIdentifier, SHClientParametersInterface clientParameters) {
        fClientParametersMap.put(clientIdentifier, clientParameters);
        fServerAutoShutdown.setClientsNumber(clientIdentifier, clientParameters.getClientIdentifierCaption(), fClientParametersMap.size());
    }    

    public synchronized SHClientParametersInterface getClientParameters(String clientIdentifier) {
        return(fClientParametersMap.get(clientIdentifier));
    }

    /**
     * An unknown client makes getClientParameters return null, so this throws
     * NullPointerException.
     */
    public void modulePropertiesToClientParameters(String clientIdentifier, String key, String value) {
        getClientParameters(clientIdentifier).setProperty(key, value);
    }
    
    @Override
    public void processMessage(SHMessageEnvelopeInterface messageEnvelope) {
        // Speaking happens only after the client's engine and parameters are in place. A message
        // from an unknown client still gets spoken by whatever engine is current, and is dropped
        // while there is none.
        if(parametersToModuleEngine(messageEnvelope)) {
            // speak runs outside the lock, so the synchronized selection and update methods stay
            // callable while the engine speaks.
            fSelectedModuleEngine.speak(messageEnvelope);
        }
        // Wakes any thread waiting on this object's monitor after every message, whether it was
        // spoken or dropped.
        synchronized(this) {
            this.notifyAll();
        }
    }

    @Override
    public boolean cancelCurrentMessage() {
        // With no engine selected there is nothing to cancel, and that counts as success.
        return(fSelectedModuleEngine==null || fSelectedModuleEngine.cancel());
    }

    @Override
    public synchronized boolean parametersToModuleEngine(SHMessageEnvelopeInterface messageEnvelope) {
        String clientIdentifier=messageEnvelope.getClientIdentifier();
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        // An unknown client is not an error here. The message proceeds with the current engine
        // settings, if an engine has been selected.
        if(clientParameters==null) {
            return(fSelectedModuleEngine!=null);
        }

        SHUpdateParametersInterface updateParameters=messageEnvelope.getUpdateParameters();
        return(conditionalSelectModule(clientIdentifier, clientParameters, updateParameters));
    }

    /**
     * Callers all hold the lock. Example: the engine needs reselecting when none exists or the
     * update names "B" while the controller reports "a" (a match ignores case, so "A" and "a" are
     * equal). After reselection the client tag is set, the five properties are pushed, the pending
     * flag is cleared and the update is marked. Then a change of client marks the update, and any
     * still-pending properties are pushed. It returns false only when selection fails.
     */
    private boolean conditionalSelectModule(String clientIdentifier, SHClientParametersInterface clientParameters, SHUpdateParametersInterface updateParameters) {
        if(fSelectedModuleEngine==null || !updateParameters.getEngineIdentifier().equalsIgnoreCase(fTTSModulesControllerService.getSelectedTTSModuleEngineIdentifier())) {
            SHEventsListenerInterface eventsListener=clientParameters.getEventsListener();
            SHAudioDataHandlerInterface audioDataHandler=clientParameters.getAudioDataHandler();
            SHModuleTimestampInterface moduleTimestamp=clientParameters.getModuleTimestamp();
            String engineIdentifier=updateParameters.getEngineIdentifier();
            if(!selectModule(clientIdentifier, engineIdentifier, moduleTimestamp, eventsListener, audioDataHandler)) {
                log.error("Error in conditionalSelectModule method:\n TTS Module null,selection failed");
                return(false);
            }
            fSelectedModuleEngine.setProperty("module.client.identifier", clientIdentifier);
            propertiesToModuleEngine(clientParameters);
            clientParameters.resetPropertiesUpdateRequired();
            // A switch of engine and a switch of client both set this mark on the update
            // parameters.
            updateParameters.markInsertUpdate();
        }
        if(!fCurrentClientIdentifier.equals(clientIdentifier)) {
            updateParameters.markInsertUpdate();
            fCurrentClientIdentifier=clientIdentifier;
        }

        // Pushes properties changed since the last push. After a reselection the flag was just
        // reset, so they are not sent twice.
        if(clientParameters.isPropertiesUpdateRequired()) {
            propertiesToModuleEngine(clientParameters);
            clientParameters.resetPropertiesUpdateRequired();
        }
        return(true);
    }

    /**
     * Only these five keys are copied, verbatim, to the engine; no other client property reaches
     * it through this path.
     */
    private void propertiesToModuleEngine(SHClientParametersInterface clientParameters) {
        fSelectedModuleEngine.setProperty("module.handles.punctuation", clientParameters.getProperty("module.handles.punctuation"));
        fSelectedModuleEngine.setProperty("module.punctuation.level", clientParameters.getProperty("module.punctuation.level"));    
        fSelectedModuleEngine.setProperty("module.ssml.mode", clientParameters.getProperty("module.ssml.mode"));        
        fSelectedModuleEngine.setProperty("engine.use.sonic", clientParameters.getProperty("engine.use.sonic"));        
        fSelectedModuleEngine.setProperty("module.char.capital.indicator.pitch.level", clientParameters.getProperty("module.char.capital.indicator.pitch.level"));        
    }

    /**
     * True only when an engine exists and its client tag equals the identifier, ignoring case.
     */
    private boolean isEngineIdentifiedWithClient(String clientIdentifier) {
        if(fSelectedModuleEngine==null) {
            return(false);
        }
        String clientIdentifierEngine=fSelectedModuleEngine.getProperty("module.client.identifier");
        if(clientIdentifierEngine!=null && clientIdentifierEngine.equalsIgnoreCase(clientIdentifier)) {
            return(true);
        }
        return(false);
    }

    @Override
    public void run() {
        // No exit condition: the dispatch thread lives for the whole process and does nothing but
        // call the queue's removal method.
        while(true) {
            fMessageQueue.removeMessageFromQueue();
        }
    }

    @Override
    public synchronized boolean selectClientEngineVoice(String clientIdentifier, String engineIdentifier, String voiceIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            log.error("Error in selectClientEngineVoice method: clientParameters for "+clientIdentifier+" null");
            return(false);
        }
        clientParameters.setEngineIdentifier(engineIdentifier);
        clientParameters.setVoiceIdentifier(voiceIdentifier);
        if(!selectModule(clientIdentifier, engineIdentifier, clientParameters.getModuleTimestamp(), clientParameters.getEventsListener(), clientParameters.getAudioDataHandler())) {
            log.error("Error in selectClientEngineVoice method: call to selectModule method for "+clientIdentifier+" failed");
            return(false);
        }
        return(true);
    }

    /**
     * The controller picks the engine, and the field then takes the controller's selected module.
     * Timing is configured, the engine is tagged with the client, and the events router is
     * installed. Any exception is logged and returns false. If it happens after the assignment,
     * the new engine stays selected.
     */
    public synchronized boolean selectModule(String clientIdentifier, String engineIdentifier, SHModuleTimestampInterface moduleTimestamp, SHEventsListenerInterface eventsListener, SHAudioDataHandlerInterface audioDataHandler) {
        try {
            if(!fTTSModulesControllerService.selectTTSModule(engineIdentifier)) {
                return(false);
            }
            fSelectedModuleEngine=fTTSModulesControllerService.getSelectedTTSModule();
            fSelectedModuleEngine.configureTiming(moduleTimestamp,false);
            fSelectedModuleEngine.setProperty("module.client.identifier", clientIdentifier);
            fSelectedModuleEngine.setEventsListener(fEventsRouter);
            // Stores only when absent; a different listener passed later for the same client is
            // ignored until releaseClient clears the entry.
            if(fEventListenersMap.get(clientIdentifier)==null) {
                fEventListenersMap.put(clientIdentifier,eventsListener);
            }
            // Without a client audio handler the engine gets null, so no audio goes through the
            // router while this client's selection lasts.
            if(audioDataHandler!=null) {
                fSelectedModuleEngine.setAudioDataHandler(fAudioDataRouter);
                if(fAudioDataHandlersMap.get(clientIdentifier)==null) {
                    fAudioDataHandlersMap.put(clientIdentifier,audioDataHandler);
                }
            }
            else {
                fSelectedModuleEngine.setAudioDataHandler(null);                
            }
            return(true);
        }
        catch(Exception ex) {
            log.error("Error in selectModule method: engineIdentifier: "+engineIdentifier+"\n"+StackTrace.stackToString(ex));
            return(false);
        }
    }

    public String[] getEngineIdentifiers(String clientIdentifier) {
        // An empty array, not null, when no controller service was configured.
        if(fTTSModulesControllerService==null) {
            return(new String[]{});
        }
        return(fTTSModulesControllerService.getTTSEngineIdentifiers());
    }

    /**
     * Clears voice and variant and then pushes the cloned parameters to the current engine without
     * reselecting it. With no engine the NullPointerException is caught and false is returned, but
     * the stored changes remain.
     */
    public synchronized boolean selectEngine(String clientIdentifier, String engineIdentifier) {
        try {
            SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
            if(clientParameters==null) {
                return(false);
            }
            clientParameters.setEngineIdentifier(engineIdentifier);
            clientParameters.setVoiceIdentifier("");
            clientParameters.setVariantIdentifier("");
            return(fSelectedModuleEngine.updateParametersDirectly(clientParameters.getClonedUpdateParameters()));
        }
        catch(Exception ex) {
            log.error("Error in selectEngine method:\n"+StackTrace.stackToString(ex));
            return(false);
        }
    }

    public String getSelectedEngineIdentifier(String clientIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            // Getters return "ERROR" for an unknown client rather than null.
            return("ERROR");
        }
        return(clientParameters.getEngineIdentifier());
    }
    
    public String getLanguageCode(String clientIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            return("ERROR");
        }
        return(clientParameters.getLanguageCode());
    }

    /**
     * Runs conditionalSelectModule on a clone, so its marks land on the clone and not on the
     * stored parameters. It may switch the shared engine to this client's engine and make it the
     * current client. It then pushes the full parameters so the voice list matches them.
     */
    public synchronized String[] getVoiceIdentifiers(String clientIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            return(new String[]{});
        }
        if(conditionalSelectModule(clientIdentifier, clientParameters, clientParameters.getClonedUpdateParameters()) &&
                fSelectedModuleEngine.updateParametersDirectly(clientParameters.getClonedUpdateParameters())) {
            return(fSelectedModuleEngine.getVoiceIdentifiers());
        }
        log.error("Error in getVoiceIdentifiers method");
        return(new String[]{});
    }
    
    public String getSelectedVoiceIdentifier(String clientIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            return("ERROR");
        }
        return(clientParameters.getVoiceIdentifier());
    }

    /**
     * Same sequence as getVoiceIdentifiers, ending in the engine's variant list.
     */
    public synchronized String[] getVariantIdentifiers(String clientIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            return(new String[]{});
        }
        if(conditionalSelectModule(clientIdentifier, clientParameters, clientParameters.getClonedUpdateParameters()) &&
                fSelectedModuleEngine.updateParametersDirectly(clientParameters.getClonedUpdateParameters())) {
            return(fSelectedModuleEngine.getVariantIdentifiers());
        }
        log.error("Error in getVariantIdentifiers method");
        return(new String[]{});   
    }

    public String getSelectedVariantIdentifier(String clientIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            return("ERROR");
        }
        return(clientParameters.getVariantIdentifier());
    }

    /**
     * Always returns true. Only the envelope is queued; its own client identifier decides routing,
     * not the argument.
     */
    public boolean processSync(String clientIdentifier, SHMessageEnvelopeInterface messageEnvelope) {
        fMessageQueue.addMessageToQueue(messageEnvelope);

        return(true);
    }

    /**
     * With moduleHandlesPauseResume the queue pauses the client and the engine's current speech is
     * cancelled; the queue's result decides the return. Otherwise the engine's own pause is used.
     * No engine counts as success.
     */
    public boolean pause(String clientIdentifier, boolean moduleHandlesPauseResume) {
        if(moduleHandlesPauseResume) {
            if(fMessageQueue.pause(clientIdentifier)) {
                if(fSelectedModuleEngine!=null) {
                    fSelectedModuleEngine.cancel();
                }
                return(true);
            }
            return(false);
        }
        return(fSelectedModuleEngine==null || fSelectedModuleEngine.pause());
    }

    public boolean resume(String clientIdentifier, boolean moduleHandlesPauseResume) {
        if(moduleHandlesPauseResume) {
            // In queue mode a successful resume is followed by an engine cancel, and that cancel's
            // result is returned.
            if(fMessageQueue.resume(clientIdentifier)) {
                return(fSelectedModuleEngine==null || fSelectedModuleEngine.cancel());
            }
            else {
                return(false);
            }
        }
        return(fSelectedModuleEngine==null || fSelectedModuleEngine.resume());
    }

    /**
     * Acts on the shared engine whichever client it is serving; the identifier is not consulted.
     */
    public boolean stop(String clientIdentifier) {
        return(fSelectedModuleEngine==null || fSelectedModuleEngine.stop());
    }

    /**
     * Both the queue and the engine, once one is selected, are always cancelled. The result is true
     * only if both report success.
     */
    public boolean cancel(String clientIdentifier) {
        boolean queueCancelled=fMessageQueue.cancel(clientIdentifier);
        boolean engineCancelled=fSelectedModuleEngine==null || fSelectedModuleEngine.cancel();
        if(queueCancelled && engineCancelled) {
            return(true);
        }
        else {
            return(false);
        }
    }

    public float getVolume(String clientIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            // -999F marks an unknown client; the same sentinel is used by getRate and getPitch.
            return(-999F);
        }
        return(clientParameters.getVolume());
    }

    public float getRate(String clientIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            return(-999F);
        }
        return(clientParameters.getRate());
    }

    public float getPitch(String clientIdentifier) {
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        if(clientParameters==null) {
            return(-999F);
        }
        return(clientParameters.getPitch());
    }

    public synchronized boolean updateParametersDirectly(String clientIdentifier, SHUpdateParametersInterface updateParameters) {
        // Updates are stored in this client's parameters, so its getters and later selections
        // report and apply them. While the engine serves another client, they are applied only
        // later, when its messages select the engine. If the engine is tagged with this client,
        // the update also goes to it directly.
        boolean engineIdentifiedWithClient=isEngineIdentifiedWithClient(clientIdentifier);
        SHClientParametersInterface clientParameters=getClientParameters(clientIdentifier);
        // Traced cases: engine not tagged and client known stores the values and returns true. Not
        // tagged and unknown returns false. Tagged and known stores the values, then forwards
        // them. Tagged but unknown, for example after releaseClient, skips storing and forwards
        // only.
        if(!engineIdentifiedWithClient || clientParameters!=null) {
            if(clientParameters==null) {
                return(false);
            }
            String engineIdentifier=updateParameters.getEngineIdentifier();
            // A blank field leaves the stored value as it is; the same rule applies to language,
            // voice and variant.
            if(!engineIdentifier.equals("")) {
                clientParameters.setEngineIdentifier(engineIdentifier);
            }
            String languageCode=updateParameters.getLanguageCode();
            if(!languageCode.equals("")) {
                clientParameters.setLanguageCode(languageCode);
            }
            String voiceIdentifier=updateParameters.getVoiceIdentifier();
            if(!voiceIdentifier.equals("")) {
                clientParameters.setVoiceIdentifier(voiceIdentifier);
            }
            String variantIdentifier=updateParameters.getVariantIdentifier();
            if(!variantIdentifier.equals("")) {
                clientParameters.setVariantIdentifier(variantIdentifier);
            }
            float volume=updateParameters.getVolume();
            // UNCHANGED (-998F) in an update keeps the stored value. This is distinct from -999F,
            // which the getters return for an unknown client.
            if(volume!=SHUpdateParametersInterface.UNCHANGED) {
                clientParameters.setVolume(volume);
            }

            float rate=updateParameters.getRate();
            if(rate!=SHUpdateParametersInterface.UNCHANGED) {
                clientParameters.setRate(rate);
            }
            
            float pitch=updateParameters.getPitch();
            if(pitch!=SHUpdateParametersInterface.UNCHANGED) {
                clientParameters.setPitch(pitch);
            }
            
            if(!engineIdentifiedWithClient) {
                return(true);
            }
        }
        // The engine is non-null here because reaching this line requires the tag check to have
        // found an engine.
        if(fSelectedModuleEngine.updateParametersDirectly(updateParameters)) {
            return(true);
        }
        return(false);
    }
    
    
    /**
     * Each event looks up the listener for the client the engine reports. A missing listener
     * raises a NullPointerException, which is logged for begin, end, pause and resume; exceptions
     * from a listener are logged the same way instead of reaching the engine.
     */
    private class EventsRouter implements SHEventsListenerInterface {
        @Override
        public void messageBegin(String clientIdentifier, int messageIdentifier) {
            try {
                fEventListenersMap.get(clientIdentifier).messageBegin(clientIdentifier, messageIdentifier);
            }
            catch(Exception ex) {
                log.error("Error in messageBegin method\n:"+ex);
            }
        }

        @Override
        public void messageEnd(String clientIdentifier, int messageIdentifier) {
            try {
                fEventListenersMap.get(clientIdentifier).messageEnd(clientIdentifier, messageIdentifier);
            }
            catch(Exception ex) {
                log.error("Error in messageEnd method\n:"+ex);
            }
        }

        @Override
        public void messagePause(String clientIdentifier, int messageIdentifier) {
            try {
                fEventListenersMap.get(clientIdentifier).messagePause(clientIdentifier, messageIdentifier);
            }
            catch(Exception ex) {
                log.error("Error in messagePause method\n:"+ex);
            }
        }

        @Override
        public void messageResume(String clientIdentifier, int messageIdentifier) {
            try {
                fEventListenersMap.get(clientIdentifier).messageResume(clientIdentifier, messageIdentifier);
            }
            catch(Exception ex) {
                log.error("Error in messageResume method\n:"+ex);
            }
        }

        @Override
        public void messageCancel(String clientIdentifier, int messageIdentifier) {
            try {
                SHEventsListenerInterface eventsListener=fEventListenersMap.get(clientIdentifier);
                // A missing listener is skipped silently here, unlike the other four events, which
                // log it.
                if(eventsListener==null) {
                    return;
                }
                eventsListener.messageCancel(clientIdentifier, messageIdentifier);
            }
            catch(Exception ex) {
                log.error("Error in messageCancel method\n:"+ex);
            }
        }

        @Override
        public void messageAudioAvailable(String clientIdentifier, int messageIdentifier) {
        }
    }

    /**
     * Routes only the envelope form of processAudio. The raw-sample form and updateAudioLine do
     * nothing and report false.
     */
    private class AudioDataRouter implements SHAudioDataHandlerInterface {
        @Override
        public boolean processAudio(byte[] samples) {
            return(false);
        }

        @Override
        public boolean updateAudioLine() {
            return(false);
        }

        @Override
        public boolean processAudio(SHMessageEnvelopeInterface messageEnvelope) {
            try {
                // The envelope's client identifier selects the handler; a client without one gets
                // false rather than an exception.
                SHAudioDataHandlerInterface audioDataHandler=fAudioDataHandlersMap.get(messageEnvelope.getClientIdentifier());
                if(audioDataHandler==null) {
                    return(false);
                }
                return(audioDataHandler.processAudio(messageEnvelope));
            }
            catch(Exception ex) {
                log.error("Error in processAudio method\n:"+ex);
                return(false);
            }
        }
    }

}
