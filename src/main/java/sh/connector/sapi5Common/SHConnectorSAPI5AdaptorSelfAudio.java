/*
 * Adapts a self-audio SAPI 5 COM wrapper, held in fSCW, to the engine connector interface,
 * forwarding each call to it and turning exceptions into a logged false or null. initialize
 * creates the wrapper once, close releases it, and checkEngine creates it again after close. Calls
 * made while fSCW is null fail with an exception that is logged, except in setProperty, which has
 * no try. Text passed to speak is escaped so that &, < and > reach the wrapper as character
 * entities. cancel only sets a flag and notifies; a thread started in the constructor waits on
 * this object and runs cancelAll, so the caller never waits for the cancel itself.
 */
package sh.connector.sapi5Common;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEventsListenerInterface;

public class SHConnectorSAPI5AdaptorSelfAudio implements SHEngineConnectorInterface, Runnable
{

    private CascadingLoggerInterface log;
    private static final String VOICE_IDENTIFIER_DEFAULT = "Microsoft";
    private SHSAPI5ComWrapperSelfAudio fSCW;
    private String fPunctuationLevel = "none";
    /**
     * Filled on the first successful call to getVoiceIdentifiers and never cleared, not even by
     * close.
     */
    private String[] fVoiceIdentifiersCache;
    private Thread fCancelThread;

    public SHConnectorSAPI5AdaptorSelfAudio(CascadingLoggerInterface logger)
    {
        log = logger.clone(SHConnectorSAPI5AdaptorSelfAudio.class);

        // The loop in run has no exit, so this thread lives as long as the process and serves
        // every cancel for this instance.
        fCancelThread = new Thread(this);
        fCancelThread.setName(SHConnectorSAPI5AdaptorSelfAudio.class.getName());
        fCancelThread.start();
    }

    @Override
    public boolean initialize()
    {
        try
        {
            if (fSCW == null)
            {
                // fSCW is assigned before its initialize call, so if that call throws, the field
                // stays set and later calls here or from checkEngine do not build a new wrapper.
                fSCW = new SHSAPI5ComWrapperSelfAudio(log);
                fSCW.initialize();
            }
            return true;
        } catch (Exception ex)
        {
            log.error("Error in initialize method:\n" + ex);
            return false;
        }
    }

    @Override
    public boolean close()
    {
        try
        {
            if (fSCW != null)
            {
                fSCW.close();
                // Clearing the field lets checkEngine or initialize build a fresh wrapper later.
                fSCW = null;
            }
            return true;
        } catch (Exception ex)
        {
            log.error("Error in close method:\n" + ex);
            return false;
        }
    }

    @Override
    public void checkEngine()
    {
        if (fSCW == null)
        {
            initialize();
        }
    }

    @Override
    public String[] getEngineIdentifiers()
    {
        String[] engineIdentifiers = new String[]
        {
            "sapi5c"
        };
        return engineIdentifiers;
    }

    @Override
    public boolean selectEngine(String engineIdentifier)
    {
        // Every identifier is accepted, because this connector offers only the single engine
        // "sapi5c".
        return true;
    }

    @Override
    public String[] getVoiceIdentifiers()
    {
        try
        {
            if (fVoiceIdentifiersCache == null)
            {
                fVoiceIdentifiersCache = fSCW.getAllVoicesWithLanguageCode();
            }
            return fVoiceIdentifiersCache;
        } catch (Exception ex)
        {
            log.error("Error in getVoiceIdentifiers method:\n" + ex);
            return null;
        }
    }

    @Override
    public boolean selectVoice(String voiceIdentifier)
    {
        try
        {
            //remove the language code from voice locale string
            voiceIdentifier = voiceIdentifier.replaceAll(" [a-zA-Z]+ [a-zA-Z]+$", "");
            // The comparison runs after stripping, so "default en US" also selects the fixed
            // default identifier.
            if (voiceIdentifier.equalsIgnoreCase("default"))
            {
                voiceIdentifier = VOICE_IDENTIFIER_DEFAULT;
            }
            return fSCW.setVoice(voiceIdentifier);
        } catch (Exception ex)
        {
            log.error("Error in selectVoice method:\n" + ex);
            return false;
        }
    }

    @Override
    public String[] getVariantIdentifiers()
    {
        return new String[0];
    }

    @Override
    public boolean selectVariant(String variantIdentifier)
    {
        return true;
    }

    @Override
    public boolean speak(int messageIdentifier, String message, boolean speakSync)
    {
        try
        {
            // The message identifier is not used. A null message throws in the private speak and
            // is reported as false there.
            return speak(message, speakSync);
        } catch (Exception ex)
        {
            log.error("Error in speakMessage method:\n" + ex);
            return false;
        }
    }

    private boolean speak(String message, boolean speakSync)
    {
        try
        {
            // if the message contains ampersands
            if (message.contains("&"))
            {
                // Make sure none of them are of the character entities type 
                message = message.replaceAll("&[lL][tT];", "<"); // if &lt; was present, change it to < 
                // Decoding known entities first keeps them from being escaped twice. Example: "a
                // &lt; b & c" becomes "a < b & c", then "a < b &amp; c", then "a &lt; b &amp; c".
                message = message.replaceAll("&[gG][tT];", ">");
                message = message.replaceAll("&[aA][mM][pP];", "&");

                // If there are still ampersands in there, make them into &amp;s 
                if (message.contains("&"))
                {
                    // Runs before the < and > steps, so the ampersands that those steps add are
                    // not escaped again.
                    message = message.replaceAll("&", "&amp;");
                }
            }
            // Change any < or > in the message to lt or gt, resp. 
            if (message.contains("<"))
            {
                message = message.replaceAll("<", "&lt;");
            }
            if (message.contains(">"))
            {
                message = message.replaceAll(">", "&gt;");
            }

            fSCW.speak(message);
            if (speakSync)
            {
                // Blocks the caller only for synchronous requests. Otherwise the method returns
                // once the text is queued.
                fSCW.waitUntilDone();
            }
            return true;
        } catch (Exception ex)
        {
            log.error("Error in speak method:\n" + ex);
            return false;
        }
    }

    @Override
    public boolean pause()
    {
        try
        {
            fSCW.pause();
            return true;
        } catch (Exception ex)
        {
            log.error("Error in pause method:\n" + ex);
            return false;
        }
    }

    @Override
    public boolean resume()
    {
        try
        {
            fSCW.resume();
            return true;
        } catch (Exception ex)
        {
            log.error("Error in resume method:\n" + ex);
            return false;
        }
    }

    @Override
    public boolean cancel()
    {
        try
        {
            // The flag is set before notifyAll so that a waiting run loop sees it when it wakes.
            // The method returns without waiting for cancelAll.
            fCancelRequired = true;
            synchronized (this)
            {
                this.notifyAll();
            }
            return true;
        } catch (Exception ex)
        {
            log.error("Error in cancel method:\n" + ex);
            return false;
        }
    }

    @Override
    public boolean setPitch(float pitch)
    {
        try
        {
            // The cast truncates toward zero: 55 gives 5 and -15 gives -1.
            int ttsPitch = (int) (pitch / 10);
            fSCW.pitch(ttsPitch);
            return true;
        } catch (Exception ex)
        {
            log.error("Error in setPitch: " + ex);
            return false;
        }

    }

    @Override
    public boolean setRate(float rate)
    {
        try
        {
            // Same scaling as pitch: 47 gives 4.
            int ttsRate = (int) (rate / 10);
            fSCW.rate(ttsRate);
            return true;
        } catch (Exception ex)
        {
            log.error("Error in setRate: " + ex);
            return false;
        }
    }

    @Override
    public boolean selectLanguage(String languageCode)
    {
        return true;
    }

    @Override
    public boolean setVolume(float volume)
    {
        try
        {
            // Passed to the wrapper unscaled, with any fraction dropped.
            fSCW.volume((int) volume);
            return true;
        } catch (Exception ex)
        {
            log.error("Error in setVolume: " + ex);
            return false;
        }
    }

    @Override
    public String getProperty(String key)
    {
        if (key == null)
        {
            return null;
        } else if (key.equals("engine.supports.speak.sync"))
        {
            return "true";
        } else if (key.equals("engine.requires.isolation.restart"))
        {
            return "true";
        } else if (key.equals("engine.supports.punctuation"))
        {
            return "true";
        } else if (key.equals("engine.punctuation.level"))
        {
            // Holds only "none" or "some", as set by setProperty.
            return (fPunctuationLevel);
        } else if (key.equals("engine.supports.pause.resume"))
        {
            return "true";
        } else if (key.equals("engine.supports.ssml"))
        {
            return "false";
        } else if (key.equals("engine.supports.audio.data"))
        {
            return "false";
        } else if (key.equals("engine.identifier.default"))
        {
            return "sapi5c";
        } else
        {
            return null;
        }
    }

    @Override
    public boolean setProperty(String key, String value)
    {
        if (key == null || value == null)
        {
            return false;
        }

        if (key.equals("engine.punctuation.level"))
        {
            // "most" and "all" are stored as "some". Any other value, such as "none" or "xyz",
            // turns punctuation off and stores "none". An exception from the wrapper propagates to
            // the caller.
            if (value.equals("some") || value.equals("most") || value.equals("all"))
            {
                fSCW.setPunctuation(true);
                fPunctuationLevel = "some";
            } else
            {
                fSCW.setPunctuation(false);
                fPunctuationLevel = "none";
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setEventsListener(SHEventsListenerInterface eventsListener)
    {
        // Events, audio data and custom handlers are not supported, so each setter reports false.
        return false;
    }

    @Override
    public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
    {
        return false;
    }

    @Override
    public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers)
    {
        return false;
    }

    public static boolean isAvailable(CascadingLoggerInterface logger)
    {
        return SHSAPI5ComWrapperSelfAudio.isAvailable(logger);
    }
    /**
     * Set by cancel; run clears it when it takes the request, before cancelAll.
     */
    private boolean fCancelRequired = false;

    // Waits for cancel requests and cancels all speech on this thread
    @Override
    public void run()
    {
        while (true)
        {
            try
            {
                // Cleared as the request is taken, so a cancel that comes in during cancelAll
                // runs cancelAll again.
                synchronized (this)
                {
                    while (!fCancelRequired)
                    {
                        // wait releases the monitor so cancel can notify. The loop guards against
                        // spurious wakeups and skips waiting when a request is already pending.
                        this.wait();
                    }
                    fCancelRequired = false;
                }
                // Runs outside the lock, so cancel can set the flag and notify while it is in
                // progress.
                fSCW.cancelAll();
            } catch (Exception ex)
            {
                // The error is logged and the loop goes on to wait for the next request.
                log.error("Error in run meghod:\n" + ex);
            }
        }
    }
}
